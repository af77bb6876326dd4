/*
 * Binds the language selection screen's list and save button, each found once by id when bound; an
 * id the layout lacks leaves its field null.
 */
package com.mingle.twine.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.mingle.SeniorPeopleMingle.R;

/**
 * Binding of layout/activity_language_selection.xml: one field for each view with an id.
 */
public class LanguageSelectionBinding {
    public final ListView lvLanguages;
    public final Button btnSave;
    private final View root;

    private LanguageSelectionBinding(View root) {
        this.root = root;
        // The same list that StartApp looks up by id to count the languages.
        lvLanguages = root.findViewById(R.id.lvLanguages);
        btnSave = root.findViewById(R.id.btnSave);
    }

    public View getRoot() {
        return root;
    }

    public static LanguageSelectionBinding bind(View root) {
        return new LanguageSelectionBinding(root);
    }
}

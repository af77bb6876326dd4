/*
 * Selection screen for app languages: the rows come from the fixed supported-language list, not
 * from the channel settings, which are ignored, and each is labelled with its own name.
 */
package com.mingle.twine.fragments;

import com.mingle.SeniorPeopleMingle.R;
import com.mingle.twine.models.ChannelSettings;
import com.mingle.twine.utils.LanguageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LanguagesFragment extends BaseSelectionFragment {
    public static LanguagesFragment newInstance(ArrayList<String> selectedLanguages) {
        return withCurrent(new LanguagesFragment(), selectedLanguages);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.tw_languages_title);
    }

    @Override
    protected void addLists(ChannelSettings settings, List<String> current) {
        // getSupportedLanguages returns a clone, so this fixed-size list wraps a copy and the
        // stored array is never touched.
        List<String> languages = Arrays.asList(LanguageUtils.getSupportedLanguages());
        List<String> names = new ArrayList<>();
        for (String language : languages) {
            names.add(LanguageUtils.getDisplayName(language));
        }
        addList(names, languages, current, true);
    }
}

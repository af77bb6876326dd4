/*
 * Builds a vertical stack of list views for one selection screen from the signed-in user's channel
 * settings, with the current values checked. A subclass is created through withCurrent, which
 * stores those values as arguments. onCreateView hands them to the subclass's addLists, which
 * calls addList once per list, and the lists keep the order they were added in. The host reads
 * results back by list index through getCheckedRows, and onResume sets the host's toolbar title,
 * so the host must be an ItemsSelectionActivity.
 */
package com.mingle.twine.fragments;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mingle.twine.activities.ItemsSelectionActivity;
import com.mingle.twine.data.CurrentUserProvider;
import com.mingle.twine.models.AvailableItem;
import com.mingle.twine.models.ChannelSettings;
import com.mingle.twine.models.User;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of ItemsSelectionActivity: lists of values from the user's channel settings, the
 * current values checked. Row i of a list stands for entry i of the settings list it shows.
 */
public abstract class BaseSelectionFragment extends Fragment {
    private static final String KEY_CURRENT = "current";

    private final List<ListView> listViews = new ArrayList<>();

    protected abstract String getTitle();

    /**
     * Adds the screen's lists with addList; not called without channel settings.
     */
    protected abstract void addLists(ChannelSettings settings, List<String> current);

    static <F extends BaseSelectionFragment> F withCurrent(F fragment, List<String> current) {
        Bundle args = new Bundle();
        // Stores a copy, so later changes to the caller's list do not reach the fragment; null
        // becomes an empty list.
        args.putStringArrayList(KEY_CURRENT, current != null ? new ArrayList<>(current) : new ArrayList<>());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * names and values keep the items' order, so their results can serve as the matching labels
     * and values of addList.
     */
    static List<String> names(List<AvailableItem> items) {
        List<String> names = new ArrayList<>();
        for (AvailableItem item : items) {
            names.add(item.getName());
        }
        return names;
    }

    static List<String> values(List<AvailableItem> items) {
        List<String> values = new ArrayList<>();
        for (AvailableItem item : items) {
            values.add(item.getValue());
        }
        return values;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Cleared because the view is rebuilt each time it is created, and old lists would
        // otherwise stay ahead of the new ones in the indices.
        listViews.clear();
        User user = CurrentUserProvider.getInstance().getUser();
        if (user != null && user.getChannelSettings() != null) {
            // requireArguments throws unless the fragment got arguments, so it must be made
            // through withCurrent.
            addLists(user.getChannelSettings(), requireArguments().getStringArrayList(KEY_CURRENT));
        }
        for (ListView listView : listViews) {
            // Height zero with weight one splits the vertical space equally among the lists.
            layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ItemsSelectionActivity) requireActivity()).setToolbarTitle(getTitle());
    }

    /**
     * A list of labels; the rows whose value is among the checked values start checked.
     */
    protected void addList(List<String> labels, List<String> values, List<String> checkedValues, boolean multiple) {
        ListView listView = new ListView(requireContext());
        listView.setChoiceMode(multiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(requireContext(), multiple ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice, labels));
        // Labels and values must line up by index. In single mode each checked row clears the
        // others, so the last match wins: values a, b, c with a and c checked leave only row 2
        // checked.
        for (int i = 0; i < values.size(); i++) {
            listView.setItemChecked(i, checkedValues.contains(values.get(i)));
        }
        listViews.add(listView);
    }

    public boolean[] getSelectedItems() {
        return getCheckedRows(0);
    }

    protected boolean[] getCheckedRows(int list) {
        if (list >= listViews.size()) {
            // An index past the last list, as on a screen without channel settings, gives an empty
            // array.
            return new boolean[0];
        }
        ListView listView = listViews.get(list);
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        boolean[] rows = new boolean[listView.getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = checked != null && checked.get(i);
        }
        return rows;
    }
}

/*
 * Offers the channel's distances as one list, labelled through a format string and valued by the
 * number as text, plus a final none row.
 */
package com.mingle.twine.fragments;

import com.mingle.SeniorPeopleMingle.R;
import com.mingle.twine.models.ChannelSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DistanceFragment extends BaseSelectionFragment {
    public static DistanceFragment newInstance(Integer selectedDistance) {
        return withCurrent(new DistanceFragment(), Collections.singletonList(String.valueOf(selectedDistance)));
    }

    @Override
    protected String getTitle() {
        return getString(R.string.tw_distance_title);
    }

    @Override
    protected void addLists(ChannelSettings settings, List<String> current) {
        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (Integer distance : settings.getDistances()) {
            labels.add(getString(R.string.tw_distance_value, distance));
            values.add(String.valueOf(distance));
        }
        // The last row stands for no distance, and is checked when the current one is none of them
        labels.add(getString(R.string.tw_distance_none));
        // With distances 10 and 50, a current "50" gives the none row the value "", while "30", or
        // "null" from a null Integer, becomes that row's value, so it matches and is checked.
        values.add(values.contains(current.get(0)) ? "" : current.get(0));
        addList(labels, values, current, false);
    }
}

/*
 * Selection screen for the user's gender, one list built from the channel's gender strings.
 */
package com.mingle.twine.fragments;

import com.mingle.SeniorPeopleMingle.R;
import com.mingle.twine.models.ChannelSettings;

import java.util.Collections;
import java.util.List;

public class GenderFragment extends BaseSelectionFragment {
    public static GenderFragment newInstance(String selectedGender) {
        return withCurrent(new GenderFragment(), Collections.singletonList(selectedGender));
    }

    @Override
    protected String getTitle() {
        return getString(R.string.tw_gender_title);
    }

    @Override
    protected void addLists(ChannelSettings settings, List<String> current) {
        // The same strings serve as labels and values, so each gender is shown exactly as it is
        // sent.
        addList(settings.getGenders(), settings.getGenders(), current, false);
    }
}

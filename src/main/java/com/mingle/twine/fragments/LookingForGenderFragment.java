/*
 * Selection screen for the gender sought, a single list whose labels and values are both the
 * channel's looking-for gender strings, with the passed gender as its only current value.
 */
package com.mingle.twine.fragments;

import com.mingle.SeniorPeopleMingle.R;
import com.mingle.twine.models.ChannelSettings;

import java.util.Collections;
import java.util.List;

public class LookingForGenderFragment extends BaseSelectionFragment {
    public static LookingForGenderFragment newInstance(String selectedGender) {
        return withCurrent(new LookingForGenderFragment(), Collections.singletonList(selectedGender));
    }

    @Override
    protected String getTitle() {
        return getString(R.string.tw_looking_for_gender_title);
    }

    @Override
    protected void addLists(ChannelSettings settings, List<String> current) {
        addList(settings.getLookingForGenders(), settings.getLookingForGenders(), current, false);
    }
}

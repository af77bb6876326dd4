/*
 * Selection screen for a single ethnicity: the channel's ethnicity items supply both the labels
 * and the values of one list, and the selected ethnicity, possibly null, is its one current value.
 */
package com.mingle.twine.fragments;

import com.mingle.SeniorPeopleMingle.R;
import com.mingle.twine.models.ChannelSettings;

import java.util.Collections;
import java.util.List;

public class EthnicityFragment extends BaseSelectionFragment {
    public static EthnicityFragment newInstance(String selectedEthnicity) {
        return withCurrent(new EthnicityFragment(), Collections.singletonList(selectedEthnicity));
    }

    @Override
    protected String getTitle() {
        return getString(R.string.tw_ethnicity_title);
    }

    @Override
    protected void addLists(ChannelSettings settings, List<String> current) {
        addList(names(settings.getEthnicities()), values(settings.getEthnicities()), current, false);
    }
}

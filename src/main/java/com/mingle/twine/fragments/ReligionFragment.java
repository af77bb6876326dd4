/*
 * Two lists on one screen: religion items first and seriousness levels second, each given one of
 * the two current values from newInstance.
 */
package com.mingle.twine.fragments;

import com.mingle.SeniorPeopleMingle.R;
import com.mingle.twine.models.ChannelSettings;

import java.util.Arrays;
import java.util.List;

public class ReligionFragment extends BaseSelectionFragment {
    public static ReligionFragment newInstance(String selectedReligion, String selectedSeriousness) {
        return withCurrent(new ReligionFragment(), Arrays.asList(selectedReligion, selectedSeriousness));
    }

    @Override
    protected String getTitle() {
        return getString(R.string.tw_religion_title);
    }

    @Override
    protected void addLists(ChannelSettings settings, List<String> current) {
        // subList(0, 1) and subList(1, 2) need current to hold at least two entries, which the
        // two-element list from newInstance gives.
        addList(names(settings.getReligions()), values(settings.getReligions()), current.subList(0, 1), false);
        addList(names(settings.getReligionSeriousnessLevels()), values(settings.getReligionSeriousnessLevels()), current.subList(1, 2), false);
    }

    /**
     * Reads the second list, the seriousness levels, by its index 1.
     */
    public boolean[] getSelectedSeriousnessItems() {
        return getCheckedRows(1);
    }
}

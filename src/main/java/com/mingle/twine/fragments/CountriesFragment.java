package com.mingle.twine.fragments;

import com.mingle.SeniorPeopleMingle.R;
import com.mingle.twine.activities.ItemsSelectionActivity;
import com.mingle.twine.models.ChannelSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CountriesFragment extends BaseSelectionFragment {
    public static CountriesFragment newInstance(ArrayList<String> selectedCountries) {
        return withCurrent(new CountriesFragment(), selectedCountries);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.tw_countries_title);
    }

    @Override
    protected void addLists(ChannelSettings settings, List<String> current) {
        List<String> names = new ArrayList<>();
        for (String country : settings.getCountries()) {
            names.add(new Locale("", country).getDisplayCountry());
        }
        addList(names, settings.getCountries(), current, true);
    }

    /**
     * Without ItemsSelectionActivity.KEY_ALLOW_SELECT_ALL one more entry follows the countries:
     * whether any country is checked, which the activity reads before it takes the countries.
     */
    @Override
    public boolean[] getSelectedItems() {
        boolean[] rows = super.getSelectedItems();
        if (requireActivity().getIntent().hasExtra(ItemsSelectionActivity.KEY_ALLOW_SELECT_ALL)) {
            return rows;
        }
        boolean[] withFlag = Arrays.copyOf(rows, rows.length + 1);
        for (boolean row : rows) {
            withFlag[rows.length] |= row;
        }
        return withFlag;
    }
}

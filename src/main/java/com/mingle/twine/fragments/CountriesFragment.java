/*
 * Lists the channel's countries for selection, each shown by its display name and valued by its
 * code, and hands the rows and current selection to addList. When the activity's intent lacks the
 * select-all extra, an extra row valued "" is appended and an empty selection is turned into that
 * row.
 */
package com.mingle.twine.fragments;

import com.mingle.SeniorPeopleMingle.R;
import com.mingle.twine.activities.ItemsSelectionActivity;
import com.mingle.twine.models.ChannelSettings;

import java.util.ArrayList;
import java.util.Collections;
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

    /**
     * Without ItemsSelectionActivity.KEY_ALLOW_SELECT_ALL a last row stands for any country, and is
     * checked when no country is.
     */
    @Override
    protected void addLists(ChannelSettings settings, List<String> current) {
        List<String> names = new ArrayList<>();
        // A copy, so appending the "" value below leaves the settings' own list untouched.
        List<String> values = new ArrayList<>(settings.getCountries());
        for (String country : settings.getCountries()) {
            // An empty language with the country code names the country in the default locale,
            // e.g. "DE" gives "Germany" under English.
            names.add(new Locale("", country).getDisplayCountry());
        }
        if (!requireActivity().getIntent().hasExtra(ItemsSelectionActivity.KEY_ALLOW_SELECT_ALL)) {
            names.add(getString(R.string.tw_countries_any));
            values.add("");
            // Rebinds only the local parameter; the caller's list stays as it was.
            current = current.isEmpty() ? Collections.singletonList("") : current;
        }
        addList(names, values, current, true);
    }
}

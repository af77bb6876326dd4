/*
 * Gson-mapped lists of the values a channel offers; genders and looking-for genders are bare
 * strings, while religions, seriousness levels and ethnicities are value and name pairs. A list
 * missing from the JSON stays null.
 */
package com.mingle.twine.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The values the user's channel offers for profile and search fields.
 */
public class ChannelSettings {
    @SerializedName("genders")
    private List<String> genders;
    @SerializedName("religions")
    private List<AvailableItem> religions;
    @SerializedName("religion_seriousness_levels")
    private List<AvailableItem> religionSeriousnessLevels;
    @SerializedName("looking_for_genders")
    private List<String> lookingForGenders;
    /**
     * Whole numbers, turned into labels and string values by DistanceFragment.
     */
    @SerializedName("distances")
    private List<Integer> distances;
    /**
     * Country codes, named through Locale in CountriesFragment.
     */
    @SerializedName("countries")
    private List<String> countries;
    @SerializedName("ethnicities")
    private List<AvailableItem> ethnicities;

    public List<String> getGenders() {
        return genders;
    }

    public List<AvailableItem> getReligions() {
        return religions;
    }

    public List<AvailableItem> getReligionSeriousnessLevels() {
        return religionSeriousnessLevels;
    }

    public List<String> getLookingForGenders() {
        return lookingForGenders;
    }

    public List<Integer> getDistances() {
        return distances;
    }

    /**
     * Returns the held list itself, so a caller that appends must copy it first, as
     * CountriesFragment does.
     */
    public List<String> getCountries() {
        return countries;
    }

    public List<AvailableItem> getEthnicities() {
        return ethnicities;
    }
}

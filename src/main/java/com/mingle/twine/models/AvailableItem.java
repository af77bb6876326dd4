package com.mingle.twine.models;

import com.google.gson.annotations.SerializedName;

/**
 * One choice of a settings list: the value sent to the server and the text shown.
 */
public class AvailableItem {
    @SerializedName("value")
    private String value;
    @SerializedName("name")
    private String name;

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}

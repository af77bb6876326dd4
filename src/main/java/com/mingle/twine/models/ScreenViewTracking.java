/*
 * Server flag for screen view tracking; false when the JSON omits it.
 */
package com.mingle.twine.models;

import com.google.gson.annotations.SerializedName;

public class ScreenViewTracking {
    @SerializedName("enabled")
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }
}

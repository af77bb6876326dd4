/*
 * Gson-mapped server answer whose approved flag is false when the field is absent.
 */
package com.mingle.twine.models.response;

import com.google.gson.annotations.SerializedName;

public class VerificationResult {
    @SerializedName("approved")
    private boolean approved;

    public boolean isApproved() {
        return approved;
    }
}

/*
 * Reads and writes pricing and purchase values in the default shared preferences of whichever
 * context each call passes; the single instance holds no state of its own.
 */
package com.mingle.twine.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Stored pricing region and purchase values.
 */
public class AppPreferences {
    private static final AppPreferences INSTANCE = new AppPreferences();

    public static AppPreferences getInstance() {
        return INSTANCE;
    }

    private SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getCachedCountry(Context context) {
        // Null until saveCountry has stored a country.
        return preferences(context).getString("pricing_country", null);
    }

    public void saveCountry(Context context, String country) {
        preferences(context).edit().putString("pricing_country", country).apply();
    }

    /**
     * Reads back the currency stored by saveRegionInfo, or null if none was stored.
     */
    public String getCachedCurrency(Context context) {
        return preferences(context).getString("pricing_currency", null);
    }

    public void saveRegionInfo(Context context, String currency, String currencyCountry, String networkCountry) {
        // All three values go in one edit; apply updates memory at once and writes to disk in the
        // background.
        preferences(context).edit().putString("pricing_currency", currency)
                .putString("currency_country", currencyCountry)
                .putString("network_country", networkCountry).apply();
    }

    public void saveLastPurchasedCredits(Context context, int credits) {
        preferences(context).edit().putInt("last_purchased_credits", credits).apply();
    }
}

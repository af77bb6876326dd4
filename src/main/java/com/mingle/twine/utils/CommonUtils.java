package com.mingle.twine.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Currency;
import java.util.Locale;

public class CommonUtils {
    /**
     * The SHA-256 of the user id in hex: the account id given to the store and checked on its
     * purchases.
     */
    public static String hashUserId(String userId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(userId.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The upper-case country of the mobile network, "" when there is none.
     */
    public static String getNetworkCountry(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = manager != null ? manager.getNetworkCountryIso() : null;
        return country != null ? country.toUpperCase(Locale.US) : "";
    }

    /**
     * A country that pays in the currency: the one its code starts with when that one does (USD:
     * US), else the first that does; null for an unknown currency.
     */
    public static String getCountryForCurrency(String currencyCode) {
        if (TextUtils.isEmpty(currencyCode) || currencyCode.length() < 2) {
            return null;
        }
        String prefix = currencyCode.substring(0, 2);
        String found = null;
        for (Locale locale : Locale.getAvailableLocales()) {
            String country = locale.getCountry();
            if (country.length() != 2 || (found != null && !country.equals(prefix))) {
                continue;
            }
            try {
                Currency currency = Currency.getInstance(locale);
                if (currency != null && currencyCode.equals(currency.getCurrencyCode())) {
                    found = country;
                }
            } catch (IllegalArgumentException ignore) {
            }
        }
        return found;
    }
}

package com.mingle.twine.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.mingle.global.utils.StringUtils;

import java.util.Arrays;
import java.util.Locale;

/**
 * The app languages: which are offered, which one is chosen, and contexts that use it.
 */
public class LanguageUtils {
    private static final String KEY_LANGUAGE = "app_language";
    private static final String[] SUPPORTED_LANGUAGES = {"en", "es", "fr", "de", "it", "pt"};

    public static String[] getSupportedLanguages() {
        return SUPPORTED_LANGUAGES.clone();
    }

    /**
     * The language's name in that language, e.g. "Español" for "es".
     */
    public static String getDisplayName(String language) {
        Locale locale = new Locale(language);
        return StringUtils.capitalize(locale.getDisplayLanguage(locale));
    }

    /**
     * The device's language, whatever the app shows.
     */
    public static String getDeviceLanguage(Context context) {
        return Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
    }

    /**
     * The saved language, else the device's when it is supported, else English.
     */
    public static String getCurrentLanguage(Context context) {
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_LANGUAGE, null);
        if (saved != null) {
            return saved;
        }
        String device = getDeviceLanguage(context);
        return Arrays.asList(SUPPORTED_LANGUAGES).contains(device) ? device : "en";
    }

    public static void saveLanguage(Context context, String language) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_LANGUAGE, language).apply();
    }

    public static void updateConfiguration(Context context, Configuration configuration) {
        configuration.setLocale(new Locale(getCurrentLanguage(context)));
    }

    /**
     * A context whose resources are in the current language.
     */
    public static Context wrapContext(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        updateConfiguration(context, configuration);
        return context.createConfigurationContext(configuration);
    }
}

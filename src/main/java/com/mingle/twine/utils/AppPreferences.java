/*
 * Static helpers over app-wide state: a saved flag in the default shared preferences, and
 * launching LanguageSelectionActivity from the application context.
 */
package com.mingle.twine.utils;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.mingle.twine.TwineApplication;
import com.mingle.twine.activities.LanguageSelectionActivity;

public class AppPreferences {
    public static void setLanguageSelectionRequired(boolean required) {
        // apply updates memory at once and writes to disk in the background without blocking.
        PreferenceManager.getDefaultSharedPreferences(TwineApplication.getInstance()).edit()
                .putBoolean("language_selection_required", required).apply();
    }

    /**
     * The main screen is the app's launcher activity. With clearTask, the screens below it go.
     */
    public static void openMainScreen(boolean clearTask) {
        Intent intent = new Intent(TwineApplication.getInstance(), LanguageSelectionActivity.class);
        // NEW_TASK is needed to start from a non-activity context; CLEAR_TASK, added only with
        // clearTask, empties that task first.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | (clearTask ? Intent.FLAG_ACTIVITY_CLEAR_TASK : 0));
        TwineApplication.getInstance().startActivity(intent);
    }

    public static void restartApp() {
        openMainScreen(true);
    }
}

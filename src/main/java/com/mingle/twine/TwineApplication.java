/*
 * Keeps a process-wide handle to the application, set in onCreate, and a weak reference to the
 * screen last reported as current. It can also switch the locale used for the app's resources.
 */
package com.mingle.twine;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class TwineApplication extends Application {
    private static TwineApplication instance;

    /**
     * Held weakly so a finished screen can be collected; getCurrentActivity then returns null.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public static TwineApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    /**
     * Shows the app in that language from now on.
     */
    public void changeLanguage(String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        // Copies the current configuration so that only the locale changes; screens already shown
        // are not recreated here.
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.setLocale(locale);
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }
}

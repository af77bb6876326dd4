package com.mingle.twine.managers;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The session of the signed-in user: its access token is stored at sign-in.
 */
public class SessionManager {
    public static final String KEY_ACCESS_TOKEN = "access_token";
    private static final SessionManager INSTANCE = new SessionManager();

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public String getAccessToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_ACCESS_TOKEN, null);
    }
}

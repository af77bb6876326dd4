package com.mingle.twine.data;

import com.mingle.twine.models.User;

/**
 * Holds the signed-in user; null when nobody is signed in.
 */
public class CurrentUserProvider {
    private static final CurrentUserProvider INSTANCE = new CurrentUserProvider();

    private volatile User user;

    public static CurrentUserProvider getInstance() {
        return INSTANCE;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}

/*
 * Holds the signed-in user's id, name, email, author flag and bearer token in private
 * SharedPreferences, and announces sign-in and sign-out to Observable observers. A user counts as
 * logged in exactly when an id is stored.
 */
package com.cyrelor.base.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieSyncManager;

import com.cyrelor.base.net.models.User;

import java.util.Observable;

public class UserSession extends Observable {
    private final SharedPreferences prefs;
    private static UserSession instance;

    private UserSession(Context ctx) {
        prefs = ctx.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        CookieSyncManager.createInstance(ctx);
    }

    /**
     * Lazily creates one shared instance; only the first Context passed is used.
     */
    public synchronized static UserSession getInstance(Context ctx) {
        if (UserSession.instance == null)
            UserSession.instance = new UserSession(ctx);
        return UserSession.instance;
    }

    public String getEmail() {
        return prefs.getString("api.user.email", null);
    }

    public String getName() {
        return prefs.getString("api.user.name", null);
    }

    public boolean isAuthor() {
        // Both conditions are needed, so a leftover author flag without a stored id reads as not
        // an author.
        return prefs.getString("api.user.id", null) != null && prefs.getBoolean("api.user.is_author", false);
    }

    public boolean isLoggedIn() {
        return prefs.getString("api.user.id", null) != null;
    }

    @SuppressLint("CommitPrefEdits")
    public void logout() {
        prefs.edit().remove("api.user.id").remove("api.user.name").remove("api.user.is_author").remove("api.user.email")
                .remove("api.token").remove("api.refresh").apply();
        // setChanged must come before notifyObservers or no observer is called; observers run
        // synchronously on this thread, and apply has already updated the in-memory values they
        // read.
        setChanged();
        notifyObservers();
    }

    @SuppressLint("CommitPrefEdits")
    public void saveUser(User user) {
        // The sign-in's bearer token is kept with the user (a user without one clears it).
        prefs.edit().putString("api.user.id", user.id).putString("api.user.name", user.name)
                .putString("api.user.email", user.email).putBoolean("api.user.is_author", user.isAuthor())
                .putString("api.token", user.token).apply();
        setChanged();
        notifyObservers();
    }

    public String getToken() {
        return prefs.getString("api.token", null);
    }
}

package com.calvofen.sdk.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Session state kept in the application's shared preferences: the participant id and the login
 * cookie. Until {@link #init(Context)} is called, nothing is stored.
 */
public class CalvofenPreferences {

    private static final String NAME = "calvofen_preferences";
    private static final String ID = "id";
    private static final String LOGIN_COOKIE = "login_cookie";

    private static SharedPreferences preferences;

    private CalvofenPreferences() {
    }

    public static void init(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the participant id of the session, null once logged out
     */
    public static String id() {
        return null != preferences ? preferences.getString(ID, null) : null;
    }

    public static void saveId(String id) {
        if (null != preferences) preferences.edit().putString(ID, id).apply();
    }

    public static String getLoginCookie() {
        return null != preferences ? preferences.getString(LOGIN_COOKIE, null) : null;
    }

    public static void saveLoginCookie(String cookie) {
        if (null != preferences) preferences.edit().putString(LOGIN_COOKIE, cookie).apply();
    }

    /**
     * Clears the session state.
     */
    public static void onLogout() {
        if (null != preferences) preferences.edit().remove(ID).remove(LOGIN_COOKIE).apply();
    }
}

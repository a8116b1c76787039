/*
 * Stores one admin token under the key "token" in the private "admin_session" preferences, kept
 * apart from the user login's "auth" preferences. Saving overwrites the old token, clearing
 * removes only that key, and reading returns null when nothing is saved.
 */
package com.example.livingwater.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the admin token returned by AdminApi login.
 */
public class AdminSessionManager {

    private static final String PREFS = "admin_session";

    public static void saveToken(Context context, String token) {
        prefs(context).edit().putString("token", token).apply();
    }

    public static String getToken(Context context) {
        return prefs(context).getString("token", null);
    }

    public static void clearToken(Context context) {
        prefs(context).edit().remove("token").apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

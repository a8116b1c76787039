/*
 * Saves a login's token, user id, email and nickname together in the private "auth" preferences.
 * From them it answers whether someone is logged in, which header to send and which user id
 * applies; logout wipes every key at once.
 */
package com.example.livingwater.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the login returned by AuthApi in SharedPreferences.
 */
public class AuthManager {

    private static final String PREFS = "auth";

    public static void saveAuth(Context context, String token, long userId, String email, String nickname) {
        prefs(context).edit()
                .putString("token", token)
                .putLong("user_id", userId)
                .putString("email", email)
                .putString("nickname", nickname)
                .apply();
    }

    public static boolean isLoggedIn(Context context) {
        String token = prefs(context).getString("token", null);
        // A saved empty token counts as logged out, the same as no token at all.
        return token != null && !token.isEmpty();
    }

    /**
     * "Bearer &lt;token&gt;", or null when nobody is logged in.
     */
    public static String getAuthHeader(Context context) {
        return isLoggedIn(context) ? "Bearer " + prefs(context).getString("token", null) : null;
    }

    public static long getUserId(Context context) {
        // -1 means no user is saved; UserManager then registers the device instead.
        return prefs(context).getLong("user_id", -1);
    }

    public static void logout(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

package com.example.livingwater.db;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit for the whole app. The server address is the setting "livingwater.server" (a system
 * property), by default this machine's loopback; it must end with "/".
 */
public class ApiClient {

    public static final String SERVER_SETTING = "livingwater.server";
    private static final String DEFAULT_SERVER = "http://127.0.0.1:8080/";

    private static Retrofit retrofit;

    public static synchronized Retrofit getClient() {
        String baseUrl = System.getProperty(SERVER_SETTING, DEFAULT_SERVER);

        // Built again when the setting changes, so a new address is used from the next call on.
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    // Callbacks reach the screens on the main thread, as on a phone.
                    .callbackExecutor(mainHandler::post)
                    .build();
        }

        return retrofit;
    }
}

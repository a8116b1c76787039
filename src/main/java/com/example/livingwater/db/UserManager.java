/*
 * Resolves the current user id. When the saved login holds a positive id, the callback gets it at
 * once. Otherwise the device's ANDROID_ID is registered with the server, and the answer arrives
 * later through the same callback.
 */
package com.example.livingwater.db;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Gives the screens the current user's id: the logged-in user's, else the one the server registers
 * for this device.
 */
public class UserManager {

    public interface UserIdCallback {
        void onUserIdReady(long userId);

        void onError(Throwable t);
    }

    public static void getOrCreateUserId(Context context, UserIdCallback callback) {
        long userId = AuthManager.getUserId(context);
        // Zero or -1 from AuthManager means no saved user, so the device is registered.
        if (userId > 0) {
            callback.onUserIdReady(userId);
            return;
        }

        RegisterUserRequest req = new RegisterUserRequest();
        req.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Runs asynchronously; ApiClient delivers both outcomes on the main thread.
        ApiClient.getClient().create(UserApi.class).registerUser(req).enqueue(new Callback<RegisterUserResponse>() {
            @Override
            public void onResponse(Call<RegisterUserResponse> call, Response<RegisterUserResponse> response) {
                // A successful status with no body, or with a userId of zero or below, is treated
                // as a failure.
                if (response.isSuccessful() && response.body() != null && response.body().userId > 0) {
                    // The id is passed on but never stored here, so a later call without a login
                    // asks the server again.
                    callback.onUserIdReady(response.body().userId);
                } else {
                    callback.onError(new IOException("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<RegisterUserResponse> call, Throwable t) {
                callback.onError(t);
            }
        });
    }
}

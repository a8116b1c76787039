/*
 * Registration and login both answer with an AuthResponse. The me call sends the Authorization
 * value exactly as given, so callers pass a full value like the one AuthManager.getAuthHeader
 * builds.
 */
package com.example.livingwater.db;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface AuthApi {

    @POST("api/auth/register")
    Call<AuthResponse> register(@Body AuthRegisterRequest req);

    @POST("api/auth/login")
    Call<AuthResponse> login(@Body AuthLoginRequest req);

    @GET("api/auth/me")
    Call<MeResponse> me(@Header("Authorization") String auth);
}

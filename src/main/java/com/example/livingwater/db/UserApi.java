/*
 * Declares the user account endpoints: registration and profile lookup both return
 * RegisterUserResponse, and the phone update returns no body.
 */
package com.example.livingwater.db;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface UserApi {

    @POST("api/register_user")
    Call<RegisterUserResponse> registerUser(@Body RegisterUserRequest req);

    @GET("api/user_info")
    Call<RegisterUserResponse> getUserInfo(@Query("user_id") long userId);
    /**
     * The leading slash makes Retrofit resolve this path from the host root rather than under the
     * base URL's path like the other calls.
     */
    @POST("/api/user/update_phone")
    Call<Void> updatePhone(@Body UpdatePhoneRequest req);
}

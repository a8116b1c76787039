/*
 * Users post questions and read their own by user id. The two admin calls take the whole
 * Authorization value, which the tests pass as "Bearer <token>", to list every question and to
 * post an answer. One SupportMessage type serves all four calls, and each call fills only the
 * fields it needs.
 */
package com.example.livingwater.db;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface SupportApi {

    // userId and question
    @POST("api/support/questions")
    Call<GenericResponse> sendQuestion(@Body SupportMessage message);

    @GET("api/support/questions")
    Call<List<SupportMessage>> getMyQuestions(@Query("user_id") long userId);

    @GET("api/admin/support/questions")
    Call<List<SupportMessage>> getAllQuestions(@Header("Authorization") String bearer);

    // id and response
    @POST("api/admin/support/respond")
    Call<GenericResponse> respond(@Header("Authorization") String bearer, @Body SupportMessage message);
}

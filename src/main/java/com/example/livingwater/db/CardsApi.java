/*
 * Declares the user card endpoints: listing cards by user_id and saving a CardPayload. Both save
 * methods post to the same path; addCard ignores the reply body, while addCardWithResponse parses
 * it into a CardSaveResponse.
 */
package com.example.livingwater.db;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface CardsApi {

    @GET("api/cards")
    Call<List<Card>> getCards(@Query("user_id") long userId);

    @POST("api/cards")
    Call<Void> addCard(@Body CardPayload card);

    // returns server JSON
    @POST("api/cards")
    Call<CardSaveResponse> addCardWithResponse(@Body CardPayload card);
}

/*
 * Posts one card purchase request; the answer carries an ok flag and a message.
 */
package com.example.livingwater.db;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface CardPurchaseApi {

    @POST("api/card_purchase_requests")
    Call<CardPurchaseResponse> createRequest(@Body CardPurchaseRequest req);
}

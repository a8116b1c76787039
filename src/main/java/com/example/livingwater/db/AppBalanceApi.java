package com.example.livingwater.db;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AppBalanceApi {

    @POST("api/app_topup_requests")
    Call<AppTopupCreateResponse> createRequest(@Body AppTopupCreateRequest req);

    // newest first
    @GET("api/app_topup_requests")
    Call<List<UserTopupRequestItem>> getMyRequests(@Query("user_id") long userId);

    // the app balance written onto a card leaves the app balance
    @POST("api/app_balance/card_written")
    Call<GenericResponse> confirmCardWrite(@Body CardWriteRequest req);
}

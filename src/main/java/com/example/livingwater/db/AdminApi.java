/*
 * Declares the Retrofit endpoints for the admin side of the server: a login call, then listing and
 * updating users, cards, top-up requests and card purchase requests. Every call except login sends
 * the bearer string verbatim as the Authorization header value, so any scheme prefix must already
 * be part of it. The paths have no leading slash, so Retrofit resolves them under the base URL's
 * path. Each method returns an unstarted Call that the caller runs with execute or enqueue.
 */
package com.example.livingwater.db;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AdminApi {

    /**
     * Only this call needs no Authorization header.
     */
    @POST("api/admin/login")
    Call<AdminLoginResponse> login(@Body AdminLoginRequest req);

    @GET("api/admin/topup_requests")
    Call<List<AdminRequestItem>> getRequests(
            @Header("Authorization") String bearer
    );

    @GET("api/admin/card_purchase_requests")
    Call<List<AdminCardPurchaseRequestItem>> getCardPurchaseRequests(
            @Header("Authorization") String bearer
    );


    @GET("api/admin/users")
    Call<java.util.List<AdminUserItem>> getUsers(
            @Header("Authorization") String bearer
    );

    @POST("api/admin/users/update")
    Call<GenericResponse> updateUser(
            @Header("Authorization") String bearer,
            @Body AdminUserUpdateRequest req
    );

    @GET("api/admin/cards")
    Call<List<AdminCardItem>> getCards(
            @Header("Authorization") String bearer
    );

    @POST("api/admin/cards/update")
    Call<GenericResponse> updateCard(
            @Header("Authorization") String bearer,
            @Body AdminCardUpdateRequest req
    );


    /**
     * Returns the same item type as getCards, narrowed by a user_id query parameter.
     */
    @GET("api/admin/users/cards")
    Call<List<AdminCardItem>> getUserCards(
            @Header("Authorization") String bearer,
            @Query("user_id") long userId
    );

    @POST("api/admin/balance/add")
    Call<GenericResponse> addBalance(
            @Header("Authorization") String bearer,
            @Body ManualBalanceRequest req
    );

    /**
     * Approve and reject send the same ApproveRejectRequest body, so only the path decides which
     * action the server takes.
     */
    @POST("api/admin/topup_requests/approve")
    Call<GenericResponse> approve(
            @Header("Authorization") String bearer,
            @Body ApproveRejectRequest req
    );

    @POST("api/admin/topup_requests/reject")
    Call<GenericResponse> reject(
            @Header("Authorization") String bearer,
            @Body ApproveRejectRequest req
    );

    /**
     * Uses the same body type as the top-up approve and reject calls, but sends it to the card
     * purchase request paths.
     */
    @POST("api/admin/card_purchase_requests/approve")
    Call<GenericResponse> approveCardPurchaseRequest(
            @Header("Authorization") String bearer,
            @Body ApproveRejectRequest req
    );

    @POST("api/admin/card_purchase_requests/reject")
    Call<GenericResponse> rejectCardPurchaseRequest(
            @Header("Authorization") String bearer,
            @Body ApproveRejectRequest req
    );
}

/*
 * Declares the referral and promo endpoints: reading a user's referral status by user_id, then
 * claiming the inviter bonus or activating a code, which both return the credited amount and new
 * app balance. Unlike the admin calls, none of these send an Authorization header.
 */
package com.example.livingwater.db;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ReferralApi {

    @GET("api/referrals/me")
    Call<ReferralInfoResponse> getMyInfo(@Query("user_id") long userId);

    @POST("api/referrals/claim_inviter_bonus")
    Call<BonusClaimResponse> claimInviterBonus(@Body ClaimBonusRequest req);

    @POST("api/promo/activate")
    Call<PromoActivateResponse> activatePromo(@Body PromoActivateRequest req);
}

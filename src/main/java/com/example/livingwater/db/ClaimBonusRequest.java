/*
 * Body for claimInviterBonus, naming the user whose pending bonus is claimed.
 */
package com.example.livingwater.db;

public class ClaimBonusRequest {
    public long userId;
}

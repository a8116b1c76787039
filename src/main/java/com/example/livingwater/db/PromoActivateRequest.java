/*
 * Body for activatePromo, pairing the user id with the code to redeem.
 */
package com.example.livingwater.db;

public class PromoActivateRequest {
    public long userId;
    public String code;
}

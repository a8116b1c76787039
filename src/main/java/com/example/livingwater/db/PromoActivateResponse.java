/*
 * Result of activatePromo, shaped like BonusClaimResponse: credited amount, message and new app
 * balance.
 */
package com.example.livingwater.db;

public class PromoActivateResponse {
    public boolean ok;
    public int amount;
    public String message;
    public int newAppBalance;
}

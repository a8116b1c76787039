/*
 * Result of claiming the inviter bonus, with the credited amount and the resulting app balance.
 */
package com.example.livingwater.db;

public class BonusClaimResponse {
    public boolean ok;
    public int amount;
    public String message;
    public int newAppBalance;
}

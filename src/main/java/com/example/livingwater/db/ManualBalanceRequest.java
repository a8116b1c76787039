/*
 * Plain holder of a user id and an integer amount.
 */
package com.example.livingwater.db;

public class ManualBalanceRequest {
    public long userId;
    public int amount;
}

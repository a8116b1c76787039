/*
 * Plain holder for a card id, owner id, ruble balance, balance line and service bytes.
 */
package com.example.livingwater.db;

public class AdminCardUpdateRequest {
    public long cardId;
    public long userId;
    public int balanceRub;
    public String balanceLine;
    public String serviceBytes;
}

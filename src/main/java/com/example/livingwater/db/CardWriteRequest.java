/*
 * Body of confirmCardWrite: user, card, UID, amount written, and the card's line and rubles.
 */
package com.example.livingwater.db;

public class CardWriteRequest {
    public long userId;
    public long cardId;
    public String uid;
    public int amount;
    public String balanceLine;
    public int balanceRub;
}

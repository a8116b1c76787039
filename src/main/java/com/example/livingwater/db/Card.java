package com.example.livingwater.db;

import com.google.gson.annotations.SerializedName;

/**
 * One of the user's cards as api/cards returns it.
 */
public class Card {
    private long id;
    private String uid;

    @SerializedName("balance_rub")
    private int balanceRub;

    public long getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public int getBalanceRub() {
        return balanceRub;
    }
}

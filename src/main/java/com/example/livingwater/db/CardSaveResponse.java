package com.example.livingwater.db;

import com.google.gson.annotations.SerializedName;

public class CardSaveResponse {
    public boolean ok;
    public String message;

    public String uid;

    @SerializedName("user_id")
    public long userId;

    @SerializedName("balance_line")
    public String balanceLine;

    @SerializedName("balance_rub")
    public int balanceRub;

    // ===== СЕРВЕРНЫЙ ФЛАГ "КАРТА У ЧУЖОГО" =====
    public boolean alreadyBoundToOther;

    // ===== СЕРВЕРНЫЙ ФЛАГ "УЖЕ ПРИВЯЗАНА К ЭТОМУ ЮЗЕРУ" =====
    public boolean alreadyBoundToThisUser;

    public boolean promoBlocked;
    public int bonusAdded;
    public long id;
}

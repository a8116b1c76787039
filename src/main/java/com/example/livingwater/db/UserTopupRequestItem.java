/*
 * Holds one top-up request as the user sees it, and can be read from either camelCase or
 * snake_case JSON keys.
 */
package com.example.livingwater.db;

import com.google.gson.annotations.SerializedName;

public class UserTopupRequestItem {

    public long id;

    /**
     * Gson accepts either name when reading, but writes only the value name, so any serialized
     * output uses camelCase.
     */
    @SerializedName(value = "userId", alternate = {"user_id"})
    public long userId;

    public String status;
    public String phone;

    @SerializedName(value = "payAmount", alternate = {"pay_amount"})
    public int payAmount;

    @SerializedName(value = "creditAmount", alternate = {"credit_amount"})
    public int creditAmount;

    @SerializedName(value = "bankUrl", alternate = {"bank_url"})
    public String bankUrl;

    @SerializedName(value = "createdAt", alternate = {"created_at"})
    public String createdAt;

    @SerializedName(value = "reviewedAt", alternate = {"reviewed_at"})
    public String reviewedAt;

    /**
     * A primitive long, so a missing or null reviewer reads as 0 rather than null.
     */
    @SerializedName(value = "reviewedBy", alternate = {"reviewed_by"})
    public long reviewedBy;

    // comment/reason с сервера (может быть null)
    @SerializedName(value = "rejectReason", alternate = {"reject_reason", "reason", "comment"})
    public String rejectReason;
}

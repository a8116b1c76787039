/*
 * Holds one card purchase request as listed for admins, including its review outcome, with field
 * names matching the server's snake_case JSON keys.
 */
package com.example.livingwater.db;

public class AdminCardPurchaseRequestItem {
    public long id;
    public Long user_id; // может быть null
    public String phone;
    public String request_type;
    public String address;
    public String preferred_date;
    public String preferred_time;
    /**
     * Boxed, so an absent value stays null rather than reading as 0.
     */
    public Integer card_balance;
    public Integer is_free;
    public String referral_code;
    public String status;
    public String created_at;
    public String reviewed_at;
    public Integer reviewed_by;
    public String reject_reason;
}

/*
 * Holds one card row from the admin card endpoints, with the owner's contact fields and binding
 * details alongside the card's own data.
 */
package com.example.livingwater.db;

public class AdminCardItem {
    public long id;
    public long user_id;
    public String uid;
    public String dump;
    public int balance_rub;
    public String balance_line;
    public String created_at;
    public String user_nickname;
    public String user_name;
    public String user_phone;
    public String user_email;
    /**
     * Boxed Integer fields stay null when the key is missing or null, unlike the int fields, which
     * fall back to 0.
     */
    public Integer bindings_count;
    public String bound_users;
    public String binding_created_at;
    public String binding_last_seen_at;
    public String service_bytes;
    public String serial1, serial2;
    public Integer is_duplicate;
    public String warning;
    public String last_seen_at;
}

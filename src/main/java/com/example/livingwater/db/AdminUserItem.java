/*
 * Holds one user row from the admin user list; the primitive int fields read as 0 when the server
 * omits them.
 */
package com.example.livingwater.db;

public class AdminUserItem {
    public long id;
    public String nickname;
    public String name;
    public String email;
    public String phone;
    public int app_balance;
    public int cards_count;
    public int is_admin;
    public int promo_blocked;
    public int first_card_bonus_received;
}

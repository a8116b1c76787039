/*
 * Plain holder of a user's id, name, phone, app balance and admin flag.
 */
package com.example.livingwater.db;

public class AdminUserUpdateRequest {
    public long userId;
    public String name;
    public String phone;
    public int appBalance;
    public boolean isAdmin;
}

/*
 * Body for updatePhone, carrying the user id and the new phone string.
 */
package com.example.livingwater.db;

public class UpdatePhoneRequest {
    public long userId;
    public String phone;
}

/*
 * Plain holder of a top-up request: user id, phone and payment amount.
 */
package com.example.livingwater.db;

public class AppTopupCreateRequest {
    public long userId;
    public String phone;
    public int payAmount;
}

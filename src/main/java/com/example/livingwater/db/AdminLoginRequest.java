/*
 * Carries the entered PIN as the single field of an admin login request.
 */
package com.example.livingwater.db;

public class AdminLoginRequest {
    public String pin;
}

/*
 * Login answer: an ok flag and a token string, both plain public fields.
 */
package com.example.livingwater.db;

public class AdminLoginResponse {
    public boolean ok;
    public String token;
}

/*
 * Email and password, sent as the body of the api/auth/login call.
 */
package com.example.livingwater.db;

public class AuthLoginRequest {
    public String email;
    public String password;
}

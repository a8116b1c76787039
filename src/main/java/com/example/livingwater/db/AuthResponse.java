/*
 * Login or registration answer: ok flag, token, user id, email and nickname.
 */
package com.example.livingwater.db;

public class AuthResponse {
    public boolean ok;
    public String token;
    public long userId;
    public String email;
    public String nickname;
}

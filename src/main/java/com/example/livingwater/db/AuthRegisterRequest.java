/*
 * Registration body whose keys are sent in camelCase, including referralCode.
 */
package com.example.livingwater.db;

public class AuthRegisterRequest {
    public String nickname;
    public String email;
    public String password;
    public String referralCode;
}

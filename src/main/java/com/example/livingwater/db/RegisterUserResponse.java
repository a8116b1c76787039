/*
 * User profile returned by both registerUser and getUserInfo, repeating the referral fields of
 * ReferralInfoResponse and adding admin and contact data.
 */
package com.example.livingwater.db;

public class RegisterUserResponse {
    public String nickname;

    public long userId;
    public boolean hasCard;
    public int appBalance;
    public int pendingInviterBonus;

    public String appBonusCode;
    public String freeCardCode;
    public boolean freeCardReceived;
    public boolean canGetFreeCard;

    // ====== ADMIN ======
    public boolean isAdmin;
    /**
     * This is a separate JSON key from userId and each is read on its own, so either stays 0 if
     * the server sends only the other.
     */
    public long id;
    public String name;
    public String phone;
    public String email;
}

/*
 * Referral status returned by getMyInfo: free card eligibility, pending inviter bonus, app balance
 * and the user's codes.
 */
package com.example.livingwater.db;

public class ReferralInfoResponse {
    public boolean ok;

    // статусы пользователя
    public boolean freeCardReceived;
    public boolean hasCard;
    public boolean canGetFreeCard;

    // бонусы за приглашение
    public int pendingInviterBonus;

    // баланс приложения
    public int appBalance;

    // коды
    public String appBonusCode;
    public String freeCardCode;

    public String message;
}

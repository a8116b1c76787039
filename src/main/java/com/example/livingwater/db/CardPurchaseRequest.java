/*
 * Request body for ordering a card, keyed in camelCase, unlike the snake_case keys of
 * AdminCardPurchaseRequestItem.
 */
package com.example.livingwater.db;

public class CardPurchaseRequest {
    public long userId;
    public String requestType;
    public String address;
    public String phone;
    public String preferredDate;
    public String preferredTime;
    /**
     * A primitive int, so an unset balance is sent as 0.
     */
    public int cardBalance;
    public String referralCode;
}

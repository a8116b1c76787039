/*
 * Answer to a card purchase request: an ok flag and a message.
 */
package com.example.livingwater.db;

public class CardPurchaseResponse {
    public boolean ok;
    public String message;
}

/*
 * One card's full data for adding it: owner, UID, serials, service bytes, balance line, rubles and
 * dump.
 */
package com.example.livingwater.db;

public class CardPayload {
    public long userId;
    public String uid;
    public String serial1;
    public String serial2;
    public String serviceBytes;
    public String balanceLine;
    public int balanceRub;
    public String dump;
}

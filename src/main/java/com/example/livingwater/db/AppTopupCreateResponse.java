/*
 * Holds the single bankUrl string that creating a top-up request returns.
 */
package com.example.livingwater.db;

public class AppTopupCreateResponse {
    public String bankUrl;
}

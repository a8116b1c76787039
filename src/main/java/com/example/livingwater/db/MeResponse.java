/*
 * Answer of api/auth/me, holding only an ok flag.
 */
package com.example.livingwater.db;

public class MeResponse {
    public boolean ok;
}

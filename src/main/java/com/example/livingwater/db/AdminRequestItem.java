package com.example.livingwater.db;

/**
 * A top-up request as the admin list gets it: the same record the user's own list shows.
 */
public class AdminRequestItem extends UserTopupRequestItem {
}

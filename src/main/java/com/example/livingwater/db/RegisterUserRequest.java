/*
 * Holds the device id that UserManager sends when it registers a user for the device.
 */
package com.example.livingwater.db;

public class RegisterUserRequest {
    public String deviceId;
}

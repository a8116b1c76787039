/*
 * Answer of api/app_version: latest and minimum versions, force flag, message and update link.
 */
package com.example.livingwater.db;

public class AppVersionResponse {
    public String latestVersion;
    public String minRequiredVersion;
    public boolean forceUpdate;
    public String message;
    public String updateUrl;
}

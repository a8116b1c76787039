/*
 * Fetches the app version info; the call takes no parameters and no header.
 */
package com.example.livingwater.db;

import retrofit2.Call;
import retrofit2.http.GET;

public interface VersionApi {

    @GET("api/app_version")
    Call<AppVersionResponse> getAppVersion();
}

/*
 * Decides whether the what's-new screen is due and shows it, keyed on the installed version code
 * stored in the default shared preferences. shouldShow compares the stored code with the current
 * one, and markSeen stores the current one. Both buttons and the back press call markSeen before
 * closing, so the screen is due again only after the version code grows.
 */
package com.example.livingwater;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class WhatsNewActivity extends AppCompatActivity {

    private static final String KEY_WHATS_NEW_SEEN_VERSION_CODE =
            "whats_new_seen_version_code";

    public static boolean shouldShow(Context context) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);

        // The -1 default means a fresh install with nothing stored sees the screen, since -1 is
        // below any nonnegative version code.
        long seenVersionCode =
                prefs.getLong(KEY_WHATS_NEW_SEEN_VERSION_CODE, -1L);

        long currentVersionCode = getCurrentVersionCode(context);

        return seenVersionCode < currentVersionCode;
    }

    public static void markSeen(Context context) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);

        prefs.edit()
                .putLong(KEY_WHATS_NEW_SEEN_VERSION_CODE, getCurrentVersionCode(context))
                .apply();
    }

    private static long getCurrentVersionCode(Context context) {
        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // From API 28 the long version code is read; older devices fall back to the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return packageInfo.getLongVersionCode();
            }

            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, 1 is used, so markSeen then stores 1 and shouldShow
            // compares against 1.
            return 1L;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whats_new);

        Button btnContinue = findViewById(R.id.btnWhatsNewContinue);
        Button btnLater = findViewById(R.id.btnWhatsNewLater);

        btnContinue.setOnClickListener(v -> closeScreen());

        btnLater.setOnClickListener(v -> closeScreen());
    }

    private void closeScreen() {
        markSeen(this);
        finish();
    }

    /**
     * Leaving with back also records the version as seen, the same as either button.
     */
    @Override
    public void onBackPressed() {
        markSeen(this);
        super.onBackPressed();
    }
}

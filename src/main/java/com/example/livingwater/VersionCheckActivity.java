/*
 * Makes app start wait on a server version check: onCreate blocks the back button and calls
 * checkVersion, whose callback compares the installed versionName with the server's latest and
 * minimum versions. A failed or empty response opens a non-cancelable retry dialog that runs the
 * check again. When an update applies, the update dialog opens; otherwise openNextScreen routes to
 * MainActivity if AuthManager reports a login, else to WelcomeActivity, and finishes this
 * activity. An optional update lets the user continue, while a forced one keeps them on this
 * screen.
 */
package com.example.livingwater;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.example.livingwater.db.ApiClient;
import com.example.livingwater.db.AppVersionResponse;
import com.example.livingwater.db.AuthManager;
import com.example.livingwater.db.VersionApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VersionCheckActivity extends AppCompatActivity {

    private TextView txtStatus;
    private VersionApi versionApi;

    /**
     * Set by the first openNextScreen call so that any later call starts no second activity.
     */
    private boolean alreadyOpenedNext = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_check);

        // An enabled callback with an empty body consumes every back press while this activity is
        // shown.
        getOnBackPressedDispatcher().addCallback(
                this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // Пока проверяется версия, пользователь не может вернуться назад.
                    }
                }
        );

        txtStatus = findViewById(R.id.txtStatus);
        // The Retrofit service is created once and reused by each retry of checkVersion.
        versionApi = ApiClient.getClient().create(VersionApi.class);

        checkVersion();
    }

    private void checkVersion() {
        txtStatus.setText("Проверяем версию приложения...");

        versionApi.getAppVersion().enqueue(new Callback<AppVersionResponse>() {
            @Override
            public void onResponse(Call<AppVersionResponse> call, Response<AppVersionResponse> response) {
                // A non-2xx status or an empty body is handled like a network failure, leaving
                // retry as the only option.
                if (!response.isSuccessful() || response.body() == null) {
                    showNoInternetDialog();
                    return;
                }

                AppVersionResponse info = response.body();

                String currentVersion = getCurrentAppVersion();

                // Example: installed "1.2" against a minimum of "1.3" is too old, so the update is
                // forced even when the server flag is false. The flag forces only a newer release.
                boolean hasUpdate = isVersionLower(currentVersion, info.latestVersion);
                boolean tooOld = isVersionLower(currentVersion, info.minRequiredVersion);
                boolean forceUpdate = (info.forceUpdate && hasUpdate) || tooOld;

                // tooOld alone can open the dialog even when latestVersion is not newer than the
                // installed version.
                if (hasUpdate || forceUpdate) {
                    showUpdateDialog(info, forceUpdate);
                } else {
                    openNextScreen();
                }
            }

            @Override
            public void onFailure(Call<AppVersionResponse> call, Throwable t) {
                showNoInternetDialog();
            }
        });
    }

    private void showUpdateDialog(AppVersionResponse info, boolean forceUpdate) {
        String title = forceUpdate
                ? "Нужно обновление"
                : "Доступно обновление";

        String message = (info.message == null || info.message.trim().isEmpty())
                ? "Доступна новая версия приложения."
                : info.message;

        // Non-cancelable, so back presses and outside taps can't dismiss it; only its buttons act.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Обновить", (dialog, which) -> {
                    openUpdateUrl(info.updateUrl);

                    // A forced update never moves past this screen; its dialog waits for the
                    // user's return.
                    if (!forceUpdate) {
                        openNextScreen();
                    } else {
                        // Clicking a button dismisses an AlertDialog, so the dialog is built again
                        // to keep the forced prompt on screen.
                        showUpdateDialog(info, true);
                    }
                });

        if (!forceUpdate) {
            builder.setNegativeButton("Позже", (dialog, which) -> {
                dialog.dismiss();
                openNextScreen();
            });
        }

        builder.show();
    }

    /**
     * A missing link, or one no app can open, only shows a toast; the calling button handler still
     * continues or re-shows the dialog.
     */
    private void openUpdateUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            Toast.makeText(this, "Ссылка обновления недоступна", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Не удалось открыть ссылку обновления", Toast.LENGTH_SHORT).show();
        }
    }

    private void showNoInternetDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Нет подключения")
                .setMessage("Для запуска приложения нужно проверить актуальность версии. Подключите интернет и нажмите «Повторить».")
                .setCancelable(false)
                .setPositiveButton("Повторить", (dialog, which) -> checkVersion())
                .show();
    }

    private void openNextScreen() {
        if (alreadyOpenedNext) return;
        alreadyOpenedNext = true;

        Intent intent;

        if (AuthManager.isLoggedIn(this)) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, WelcomeActivity.class);
        }

        startActivity(intent);
        // Finishing removes this screen from the back stack, so back from the next screen does not
        // return to the check.
        finish();
    }

    /**
     * Any lookup failure yields "0.0", which is lower than every version that has a positive
     * segment, so the update dialog appears.
     */
    private String getCurrentAppVersion() {
        try {
            return getPackageManager()
                    .getPackageInfo(getPackageName(), 0)
                    .versionName;
        } catch (Exception e) {
            return "0.0";
        }
    }

    /**
     * Compares dot-separated numeric segments from left to right and pads the shorter version with
     * zeros. For example, "1.2" against "1.2.1" reaches i=2 with 0 < 1 and returns true, while
     * "1.2" against "1.2.0" ends equal and returns false.
     */
    private boolean isVersionLower(String currentVersion, String minVersion) {
        // A null on either side skips the comparison and counts as not lower.
        if (currentVersion == null || minVersion == null) return false;

        try {
            String[] currentParts = currentVersion.split("\\.");
            String[] minParts = minVersion.split("\\.");

            int max = Math.max(currentParts.length, minParts.length);

            for (int i = 0; i < max; i++) {
                int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
                int minPart = i < minParts.length ? Integer.parseInt(minParts[i]) : 0;

                if (currentPart < minPart) return true;
                if (currentPart > minPart) return false;
            }
        } catch (Exception ignored) {
            // A segment that is not a plain integer makes parseInt throw, and the pair then counts
            // as not lower.
            return false;
        }

        return false;
    }
}

/*
 * Shows a waiting screen after a top-up payment, opens the bank payment link and polls the server
 * every three seconds for the user's top-up requests until one is rejected, or approved with money
 * already on the app balance. onCreate reads the card and payment extras, then asks UserManager
 * for the user id; polling and the automatic bank opening start only after that callback.
 * checkApproval reads the first request's status: a rejection stops polling and offers a way back
 * to MainActivity, while an approval calls checkAppBalanceAndOpenWriteScreen. When the balance is
 * positive, that method hands off to TopUpActivity in force-write mode. One main-looper handler
 * carries all scheduling, and onDestroy removes the pending poll.
 */
package com.example.livingwater;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.example.livingwater.db.ApiClient;
import com.example.livingwater.db.AppBalanceApi;
import com.example.livingwater.db.RegisterUserResponse;
import com.example.livingwater.db.UserApi;
import com.example.livingwater.db.UserManager;
import com.example.livingwater.db.UserTopupRequestItem;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WaitingApprovalActivity extends AppCompatActivity {

    private TextView txtWaitingTitle;
    private TextView txtWaitingInfo;
    private Button btnOpenBankAgain;

    private UserApi userApi;
    private AppBalanceApi appBalanceApi;

    /**
     * Stays -1 until UserManager reports an id; checkApproval does nothing while it is not
     * positive.
     */
    private long currentUserId = -1L;
    private long cardId = -1L;
    private String cardUid;
    private String bankUrl;
    private int payAmount;
    private int creditAmount;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Makes sure the delayed automatic bank opening runs at most once, even if the user id
     * callback fires again.
     */
    private boolean openedBankOnce = false;
    /**
     * Set when the handoff to TopUpActivity starts; it stops later polls and makes late balance
     * responses return early, so the write screen is launched once.
     */
    private boolean alreadyOpeningForceScreen = false;

    /**
     * Each run sends one asynchronous request and reschedules itself 3000 ms later, so the loop
     * goes on until the runnable is removed; a slow reply can overlap the next request.
     */
    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            checkApproval();
            handler.postDelayed(this, 3000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiting_approval);

        txtWaitingTitle = findViewById(R.id.txtWaitingTitle);
        txtWaitingInfo = findViewById(R.id.txtWaitingInfo);
        btnOpenBankAgain = findViewById(R.id.btnOpenBankAgain);

        Intent si = getIntent();
        cardId = si.getLongExtra("cardId", -1L);
        cardUid = si.getStringExtra("cardUid");
        bankUrl = si.getStringExtra("bankUrl");
        payAmount = si.getIntExtra("payAmount", 0);
        creditAmount = si.getIntExtra("creditAmount", 0);

        // A missing card id (the -1 default or 0) or an empty UID ends the screen before any API
        // client or callback is set up; the return keeps the rest of onCreate from running on a
        // finishing activity.
        if (cardId <= 0 || cardUid == null || cardUid.isEmpty()) {
            Toast.makeText(this, "Нет данных карты", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        userApi = ApiClient.getClient().create(UserApi.class);
        appBalanceApi = ApiClient.getClient().create(AppBalanceApi.class);

        txtWaitingTitle.setText("Ожидаем одобрения заявки");
        txtWaitingInfo.setText(
                "Оплата: " + payAmount + " ₽\n" +
                        "На карту поступит: " + creditAmount + " ₽\n\n" +
                        "После одобрения заявки откроется экран записи на карту.\n" +
                        "Не закрывайте приложение."
        );

        btnOpenBankAgain.setOnClickListener(v -> openBankLink());

        // Back navigation is swallowed while waiting and only shows a hint toast.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Toast.makeText(WaitingApprovalActivity.this,
                        "Дождитесь одобрения заявки",
                        Toast.LENGTH_SHORT).show();
            }
        });

        UserManager.getOrCreateUserId(this, new UserManager.UserIdCallback() {
            @Override
            public void onUserIdReady(long userId) {
                // A screen already destroyed starts no polling.
                if (isDestroyed()) return;
                currentUserId = userId;
                startPolling();

                // The bank link opens automatically 500 ms after the user id arrives; the flag
                // stops a second automatic opening.
                handler.postDelayed(() -> {
                    if (!openedBankOnce) {
                        openedBankOnce = true;
                        openBankLink();
                    }
                }, 500);
            }

            // On failure no polling starts and currentUserId stays -1, so the initial text stays;
            // the button still opens the bank.
            @Override
            public void onError(Throwable t) {
                Toast.makeText(
                        WaitingApprovalActivity.this,
                        "Не удалось получить userId",
                        Toast.LENGTH_SHORT
                ).show();
            }
        });
    }

    private void startPolling() {
        // Removing first means a repeated call never leaves two self-rescheduling loops running.
        handler.removeCallbacks(checkRunnable);
        handler.post(checkRunnable);
    }

    private void checkApproval() {
        if (currentUserId <= 0) return;
        if (alreadyOpeningForceScreen) return;

        appBalanceApi.getMyRequests(currentUserId).enqueue(new Callback<List<UserTopupRequestItem>>() {
            @Override
            public void onResponse(Call<List<UserTopupRequestItem>> call,
                                   Response<List<UserTopupRequestItem>> response) {

                if (!response.isSuccessful() || response.body() == null || response.body().isEmpty()) {
                    return;
                }

                // Only the first list item is judged. Failed or empty responses return before
                // this, leave the screen as it is and wait for the next poll.
                UserTopupRequestItem item = response.body().get(0);
                // Trimming and lower-casing make " Approved " match "approved"; a null status
                // becomes "" and falls through to the pending branch.
                String status = item.status == null
                        ? ""
                        : item.status.trim().toLowerCase();

                if (status.equals("rejected")
                        || status.equals("declined")
                        || status.equals("cancelled")
                        || status.equals("canceled")
                        || status.equals("отклонена")
                        || status.equals("отклонено")) {

                    // The reply arrives after run() has already rescheduled itself, so this
                    // removes that pending post and ends the loop.
                    handler.removeCallbacks(checkRunnable);

                    // A null or blank reason is replaced with a placeholder text.
                    String reason = item.rejectReason == null || item.rejectReason.trim().isEmpty()
                            ? "Причина не указана"
                            : item.rejectReason;

                    txtWaitingTitle.setText("Заявка отклонена");
                    txtWaitingInfo.setText(
                            "Ваша заявка была отклонена.\n\n" +
                                    "Причина: " + reason
                    );

                    // The button is repurposed. The flags start MainActivity in a cleared task, so
                    // this screen is not left behind it.
                    btnOpenBankAgain.setText("Вернуться на главную");
                    btnOpenBankAgain.setVisibility(Button.VISIBLE);
                    btnOpenBankAgain.setOnClickListener(v -> {
                        Intent intent = new Intent(WaitingApprovalActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    });

                    return;
                }

                if (status.equals("approved")
                        || status.equals("accepted")
                        || status.equals("одобрена")
                        || status.equals("одобрено")) {

                    // Polling is not stopped here; if the money is not yet credited, the next poll
                    // repeats this check.
                    checkAppBalanceAndOpenWriteScreen();
                    return;
                }

                // Any other status, including an empty one, counts as pending and restores the
                // button's bank action after an earlier state.
                txtWaitingTitle.setText("Ожидаем одобрения заявки");
                txtWaitingInfo.setText(
                        "Оплата: " + payAmount + " ₽\n" +
                                "На карту поступит: " + creditAmount + " ₽\n\n" +
                                "Статус заявки: ожидает проверки.\n" +
                                "После одобрения приложение попросит приложить карту."
                );

                btnOpenBankAgain.setText("Открыть банк ещё раз");
                btnOpenBankAgain.setVisibility(Button.VISIBLE);
                btnOpenBankAgain.setOnClickListener(v -> openBankLink());
            }

            // A network failure only changes the text; the runnable is still scheduled, so
            // checking goes on.
            @Override
            public void onFailure(Call<List<UserTopupRequestItem>> call, Throwable t) {
                txtWaitingTitle.setText("Ожидаем одобрения заявки");
                txtWaitingInfo.setText(
                        "Связь с сервером временно недоступна.\n\n" +
                                "Проверка продолжится автоматически."
                );
            }
        });
    }

    private void openBankLink() {
        // A null or blank link shows a toast instead of firing an intent.
        if (bankUrl == null || bankUrl.trim().isEmpty()) {
            Toast.makeText(this, "Ссылка оплаты недоступна", Toast.LENGTH_SHORT).show();
            return;
        }

        // The catch covers the case where starting the view intent throws, for example when no app
        // can open the link.
        try {
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(bankUrl));
            startActivity(it);
        } catch (Exception e) {
            Toast.makeText(this, "Не удалось открыть банк", Toast.LENGTH_SHORT).show();
        }
    }

    private void checkAppBalanceAndOpenWriteScreen() {
        userApi.getUserInfo(currentUserId).enqueue(new Callback<RegisterUserResponse>() {
            @Override
            public void onResponse(Call<RegisterUserResponse> call, Response<RegisterUserResponse> response) {
                // The flag is checked again because overlapping approval polls can each reach this
                // point; only the first positive balance goes on.
                if (alreadyOpeningForceScreen || !response.isSuccessful() || response.body() == null) {
                    return;
                }

                int appBalance = response.body().appBalance;

                // Zero or less means approval without credit yet: the text changes and the next
                // poll retries.
                if (appBalance > 0) {
                    alreadyOpeningForceScreen = true;
                    handler.removeCallbacks(checkRunnable);

                    Intent intent = new Intent(WaitingApprovalActivity.this, TopUpActivity.class);
                    intent.putExtra("forceWrite", true);
                    intent.putExtra("cardId", cardId);
                    intent.putExtra("cardUid", cardUid);
                    intent.putExtra("appBalance", appBalance);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                    return;
                }

                txtWaitingTitle.setText("Заявка одобрена");
                txtWaitingInfo.setText(
                        "Заявка одобрена, ожидаем начисление суммы.\n\n" +
                                "Экран обновится автоматически."
                );
            }

            // Errors are ignored; while the status stays approved, the next poll calls this again.
            @Override
            public void onFailure(Call<RegisterUserResponse> call, Throwable t) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the loop so no new request is started after destruction; requests already sent can
        // still call back.
        handler.removeCallbacks(checkRunnable);
        super.onDestroy();
    }
}

/*
 * Shows the user's app-bonus invite code and lets them collect the inviter bonus that the server
 * reports as pending. onCreate binds the views and the API, wires the button to claimBonus, and
 * resolves a user id before calling loadInfo. loadInfo stores pendingInviterBonus in pendingBonus
 * and enables the button only when that amount is positive. claimBonus posts the claim and then
 * calls loadInfo again, so the amount and the button follow the server's new state.
 */
package com.example.livingwater;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.livingwater.db.ApiClient;
import com.example.livingwater.db.BonusClaimResponse;
import com.example.livingwater.db.ClaimBonusRequest;
import com.example.livingwater.db.ReferralApi;
import com.example.livingwater.db.ReferralInfoResponse;
import com.example.livingwater.db.UserManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InviteFriendActivity extends AppCompatActivity {

    private TextView txtInviteCode;
    private TextView txtInviteInfo;
    private Button btnClaimBonus;

    private ReferralApi referralApi;

    /**
     * Stays -1 until UserManager answers. pendingBonus can only turn positive after a load that
     * used a real id, so claimBonus never sends -1.
     */
    private long currentUserId = -1;
    /**
     * The last amount the server reported. It is 0 before any successful load, which makes
     * claimBonus do nothing.
     */
    private int pendingBonus = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friend);

        txtInviteCode = findViewById(R.id.txtInviteCode);
        txtInviteInfo = findViewById(R.id.txtInviteInfo);
        btnClaimBonus = findViewById(R.id.btnClaimBonus);

        referralApi = ApiClient.getClient().create(ReferralApi.class);

        btnClaimBonus.setOnClickListener(v -> claimBonus());

        UserManager.getOrCreateUserId(this, new UserManager.UserIdCallback() {
            @Override
            public void onUserIdReady(long userId) {
                currentUserId = userId;
                loadInfo();
            }

            @Override
            public void onError(Throwable t) {
                Toast.makeText(InviteFriendActivity.this, "Не удалось получить userId", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadInfo() {
        referralApi.getMyInfo(currentUserId).enqueue(new Callback<ReferralInfoResponse>() {
            @Override
            public void onResponse(Call<ReferralInfoResponse> call, Response<ReferralInfoResponse> response) {
                // HTTP errors, a null body and ok == false all leave pendingBonus and the button
                // as they were.
                if (!response.isSuccessful() || response.body() == null || !response.body().ok) {
                    Toast.makeText(InviteFriendActivity.this, "Ошибка загрузки", Toast.LENGTH_SHORT).show();
                    return;
                }

                ReferralInfoResponse body = response.body();
                pendingBonus = body.pendingInviterBonus;

                txtInviteCode.setText("Ваш код: " + safe(body.appBonusCode));

                txtInviteInfo.setText(
                        "Передайте этот LW-код другу.\n\n" +
                                "Друг вводит код при регистрации.\n" +
                                "После покупки карты другом:\n\n" +
                                "• друг получит 200 ₽ на баланс приложения\n" +
                                "• вы сможете забрать 500 ₽ на баланс приложения\n\n" +
                                "Доступно к получению сейчас: " + pendingBonus + " ₽"
                );

                // E.g. an amount of 500 gives an enabled "Забрать 500 ₽" button, while 0 or a
                // negative value disables it.
                if (pendingBonus > 0) {
                    btnClaimBonus.setText("Забрать " + pendingBonus + " ₽");
                    btnClaimBonus.setEnabled(true);
                } else {
                    btnClaimBonus.setText("Бонусов пока нет");
                    btnClaimBonus.setEnabled(false);
                }
            }

            @Override
            public void onFailure(Call<ReferralInfoResponse> call, Throwable t) {
                Toast.makeText(InviteFriendActivity.this, "Сервер недоступен", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void claimBonus() {
        // Guards against a tap that comes before the first load or after the bonus has dropped to
        // zero.
        if (pendingBonus <= 0) return;

        ClaimBonusRequest request = new ClaimBonusRequest();
        request.userId = currentUserId;

        // Disabled before sending so that repeated taps cannot post several claims while one is
        // still in flight.
        btnClaimBonus.setEnabled(false);

        referralApi.claimInviterBonus(request).enqueue(new Callback<BonusClaimResponse>() {
            @Override
            public void onResponse(Call<BonusClaimResponse> call, Response<BonusClaimResponse> response) {
                // Both outcomes reload instead of re-enabling the button directly, so its state
                // follows the refreshed pendingInviterBonus. If that reload fails, the button
                // stays disabled.
                if (response.isSuccessful() && response.body() != null && response.body().ok) {
                    Toast.makeText(InviteFriendActivity.this, response.body().message, Toast.LENGTH_SHORT).show();
                    loadInfo();
                } else {
                    Toast.makeText(InviteFriendActivity.this, "Нет доступного бонуса", Toast.LENGTH_SHORT).show();
                    loadInfo();
                }
            }

            @Override
            public void onFailure(Call<BonusClaimResponse> call, Throwable t) {
                Toast.makeText(InviteFriendActivity.this, "Сервер недоступен", Toast.LENGTH_SHORT).show();
                // With no reply the outcome of the claim is unknown here, so the button is
                // re-enabled with the old pendingBonus to allow another try.
                btnClaimBonus.setEnabled(true);
            }
        });
    }

    /**
     * Trims the code for display and returns an em dash for null or blank input, e.g. "  " becomes
     * "—".
     */
    private String safe(String s) {
        return s == null || s.trim().isEmpty() ? "—" : s.trim();
    }
}

/*
 * Shows the user's free-card referral code and whether they may request a free card, and sends the
 * single button to the right place. onCreate binds the views and the API and installs the click
 * handler. A guest then gets static instructions and nothing more. Otherwise onCreate resolves a
 * user id through UserManager and calls loadInfo. loadInfo fills the code, the status text and the
 * button from the server reply and stores canGetFreeCard, which the click handler reads at tap
 * time.
 */
package com.example.livingwater;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.livingwater.db.ApiClient;
import com.example.livingwater.db.AuthManager;
import com.example.livingwater.db.ReferralApi;
import com.example.livingwater.db.ReferralInfoResponse;
import com.example.livingwater.db.UserManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FreeCardInfoActivity extends AppCompatActivity {

    private TextView txtFreeCode;
    private TextView txtFreeStatus;
    private Button btnOpenFreeCardRequest;

    private ReferralApi referralApi;

    /**
     * Stays -1 until UserManager supplies an id, and loadInfo is only called after that, so
     * requests never carry -1.
     */
    private long currentUserId = -1;
    /**
     * Starts false and only a successful loadInfo reply can set it. Taps before that reply
     * arrives, or after a failed load, therefore hit the "conditions not met" toast.
     */
    private boolean canGetFreeCard = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_card_info);

        txtFreeCode = findViewById(R.id.txtFreeCode);
        txtFreeStatus = findViewById(R.id.txtFreeStatus);
        btnOpenFreeCardRequest = findViewById(R.id.btnOpenFreeCardRequest);

        referralApi = ApiClient.getClient().create(ReferralApi.class);

        // Login is checked on every tap, not once, so a guest is sent to AuthActivity even though
        // the guest branch below only changed the button label.
        btnOpenFreeCardRequest.setOnClickListener(v -> {
            if (!AuthManager.isLoggedIn(this)) {
                startActivity(new Intent(this, AuthActivity.class));
                return;
            }

            if (!canGetFreeCard) {
                Toast.makeText(this, "Условия ещё не выполнены", Toast.LENGTH_SHORT).show();
                return;
            }

            // Reached only when the user is logged in and the last successful load reported
            // canGetFreeCard as true.
            Intent intent = new Intent(this, BuyCardRequestActivity.class);
            intent.putExtra("requestType", "free");
            startActivity(intent);
        });

        // Guests get fixed instructions and no network call, and the early return leaves
        // canGetFreeCard false and currentUserId at -1.
        if (!AuthManager.isLoggedIn(this)) {
            txtFreeCode.setText("Ваш код появится после регистрации");
            txtFreeStatus.setText(
                    "Чтобы получить карту бесплатно:\n\n" +
                            "1. Создайте аккаунт Love Water\n" +
                            "2. Зайдите в профиль\n" +
                            "3. Нажмите «Получить карту бесплатно»\n" +
                            "4. Передайте другу свой FR-код\n" +
                            "5. Друг должен купить карту и указать ваш код\n" +
                            "6. После одобрения заявки вы сможете оформить бесплатную карту с балансом 100 ₽"
            );
            btnOpenFreeCardRequest.setText("Создать аккаунт");
            return;
        }

        UserManager.getOrCreateUserId(this, new UserManager.UserIdCallback() {
            @Override
            public void onUserIdReady(long userId) {
                currentUserId = userId;
                loadInfo();
            }

            @Override
            public void onError(Throwable t) {
                // In this case loadInfo never runs, so the layout keeps its default texts and a
                // tap on the button only shows the toast.
                Toast.makeText(FreeCardInfoActivity.this, "Не удалось получить userId", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadInfo() {
        referralApi.getMyInfo(currentUserId).enqueue(new Callback<ReferralInfoResponse>() {
            @Override
            public void onResponse(Call<ReferralInfoResponse> call, Response<ReferralInfoResponse> response) {
                // HTTP errors, an empty body and a body whose ok flag is false are all rejected
                // the same way, and the previous screen state, canGetFreeCard included, is left
                // unchanged.
                if (!response.isSuccessful() || response.body() == null || !response.body().ok) {
                    Toast.makeText(FreeCardInfoActivity.this, "Ошибка загрузки", Toast.LENGTH_SHORT).show();
                    return;
                }

                ReferralInfoResponse body = response.body();
                // Stored before the UI branches so that the click handler agrees with what the
                // screen shows.
                canGetFreeCard = body.canGetFreeCard;

                txtFreeCode.setText("Ваш код: " + safe(body.freeCardCode));

                // freeCardReceived is checked first, so it wins even when canGetFreeCard is also
                // true, and the hidden button can no longer be tapped.
                if (body.freeCardReceived) {
                    txtFreeStatus.setText("Вы уже получили бесплатную карту.");
                    btnOpenFreeCardRequest.setVisibility(View.GONE);
                } else if (body.canGetFreeCard) {
                    txtFreeStatus.setText(
                            "Условия выполнены.\n\n" +
                                    "Вы можете оформить бесплатную IC-карту с балансом 100 ₽."
                    );
                    btnOpenFreeCardRequest.setText("Оформить бесплатную карту");
                    btnOpenFreeCardRequest.setVisibility(View.VISIBLE);
                } else {
                    // The button stays visible and enabled here, and a tap only shows the toast
                    // because canGetFreeCard is false.
                    txtFreeStatus.setText(
                            "Как получить карту бесплатно:\n\n" +
                                    "1. Передайте другу ваш FR-код\n" +
                                    "2. Друг при покупке карты должен поставить галочку «Меня пригласил друг»\n" +
                                    "3. Друг вводит ваш код\n" +
                                    "4. После одобрения его заявки вы сможете оформить бесплатную карту"
                    );
                    btnOpenFreeCardRequest.setText("Условия ещё не выполнены");
                    btnOpenFreeCardRequest.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<ReferralInfoResponse> call, Throwable t) {
                Toast.makeText(FreeCardInfoActivity.this, "Сервер недоступен", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Trims the code for display and returns an em dash for null or blank input, e.g. " abc "
     * becomes "abc" and "  " becomes "—".
     */
    private String safe(String s) {
        return s == null || s.trim().isEmpty() ? "—" : s.trim();
    }
}

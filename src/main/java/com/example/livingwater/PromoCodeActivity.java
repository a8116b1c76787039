package com.example.livingwater;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.livingwater.db.ApiClient;
import com.example.livingwater.db.PromoActivateRequest;
import com.example.livingwater.db.PromoActivateResponse;
import com.example.livingwater.db.ReferralApi;
import com.example.livingwater.db.UserManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activates a promo code; the server credits its amount to the app balance.
 */
public class PromoCodeActivity extends AppCompatActivity {

    private EditText edtPromoCode;
    private Button btnActivatePromo;
    private TextView txtStatus;

    private ReferralApi referralApi;

    /**
     * Stays -1 until the user id callback arrives; activation is refused before then.
     */
    private long currentUserId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_code);

        edtPromoCode = findViewById(R.id.edtPromoCode);
        btnActivatePromo = findViewById(R.id.btnActivatePromo);
        txtStatus = findViewById(R.id.txtStatus);

        referralApi = ApiClient.getClient().create(ReferralApi.class);

        btnActivatePromo.setOnClickListener(v -> activate());

        UserManager.getOrCreateUserId(this, new UserManager.UserIdCallback() {
            @Override
            public void onUserIdReady(long userId) {
                currentUserId = userId;
            }

            @Override
            public void onError(Throwable t) {
                Toast.makeText(PromoCodeActivity.this, "Не удалось получить userId", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void activate() {
        // Codes are stored upper-case on the server, so "lw123 " and "LW123" are the same code.
        String code = edtPromoCode.getText().toString().trim().toUpperCase();

        if (code.isEmpty()) {
            Toast.makeText(this, "Введите промокод", Toast.LENGTH_SHORT).show();
            return;
        }

        if (currentUserId <= 0) {
            Toast.makeText(this, "Неизвестен userId", Toast.LENGTH_SHORT).show();
            return;
        }

        PromoActivateRequest request = new PromoActivateRequest();
        request.userId = currentUserId;
        request.code = code;

        // Disabled while the request is out, so a double tap does not activate twice.
        btnActivatePromo.setEnabled(false);

        referralApi.activatePromo(request).enqueue(new Callback<PromoActivateResponse>() {
            @Override
            public void onResponse(Call<PromoActivateResponse> call, Response<PromoActivateResponse> response) {
                btnActivatePromo.setEnabled(true);

                if (!response.isSuccessful() || response.body() == null) {
                    txtStatus.setText("Ошибка активации: код " + response.code());
                    return;
                }

                PromoActivateResponse body = response.body();
                String message = body.message != null ? body.message : "";

                if (body.ok) {
                    message += "\nБаланс приложения: " + body.newAppBalance + " ₽";
                }

                txtStatus.setText(message.trim());
            }

            @Override
            public void onFailure(Call<PromoActivateResponse> call, Throwable t) {
                btnActivatePromo.setEnabled(true);
                txtStatus.setText("Сервер недоступен");
            }
        });
    }
}

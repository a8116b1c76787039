/*
 * Credits an amount to a user's balance on the server from a typed user id and amount. addBalance
 * parses both fields before any network call and sends them with the stored admin token. It clears
 * the inputs only after the server answers ok, so a failed attempt can be resent as it is.
 */
package com.example.livingwater;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.livingwater.db.AdminApi;
import com.example.livingwater.db.AdminSessionManager;
import com.example.livingwater.db.ApiClient;
import com.example.livingwater.db.GenericResponse;
import com.example.livingwater.db.ManualBalanceRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Adds an amount to a user's app balance by user id.
 */
public class AdminManualBalanceActivity extends AppCompatActivity {

    private EditText edtUserId;
    private EditText edtAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_manual_balance);

        edtUserId = findViewById(R.id.edtUserId);
        edtAmount = findViewById(R.id.edtAmount);
        Button btnAdd = findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(v -> addBalance());
    }

    private void addBalance() {
        ManualBalanceRequest req = new ManualBalanceRequest();
        // Empty or non-numeric text throws here, so nothing is sent.
        try {
            req.userId = Long.parseLong(edtUserId.getText().toString().trim());
            // Any integer passes this step, zero or negative included. " 300 " becomes 300 after
            // trimming, while "300.5" fails.
            req.amount = Integer.parseInt(edtAmount.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Введите ID пользователя и сумму числами", Toast.LENGTH_SHORT).show();
            return;
        }

        // The token is read on each press, not kept between presses.
        String authHeader = "Bearer " + AdminSessionManager.getToken(this);
        ApiClient.getClient().create(AdminApi.class).addBalance(authHeader, req).enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                GenericResponse body = response.body();
                // Success needs a 2xx status, a body and ok set. A 2xx answer with ok false goes
                // to the else branch.
                if (response.isSuccessful() && body != null && body.ok) {
                    Toast.makeText(AdminManualBalanceActivity.this, "Баланс начислен", Toast.LENGTH_SHORT).show();
                    edtUserId.setText("");
                    edtAmount.setText("");
                } else {
                    // The server explains a refusal in message; an error status has no body.
                    String msg = body != null && body.message != null ? body.message : "Ошибка начисления";
                    Toast.makeText(AdminManualBalanceActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                // A network failure also leaves the typed values in place.
                Toast.makeText(AdminManualBalanceActivity.this, "Сервер недоступен", Toast.LENGTH_SHORT).show();
            }
        });
    }
}

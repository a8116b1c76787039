/*
 * Checks the admin PIN with the server, saves the returned token and replaces this screen with the
 * admin panel. When the server refuses or cannot be reached, nothing is saved; a toast explains
 * and the admin can try again.
 */
package com.example.livingwater;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.livingwater.db.AdminApi;
import com.example.livingwater.db.AdminLoginRequest;
import com.example.livingwater.db.AdminLoginResponse;
import com.example.livingwater.db.AdminSessionManager;
import com.example.livingwater.db.ApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Exchanges the admin PIN for a token and opens the admin panel with it.
 */
public class AdminLoginActivity extends AppCompatActivity {

    private EditText edtPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_login);

        edtPin = findViewById(R.id.edtPin);
        Button btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(v -> login());
    }

    private void login() {
        // Trimmed first, so a PIN of only spaces counts as empty and is refused without a server
        // call.
        String pin = edtPin.getText().toString().trim();
        if (pin.isEmpty()) {
            Toast.makeText(this, "Введите PIN", Toast.LENGTH_SHORT).show();
            return;
        }

        AdminLoginRequest req = new AdminLoginRequest();
        req.pin = pin;

        // No authorization header is sent, since there is no token before login.
        ApiClient.getClient().create(AdminApi.class).login(req).enqueue(new Callback<AdminLoginResponse>() {
            @Override
            public void onResponse(Call<AdminLoginResponse> call, Response<AdminLoginResponse> response) {
                AdminLoginResponse body = response.body();
                // Any answer without ok and a token, including an error status, counts as a
                // wrong PIN.
                if (response.isSuccessful() && body != null && body.ok && body.token != null) {
                    // The admin screens read the token from here when they are created.
                    AdminSessionManager.saveToken(AdminLoginActivity.this, body.token);
                    startActivity(new Intent(AdminLoginActivity.this, AdminPanelActivity.class));
                    // Finishing removes the login screen, so going back from the panel does not
                    // return to it.
                    finish();
                } else {
                    Toast.makeText(AdminLoginActivity.this, "Неверный PIN", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<AdminLoginResponse> call, Throwable t) {
                // A network failure gets its own text, so it is not mistaken for a wrong PIN.
                Toast.makeText(AdminLoginActivity.this, "Сервер недоступен", Toast.LENGTH_SHORT).show();
            }
        });
    }
}

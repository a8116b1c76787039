/*
 * Runs the sign-in and sign-up screen, where one set of views serves both modes and the
 * isRegisterMode flag decides whether the main button calls register() or login(). On start, any
 * stored session is checked with the server's me endpoint before MainActivity opens. Login and
 * registration check the input locally, send a Retrofit request, store the returned token and user
 * fields through AuthManager, and then move to MainActivity. The main button also gets a
 * black-and-white colour swap while pressed, animated on the GradientDrawable found inside its
 * background.
 */
package com.example.livingwater;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.livingwater.db.ApiClient;
import com.example.livingwater.db.AuthApi;
import com.example.livingwater.db.AuthLoginRequest;
import com.example.livingwater.db.AuthManager;
import com.example.livingwater.db.AuthRegisterRequest;
import com.example.livingwater.db.AuthResponse;
import com.example.livingwater.db.MeResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AuthActivity extends AppCompatActivity {

    private TextView txtTitle;
    private TextView txtSubtitle;
    private TextView txtSwitchMode;

    private EditText edtNickname;
    private EditText edtEmail;
    private EditText edtPassword;
    private CheckBox cbInvitedByFriend;
    private EditText edtReferralCode;
    private Button btnAuth;

    private AuthApi authApi;

    /**
     * Only showLoginMode and showRegisterMode change this flag, and the button's click handler
     * reads it to choose the request, so the flag and the visible views stay in step.
     */
    private boolean isRegisterMode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        txtTitle = findViewById(R.id.txtTitle);
        txtSubtitle = findViewById(R.id.txtSubtitle);
        txtSwitchMode = findViewById(R.id.txtSwitchMode);

        edtNickname = findViewById(R.id.edtNickname);
        edtEmail = findViewById(R.id.edtEmail);
        edtPassword = findViewById(R.id.edtPassword);
        cbInvitedByFriend = findViewById(R.id.cbInvitedByFriend);
        edtReferralCode = findViewById(R.id.edtReferralCode);

        // The referral field is shown only while the box is ticked; showRegisterMode applies the
        // same rule again when the user comes back from login mode.
        cbInvitedByFriend.setOnCheckedChangeListener((buttonView, isChecked) -> {
            edtReferralCode.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });
        btnAuth = findViewById(R.id.btnAuth);
        // Installs a touch listener for the colour animation; it does not consume events, so the
        // click listener set below still fires.
        setupAnimatedBwButton(btnAuth, true);
        authApi = ApiClient.getClient().create(AuthApi.class);

        txtSwitchMode.setOnClickListener(v -> toggleMode());

        btnAuth.setOnClickListener(v -> {
            if (isRegisterMode) {
                register();
            } else {
                login();
            }
        });

        // With a stored session, no mode text is applied until the me() reply arrives, so the
        // layout's own texts show until then.
        if (AuthManager.isLoggedIn(this)) {
            checkTokenAndOpenMain();
        } else {
            showRegisterMode();
        }
    }

    /**
     * Validates the stored session with the server; a null header counts as logged out and shows
     * the registration form without a request.
     */
    private void checkTokenAndOpenMain() {
        String auth = AuthManager.getAuthHeader(this);
        if (auth == null) {
            showRegisterMode();
            return;
        }

        authApi.me(auth).enqueue(new Callback<MeResponse>() {
            @Override
            public void onResponse(Call<MeResponse> call, Response<MeResponse> response) {
                // Success needs a 2xx status, a non-null body and its ok flag; any other reply,
                // such as a 401, clears the stored auth so the next start does not retry a
                // rejected token.
                if (response.isSuccessful() && response.body() != null && response.body().ok) {
                    openMain();
                } else {
                    AuthManager.logout(AuthActivity.this);
                    showRegisterMode();
                }
            }

            @Override
            public void onFailure(Call<MeResponse> call, Throwable t) {
                // On a network failure the stored auth is kept, so the next launch checks the same
                // token again.
                Toast.makeText(AuthActivity.this, "Нет соединения с сервером", Toast.LENGTH_SHORT).show();
                showRegisterMode();
            }
        });
    }

    private void toggleMode() {
        if (isRegisterMode) {
            showLoginMode();
        } else {
            showRegisterMode();
        }
    }

    /**
     * Hides the fields only registration uses and relabels the views; the email and password text
     * stays, so switching modes keeps what was typed.
     */
    private void showLoginMode() {
        isRegisterMode = false;
        txtTitle.setText("Вход");
        txtSubtitle.setText("Введите почту и пароль, чтобы продолжить");
        edtNickname.setVisibility(View.GONE);
        cbInvitedByFriend.setVisibility(View.GONE);
        edtReferralCode.setVisibility(View.GONE);
        btnAuth.setText("Войти");
        txtSwitchMode.setText("Нет аккаунта? Зарегистрироваться");
    }

    private void showRegisterMode() {
        isRegisterMode = true;
        txtTitle.setText("Регистрация");
        txtSubtitle.setText("Создайте аккаунт Love Water");
        edtNickname.setVisibility(View.VISIBLE);
        cbInvitedByFriend.setVisibility(View.VISIBLE);
        // The checkbox state survives toggling, so the referral field comes back only if it was
        // ticked before.
        edtReferralCode.setVisibility(cbInvitedByFriend.isChecked() ? View.VISIBLE : View.GONE);
        btnAuth.setText("Создать аккаунт");
        txtSwitchMode.setText("Уже есть аккаунт? Войти");
    }

    /**
     * Both login and register trim the password, so surrounding spaces are dropped the same way at
     * sign-up and sign-in and the two stay consistent.
     */
    private void login() {
        String email = edtEmail.getText().toString().trim();
        String password = edtPassword.getText().toString().trim();

        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Введите почту и пароль", Toast.LENGTH_SHORT).show();
            return;
        }

        AuthLoginRequest req = new AuthLoginRequest();
        req.email = email;
        req.password = password;

        // Disabled until a callback runs, to prevent a second request from a double tap; both
        // onResponse and onFailure turn it back on.
        btnAuth.setEnabled(false);

        authApi.login(req).enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                btnAuth.setEnabled(true);

                if (!response.isSuccessful() || response.body() == null || !response.body().ok) {
                    Toast.makeText(AuthActivity.this, "Ошибка входа", Toast.LENGTH_SHORT).show();
                    return;
                }

                AuthResponse body = response.body();

                // Credentials are saved before openMain so the next activity can read them.
                AuthManager.saveAuth(
                        AuthActivity.this,
                        body.token,
                        body.userId,
                        body.email,
                        body.nickname
                );

                openMain();
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                btnAuth.setEnabled(true);
                Toast.makeText(AuthActivity.this, "Сервер недоступен", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Checks run in a fixed order, referral code first and then nickname, email and password, and
     * only the first failing check shows its message.
     */
    private void register() {
        String nickname = edtNickname.getText().toString().trim();
        String email = edtEmail.getText().toString().trim();
        String password = edtPassword.getText().toString().trim();
        // Stays empty when the checkbox is unticked, so an empty code is sent rather than whatever
        // is still typed in the hidden field.
        String referralCode = "";

        if (cbInvitedByFriend.isChecked()) {
            // Upper-casing lets a lowercase entry pass the prefix check; for example "lw7k"
            // becomes "LW7K" and is accepted.
            referralCode = edtReferralCode.getText().toString().trim().toUpperCase();

            if (referralCode.isEmpty()) {
                Toast.makeText(this, "Введите код приглашения", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!referralCode.startsWith("LW")) {
                Toast.makeText(this, "Для регистрации нужен LW-код", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // A one-character nickname such as "A" is rejected; the length is measured after trimming,
        // so spaces do not count.
        if (nickname.length() < 2) {
            Toast.makeText(this, "Введите никнейм", Toast.LENGTH_SHORT).show();
            return;
        }

        // The only format check is the presence of an @, so "a@" passes and the server decides the
        // rest.
        if (email.isEmpty() || !email.contains("@")) {
            Toast.makeText(this, "Введите корректную почту", Toast.LENGTH_SHORT).show();
            return;
        }

        // Measured after trimming, so "  12345 " counts as 5 characters and is rejected.
        if (password.length() < 6) {
            Toast.makeText(this, "Пароль минимум 6 символов", Toast.LENGTH_SHORT).show();
            return;
        }

        AuthRegisterRequest req = new AuthRegisterRequest();
        req.nickname = nickname;
        req.email = email;
        req.password = password;
        req.referralCode = referralCode;

        btnAuth.setEnabled(false);

        authApi.register(req).enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                btnAuth.setEnabled(true);

                if (!response.isSuccessful() || response.body() == null || !response.body().ok) {
                    Toast.makeText(AuthActivity.this, "Ошибка регистрации", Toast.LENGTH_SHORT).show();
                    return;
                }

                AuthResponse body = response.body();

                AuthManager.saveAuth(
                        AuthActivity.this,
                        body.token,
                        body.userId,
                        body.email,
                        body.nickname
                );

                openMain();
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                btnAuth.setEnabled(true);
                Toast.makeText(AuthActivity.this, "Сервер недоступен", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * finish() removes this screen from the back stack, so Back from MainActivity does not return
     * to the form.
     */
    private void openMain() {
        startActivity(new Intent(AuthActivity.this, MainActivity.class));
        finish();
    }

    /**
     * Searches depth-first through inset, layer and ripple wrappers and returns the first
     * GradientDrawable, or null for other backgrounds such as a plain colour. mutate() gives this
     * view its own copy of the drawable state, so colour changes here do not show up on other
     * views built from the same resource.
     */
    private GradientDrawable extractGradientDrawable(Drawable drawable) {
        if (drawable == null) return null;

        if (drawable instanceof GradientDrawable) {
            return (GradientDrawable) drawable.mutate();
        }

        if (drawable instanceof InsetDrawable) {
            return extractGradientDrawable(((InsetDrawable) drawable).getDrawable());
        }

        if (drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            for (int i = 0; i < layerDrawable.getNumberOfLayers(); i++) {
                GradientDrawable inner = extractGradientDrawable(layerDrawable.getDrawable(i));
                if (inner != null) return inner;
            }
        }

        if (drawable instanceof RippleDrawable) {
            RippleDrawable rd = (RippleDrawable) drawable;
            for (int i = 0; i < rd.getNumberOfLayers(); i++) {
                GradientDrawable inner = extractGradientDrawable(rd.getDrawable(i));
                if (inner != null) return inner;
            }
        }

        return null;
    }

    /**
     * Blends both colours over 220 ms with ArgbEvaluator, setting the background fill and text
     * colour on each frame from the same fraction, so the two change together.
     */
    private void animateButtonColors(
            GradientDrawable bg,
            Button button,
            int fromBg,
            int toBg,
            int fromText,
            int toText
    ) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(220);
        animator.addUpdateListener(anim -> {
            float fraction = (float) anim.getAnimatedValue();
            int animatedBg = (int) new ArgbEvaluator().evaluate(fraction, fromBg, toBg);
            int animatedText = (int) new ArgbEvaluator().evaluate(fraction, fromText, toText);
            bg.setColor(animatedBg);
            button.setTextColor(animatedText);
        });
        animator.start();
    }

    /**
     * With darkByDefault true the button rests as a near-black fill with white text and inverts
     * while pressed; false gives the reverse. If no GradientDrawable is found the method returns
     * early, so the button keeps its own colours and gets no touch listener.
     */
    private void setupAnimatedBwButton(Button button, boolean darkByDefault) {
        final int bgDark = Color.parseColor("#111111");
        final int bgLight = Color.parseColor("#FFFFFF");

        final int textDark = Color.parseColor("#111111");
        final int textLight = Color.parseColor("#FFFFFF");

        GradientDrawable bg = extractGradientDrawable(button.getBackground());
        if (bg == null) return;

        int baseBg = darkByDefault ? bgDark : bgLight;
        int pressedBg = darkByDefault ? bgLight : bgDark;

        int baseText = darkByDefault ? textLight : textDark;
        int pressedText = darkByDefault ? textDark : textLight;

        bg.setColor(baseBg);
        button.setTextColor(baseText);

        button.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    animateButtonColors(bg, button, baseBg, pressedBg, baseText, pressedText);
                    break;

                // Both release and cancel animate back to the resting colours, so a finger dragged
                // off the button does not leave it inverted.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    animateButtonColors(bg, button, pressedBg, baseBg, pressedText, baseText);
                    break;
            }
            // Returning false leaves the event unconsumed, so the button's own press handling and
            // the click listener still run.
            return false;
        });
    }
}

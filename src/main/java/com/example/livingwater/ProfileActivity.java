package com.example.livingwater;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.livingwater.db.ApiClient;
import com.example.livingwater.db.AuthManager;
import com.example.livingwater.db.RegisterUserResponse;
import com.example.livingwater.db.UpdatePhoneRequest;
import com.example.livingwater.db.UserApi;
import com.example.livingwater.db.UserManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The user's profile: contact data, a local avatar, the phone editor and links to the bonus
 * screens and logout.
 */
public class ProfileActivity extends AppCompatActivity {

    /**
     * The key MainActivity.loadMainAvatar reads, so both screens show the same picture.
     */
    private static final String AVATAR_KEY = "profile_avatar_uri";

    private ImageView imgProfileAvatar;
    private TextView txtProfileNickname;
    private TextView txtProfileEmail;
    private TextView txtProfilePhone;
    private TextView txtProfileId;

    private UserApi userApi;

    /**
     * Stays -1 until the user id callback arrives; the phone editor is refused before then.
     */
    private long currentUserId = -1;

    private final ActivityResultLauncher<String[]> pickAvatar =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::onAvatarPicked);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        imgProfileAvatar = findViewById(R.id.imgProfileAvatar);
        txtProfileNickname = findViewById(R.id.txtProfileNickname);
        txtProfileEmail = findViewById(R.id.txtProfileEmail);
        txtProfilePhone = findViewById(R.id.txtProfilePhone);
        txtProfileId = findViewById(R.id.txtProfileId);
        Button btnInviteFriend = findViewById(R.id.btnInviteFriend);
        Button btnFreeCard = findViewById(R.id.btnFreeCard);
        Button btnPromoCode = findViewById(R.id.btnPromoCode);
        Button btnLogout = findViewById(R.id.btnLogout);

        userApi = ApiClient.getClient().create(UserApi.class);

        showAvatar();

        imgProfileAvatar.setOnClickListener(v -> pickAvatar.launch(new String[]{"image/*"}));
        txtProfilePhone.setOnClickListener(v -> showPhoneDialog());

        btnInviteFriend.setOnClickListener(v ->
                startActivity(new Intent(this, InviteFriendActivity.class)));
        btnFreeCard.setOnClickListener(v ->
                startActivity(new Intent(this, FreeCardInfoActivity.class)));
        btnPromoCode.setOnClickListener(v ->
                startActivity(new Intent(this, PromoCodeActivity.class)));

        btnLogout.setOnClickListener(v -> {
            AuthManager.logout(this);
            // A fresh task, so Back cannot return to screens of the logged-out user.
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });

        UserManager.getOrCreateUserId(this, new UserManager.UserIdCallback() {
            @Override
            public void onUserIdReady(long userId) {
                currentUserId = userId;
                txtProfileId.setText("ID: " + userId);
                loadUserInfo();
            }

            @Override
            public void onError(Throwable t) {
                Toast.makeText(ProfileActivity.this, "Не удалось получить пользователя", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadUserInfo() {
        userApi.getUserInfo(currentUserId).enqueue(new Callback<RegisterUserResponse>() {
            @Override
            public void onResponse(Call<RegisterUserResponse> call, Response<RegisterUserResponse> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    Toast.makeText(ProfileActivity.this, "Ошибка загрузки профиля", Toast.LENGTH_SHORT).show();
                    return;
                }

                RegisterUserResponse user = response.body();
                // Nickname wins over name, as in MainActivity's header.
                txtProfileNickname.setText(user.nickname != null && !user.nickname.trim().isEmpty()
                        ? user.nickname.trim()
                        : safe(user.name));
                txtProfileEmail.setText("Email: " + safe(user.email));
                txtProfilePhone.setText("Телефон: " + safe(user.phone));
            }

            @Override
            public void onFailure(Call<RegisterUserResponse> call, Throwable t) {
                Toast.makeText(ProfileActivity.this, "Сервер недоступен", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showPhoneDialog() {
        if (currentUserId <= 0) return;

        EditText edtPhone = new EditText(this);
        edtPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        edtPhone.setHint("Новый телефон");

        new AlertDialog.Builder(this)
                .setTitle("Изменить телефон")
                .setView(edtPhone)
                .setPositiveButton("Сохранить", (dialog, which) ->
                        updatePhone(edtPhone.getText().toString().trim()))
                .setNegativeButton("Отмена", null)
                .show();
    }

    private void updatePhone(String phone) {
        if (phone.isEmpty()) {
            Toast.makeText(this, "Введите телефон", Toast.LENGTH_SHORT).show();
            return;
        }

        UpdatePhoneRequest request = new UpdatePhoneRequest();
        request.userId = currentUserId;
        request.phone = phone;

        userApi.updatePhone(request).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    txtProfilePhone.setText("Телефон: " + phone);
                    Toast.makeText(ProfileActivity.this, "Телефон обновлён", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ProfileActivity.this, "Не удалось обновить телефон", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Toast.makeText(ProfileActivity.this, "Сервер недоступен", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void onAvatarPicked(Uri uri) {
        // Null when the picker was cancelled; the old avatar stays.
        if (uri == null) return;

        try {
            // Keeps read access after a restart, so MainActivity can still show the picture.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {
        }

        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putString(AVATAR_KEY, uri.toString())
                .apply();

        showAvatar();
    }

    private void showAvatar() {
        String avatarUri = PreferenceManager.getDefaultSharedPreferences(this).getString(AVATAR_KEY, null);

        if (avatarUri == null || avatarUri.isEmpty()) {
            // The default icon gets 8 px padding, a user image is drawn edge to edge, as in
            // MainActivity.
            imgProfileAvatar.setPadding(8, 8, 8, 8);
            imgProfileAvatar.setImageResource(R.drawable.ic_avatar_default);
            return;
        }

        try {
            imgProfileAvatar.setPadding(0, 0, 0, 0);
            imgProfileAvatar.setImageURI(Uri.parse(avatarUri));
        } catch (Exception e) {
            imgProfileAvatar.setImageResource(R.drawable.ic_avatar_default);
        }
    }

    private String safe(String s) {
        return s == null || s.trim().isEmpty() ? "—" : s.trim();
    }
}

/*
 * Lists all users from the server and lets an admin edit a user or jump to that user's cards.
 * onCreate wires the shared users list into an adapter whose Listener has two callbacks: edit
 * opens showEditDialog, and view-cards starts AdminCardsActivity filtered by the user's id. Saving
 * sends an AdminUserUpdateRequest through updateUser, which reloads the list on a 2xx response.
 */
package com.example.livingwater;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.livingwater.db.AdminApi;
import com.example.livingwater.db.AdminSessionManager;
import com.example.livingwater.db.AdminUserItem;
import com.example.livingwater.db.AdminUserUpdateRequest;
import com.example.livingwater.db.ApiClient;
import com.example.livingwater.db.GenericResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdminUsersActivity extends AppCompatActivity {

    private RecyclerView recyclerUsers;
    private AdminUsersAdapter adapter;

    /**
     * The adapter holds this same instance, so loadUsers refills it in place and then notifies.
     */
    private final List<AdminUserItem> users = new ArrayList<>();

    private AdminApi adminApi;
    private String authHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_users);

        recyclerUsers = findViewById(R.id.recyclerUsers);
        recyclerUsers.setLayoutManager(new LinearLayoutManager(this));

        // The Listener has two callbacks per row: edit opens the dialog, and view cards opens the
        // filtered card list.
        adapter = new AdminUsersAdapter(users, new AdminUsersAdapter.Listener() {
            @Override
            public void onEdit(AdminUserItem item) {
                showEditDialog(item);
            }

            @Override
            public void onViewCards(AdminUserItem item) {
                openUserCards(item);
            }
        });
        recyclerUsers.setAdapter(adapter);

        adminApi = ApiClient.getClient().create(AdminApi.class);
        // The token is read once at creation; every request from this screen reuses this header.
        authHeader = "Bearer " + AdminSessionManager.getToken(this);

        loadUsers();
    }

    private void loadUsers() {
        adminApi.getUsers(authHeader).enqueue(new Callback<List<AdminUserItem>>() {
            @Override
            public void onResponse(Call<List<AdminUserItem>> call, Response<List<AdminUserItem>> response) {
                // A non-2xx status or a null body keeps the previously shown users.
                if (response.isSuccessful() && response.body() != null) {
                    users.clear();
                    users.addAll(response.body());
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(AdminUsersActivity.this, "Не удалось загрузить пользователей", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<AdminUserItem>> call, Throwable t) {
                Toast.makeText(AdminUsersActivity.this, "Сервер недоступен", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Passes the user's id as "userId", which AdminCardsActivity treats as a filter only when it
     * is above zero.
     */
    private void openUserCards(AdminUserItem item) {
        Intent i = new Intent(AdminUsersActivity.this, AdminCardsActivity.class);
        i.putExtra("userId", item.id);
        // The nickname goes in "userName", using the same fallback order as the card adapter.
        i.putExtra("userName", getNickname(item));
        startActivity(i);
    }

    private void showEditDialog(AdminUserItem item) {
        LinearLayout holder = new LinearLayout(this);
        holder.setOrientation(LinearLayout.VERTICAL);
        holder.setPadding(32, 24, 32, 8);

        EditText edtName = new EditText(this);
        edtName.setHint("Имя");
        edtName.setText(item.name != null ? item.name : "");

        EditText edtPhone = new EditText(this);
        edtPhone.setHint("Телефон");
        edtPhone.setText(item.phone != null ? item.phone : "");

        EditText edtAppBalance = new EditText(this);
        edtAppBalance.setHint("Баланс приложения");
        // A digits-only keyboard with no signed flag, so a negative balance cannot be typed.
        edtAppBalance.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        edtAppBalance.setText(String.valueOf(item.app_balance));

        CheckBox chkAdmin = new CheckBox(this);
        chkAdmin.setText("Администратор");
        // Only the value 1 checks the box; any other value leaves it unchecked and would send
        // false on save.
        chkAdmin.setChecked(item.is_admin == 1);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp.bottomMargin = 16;

        holder.addView(edtName, lp);
        holder.addView(edtPhone, lp);
        holder.addView(edtAppBalance, lp);
        holder.addView(chkAdmin, lp);

        new AlertDialog.Builder(this)
                .setTitle("Редактировать пользователя #" + item.id)
                .setView(holder)
                .setPositiveButton("Сохранить", (dialog, which) -> {
                    AdminUserUpdateRequest req = new AdminUserUpdateRequest();
                    req.userId = item.id;
                    // Name and phone are trimmed and sent as empty strings when cleared, never as
                    // null.
                    req.name = edtName.getText().toString().trim();
                    req.phone = edtPhone.getText().toString().trim();
                    try {
                        // A blank, non-numeric or int-overflowing entry falls back to the current
                        // app_balance; for example, "abc" throws NumberFormatException and the old
                        // value is sent.
                        req.appBalance = Integer.parseInt(edtAppBalance.getText().toString().trim());
                    } catch (Exception e) {
                        req.appBalance = item.app_balance;
                    }
                    req.isAdmin = chkAdmin.isChecked();

                    updateUser(req);
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Prefers a non-blank trimmed nickname, then a non-blank trimmed name, then the placeholder.
     */
    private String getNickname(AdminUserItem item) {
        if (item.nickname != null && !item.nickname.trim().isEmpty()) return item.nickname.trim();
        if (item.name != null && !item.name.trim().isEmpty()) return item.name.trim();
        return "Без ника";
    }

    /**
     * Any 2xx status counts as success; the response body is ignored and the whole list is fetched
     * again.
     */
    private void updateUser(AdminUserUpdateRequest req) {
        adminApi.updateUser(authHeader, req).enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                if (response.isSuccessful()) {
                    Toast.makeText(AdminUsersActivity.this, "Пользователь обновлён", Toast.LENGTH_SHORT).show();
                    loadUsers();
                } else {
                    Toast.makeText(AdminUsersActivity.this, "Ошибка обновления пользователя", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                Toast.makeText(AdminUsersActivity.this, "Сервер недоступен", Toast.LENGTH_SHORT).show();
            }
        });
    }
}

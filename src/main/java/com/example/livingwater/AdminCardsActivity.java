/*
 * Lists bank cards from the server and lets an admin edit one, either across all users or only for
 * the user whose id came in the launch intent. onCreate reads that filter, wires the shared cards
 * list into the adapter, builds the Bearer header and starts loadCards. A row's edit button opens
 * showEditDialog, which builds an AdminCardUpdateRequest and passes it to updateCard. After a
 * successful save, updateCard calls loadCards again so the rows show the server's stored values.
 */
package com.example.livingwater;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.livingwater.db.AdminApi;
import com.example.livingwater.db.AdminCardItem;
import com.example.livingwater.db.AdminCardUpdateRequest;
import com.example.livingwater.db.AdminSessionManager;
import com.example.livingwater.db.ApiClient;
import com.example.livingwater.db.GenericResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdminCardsActivity extends AppCompatActivity {

    private RecyclerView recyclerCards;
    private AdminCardsAdapter adapter;

    /**
     * The adapter holds this same list instance, so it is refilled in place and never reassigned.
     */
    private final List<AdminCardItem> cards = new ArrayList<>();

    private AdminApi adminApi;
    private String authHeader;

    /**
     * Only values above zero count as a filter in loadCards, so both -1 and 0 mean all cards.
     */
    private long filterUserId = -1;
    private String filterUserName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_cards);

        // getLongExtra returns -1 when the extra is absent, so a plain launch from the admin panel
        // shows every card.
        filterUserId = getIntent().getLongExtra("userId", -1);
        filterUserName = getIntent().getStringExtra("userName");
        if (filterUserName == null) filterUserName = "";

        recyclerCards = findViewById(R.id.recyclerCardsAdmin);
        recyclerCards.setLayoutManager(new LinearLayoutManager(this));

        // Each row's edit button passes its card item straight to showEditDialog.
        adapter = new AdminCardsAdapter(cards, this::showEditDialog);
        recyclerCards.setAdapter(adapter);

        adminApi = ApiClient.getClient().create(AdminApi.class);
        // The token is read once here, and the same header is reused for every call this screen
        // makes.
        authHeader = "Bearer " + AdminSessionManager.getToken(this);

        // This runs last because the callbacks use both the adapter and adminApi set just above.
        loadCards();
    }

    private void loadCards() {
        // The endpoint is picked by the filter: with userId 42 this calls getUserCards(header,
        // 42), and with -1 it calls getCards(header).
        Call<List<AdminCardItem>> call = filterUserId > 0
                ? adminApi.getUserCards(authHeader, filterUserId)
                : adminApi.getCards(authHeader);

        // The request runs asynchronously, and Retrofit on Android delivers these callbacks on the
        // main thread, so the list and adapter can be touched directly.
        call.enqueue(new Callback<List<AdminCardItem>>() {
            @Override
            public void onResponse(Call<List<AdminCardItem>> call, Response<List<AdminCardItem>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // The list is cleared and refilled rather than replaced, because the adapter
                    // still points at this instance.
                    cards.clear();
                    cards.addAll(response.body());
                    adapter.notifyDataSetChanged();

                    // The empty-result toast shows only in per-user mode; an empty unfiltered list
                    // just shows no rows.
                    if (filterUserId > 0 && cards.isEmpty()) {
                        Toast.makeText(AdminCardsActivity.this, "У пользователя нет привязанных карт", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A non-2xx status or a null body leaves the previously shown cards unchanged.
                    Toast.makeText(AdminCardsActivity.this, "Не удалось загрузить карты", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<AdminCardItem>> call, Throwable t) {
                Toast.makeText(AdminCardsActivity.this, "Сервер недоступен", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the edit form in code, prefilled from the tapped item, and sends nothing unless Save
     * is pressed.
     */
    private void showEditDialog(AdminCardItem item) {
        LinearLayout holder = new LinearLayout(this);
        holder.setOrientation(LinearLayout.VERTICAL);
        holder.setPadding(32, 24, 32, 8);

        EditText edtUserId = new EditText(this);
        edtUserId.setHint("user_id");
        // TYPE_CLASS_NUMBER without the signed flag gives a digits-only keyboard, so negative
        // numbers cannot be typed here.
        edtUserId.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        edtUserId.setText(String.valueOf(item.user_id));

        EditText edtRub = new EditText(this);
        edtRub.setHint("balance_rub");
        edtRub.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        edtRub.setText(String.valueOf(item.balance_rub));

        EditText edtLine = new EditText(this);
        edtLine.setHint("balance_line");
        // A null text field is shown as an empty box, so saving without edits sends an empty
        // string, not null.
        edtLine.setText(item.balance_line != null ? item.balance_line : "");

        EditText edtBytes = new EditText(this);
        edtBytes.setHint("service_bytes");
        edtBytes.setText(item.service_bytes != null ? item.service_bytes : "");

        // One LayoutParams object is shared by all four fields, so each gets full width and a 16px
        // bottom margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp.bottomMargin = 16;

        holder.addView(edtUserId, lp);
        holder.addView(edtRub, lp);
        holder.addView(edtLine, lp);
        holder.addView(edtBytes, lp);

        new AlertDialog.Builder(this)
                .setTitle("Редактировать карту #" + item.id)
                .setView(holder)
                .setPositiveButton("Сохранить", (dialog, which) -> {
                    AdminCardUpdateRequest req = new AdminCardUpdateRequest();
                    req.cardId = item.id;

                    // A blank or non-numeric entry keeps the item's current user_id; for example,
                    // an empty box throws NumberFormatException and item.user_id is sent.
                    try {
                        req.userId = Long.parseLong(edtUserId.getText().toString().trim());
                    } catch (Exception e) {
                        req.userId = item.user_id;
                    }

                    try {
                        // A value too large for int, such as 99999999999, also throws, so the old
                        // balance_rub is sent instead.
                        req.balanceRub = Integer.parseInt(edtRub.getText().toString().trim());
                    } catch (Exception e) {
                        req.balanceRub = item.balance_rub;
                    }

                    // Both text fields are trimmed and uppercased before sending; a cleared field
                    // goes out as an empty string.
                    req.balanceLine = edtLine.getText().toString().trim().toUpperCase();
                    req.serviceBytes = edtBytes.getText().toString().trim().toUpperCase();

                    updateCard(req);
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Any 2xx status counts as success, and the GenericResponse body is not inspected.
     */
    private void updateCard(AdminCardUpdateRequest req) {
        adminApi.updateCard(authHeader, req).enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                if (response.isSuccessful()) {
                    Toast.makeText(AdminCardsActivity.this, "Карта обновлена", Toast.LENGTH_SHORT).show();
                    // The reload uses the same filter, so the list stays scoped to the same user
                    // after a save.
                    loadCards();
                } else {
                    Toast.makeText(AdminCardsActivity.this, "Ошибка обновления карты", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                Toast.makeText(AdminCardsActivity.this, "Сервер недоступен", Toast.LENGTH_SHORT).show();
            }
        });
    }
}

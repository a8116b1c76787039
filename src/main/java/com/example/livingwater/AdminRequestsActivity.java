/*
 * Shows users' top-up requests to the admin and sends approve or reject decisions for them.
 * onCreate connects the adapter to the shared requests list, creates the API client and bearer
 * header, and loads the list once. Each decision goes through send, which reloads after any server
 * answer. The static makeRequest and askRejectReason build the decision body and the reason
 * dialog, and the card purchase screen calls them too.
 */
package com.example.livingwater;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.livingwater.db.AdminApi;
import com.example.livingwater.db.AdminRequestItem;
import com.example.livingwater.db.AdminSessionManager;
import com.example.livingwater.db.ApiClient;
import com.example.livingwater.db.ApproveRejectRequest;
import com.example.livingwater.db.GenericResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists users' top-up requests. Pending ones can be approved or rejected with a reason.
 */
public class AdminRequestsActivity extends AppCompatActivity {

    private AdminRequestsAdapter adapter;

    /**
     * The adapter holds this same list, so it is cleared and refilled in place.
     */
    private final List<AdminRequestItem> requests = new ArrayList<>();

    private AdminApi adminApi;
    private String authHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_requests);

        RecyclerView recycler = findViewById(R.id.recyclerAdminRequests);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        // The listener reads adminApi and authHeader only on a tap, after onCreate has assigned
        // them below.
        adapter = new AdminRequestsAdapter(requests, new AdminRequestsAdapter.Listener() {
            @Override
            public void onApprove(AdminRequestItem item) {
                // Approval sends a null reason.
                send(adminApi.approve(authHeader, makeRequest(item.id, null)), "Заявка одобрена");
            }

            @Override
            public void onReject(AdminRequestItem item) {
                askRejectReason(AdminRequestsActivity.this, reason ->
                        send(adminApi.reject(authHeader, makeRequest(item.id, reason)), "Заявка отклонена"));
            }
        });
        recycler.setAdapter(adapter);

        adminApi = ApiClient.getClient().create(AdminApi.class);
        // Read once, so this screen keeps one header for all its calls.
        authHeader = "Bearer " + AdminSessionManager.getToken(this);

        loadRequests();
    }

    private void loadRequests() {
        adminApi.getRequests(authHeader).enqueue(new Callback<List<AdminRequestItem>>() {
            @Override
            public void onResponse(Call<List<AdminRequestItem>> call, Response<List<AdminRequestItem>> response) {
                // A failed status or a null body keeps the shown list unchanged.
                if (response.isSuccessful() && response.body() != null) {
                    requests.clear();
                    requests.addAll(response.body());
                    // The list was replaced as a whole, so every row is rebound.
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(AdminRequestsActivity.this, "Не удалось загрузить заявки", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<AdminRequestItem>> call, Throwable t) {
                // A network failure also keeps the current rows.
                Toast.makeText(AdminRequestsActivity.this, "Сервер недоступен", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The list is reloaded after every answer, so rows always show the server's status.
     */
    private void send(Call<GenericResponse> call, String doneText) {
        call.enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                // Only the HTTP status is checked, so any non-success status gets the same generic
                // text.
                String text = response.isSuccessful() ? doneText : "Ошибка обработки заявки";
                Toast.makeText(AdminRequestsActivity.this, text, Toast.LENGTH_SHORT).show();
                loadRequests();
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                // A network failure does not reload, so rows keep their earlier status.
                Toast.makeText(AdminRequestsActivity.this, "Сервер недоступен", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the decision body that approve and reject share on both request screens; reason is
     * null for approval.
     */
    static ApproveRejectRequest makeRequest(long requestId, String reason) {
        ApproveRejectRequest req = new ApproveRejectRequest();
        req.requestId = requestId;
        req.reason = reason;
        return req;
    }

    /**
     * Asks for a reject reason; AdminCardPurchaseRequestsActivity uses it too. Cancel sends
     * nothing.
     */
    static void askRejectReason(Context context, Consumer<String> onReason) {
        // The field is created on each call, so each dialog starts blank.
        EditText edtReason = new EditText(context);
        edtReason.setHint("Причина отказа");

        // The positive button passes the trimmed text, which may be empty; nothing here requires a
        // reason.
        new AlertDialog.Builder(context)
                .setTitle("Отклонить заявку")
                .setView(edtReason)
                .setPositiveButton("Отклонить", (dialog, which) ->
                        onReason.accept(edtReason.getText().toString().trim()))
                .setNegativeButton("Отмена", null)
                .show();
    }
}

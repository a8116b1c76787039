/*
 * Shows the admin the card purchase and free card requests fetched from the server, and sends
 * approve or reject decisions for them. onCreate connects the adapter to the shared requests list,
 * creates the API client and bearer header, and loads the list once. Both decisions reuse
 * AdminRequestsActivity's request builder and reason dialog. Each decision goes through send,
 * which reloads the list after any server answer. Network and status failures only show a toast.
 */
package com.example.livingwater;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.livingwater.db.AdminApi;
import com.example.livingwater.db.AdminCardPurchaseRequestItem;
import com.example.livingwater.db.AdminSessionManager;
import com.example.livingwater.db.ApiClient;
import com.example.livingwater.db.GenericResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists card purchase and free card requests. Pending ones can be approved or rejected with a
 * reason.
 */
public class AdminCardPurchaseRequestsActivity extends AppCompatActivity {

    private AdminCardPurchaseRequestsAdapter adapter;

    /**
     * The adapter holds this same list, so it is cleared and refilled in place.
     */
    private final List<AdminCardPurchaseRequestItem> requests = new ArrayList<>();

    private AdminApi adminApi;
    private String authHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_card_purchase_requests);

        RecyclerView recycler = findViewById(R.id.recyclerCardPurchaseRequests);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        // The listener reads adminApi and authHeader only when a button is tapped, so they can be
        // assigned after the adapter is set up below.
        adapter = new AdminCardPurchaseRequestsAdapter(requests, new AdminCardPurchaseRequestsAdapter.Listener() {
            @Override
            public void onApprove(AdminCardPurchaseRequestItem item) {
                // Approval carries no reason, so the request's reason is null.
                send(adminApi.approveCardPurchaseRequest(authHeader,
                        AdminRequestsActivity.makeRequest(item.id, null)), "Заявка одобрена");
            }

            @Override
            public void onReject(AdminCardPurchaseRequestItem item) {
                // The reason comes trimmed from the dialog and may be empty; nothing here checks
                // it.
                AdminRequestsActivity.askRejectReason(AdminCardPurchaseRequestsActivity.this, reason ->
                        send(adminApi.rejectCardPurchaseRequest(authHeader,
                                AdminRequestsActivity.makeRequest(item.id, reason)), "Заявка отклонена"));
            }
        });
        recycler.setAdapter(adapter);

        adminApi = ApiClient.getClient().create(AdminApi.class);
        // The token is read once here, so every call from this screen uses the same header until
        // the screen is recreated.
        authHeader = "Bearer " + AdminSessionManager.getToken(this);

        loadRequests();
    }

    private void loadRequests() {
        adminApi.getCardPurchaseRequests(authHeader).enqueue(new Callback<List<AdminCardPurchaseRequestItem>>() {
            @Override
            public void onResponse(Call<List<AdminCardPurchaseRequestItem>> call, Response<List<AdminCardPurchaseRequestItem>> response) {
                // A failed status or a null body keeps the shown list unchanged.
                if (response.isSuccessful() && response.body() != null) {
                    requests.clear();
                    requests.addAll(response.body());
                    // The whole list was replaced, so every row is rebound.
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(AdminCardPurchaseRequestsActivity.this, "Не удалось загрузить заявки", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<AdminCardPurchaseRequestItem>> call, Throwable t) {
                // A network failure also leaves the current rows in place.
                Toast.makeText(AdminCardPurchaseRequestsActivity.this, "Сервер недоступен", Toast.LENGTH_SHORT).show();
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
                // Only the HTTP status is checked and the body is not read, so any non-success
                // status gets the same generic text.
                String text = response.isSuccessful() ? doneText : "Ошибка обработки заявки";
                Toast.makeText(AdminCardPurchaseRequestsActivity.this, text, Toast.LENGTH_SHORT).show();
                loadRequests();
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                // A network failure does not reload, so rows keep their previous status.
                Toast.makeText(AdminCardPurchaseRequestsActivity.this, "Сервер недоступен", Toast.LENGTH_SHORT).show();
            }
        });
    }
}

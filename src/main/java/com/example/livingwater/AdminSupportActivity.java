/*
 * Shows the admin every user's support question and lets the admin write or edit the answer to any
 * one of them. onCreate connects the adapter to the shared messages list, creates the support API
 * client and bearer header, and loads the list once, putting the count in the title. The adapter's
 * row callback opens a reply dialog prefilled with any existing answer. respond reloads the list
 * only after the server accepts an answer.
 */
package com.example.livingwater;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.livingwater.db.AdminSessionManager;
import com.example.livingwater.db.ApiClient;
import com.example.livingwater.db.GenericResponse;
import com.example.livingwater.db.SupportApi;
import com.example.livingwater.db.SupportMessage;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists every user's support questions; the admin answers them one by one.
 */
public class AdminSupportActivity extends AppCompatActivity {

    private TextView txtTitle;
    private SupportMessageAdapter adapter;

    /**
     * The adapter holds this same list, so it is cleared and refilled in place.
     */
    private final List<SupportMessage> messages = new ArrayList<>();

    private SupportApi supportApi;
    private String authHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_support);

        txtTitle = findViewById(R.id.txtAdminSupportTitle);
        RecyclerView recycler = findViewById(R.id.recyclerAdminMessages);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        // The adapter gets the admin row layout and showRespondDialog as its row callback.
        adapter = new SupportMessageAdapter(messages, R.layout.item_admin_support_message, this::showRespondDialog);
        recycler.setAdapter(adapter);

        supportApi = ApiClient.getClient().create(SupportApi.class);
        // The token is read once when the screen is created.
        authHeader = "Bearer " + AdminSessionManager.getToken(this);

        loadMessages();
    }

    private void loadMessages() {
        supportApi.getAllQuestions(authHeader).enqueue(new Callback<List<SupportMessage>>() {
            @Override
            public void onResponse(Call<List<SupportMessage>> call, Response<List<SupportMessage>> response) {
                // A failed status or a null body keeps the shown list unchanged.
                if (response.isSuccessful() && response.body() != null) {
                    messages.clear();
                    messages.addAll(response.body());
                    adapter.notifyDataSetChanged();
                    // The count is of the rows just loaded; 12 questions give "Вопросы
                    // пользователей: 12".
                    txtTitle.setText("Вопросы пользователей: " + messages.size());
                } else {
                    Toast.makeText(AdminSupportActivity.this, "Не удалось загрузить вопросы", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<SupportMessage>> call, Throwable t) {
                // A network failure keeps the current rows and title.
                Toast.makeText(AdminSupportActivity.this, "Сервер недоступен", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showRespondDialog(SupportMessage item) {
        EditText edtResponse = new EditText(this);
        edtResponse.setHint("Ответ");
        // An existing answer is prefilled, so sending replaces it with the edited text.
        edtResponse.setText(item.response != null ? item.response : "");

        // The question is shown as the dialog message, with the answer field below it.
        new AlertDialog.Builder(this)
                .setTitle("Ответ на вопрос #" + item.id)
                .setMessage(item.question)
                .setView(edtResponse)
                .setPositiveButton("Отправить", (dialog, which) -> {
                    // The server takes only the id and the answer.
                    SupportMessage msg = new SupportMessage();
                    msg.id = item.id;
                    // Trimmed, and sent even when empty; nothing here checks it.
                    msg.response = edtResponse.getText().toString().trim();
                    respond(msg);
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    private void respond(SupportMessage msg) {
        supportApi.respond(authHeader, msg).enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                if (response.isSuccessful()) {
                    Toast.makeText(AdminSupportActivity.this, "Ответ отправлен", Toast.LENGTH_SHORT).show();
                    // Reloading shows the new answer in its row; on any failure the list is left
                    // as it was.
                    loadMessages();
                } else {
                    Toast.makeText(AdminSupportActivity.this, "Ошибка отправки ответа", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                // A network failure gets a different text from a refused answer.
                Toast.makeText(AdminSupportActivity.this, "Сервер недоступен", Toast.LENGTH_SHORT).show();
            }
        });
    }
}

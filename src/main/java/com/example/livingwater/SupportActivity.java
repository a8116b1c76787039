package com.example.livingwater;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.livingwater.db.ApiClient;
import com.example.livingwater.db.GenericResponse;
import com.example.livingwater.db.SupportApi;
import com.example.livingwater.db.SupportMessage;
import com.example.livingwater.db.UserManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends a question to support and lists the user's earlier questions with the admin's answers.
 */
public class SupportActivity extends AppCompatActivity {

    private EditText edtQuestion;
    private Button btnSubmitQuestion;

    private SupportApi supportApi;
    private SupportMessageAdapter adapter;
    private final List<SupportMessage> messages = new ArrayList<>();

    /**
     * Stays -1 until the user id callback arrives; sending is refused before then.
     */
    private long currentUserId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        edtQuestion = findViewById(R.id.edtQuestion);
        btnSubmitQuestion = findViewById(R.id.btnSubmitQuestion);
        RecyclerView recyclerMessages = findViewById(R.id.recyclerMessages);

        adapter = new SupportMessageAdapter(messages, R.layout.item_support_message, null);
        recyclerMessages.setLayoutManager(new LinearLayoutManager(this));
        recyclerMessages.setAdapter(adapter);

        supportApi = ApiClient.getClient().create(SupportApi.class);

        btnSubmitQuestion.setOnClickListener(v -> sendQuestion());

        UserManager.getOrCreateUserId(this, new UserManager.UserIdCallback() {
            @Override
            public void onUserIdReady(long userId) {
                currentUserId = userId;
                loadMessages();
            }

            @Override
            public void onError(Throwable t) {
                Toast.makeText(SupportActivity.this, "Не удалось получить userId", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void sendQuestion() {
        String question = edtQuestion.getText().toString().trim();

        if (question.isEmpty()) {
            Toast.makeText(this, "Введите вопрос", Toast.LENGTH_SHORT).show();
            return;
        }

        if (currentUserId <= 0) {
            Toast.makeText(this, "Неизвестен userId", Toast.LENGTH_SHORT).show();
            return;
        }

        SupportMessage message = new SupportMessage();
        message.userId = currentUserId;
        message.question = question;

        // Disabled while the request is out, so a double tap does not send the question twice.
        btnSubmitQuestion.setEnabled(false);

        supportApi.sendQuestion(message).enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                btnSubmitQuestion.setEnabled(true);

                if (response.isSuccessful() && response.body() != null && response.body().ok) {
                    edtQuestion.setText("");
                    Toast.makeText(SupportActivity.this, "Вопрос отправлен", Toast.LENGTH_SHORT).show();
                    loadMessages();
                } else {
                    Toast.makeText(SupportActivity.this, "Не удалось отправить вопрос", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                btnSubmitQuestion.setEnabled(true);
                Toast.makeText(SupportActivity.this, "Сервер недоступен", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadMessages() {
        supportApi.getMyQuestions(currentUserId).enqueue(new Callback<List<SupportMessage>>() {
            @Override
            public void onResponse(Call<List<SupportMessage>> call, Response<List<SupportMessage>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    messages.clear();
                    messages.addAll(response.body());
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(SupportActivity.this, "Ошибка загрузки", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<SupportMessage>> call, Throwable t) {
                Toast.makeText(SupportActivity.this, "Сервер недоступен", Toast.LENGTH_SHORT).show();
            }
        });
    }
}

/*
 * Lets a user pay for a card top-up: it validates a phone and an amount, previews the credited
 * sum, sends a request to the server and hands off to WaitingApprovalActivity. onCreate needs
 * cardId and cardUid extras, then asks UserManager for a user id asynchronously; until that id
 * lands in currentUserId, createRequest only shows a toast and loadMyRequests does nothing. The
 * user's earlier requests are fetched into a list shared with the adapter, on arrival of the id
 * and on every resume. Both buttons get a two-tone press animation by recolouring the
 * GradientDrawable found inside their background.
 */
package com.example.livingwater;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.livingwater.db.ApiClient;
import com.example.livingwater.db.AppBalanceApi;
import com.example.livingwater.db.AppTopupCreateRequest;
import com.example.livingwater.db.AppTopupCreateResponse;
import com.example.livingwater.db.UserManager;
import com.example.livingwater.db.UserTopupRequestItem;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppBalanceTopUpActivity extends AppCompatActivity {

    /**
     * Ceiling on the credited amount, not on the paid amount; both the preview and createRequest
     * check it.
     */
    private static final int MAX_CARD_BALANCE = 6000;

    private EditText edtPhone;
    private EditText edtAmount;
    private TextView txtCreditPreview;
    private Button btnInstruction;
    private Button btnCreateRequest;
    private RecyclerView recyclerRequests;

    private AppBalanceApi api;
    private UserTopupRequestAdapter adapter;

    /**
     * -1 means the id has not arrived yet, and every guard tests for values <= 0.
     */
    private long currentUserId = -1;
    private long cardId = -1;
    private String cardUid;

    /**
     * The adapter is built on this same instance, so it must be changed in place with clear and
     * addAll rather than reassigned.
     */
    private final List<UserTopupRequestItem> requests = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_balance_topup);

        edtPhone = findViewById(R.id.edtPhone);
        edtAmount = findViewById(R.id.edtAmount);
        txtCreditPreview = findViewById(R.id.txtCreditPreview);
        btnInstruction = findViewById(R.id.btnInstruction);
        btnCreateRequest = findViewById(R.id.btnCreateRequest);
        recyclerRequests = findViewById(R.id.recyclerRequests);

        Intent intent = getIntent();
        cardId = intent.getLongExtra("cardId", -1);
        cardUid = intent.getStringExtra("cardUid");

        // The activity closes at once without a positive card id and a non-empty uid. The return
        // keeps the rest of setup from running on a finishing activity.
        if (cardId <= 0 || cardUid == null || cardUid.isEmpty()) {
            Toast.makeText(this, "Нет данных карты", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        btnCreateRequest.setText("Оплатить и пополнить карту");
        btnInstruction.setText("Как это работает");

        // true makes the create button dark at rest, and false makes the instruction button light
        // at rest.
        setupAnimatedBwButton(btnCreateRequest, true);
        setupAnimatedBwButton(btnInstruction, false);

        api = ApiClient.getClient().create(AppBalanceApi.class);

        adapter = new UserTopupRequestAdapter(requests);
        recyclerRequests.setLayoutManager(new LinearLayoutManager(this));
        recyclerRequests.setAdapter(adapter);

        edtAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so the preview always matches the current text.
                updatePreview();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        btnInstruction.setOnClickListener(v -> showInstruction());
        btnCreateRequest.setOnClickListener(v -> createRequest());

        // The callback arrives later, and a tap on the create button before then is rejected by
        // the currentUserId guard.
        UserManager.getOrCreateUserId(this, new UserManager.UserIdCallback() {
            @Override
            public void onUserIdReady(long userId) {
                currentUserId = userId;
                loadMyRequests();
            }

            @Override
            public void onError(Throwable t) {
                Toast.makeText(
                        AppBalanceTopUpActivity.this,
                        "Не удалось получить userId",
                        Toast.LENGTH_SHORT
                ).show();
            }
        });
    }

    /**
     * The credit is the payment divided by 0.7, rounded down. The product is taken in long so
     * payAmount * 100 cannot overflow int. For example, 700 gives 1000, 100 gives 142, 4200 gives
     * exactly 6000 and 4201 gives 6001.
     */
    private int calcCreditAmount(int payAmount) {
        return (int) ((long) payAmount * 100 / 70);
    }

    private void updatePreview() {
        String s = edtAmount.getText().toString().trim();

        if (s.isEmpty()) {
            txtCreditPreview.setText("На карту поступит: 0 ₽");
            return;
        }

        // parseInt throws on non-digit text and on values outside the int range, and both cases
        // fall through to the catch and show 0.
        try {
            int payAmount = Integer.parseInt(s);

            if (payAmount <= 0) {
                txtCreditPreview.setText("На карту поступит: 0 ₽");
                return;
            }

            int creditAmount = calcCreditAmount(payAmount);

            // The computed amount is still shown next to the warning, so the user can see how far
            // over the ceiling the amount is.
            if (creditAmount > MAX_CARD_BALANCE) {
                txtCreditPreview.setText(
                        "На карту поступит: " + creditAmount + " ₽\n" +
                                "Слишком много. Максимум на карте: " + MAX_CARD_BALANCE + " ₽"
                );
                return;
            }

            txtCreditPreview.setText("На карту поступит: " + creditAmount + " ₽");

        } catch (Exception e) {
            txtCreditPreview.setText("На карту поступит: 0 ₽");
        }
    }

    private void showInstruction() {
        new AlertDialog.Builder(this)
                .setTitle("Как пополнить карту")
                .setMessage(
                        "1. Укажите номер телефона.\n\n" +
                                "2. Укажите сумму оплаты.\n\n" +
                                "3. Приложение покажет сумму, которая поступит на карту с учётом скидки 30%.\n\n" +
                                "4. Нажмите «Оплатить и пополнить карту».\n\n" +
                                "5. Откроется банк.\n\n" +
                                "6. После одобрения заявки приложение попросит приложить карту.\n\n" +
                                "7. Деньги будут записаны на выбранную карту."
                )
                .setPositiveButton("Понятно", null)
                .show();
    }

    /**
     * Checks run in order: user id, phone, amount present, amount parseable, amount positive,
     * credit within the ceiling. The first failure shows its own toast and stops.
     */
    private void createRequest() {
        if (currentUserId <= 0) {
            Toast.makeText(this, "Нет userId", Toast.LENGTH_SHORT).show();
            return;
        }

        String phone = edtPhone.getText().toString().trim();
        String amountText = edtAmount.getText().toString().trim();

        if (phone.isEmpty()) {
            Toast.makeText(this, "Введите номер телефона", Toast.LENGTH_SHORT).show();
            return;
        }

        if (amountText.isEmpty()) {
            Toast.makeText(this, "Введите сумму", Toast.LENGTH_SHORT).show();
            return;
        }

        int payAmount;

        try {
            payAmount = Integer.parseInt(amountText);
        } catch (Exception e) {
            Toast.makeText(this, "Некорректная сумма", Toast.LENGTH_SHORT).show();
            return;
        }

        if (payAmount <= 0) {
            Toast.makeText(this, "Сумма должна быть больше 0", Toast.LENGTH_SHORT).show();
            return;
        }

        int creditAmount = calcCreditAmount(payAmount);

        // This is the same ceiling as in the preview, so any amount the preview flags is never
        // sent. Only payAmount goes to the server, and creditAmount is computed locally.
        if (creditAmount > MAX_CARD_BALANCE) {
            Toast.makeText(
                    this,
                    "Нельзя создать заявку: сумма с бонусом больше " + MAX_CARD_BALANCE + " ₽",
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        AppTopupCreateRequest body = new AppTopupCreateRequest();
        body.userId = currentUserId;
        body.phone = phone;
        body.payAmount = payAmount;

        // The button stays disabled while the call is in flight, so repeated taps cannot create
        // duplicate requests. Both callbacks re-enable it before doing anything else.
        btnCreateRequest.setEnabled(false);

        api.createRequest(body).enqueue(new Callback<AppTopupCreateResponse>() {
            @Override
            public void onResponse(Call<AppTopupCreateResponse> call, Response<AppTopupCreateResponse> response) {
                btnCreateRequest.setEnabled(true);

                if (!response.isSuccessful() || response.body() == null) {
                    Toast.makeText(
                            AppBalanceTopUpActivity.this,
                            "Ошибка создания заявки",
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }

                AppTopupCreateResponse data = response.body();

                // Without a payment link the flow cannot continue, so the user stays on this form.
                if (data.bankUrl == null || data.bankUrl.trim().isEmpty()) {
                    Toast.makeText(
                            AppBalanceTopUpActivity.this,
                            "Сервер не вернул ссылку оплаты",
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }

                SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(AppBalanceTopUpActivity.this);

                // Stores the card and both amounts under force_ keys so they outlive this
                // activity. apply writes asynchronously, and the same values also go to the next
                // screen as extras.
                prefs.edit()
                        .putLong("force_card_id", cardId)
                        .putString("force_card_uid", cardUid)
                        .putString("force_bank_url", data.bankUrl)
                        .putInt("force_pay_amount", payAmount)
                        .putInt("force_credit_amount", creditAmount)
                        .apply();

                Toast.makeText(
                        AppBalanceTopUpActivity.this,
                        "Заявка создана",
                        Toast.LENGTH_SHORT
                ).show();

                Intent intent = new Intent(AppBalanceTopUpActivity.this, WaitingApprovalActivity.class);
                intent.putExtra("cardId", cardId);
                intent.putExtra("cardUid", cardUid);
                intent.putExtra("bankUrl", data.bankUrl);
                intent.putExtra("payAmount", payAmount);
                intent.putExtra("creditAmount", creditAmount);
                startActivity(intent);

                // Finishing here means Back from the waiting screen does not return to a form for
                // a request that already exists.
                finish();
            }

            @Override
            public void onFailure(Call<AppTopupCreateResponse> call, Throwable t) {
                btnCreateRequest.setEnabled(true);

                Toast.makeText(
                        AppBalanceTopUpActivity.this,
                        "Сервер недоступен",
                        Toast.LENGTH_SHORT
                ).show();
            }
        });
    }

    private void loadMyRequests() {
        // On first start onResume runs before the user id callback, so this guard skips that early
        // load.
        if (currentUserId <= 0) {
            return;
        }

        api.getMyRequests(currentUserId).enqueue(new Callback<List<UserTopupRequestItem>>() {
            @Override
            public void onResponse(
                    Call<List<UserTopupRequestItem>> call,
                    Response<List<UserTopupRequestItem>> response
            ) {
                // On an error or empty body the previously shown list is kept unchanged, and
                // onFailure below does the same.
                if (!response.isSuccessful() || response.body() == null) {
                    return;
                }

                // Fills the shared list in place, then tells the adapter that the whole data set
                // changed.
                requests.clear();
                requests.addAll(response.body());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<List<UserTopupRequestItem>> call, Throwable t) {
                // тихо
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the screen so status changes made elsewhere show up.
        loadMyRequests();
    }

    /**
     * Searches the background depth-first through inset and layered drawables and returns the
     * first GradientDrawable found, or null. mutate lets the recolouring leave other views that
     * share the same drawable state unchanged.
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
                GradientDrawable found = extractGradientDrawable(layerDrawable.getDrawable(i));
                if (found != null) return found;
            }
        }

        if (drawable instanceof RippleDrawable) {
            RippleDrawable rippleDrawable = (RippleDrawable) drawable;

            for (int i = 0; i < rippleDrawable.getNumberOfLayers(); i++) {
                GradientDrawable found = extractGradientDrawable(rippleDrawable.getDrawable(i));
                if (found != null) return found;
            }
        }

        return null;
    }

    private void animateButtonColors(
            GradientDrawable bg,
            Button button,
            int fromBg,
            int toBg,
            int fromText,
            int toText
    ) {
        // Progress runs from 0 to 1 over 220 ms. Each frame, ArgbEvaluator blends each colour
        // channel from the start colour to the end colour for both background and text.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(220);

        animator.addUpdateListener(anim -> {
            float progress = (float) anim.getAnimatedValue();

            int nextBg = (int) new ArgbEvaluator().evaluate(progress, fromBg, toBg);
            int nextText = (int) new ArgbEvaluator().evaluate(progress, fromText, toText);

            bg.setColor(nextBg);
            button.setTextColor(nextText);
        });

        animator.start();
    }

    /**
     * darkWhenIdle picks which of the two tones is the resting one, and a press swaps them. If the
     * background holds no GradientDrawable, the button keeps its original look and gets no touch
     * listener.
     */
    private void setupAnimatedBwButton(Button button, boolean darkWhenIdle) {
        if (button == null) return;

        int black = Color.parseColor("#111111");
        int white = Color.parseColor("#FFFFFF");
        int blackText = Color.parseColor("#111111");
        int whiteText = Color.parseColor("#FFFFFF");

        GradientDrawable bg = extractGradientDrawable(button.getBackground());

        if (bg == null) {
            return;
        }

        int bgIdle = darkWhenIdle ? black : white;
        int bgPressed = darkWhenIdle ? white : black;
        int textIdle = darkWhenIdle ? whiteText : blackText;
        int textPressed = darkWhenIdle ? blackText : whiteText;

        bg.setColor(bgIdle);
        button.setTextColor(textIdle);

        // Returning false leaves the event unconsumed, so the normal click handling and the click
        // listener set in onCreate still fire.
        button.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    animateButtonColors(
                            bg,
                            button,
                            bgIdle,
                            bgPressed,
                            textIdle,
                            textPressed
                    );
                    break;

                case MotionEvent.ACTION_UP:
                // A cancelled gesture, such as a drag off the button, also animates back to the
                // resting colours, so the button never stays inverted.
                case MotionEvent.ACTION_CANCEL:
                    animateButtonColors(
                            bg,
                            button,
                            bgPressed,
                            bgIdle,
                            textPressed,
                            textIdle
                    );
                    break;
            }

            return false;
        });
    }
}

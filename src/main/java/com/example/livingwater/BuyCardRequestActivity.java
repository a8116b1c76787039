/*
 * Collects a phone number, preferred date and time, an address and an optional friend code, then
 * posts a card purchase request to the server. An intent extra "requestType" of "free" switches
 * the screen to free mode: the referral controls are hidden, a signed-in user is required and the
 * card balance sent is 100 instead of 1000. sendRequest validates the fields, builds a
 * CardPurchaseRequest and disables the send button while the asynchronous call runs; both
 * callbacks enable it again. A success shows a dialog that closes the activity. The send button
 * also gets a black and white press animation: extractGradientDrawable finds the recolourable
 * drawable, setupAnimatedBwButton sets the starting colours and a touch listener, and
 * animateButtonColors fades between them.
 */
package com.example.livingwater;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.livingwater.db.ApiClient;
import com.example.livingwater.db.AuthManager;
import com.example.livingwater.db.CardPurchaseApi;
import com.example.livingwater.db.CardPurchaseRequest;
import com.example.livingwater.db.CardPurchaseResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BuyCardRequestActivity extends AppCompatActivity {
    private EditText edtPhone, edtDate, edtTime, edtAddress, edtReferralCode;
    private CheckBox cbInvitedByFriend;
    private TextView txtFreeCardNotice;
    private Button btnSendRequest;

    private CardPurchaseApi api;
    /**
     * Set once in onCreate and read later by sendRequest and showSuccessDialog to choose texts,
     * validation and request values.
     */
    private boolean freeMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_card_request);

        // Calling equalsIgnoreCase on the literal means a missing extra (null) gives paid mode,
        // while "FREE" or "free" both give free mode.
        freeMode = "free".equalsIgnoreCase(getIntent().getStringExtra("requestType"));

        edtPhone = findViewById(R.id.edtPhone);
        edtDate = findViewById(R.id.edtDate);
        edtTime = findViewById(R.id.edtTime);
        edtAddress = findViewById(R.id.edtAddress);
        edtReferralCode = findViewById(R.id.edtReferralCode);
        cbInvitedByFriend = findViewById(R.id.cbInvitedByFriend);
        txtFreeCardNotice = findViewById(R.id.txtFreeCardNotice);
        btnSendRequest = findViewById(R.id.btnSendRequest);

        api = ApiClient.getClient().create(CardPurchaseApi.class);

        // With initialBlack true, the button rests black with white text and fades to white with
        // black text while pressed.
        setupAnimatedBwButton(btnSendRequest, true);

        // The code field follows the checkbox. In free mode the checkbox is hidden below, so the
        // field stays gone.
        cbInvitedByFriend.setOnCheckedChangeListener((buttonView, isChecked) -> {
            edtReferralCode.setVisibility(isChecked ? EditText.VISIBLE : EditText.GONE);
        });

        if (freeMode) {
            cbInvitedByFriend.setVisibility(CheckBox.GONE);
            edtReferralCode.setVisibility(EditText.GONE);
            txtFreeCardNotice.setVisibility(TextView.VISIBLE);
            btnSendRequest.setText("Оформить бесплатную карту");
        } else {
            txtFreeCardNotice.setVisibility(TextView.GONE);
            btnSendRequest.setText("Отправить заявку");
        }

        btnSendRequest.setOnClickListener(v -> sendRequest());
    }

    /**
     * The checks run in a fixed order. The first one that fails shows its own toast and returns
     * before any network call is made.
     */
    private void sendRequest() {
        String phone = edtPhone.getText().toString().trim();
        String date = edtDate.getText().toString().trim();
        String time = edtTime.getText().toString().trim();
        String address = edtAddress.getText().toString().trim();

        if (phone.isEmpty()) {
            Toast.makeText(this, "Введите номер телефона", Toast.LENGTH_SHORT).show();
            return;
        }

        if (date.isEmpty()) {
            Toast.makeText(this, "Введите дату", Toast.LENGTH_SHORT).show();
            return;
        }

        if (time.isEmpty()) {
            Toast.makeText(this, "Введите время", Toast.LENGTH_SHORT).show();
            return;
        }

        // The trimmed address must have at least 5 characters, so "Main" (4) is rejected and "Main
        // 1" (6) passes.
        if (address.length() < 5) {
            Toast.makeText(this, "Введите адрес", Toast.LENGTH_SHORT).show();
            return;
        }

        // The user id is sent in both modes, but only free mode rejects a value of zero or less.
        long userId = AuthManager.getUserId(this);
        if (freeMode && userId <= 0) {
            Toast.makeText(this, "Для бесплатной карты нужно войти в аккаунт", Toast.LENGTH_SHORT).show();
            return;
        }

        String referralCode = "";
        // A code is read only in paid mode with the box ticked. It is upper-cased first, so "fr42"
        // passes the prefix check as "FR42".
        if (!freeMode && cbInvitedByFriend.isChecked()) {
            referralCode = edtReferralCode.getText().toString().trim().toUpperCase();
            if (referralCode.isEmpty()) {
                Toast.makeText(this, "Введите код друга", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!referralCode.startsWith("FR")) {
                Toast.makeText(this, "Для покупки карты нужен FR-код", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        CardPurchaseRequest req = new CardPurchaseRequest();
        req.userId = userId;
        req.phone = phone;
        req.preferredDate = date;
        req.preferredTime = time;
        req.address = address;

        // Free requests carry balance 100 and an empty code. Paid requests carry 1000 and the
        // code, which is empty unless the box was ticked.
        if (freeMode) {
            req.requestType = "free";
            req.cardBalance = 100;
            req.referralCode = "";
        } else {
            req.requestType = "paid";
            req.cardBalance = 1000;
            req.referralCode = referralCode;
        }

        // Blocks a second submission while this call is pending. Each callback below turns the
        // button back on.
        btnSendRequest.setEnabled(false);

        // Retrofit runs the call in the background and on Android delivers these callbacks on the
        // main thread, so they may touch views directly.
        api.createRequest(req).enqueue(new Callback<CardPurchaseResponse>() {
            @Override
            public void onResponse(Call<CardPurchaseResponse> call, Response<CardPurchaseResponse> response) {
                btnSendRequest.setEnabled(true);

                // Success needs all three conditions. An HTTP 2xx whose body has ok false falls
                // through to the error toast.
                if (response.isSuccessful()
                        && response.body() != null
                        && response.body().ok) {
                    showSuccessDialog();
                    return;
                }

                String msg = "Ошибка создания заявки";

                // The server's message replaces the generic text only when a body exists. For a
                // non-2xx response Retrofit's body() is null, so the generic text stays.
                try {
                    if (response.body() != null && response.body().message != null) {
                        msg = response.body().message;
                    }
                } catch (Exception ignored) {
                }

                Toast.makeText(BuyCardRequestActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<CardPurchaseResponse> call, Throwable t) {
                btnSendRequest.setEnabled(true);
                Toast.makeText(BuyCardRequestActivity.this, "Сервер недоступен", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Because the dialog cannot be cancelled, only its button dismisses it, and that button
     * finishes the activity.
     */
    private void showSuccessDialog() {
        String message = freeMode
                ? "Мы получили вашу заявку на бесплатную IC-карту с балансом 100 ₽. После обработки с вами свяжутся."
                : "Мы получили вашу заявку на покупку IC-карты. С вами свяжутся по указанному номеру телефона.";

        new AlertDialog.Builder(this)
                .setTitle("Заявка создана")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Понятно", (dialog, which) -> finish())
                .show();
    }

    /**
     * Searches depth-first through inset and layer wrappers and returns the first GradientDrawable
     * found in layer order, or null for any other drawable. mutate() gives this view its own
     * drawable state, so recolouring it does not change other views that share the same background
     * resource.
     */
    private GradientDrawable extractGradientDrawable(Drawable background) {
        if (background == null) return null;

        if (background instanceof GradientDrawable) {
            return (GradientDrawable) background.mutate();
        }

        if (background instanceof InsetDrawable) {
            Drawable inner = ((InsetDrawable) background).getDrawable();
            return extractGradientDrawable(inner);
        }

        if (background instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) background;

            for (int i = 0; i < layerDrawable.getNumberOfLayers(); i++) {
                GradientDrawable found = extractGradientDrawable(layerDrawable.getDrawable(i));

                if (found != null) {
                    return found;
                }
            }
        }

        if (background instanceof RippleDrawable) {
            RippleDrawable rippleDrawable = (RippleDrawable) background;

            for (int i = 0; i < rippleDrawable.getNumberOfLayers(); i++) {
                GradientDrawable found = extractGradientDrawable(rippleDrawable.getDrawable(i));

                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }

    private void setupAnimatedBwButton(Button button, boolean initialBlack) {
        int black = Color.parseColor("#111111");
        int white = Color.parseColor("#FFFFFF");
        int blackText = Color.parseColor("#111111");
        int whiteText = Color.parseColor("#FFFFFF");

        GradientDrawable background = extractGradientDrawable(button.getBackground());

        // Without a GradientDrawable the button keeps its default look and gets no touch listener.
        if (background == null) return;

        int fromBg = initialBlack ? black : white;
        int toBg = initialBlack ? white : black;

        int fromText = initialBlack ? whiteText : blackText;
        int toText = initialBlack ? blackText : whiteText;

        background.setColor(fromBg);
        button.setTextColor(fromText);

        // Returning false leaves the event unconsumed, so the button's normal press handling and
        // its click listener still run.
        button.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    animateButtonColors(background, button, fromBg, toBg, fromText, toText);
                    break;

                // Release and cancel animate from the full pressed colours back to the resting
                // ones, whatever point the press animation had reached.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    animateButtonColors(background, button, toBg, fromBg, toText, fromText);
                    break;
            }

            return false;
        });
    }

    private void animateButtonColors(
            GradientDrawable background,
            Button button,
            int fromBg,
            int toBg,
            int fromText,
            int toText
    ) {
        // Over 220 ms the animated fraction runs from 0 to 1. Each frame blends both the
        // background and the text colour by that same fraction, so they change in step.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(220);

        animator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();

            int bgColor = (int) new ArgbEvaluator().evaluate(
                    fraction,
                    fromBg,
                    toBg
            );

            int textColor = (int) new ArgbEvaluator().evaluate(
                    fraction,
                    fromText,
                    toText
            );

            background.setColor(bgColor);
            button.setTextColor(textColor);
        });

        animator.start();
    }
}

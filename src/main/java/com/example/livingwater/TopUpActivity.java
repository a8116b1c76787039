package com.example.livingwater;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.livingwater.db.ApiClient;
import com.example.livingwater.db.AppBalanceApi;
import com.example.livingwater.db.CardWriteRequest;
import com.example.livingwater.db.GenericResponse;
import com.example.livingwater.db.UserManager;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Writes the app balance onto one specific card (cardId / cardUid extras) by adding appBalance to
 * what the card holds, then reports the write so the server takes it off the app balance.
 */
public class TopUpActivity extends AppCompatActivity {

    private long cardId;
    private String cardUid;
    private int appBalance;

    private long currentUserId = -1;

    /**
     * Set once the card holds the new balance. A later tap then only repeats the report, so a
     * failed report never adds appBalance to the card a second time.
     */
    private String writtenLine;
    private int writtenRub;
    /**
     * True while the report is out; taps are ignored then.
     */
    private boolean confirming = false;

    private TextView txtTopupSubtitle;
    private View nfcOverlay;
    private TextView txtNfcOverlayText;
    private NfcTapGlowView nfcTapGlow;

    private AppBalanceApi appBalanceApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_up);

        TextView txtTopupTitle = findViewById(R.id.txtTopupTitle);
        TextView txtCardUid = findViewById(R.id.txtCardUid);
        txtTopupSubtitle = findViewById(R.id.txtTopupSubtitle);
        nfcOverlay = findViewById(R.id.nfcOverlay);
        txtNfcOverlayText = findViewById(R.id.txtNfcOverlayText);
        nfcTapGlow = findViewById(R.id.nfcTapGlow);

        Intent i = getIntent();
        cardId = i.getLongExtra("cardId", -1);
        cardUid = i.getStringExtra("cardUid");
        appBalance = i.getIntExtra("appBalance", 0);

        // Without both extras there is nothing to compare a tag with, so the screen closes at
        // once.
        if (cardId <= 0 || cardUid == null || cardUid.isEmpty()) {
            Toast.makeText(this, "Нет данных карты", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (NfcAdapter.getDefaultAdapter(this) == null) {
            Toast.makeText(this, "NFC не поддерживается", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        txtTopupTitle.setText("Запись на карту: " + appBalance + " ₽");
        txtCardUid.setText("UID: " + cardUid);
        txtTopupSubtitle.setText("Приложите эту карту к телефону, чтобы записать баланс");

        showNfcOverlay("Приложите эту карту");

        appBalanceApi = ApiClient.getClient().create(AppBalanceApi.class);

        UserManager.getOrCreateUserId(this, new UserManager.UserIdCallback() {
            @Override
            public void onUserIdReady(long userId) {
                currentUserId = userId;
            }

            @Override
            public void onError(Throwable t) {
                Toast.makeText(TopUpActivity.this, "Не удалось получить userId", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        NfcUtils.enableCardDispatch(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NfcUtils.disableCardDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) return;

        if (nfcTapGlow != null) nfcTapGlow.playTapGlow();

        if (confirming) return;

        if (!HexUtils.bytesToHex(tag.getId()).equalsIgnoreCase(cardUid)) {
            Toast.makeText(this, "Это другая карта (UID не совпадает)", Toast.LENGTH_SHORT).show();
            return;
        }

        // The report needs the user id; a tap before it arrives is dropped before touching the
        // card.
        if (currentUserId <= 0) {
            Toast.makeText(this, "Неизвестен userId", Toast.LENGTH_SHORT).show();
            return;
        }

        if (writtenLine != null) {
            confirmWrite();
            return;
        }

        writeBalance(tag);
    }

    private void writeBalance(Tag tag) {
        MifareUltralight ul = MifareUltralight.get(tag);
        if (ul == null) {
            showError("Не Mifare Ultralight");
            return;
        }

        showNfcOverlay("Записываем баланс...");

        try {
            ul.connect();

            String oldLine = NfcUtils.readBalanceLine(ul);
            int newRub = NfcUtils.decodeBalance(oldLine) + appBalance;
            String line = NfcUtils.encodeBalance(oldLine, newRub);

            // The card is read back after the write, so a torn write is caught here and not
            // reported to the server.
            if (!line.equals(NfcUtils.writeBalanceLine(ul, line))) {
                showError("Карта не подтвердила запись, приложите ещё раз");
                return;
            }

            writtenLine = line;
            writtenRub = newRub;
        } catch (IllegalArgumentException e) {
            showError(e.getMessage());
            return;
        } catch (IOException e) {
            showError("Ошибка записи карты, приложите ещё раз");
            return;
        } finally {
            try {
                ul.close();
            } catch (IOException ignored) {
            }
        }

        confirmWrite();
    }

    private void confirmWrite() {
        CardWriteRequest request = new CardWriteRequest();
        request.userId = currentUserId;
        request.cardId = cardId;
        request.uid = cardUid;
        request.amount = appBalance;
        request.balanceLine = writtenLine;
        request.balanceRub = writtenRub;

        confirming = true;
        showNfcOverlay("Сохраняем...");

        appBalanceApi.confirmCardWrite(request).enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                confirming = false;

                GenericResponse body = response.body();
                if (!response.isSuccessful() || body == null || !body.ok) {
                    String msg = body != null && body.message != null ? body.message : "код " + response.code();
                    showError("Сервер не принял запись: " + msg + ". Приложите карту ещё раз");
                    return;
                }

                // The pending write is done, so MainActivity must not send the user here again.
                PreferenceManager.getDefaultSharedPreferences(TopUpActivity.this)
                        .edit()
                        .remove("force_card_id")
                        .remove("force_card_uid")
                        .remove("force_bank_url")
                        .remove("force_pay_amount")
                        .remove("force_credit_amount")
                        .apply();

                Toast.makeText(TopUpActivity.this,
                        "Баланс записан на карту: " + writtenRub + " ₽",
                        Toast.LENGTH_LONG).show();

                Intent intent = new Intent(TopUpActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                confirming = false;
                showError("Сервер недоступен. Приложите карту ещё раз");
            }
        });
    }

    /**
     * Toast plus the hint, with the overlay back to asking for the card.
     */
    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        txtTopupSubtitle.setText(message);
        showNfcOverlay("Приложите эту карту");
    }

    private void showNfcOverlay(String message) {
        if (txtNfcOverlayText != null) txtNfcOverlayText.setText(message);
        if (nfcOverlay != null) nfcOverlay.setVisibility(View.VISIBLE);
    }
}

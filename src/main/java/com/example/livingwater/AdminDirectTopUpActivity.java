/*
 * Adds an amount onto a tapped Mifare Ultralight card over NFC, then mirrors the new balance on
 * the server. start checks the typed amount and arms pendingAmount. NFC dispatch is active only
 * while the screen is resumed and delivers taps to onNewIntent. onNewIntent disarms, reads the
 * balance line, writes the raised balance and compares what reads back. Only after a matching
 * write does updateServerCard fetch the server's cards, find this one by UID and pass an update to
 * sendUpdate. Server problems never undo the card write; they are only reported in the status
 * text.
 */
package com.example.livingwater;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.livingwater.db.AdminApi;
import com.example.livingwater.db.AdminCardItem;
import com.example.livingwater.db.AdminCardUpdateRequest;
import com.example.livingwater.db.AdminSessionManager;
import com.example.livingwater.db.ApiClient;
import com.example.livingwater.db.GenericResponse;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Adds an amount straight onto a tapped card, then brings the server's record of that card in
 * line with what was written.
 */
public class AdminDirectTopUpActivity extends AppCompatActivity {

    private EditText edtAmount;
    private View nfcOverlay;
    private TextView txtNfcOverlayText;
    private TextView txtStatus;
    private TextView txtBalanceInfo;
    private NfcTapGlowView nfcTapGlow;

    private AdminApi adminApi;
    private String authHeader;

    /**
     * Set by the start button and cleared after one card, so each start tops up at most one card.
     * 0 means taps are ignored.
     */
    private int pendingAmount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_direct_top_up);

        edtAmount = findViewById(R.id.edtAdminTopUpAmount);
        nfcOverlay = findViewById(R.id.nfcOverlayAdminTopUp);
        txtNfcOverlayText = findViewById(R.id.txtAdminNfcOverlayText);
        txtStatus = findViewById(R.id.txtAdminTopUpStatus);
        txtBalanceInfo = findViewById(R.id.txtAdminBalanceInfo);
        nfcTapGlow = findViewById(R.id.nfcTapGlow);
        Button btnStart = findViewById(R.id.btnAdminStartTopUp);

        adminApi = ApiClient.getClient().create(AdminApi.class);
        authHeader = "Bearer " + AdminSessionManager.getToken(this);

        btnStart.setOnClickListener(v -> start());

        NfcUtils.ensureNfcReady(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Taps reach onNewIntent only while this screen is in the foreground.
        NfcUtils.enableCardDispatch(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dispatch is turned off again whenever the screen leaves the foreground.
        NfcUtils.disableCardDispatch(this);
    }

    private void start() {
        int amount;
        try {
            // Empty, non-numeric or out-of-range text fails to parse and becomes 0, which the
            // check below rejects; "250" arms 250.
            amount = Integer.parseInt(edtAmount.getText().toString().trim());
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0) {
            Toast.makeText(this, "Введите сумму больше 0", Toast.LENGTH_SHORT).show();
            return;
        }

        pendingAmount = amount;
        txtNfcOverlayText.setText("Приложите карту");
        nfcOverlay.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Tags that arrive before start, or after the armed amount was used, are ignored.
        if (tag == null || pendingAmount <= 0) return;

        if (nfcTapGlow != null) nfcTapGlow.playTapGlow();

        int amount = pendingAmount;
        // Disarmed before any card I/O, so a second tap cannot add the amount twice, and a failed
        // read or write needs another press of start.
        pendingAmount = 0;
        nfcOverlay.setVisibility(View.GONE);

        // get returns null when the tag does not support the Mifare Ultralight technology.
        MifareUltralight card = MifareUltralight.get(tag);
        if (card == null) {
            txtStatus.setText("Это не Mifare Ultralight");
            return;
        }

        String line;
        int newBalance;
        try {
            card.connect();
            String oldLine = NfcUtils.readBalanceLine(card);
            int oldBalance = NfcUtils.decodeBalance(oldLine);
            // Example: a card holding 150 with 50 armed gets 200. The old line is passed to
            // encodeBalance as the base for the new one.
            newBalance = oldBalance + amount;
            line = NfcUtils.encodeBalance(oldLine, newBalance);

            // What the card holds after writing is compared with the intended line. A mismatch
            // stops here, before the server is touched.
            String readBack = NfcUtils.writeBalanceLine(card, line);
            if (!line.equals(readBack)) {
                txtStatus.setText("Карта записана неверно, попробуйте ещё раз");
                return;
            }
            // The new figure is decoded from the read-back, so it shows what the card actually
            // holds.
            txtBalanceInfo.setText("Было: " + oldBalance + " ₽\nСтало: " + NfcUtils.decodeBalance(readBack) + " ₽");
        } catch (IllegalArgumentException e) {
            // The new balance does not fit on the card; nothing was written.
            txtStatus.setText(e.getMessage());
            return;
        } catch (IOException e) {
            txtStatus.setText("Ошибка чтения/записи карты");
            return;
        } finally {
            try {
                card.close();
            } catch (IOException ignored) {
            }
        }

        txtStatus.setText("Карта записана, обновляем сервер...");
        // The UID is the tag's id bytes as hex, the form matched against the server's card list.
        updateServerCard(HexUtils.bytesToHex(tag.getId()), newBalance, line);
    }

    /**
     * The card list is fetched fresh, so a card added since the screen opened is found too.
     */
    private void updateServerCard(String uid, int balance, String line) {
        adminApi.getCards(authHeader).enqueue(new Callback<List<AdminCardItem>>() {
            @Override
            public void onResponse(Call<List<AdminCardItem>> call, Response<List<AdminCardItem>> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    txtStatus.setText("Карта записана, но список карт сервера не загрузился");
                    return;
                }

                // Only the first card whose UID matches, ignoring case, is updated.
                for (AdminCardItem c : response.body()) {
                    if (uid.equalsIgnoreCase(c.uid)) {
                        AdminCardUpdateRequest req = new AdminCardUpdateRequest();
                        req.cardId = c.id;
                        // The user and service bytes are copied from the server's record, so they
                        // are sent back unchanged next to the new balance and line.
                        req.userId = c.user_id;
                        req.balanceRub = balance;
                        req.balanceLine = line;
                        req.serviceBytes = c.service_bytes;
                        sendUpdate(req);
                        return;
                    }
                }

                // With no matching card, the card keeps its new balance but the server is not
                // told.
                txtStatus.setText("Карта записана, но на сервере её нет (UID " + uid + ")");
            }

            @Override
            public void onFailure(Call<List<AdminCardItem>> call, Throwable t) {
                txtStatus.setText("Карта записана, но сервер недоступен");
            }
        });
    }

    private void sendUpdate(AdminCardUpdateRequest req) {
        adminApi.updateCard(authHeader, req).enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                // Only the HTTP status decides which message is shown.
                txtStatus.setText(response.isSuccessful()
                        ? "Карта записана, баланс на сервере обновлён"
                        : "Карта записана, но сервер не обновил баланс");
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                txtStatus.setText("Карта записана, но сервер недоступен");
            }
        });
    }
}

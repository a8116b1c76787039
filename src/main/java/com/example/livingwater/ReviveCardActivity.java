package com.example.livingwater;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;
import android.view.View;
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
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Writes balances onto tapped cards, one card after another. The "mode" extra picks what is
 * written: "revive" puts back the line the server holds, "start_balance" writes the amount typed
 * in, "full_auto" revives cards the server knows and gives the others the start balance.
 */
public class ReviveCardActivity extends AppCompatActivity {

    private String mode;
    private TextView textStatus;
    private EditText edtAmount;
    private NfcTapGlowView nfcTapGlow;

    private AdminApi adminApi;
    private String authHeader;

    /**
     * The server's cards, matched by UID on each tap. Reloaded after every write so the next tap
     * sees the current records.
     */
    private final List<AdminCardItem> serverCards = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revive_card);

        mode = getIntent().getStringExtra("mode");
        if (mode == null) mode = "revive";

        TextView textTitle = findViewById(R.id.textTitle);
        textStatus = findViewById(R.id.textStatus);
        edtAmount = findViewById(R.id.edtAmount);
        nfcTapGlow = findViewById(R.id.nfcTapGlow);

        if ("start_balance".equals(mode)) {
            textTitle.setText("Стартовый баланс");
        } else if ("full_auto".equals(mode)) {
            textTitle.setText("Полный автомат");
        } else {
            textTitle.setText("Оживление карты");
            // Revive takes the balance from the server, so there is nothing to type.
            edtAmount.setVisibility(View.GONE);
        }

        adminApi = ApiClient.getClient().create(AdminApi.class);
        authHeader = "Bearer " + AdminSessionManager.getToken(this);

        loadCards();
        NfcUtils.ensureNfcReady(this);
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

    private void loadCards() {
        adminApi.getCards(authHeader).enqueue(new Callback<List<AdminCardItem>>() {
            @Override
            public void onResponse(Call<List<AdminCardItem>> call, Response<List<AdminCardItem>> response) {
                // A failed load keeps the previous list.
                if (response.isSuccessful() && response.body() != null) {
                    serverCards.clear();
                    serverCards.addAll(response.body());
                } else {
                    Toast.makeText(ReviveCardActivity.this, "Не удалось загрузить карты", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<AdminCardItem>> call, Throwable t) {
                Toast.makeText(ReviveCardActivity.this, "Сервер недоступен", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) return;

        if (nfcTapGlow != null) nfcTapGlow.playTapGlow();

        String uid = HexUtils.bytesToHex(tag.getId());
        AdminCardItem known = null;
        for (AdminCardItem c : serverCards) {
            if (uid.equalsIgnoreCase(c.uid)) {
                known = c;
                break;
            }
        }

        if ("revive".equals(mode) || ("full_auto".equals(mode) && known != null)) {
            // A record without a line has nothing to put back either.
            if (known == null || known.balance_line == null) {
                textStatus.setText("UID " + uid + ": карта не найдена на сервере");
                Toast.makeText(this, "Карта не найдена на сервере", Toast.LENGTH_SHORT).show();
                return;
            }
            String serverLine = known.balance_line;
            // The server already holds this line, so it is not sent back.
            if (writeCard(tag, uid, oldLine -> serverLine) != null) loadCards();
            return;
        }

        int amount;
        try {
            amount = Integer.parseInt(edtAmount.getText().toString().trim());
        } catch (NumberFormatException e) {
            amount = -1;
        }
        if (amount < 0) {
            Toast.makeText(this, "Введите стартовый баланс", Toast.LENGTH_SHORT).show();
            return;
        }

        int startBalance = amount;
        String written = writeCard(tag, uid, oldLine -> NfcUtils.encodeBalance(oldLine, startBalance));
        if (written == null) return;

        if (known != null) {
            updateServerCard(known, written);
        } else {
            loadCards();
        }
    }

    /**
     * Writes the line made from the card's current one, reads it back and shows the result.
     * Returns the line the card now holds, or null when nothing (or something else) was written.
     */
    private String writeCard(Tag tag, String uid, UnaryOperator<String> makeLine) {
        MifareUltralight card = MifareUltralight.get(tag);
        if (card == null) {
            textStatus.setText("UID " + uid + ": это не Mifare Ultralight");
            return null;
        }

        try {
            card.connect();
            String line = makeLine.apply(NfcUtils.readBalanceLine(card));
            String readBack = NfcUtils.writeBalanceLine(card, line);
            if (!line.equalsIgnoreCase(readBack)) {
                textStatus.setText("UID " + uid + ": карта записана неверно");
                return null;
            }
            textStatus.setText("UID " + uid + ": записано " + NfcUtils.decodeBalance(readBack) + " ₽");
            return readBack;
        } catch (IllegalArgumentException e) {
            // The amount does not fit on the card, or the server's line is not hex.
            textStatus.setText("UID " + uid + ": " + e.getMessage());
            return null;
        } catch (IOException e) {
            textStatus.setText("UID " + uid + ": ошибка чтения/записи карты");
            return null;
        } finally {
            try {
                card.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void updateServerCard(AdminCardItem c, String line) {
        AdminCardUpdateRequest req = new AdminCardUpdateRequest();
        req.cardId = c.id;
        req.userId = c.user_id;
        req.balanceRub = NfcUtils.decodeBalance(line);
        req.balanceLine = line;
        req.serviceBytes = c.service_bytes;

        adminApi.updateCard(authHeader, req).enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                if (!response.isSuccessful()) {
                    Toast.makeText(ReviveCardActivity.this, "Сервер не обновил карту", Toast.LENGTH_SHORT).show();
                }
                loadCards();
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                Toast.makeText(ReviveCardActivity.this, "Сервер недоступен", Toast.LENGTH_SHORT).show();
            }
        });
    }
}

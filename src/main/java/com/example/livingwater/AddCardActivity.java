package com.example.livingwater;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.livingwater.db.ApiClient;
import com.example.livingwater.db.CardPayload;
import com.example.livingwater.db.CardSaveResponse;
import com.example.livingwater.db.CardsApi;
import com.example.livingwater.db.UserManager;

import java.io.IOException;

/**
 * Reads a Mifare Ultralight card through foreground NFC dispatch and posts its identifiers,
 * balance and a 20-page dump to the server for the current user.
 */
public class AddCardActivity extends AppCompatActivity {

    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFiltersArray;
    private String[][] techListsArray;

    private TextView txtNfcHint;
    private View nfcOverlay;
    private TextView txtNfcOverlayText;
    private Button btnCloseAddCard;

    private CardsApi cardsApi;
    /**
     * Stays -1 until the user id callback arrives. Taps before then are refused in onNewIntent.
     */
    private long currentUserId = -1;

    private static final int BALANCE_CONST = 0xFFFF;
    private NfcTapGlowView nfcTapGlow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);

        txtNfcHint = findViewById(R.id.txtNfcHint);
        nfcOverlay = findViewById(R.id.nfcOverlay);
        txtNfcOverlayText = findViewById(R.id.txtNfcOverlayText);
        btnCloseAddCard = findViewById(R.id.btnCloseAddCard);
        nfcTapGlow = findViewById(R.id.nfcTapGlow);
        btnCloseAddCard.setOnClickListener(v -> finish());

        cardsApi = ApiClient.getClient().create(CardsApi.class);

        UserManager.getOrCreateUserId(this, new UserManager.UserIdCallback() {
            @Override
            public void onUserIdReady(long userId) {
                currentUserId = userId;
                txtNfcHint.setText("Ожидание карты...");
                showNfcOverlay("Приложите карту к телефону");
            }

            @Override
            public void onError(Throwable t) {
                Toast.makeText(AddCardActivity.this, "Не удалось получить userId", Toast.LENGTH_SHORT).show();
            }
        });

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (!NfcUtils.ensureNfcReady(this)) {
            txtNfcHint.setText("Включите NFC для добавления карты");
        }

        // SINGLE_TOP delivers each tap to onNewIntent of this instance instead of starting a new
        // one. On Android 12+ the intent must be mutable so the system can add the tag extras.
        pendingIntent = PendingIntent.getActivity(
                this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT
        );

        intentFiltersArray = new IntentFilter[]{
                new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
        };

        // Entries in one inner array must all be present, so a tag matches only if it supports
        // both MifareUltralight and NfcA.
        techListsArray = new String[][]{
                new String[]{MifareUltralight.class.getName(), NfcA.class.getName()}
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            // Dispatch is active only while resumed. onPause must disable it before the activity
            // leaves the foreground.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray);
        } else if (nfcAdapter != null) {
            txtNfcHint.setText("Включите NFC для добавления карты");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) return;

        // The glow plays on every tap, even one that is then refused for a missing user id.
        if (nfcTapGlow != null) nfcTapGlow.playTapGlow();

        // A tap that arrives before the user id is ready is dropped, and the card must be tapped
        // again.
        if (currentUserId <= 0) {
            Toast.makeText(this, "Неизвестен userId", Toast.LENGTH_SHORT).show();
            return;
        }

        readAndSaveCard(tag);
    }

    private void readAndSaveCard(Tag tag) {
        showNfcOverlay("Читаем карту...");
        txtNfcHint.setText("Читаем карту...");

        MifareUltralight mifare = MifareUltralight.get(tag);
        if (mifare == null) {
            hideNfcOverlay();
            Toast.makeText(this, "Это не Mifare Ultralight", Toast.LENGTH_SHORT).show();
            txtNfcHint.setText("Ошибка: неподдерживаемая карта");
            return;
        }

        try {
            mifare.connect();

            // Each readPages call returns 16 bytes, which is four 4-byte pages. Page 0, 1 and 2
            // become serial1, serial2 and serviceBytes, and bytes 8..11 of the page-8 read are
            // page 10.
            byte[] page0 = mifare.readPages(0);
            byte[] page8 = mifare.readPages(8);

            String serial1 = HexUtils.bytesToHex(slice(page0, 0, 4));
            String serial2 = HexUtils.bytesToHex(slice(page0, 4, 4));
            String serviceBytes = HexUtils.bytesToHex(slice(page0, 8, 4));
            String balanceLine = HexUtils.bytesToHex(slice(page8, 8, 4));
            String uidHex = HexUtils.bytesToHex(tag.getId());

            int balanceRub = decodeBalance(balanceLine);

            // Dump pages 0..19, four pages per read
            StringBuilder dumpBuilder = new StringBuilder();
            for (int i = 0; i <= 16; i += 4) {
                byte[] block = mifare.readPages(i);
                for (int j = 0; j < 4 && i + j < 20; j++) {
                    dumpBuilder.append(HexUtils.bytesToHex(slice(block, j * 4, 4))).append("\n");
                }
            }

            CardPayload payload = new CardPayload();
            payload.userId = currentUserId;
            payload.uid = uidHex;
            payload.serial1 = serial1;
            payload.serial2 = serial2;
            payload.serviceBytes = serviceBytes;
            payload.balanceLine = balanceLine;
            payload.balanceRub = balanceRub;
            payload.dump = dumpBuilder.toString();

            // The card is closed in finally before this callback runs. Everything the request
            // needs is already copied into the payload.
            cardsApi.addCardWithResponse(payload).enqueue(new retrofit2.Callback<CardSaveResponse>() {
                @Override
                public void onResponse(retrofit2.Call<CardSaveResponse> call, retrofit2.Response<CardSaveResponse> response) {
                    hideNfcOverlay();

                    if (response.isSuccessful()) {
                        txtNfcHint.setText("Карта успешно добавлена");
                        // RESULT_OK is set on every successful save, including when a dialog is
                        // shown first.
                        setResult(RESULT_OK);

                        CardSaveResponse body = response.body();
                        if (body == null) {
                            Toast.makeText(AddCardActivity.this, "Карта сохранена", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }

                        String msg = body.message;
                        if (msg == null || msg.trim().isEmpty()) {
                            if (body.bonusAdded > 0) {
                                msg = "Карта добавлена. Бонус " + body.bonusAdded + " ₽ начислен.";
                            } else {
                                msg = "Карта добавлена.";
                            }
                        }

                        // This check comes before the bonus check, so a bound or promo-blocked
                        // card never gets the bonus dialog, even if bonusAdded is positive.
                        if (body.alreadyBoundToOther || body.promoBlocked) {
                            showFinishDialog("Карта уже была привязана", msg);
                            return;
                        }

                        if (body.bonusAdded > 0) {
                            showFinishDialog("Карта добавлена", msg);
                        } else {
                            Toast.makeText(AddCardActivity.this, msg, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } else {
                        // On an HTTP error the activity stays open, so the user can tap the card
                        // again.
                        txtNfcHint.setText("Ошибка сохранения карты");
                        Toast.makeText(
                                AddCardActivity.this,
                                "Ошибка сохранения карты: код " + response.code(),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<CardSaveResponse> call, Throwable t) {
                    hideNfcOverlay();
                    txtNfcHint.setText("Сервер недоступен");
                    Toast.makeText(
                            AddCardActivity.this,
                            "Сервер недоступен: " + (t != null ? t.getMessage() : ""),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            });

        } catch (IOException e) {
            hideNfcOverlay();
            txtNfcHint.setText("Ошибка чтения карты");
            Toast.makeText(this, "Ошибка чтения карты", Toast.LENGTH_SHORT).show();
        } finally {
            try {
                // mifare is non-null here because the null case returned before the try. A failure
                // to close does not hide the read result.
                mifare.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Not cancelable, so the activity finishes only through the button.
     */
    private void showFinishDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Понятно", (dialog, which) -> {
                    finish();
                })
                .show();
    }

    /**
     * Throws if offset + length exceeds the array. The offsets used here stay within the 16-byte
     * page reads.
     */
    private byte[] slice(byte[] arr, int offset, int length) {
        byte[] out = new byte[length];
        System.arraycopy(arr, offset, out, 0, length);
        return out;
    }

    // The last two bytes of the balance line hold BALANCE_CONST minus the value; the value is divided by 10 to get rubles
    private int decodeBalance(String balanceLine) {
        if (balanceLine == null) return 0;
        if (balanceLine.length() != 8) return 0;

        String complementHex = balanceLine.substring(4);
        int complement;
        try {
            complement = Integer.parseInt(complementHex, 16);
        } catch (NumberFormatException e) {
            return 0;
        }

        // For example, a line of "0000FC17" gives complement 0xFC17 = 64535, so value = 65535 −
        // 64535 = 1000, which is 100 rubles. Integer division drops any remainder, so 1005 is also
        // 100.
        int value = BALANCE_CONST - complement;
        if (value < 0) return 0;

        return value / 10;
    }

    private void showNfcOverlay(String text) {
        if (txtNfcOverlayText != null) txtNfcOverlayText.setText(text);
        if (nfcOverlay != null) nfcOverlay.setVisibility(View.VISIBLE);
    }

    private void hideNfcOverlay() {
        if (nfcOverlay != null) nfcOverlay.setVisibility(View.GONE);
    }
}

/*
 * Checks that a tapped NFC tag is the expected card, identified by the "cardId" and "cardUid"
 * intent extras, and shows the balance stored on it. onResume turns on foreground dispatch and
 * onPause turns it off. While it is on, a tapped tag reaches onNewIntent through the single-top
 * pending intent. The tag's UID, as hex, is compared with the expected UID. On a match,
 * readBalanceFromCard reads four MIFARE Ultralight pages and decodes a 16-bit value into roubles.
 * An overlay shows prompts and status throughout.
 */
package com.example.livingwater;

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
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

public class CheckBalanceActivity extends AppCompatActivity {

    /**
     * The largest 16-bit value. The card stores this number minus the raw balance.
     */
    private static final int BALANCE_MAX_RAW = 65535;

    private long cardId;
    private String cardUid;

    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFiltersArray;
    private String[][] techListsArray;

    private TextView txtCheckHint;
    private TextView txtCardUid;
    private TextView txtBalanceValue;

    private FrameLayout nfcOverlay;
    private TextView txtNfcOverlayText;
    private NfcTapGlowView nfcTapGlow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_balance);

        txtCheckHint = findViewById(R.id.txtCheckHint);
        txtCardUid = findViewById(R.id.txtCardUid);
        txtBalanceValue = findViewById(R.id.txtBalanceValue);

        nfcOverlay = findViewById(R.id.nfcOverlayBalance);
        txtNfcOverlayText = findViewById(R.id.txtNfcOverlayTextBalance);
        nfcTapGlow = findViewById(R.id.nfcTapGlow);

        Intent i = getIntent();
        cardId = i.getLongExtra("cardId", -1);
        cardUid = i.getStringExtra("cardUid");

        // A missing UID, or an id that is not positive, closes the screen before any NFC setup.
        if (cardId <= 0 || cardUid == null || cardUid.isEmpty()) {
            Toast.makeText(this, "Нет данных карты", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        txtCardUid.setText("UID: " + cardUid);
        txtCheckHint.setText("Приложите эту карту к телефону, чтобы узнать баланс");

        showNfcOverlay("Приложите эту карту");

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        if (nfcAdapter == null) {
            Toast.makeText(this, "NFC не поддерживается", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // On Android 12 and later the intent must be mutable so the system can add the tag extras.
        // SINGLE_TOP sends a tap to this instance's onNewIntent instead of starting a new one.
        pendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT
        );

        intentFiltersArray = new IntentFilter[]{
                new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
        };

        // A tag matches only if it supports every technology in the inner array, so both MIFARE
        // Ultralight and NfcA are required.
        techListsArray = new String[][]{
                new String[]{
                        MifareUltralight.class.getName(),
                        NfcA.class.getName()
                }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When NFC is off, only a toast appears. Dispatch starts on the next onResume after the
        // user has turned NFC on.
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            nfcAdapter.enableForegroundDispatch(
                    this,
                    pendingIntent,
                    intentFiltersArray,
                    techListsArray
            );
        } else if (nfcAdapter != null) {
            Toast.makeText(this, "Включите NFC", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if (tag == null) {
            return;
        }

        if (nfcTapGlow != null) {
            nfcTapGlow.playTapGlow();
        }

        // bytesToHex produces uppercase, so the comparison ignores case to also match a stored
        // lowercase UID.
        String scannedUid = bytesToHex(tag.getId());

        if (!scannedUid.equalsIgnoreCase(cardUid)) {
            Toast.makeText(this, "Это другая карта (UID не совпадает)", Toast.LENGTH_SHORT).show();
            showNfcOverlay("Приложите именно эту карту");
            return;
        }

        readBalanceFromCard(tag);
    }

    private void readBalanceFromCard(Tag tag) {
        showNfcOverlay("Читаем карту...");

        // Returns null when the tag does not support MIFARE Ultralight.
        MifareUltralight ul = MifareUltralight.get(tag);

        if (ul == null) {
            hideNfcOverlay();
            Toast.makeText(this, "Не Mifare Ultralight", Toast.LENGTH_SHORT).show();
            txtCheckHint.setText("Карта не поддерживается");
            return;
        }

        try {
            ul.connect();

            // Returns 16 bytes: pages 8 to 11, four bytes each.
            byte[] page8Plus = ul.readPages(8);

            // Balance lives in page 10 (bytes 8..11 of the four pages read from page 8)
            String balHex = bytesToHex(slice(page8Plus, 8, 4));
            // Example: the bytes "0000FC17" give FC17 = 64535, so raw = 65535 - 64535 = 1000 and
            // the balance is 100.
            int balance = decodeBalance(balHex);

            hideNfcOverlay();

            txtBalanceValue.setText("Баланс: " + balance + " ₽");
            txtCheckHint.setText("Баланс считан успешно");

        } catch (IOException e) {
            hideNfcOverlay();
            Toast.makeText(this, "Ошибка чтения карты", Toast.LENGTH_SHORT).show();
            txtCheckHint.setText("Ошибка чтения, попробуйте ещё раз");
        } finally {
            // The connection is closed whether the read succeeded or failed. A failure while
            // closing is ignored so it cannot replace the result already shown.
            try {
                ul.close();
            } catch (IOException ignored) {
            }
        }
    }

    // The last two bytes hold 65535 minus ten times the balance
    private int decodeBalance(String hex) {
        // Any value that is not exactly four bytes of hex decodes to 0. The first two bytes are
        // never used.
        if (hex == null || hex.length() != 8) {
            return 0;
        }

        String encodedPart = hex.substring(4);

        int encoded;

        try {
            encoded = Integer.parseInt(encodedPart, 16);
        } catch (NumberFormatException e) {
            return 0;
        }

        int raw = BALANCE_MAX_RAW - encoded;

        if (raw < 0) {
            return 0;
        }

        // Integer division drops the remainder, so raw 1009 gives 100.
        return raw / 10;
    }

    /**
     * The input must hold at least offset + len bytes, otherwise arraycopy throws.
     */
    private static byte[] slice(byte[] input, int offset, int len) {
        byte[] out = new byte[len];
        System.arraycopy(input, offset, out, 0, len);
        return out;
    }

    /**
     * Writes two uppercase digits per byte, high nibble first. Masking with 0xFF turns a negative
     * byte such as (byte) 0xA5 into "A5" rather than a sign-extended value. A null array gives an
     * empty string.
     */
    private static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];

        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * The null checks let these helpers run even when a view lookup returned null.
     */
    private void showNfcOverlay(String message) {
        if (txtNfcOverlayText != null) {
            txtNfcOverlayText.setText(message);
        }

        if (nfcOverlay != null) {
            nfcOverlay.setVisibility(View.VISIBLE);
        }
    }

    private void hideNfcOverlay() {
        if (nfcOverlay != null) {
            nfcOverlay.setVisibility(View.GONE);
        }
    }
}

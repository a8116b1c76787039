package nfc;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a Mifare Ultralight card and the phone's NFC, so that the app's own android.nfc code
 * (MifareUltralight get/connect/readPages/writePage/close) runs unchanged under Robolectric. The card
 * holds its pages in memory and answers the READ (0x30, four pages) and WRITE (0xA2, one page)
 * commands; a write is seen by the next read. It is no part of the app.
 */
public class StandInCard {

    private static final int PAGES = 20;
    private static final int BALANCE_PAGE = 10;

    private final byte[] uid;
    private final byte[][] pages = new byte[PAGES][4];
    private boolean present = true;

    /**
     * A card with a 7-byte UID (hex, e.g. "04A1B2C3D4E5F6") and the given page 10 (8 hex digits).
     */
    public StandInCard(String uidHex, String balanceLine) {
        uid = hex(uidHex);
        pages[0] = new byte[]{uid[0], uid[1], uid[2], (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2])};
        pages[1] = Arrays.copyOfRange(uid, 3, 7);
        pages[2] = new byte[]{(byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]), 0x48, 0, 0};
        pages[BALANCE_PAGE] = hex(balanceLine);
    }

    /**
     * The phone has NFC and it is switched on. Call before the app first asks for the adapter.
     */
    public static void turnOnNfc(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
    }

    /**
     * Taking the card away: every later command fails as a lost tag does.
     */
    public void takeAway() {
        present = false;
    }

    /**
     * Page 10 as the card now holds it.
     */
    public String balanceLine() {
        StringBuilder sb = new StringBuilder();
        for (byte b : pages[BALANCE_PAGE]) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    /**
     * Holds the card to the phone while the activity is in front: the tag reaches its onNewIntent as
     * the foreground dispatch intent.
     */
    public void tap(Activity activity) {
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag())
                .putExtra(NfcAdapter.EXTRA_ID, uid);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.runOnMainSync(() -> instrumentation.callActivityOnNewIntent(activity, intent));
    }

    private Tag tag() {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0);
        nfcA.putByteArray("atqa", new byte[]{0x44, 0});
        Tag tag = new Tag(uid,
                new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT},
                new Bundle[]{nfcA, new Bundle()},
                1, 1L, new Chip());
        // Robolectric's connect() only marks the technology object; the tag itself must agree.
        tag.setConnectedTechnology(TagTechnology.MIFARE_ULTRALIGHT);
        return tag;
    }

    private class Chip extends INfcTag.Default {
        @Override
        public boolean isTagUpToDate(long cookie) {
            return true;
        }

        @Override
        public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
            if (!present) {
                return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
            }
            if (data.length == 2 && data[0] == 0x30) {
                byte[] out = new byte[16];
                for (int i = 0; i < 4; i++) {
                    // Reads past the last page wrap around to page 0, as on the card.
                    System.arraycopy(pages[(data[1] + i) % PAGES], 0, out, i * 4, 4);
                }
                return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, out);
            }
            if (data.length == 6 && data[0] == (byte) 0xA2 && data[1] >= 0 && data[1] < PAGES) {
                pages[data[1]] = Arrays.copyOfRange(data, 2, 6);
                return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[]{0x0A});
            }
            return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
        }
    }

    private static byte[] hex(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return out;
    }
}

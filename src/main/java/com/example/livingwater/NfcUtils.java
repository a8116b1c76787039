package com.example.livingwater;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.util.Arrays;

public class NfcUtils {

    /**
     * Returns true only when an adapter exists and is enabled. Otherwise it shows an explanatory
     * dialog and returns false, and the caller has to check again after the user comes back.
     */
    public static boolean ensureNfcReady(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);

        if (adapter == null) {
            new AlertDialog.Builder(activity)
                    .setTitle("NFC не поддерживается")
                    .setMessage("На этом телефоне нет NFC, поэтому работа с картами невозможна.")
                    .setPositiveButton("Понятно", null)
                    .show();
            return false;
        }

        if (!adapter.isEnabled()) {
            new AlertDialog.Builder(activity)
                    .setTitle("NFC выключен")
                    .setMessage("Для работы с картой включите NFC в настройках телефона.")
                    .setPositiveButton("Открыть настройки", (dialog, which) -> {
                        try {
                            // If this screen cannot be opened, the general settings screen is
                            // tried instead.
                            activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                        } catch (Exception e) {
                            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                        }
                    })
                    .setNegativeButton("Отмена", null)
                    .show();
            return false;
        }

        return true;
    }

    /**
     * Same test as ensureNfcReady, but without any dialog.
     */
    public static boolean isNfcReady(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    /**
     * While the activity is resumed, a tapped Mifare Ultralight card reaches its onNewIntent, as
     * in CheckBalanceActivity. Does nothing when NFC is missing or off.
     */
    public static void enableCardDispatch(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null || !adapter.isEnabled()) return;

        PendingIntent pendingIntent = PendingIntent.getActivity(
                activity,
                0,
                new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT
        );

        adapter.enableForegroundDispatch(
                activity,
                pendingIntent,
                new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)},
                new String[][]{new String[]{MifareUltralight.class.getName(), NfcA.class.getName()}}
        );
    }

    /**
     * Called from onPause, before the activity leaves the foreground.
     */
    public static void disableCardDispatch(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) adapter.disableForegroundDispatch(activity);
    }

    /**
     * The card keeps its balance in page 10: the last two bytes hold 65535 minus ten times the
     * rubles, the first two are left as they are.
     */
    public static final int BALANCE_PAGE = 10;

    /**
     * "0000FC17" gives 100. Anything but eight hex characters, or a value above 65535, gives 0.
     */
    public static int decodeBalance(String balanceLine) {
        if (balanceLine == null || balanceLine.length() != 8) return 0;

        int complement;
        try {
            complement = Integer.parseInt(balanceLine.substring(4), 16);
        } catch (NumberFormatException e) {
            return 0;
        }

        int value = 0xFFFF - complement;
        return value < 0 ? 0 : value / 10;
    }

    /**
     * The line for the given rubles, keeping the first two bytes of the old line ("0000" when it
     * has none). Throws when the card cannot hold the amount (above 6553 ₽ or below 0).
     */
    public static String encodeBalance(String oldLine, int rubles) {
        if (rubles < 0 || rubles * 10 > 0xFFFF) {
            throw new IllegalArgumentException("Сумма не помещается на карту: " + rubles + " ₽");
        }

        String head = oldLine != null && oldLine.length() == 8 ? oldLine.substring(0, 4) : "0000";
        return (head + String.format("%04X", 0xFFFF - rubles * 10)).toUpperCase();
    }

    /**
     * Page 10 as hex: bytes 8..11 of the four pages read from page 8.
     */
    public static String readBalanceLine(MifareUltralight card) throws IOException {
        return HexUtils.bytesToHex(Arrays.copyOfRange(card.readPages(8), 8, 12));
    }

    /**
     * Writes the line to page 10 and returns what the card then holds there.
     */
    public static String writeBalanceLine(MifareUltralight card, String balanceLine) throws IOException {
        card.writePage(BALANCE_PAGE, HexUtils.hexToBytes(balanceLine));
        return readBalanceLine(card);
    }
}

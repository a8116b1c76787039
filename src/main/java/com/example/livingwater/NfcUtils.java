package com.example.livingwater;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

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
}

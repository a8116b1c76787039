package com.example.livingwater;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.livingwater.db.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Properties;

import server.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the replacement server from stubs/ on loopback (unless livingwater.server already
 * names a server), launches the app from its manifest's launcher activity under Robolectric, follows
 * the screens it opens by itself, and prints the screen reached with its visible texts.
 * Run with: mvn -q test -Dtest=StartApp (it is not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ReplacementServer server = null;
        if (System.getProperty(ApiClient.SERVER_SETTING) == null) {
            server = new ReplacementServer(new Properties(System.getProperties()));
            System.setProperty(ApiClient.SERVER_SETTING, server.start(0));
        }
        System.out.println("Server: " + System.getProperty(ApiClient.SERVER_SETTING));

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher.asSubclass(Activity.class), launch).setup().get();

        // Each screen may open the next one by itself once the server answers.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<?> cls = Class.forName(next.getComponent().getClassName());
                activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), next).setup().get();
                i = 0;
            }
            Thread.sleep(30);
        }

        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }

        if (server != null) server.stop();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}

package com.example.livingwater;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.example.livingwater.db.AdminApi;
import com.example.livingwater.db.AdminLoginRequest;
import com.example.livingwater.db.ApiClient;
import com.example.livingwater.db.AuthApi;
import com.example.livingwater.db.AuthManager;
import com.example.livingwater.db.AuthRegisterRequest;
import com.example.livingwater.db.AuthResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import retrofit2.Call;
import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh replacement server on loopback, with the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    protected static final String ADMIN_EMAIL = "admin@lw.test";
    protected final Context context = RuntimeEnvironment.getApplication();
    protected final Properties settings = new Properties();
    protected ReplacementServer server;

    @Before
    public void startServer() throws IOException {
        settings.setProperty("admin.emails", ADMIN_EMAIL);
        server = new ReplacementServer(settings);
        System.setProperty(ApiClient.SERVER_SETTING, server.start(0));
    }

    /**
     * A new server with the current settings on the same address (after server.stop()).
     */
    protected void startServerAgain() {
        try {
            String url = System.getProperty(ApiClient.SERVER_SETTING);
            server = new ReplacementServer(settings);
            server.start(Integer.parseInt(url.replaceAll(".*:(\\d+)/$", "$1")));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds; server answers arrive from another thread.
     */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached");
    }

    protected static <T> T api(Class<T> type) {
        return ApiClient.getClient().create(type);
    }

    protected static <T> T call(Call<T> call) throws IOException {
        return call.execute().body();
    }

    /**
     * Registers through AuthApi; with logIn the app keeps that login as AuthActivity does.
     */
    protected AuthResponse register(String nickname, String email, String referralCode, boolean logIn) throws IOException {
        AuthRegisterRequest req = new AuthRegisterRequest();
        req.nickname = nickname;
        req.email = email;
        req.password = "secret1";
        req.referralCode = referralCode;
        AuthResponse res = call(api(AuthApi.class).register(req));
        if (logIn) AuthManager.saveAuth(context, res.token, res.userId, res.email, res.nickname);
        return res;
    }

    protected String adminBearer() throws IOException {
        AdminLoginRequest req = new AdminLoginRequest();
        req.pin = "1234";
        return "Bearer " + call(api(AdminApi.class).login(req)).token;
    }

    protected static <A extends Activity> A launch(Class<A> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected <A extends Activity> A launch(Class<A> type) {
        return launch(type, new Intent(context, type));
    }

    /**
     * Waits until the activity starts another one, checks which, and launches it.
     */
    protected static <A extends Activity> A next(Activity from, Class<A> type) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return launch(type, started[0]);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void waitForToast(String expected) {
        waitFor(() -> expected.equals(toast()));
    }

    /**
     * Waits for a dialog (androidx or framework) to show and returns it, for its texts and buttons.
     */
    protected static Dialog dialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }
}

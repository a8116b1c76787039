/*
 * Tests the version gate that VersionCheckActivity runs at start against the test server, then the
 * welcome screen it leads to. Each test sets the server's version properties, launches the gate
 * and either follows the screen it opens or works the dialog it shows. The inherited helpers
 * launch activities, follow started ones, click views and fetch the latest dialog.
 */
package com.example.livingwater;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The version gate and the welcome screen.
 */
public class StartJobsTest extends AppTestSupport {

    @Test
    public void upToDateFreshInstallOpensWelcomeWhoseButtonsOpenTheirScreens() {
        // With the server's default versions and no saved login, the gate opens the welcome screen
        // and finishes itself.
        VersionCheckActivity gate = launch(VersionCheckActivity.class);
        WelcomeActivity welcome = next(gate, WelcomeActivity.class);
        assertTrue(gate.isFinishing());

        // Each welcome button starts its own screen; the next started intent is read right after
        // each click, so every check sees only that click's intent.
        click(welcome, R.id.btnHaveCard);
        assertEquals(AuthActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        click(welcome, R.id.btnBuyCard);
        assertEquals(BuyCardRequestActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        click(welcome, R.id.btnFreeCardInfo);
        assertEquals(FreeCardInfoActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upToDateLoggedInOpensMain() throws Exception {
        // The true argument leaves the registered user logged in, which sends the gate to the main
        // screen instead of welcome.
        register("Вода", "voda@lw.test", null, true);
        next(launch(VersionCheckActivity.class), MainActivity.class);
    }

    @Test
    public void newerVersionOffersUpdateAndLater() {
        // The server is stopped, its settings changed and then restarted, so the gate reads the
        // new versions; a newer latest version here gives an update dialog that the user may
        // refuse.
        server.stop();
        settings.setProperty("version.latest", "1.10");
        startServerAgain();

        VersionCheckActivity gate = launch(VersionCheckActivity.class);
        AlertDialog dialog = (AlertDialog) dialog();
        assertEquals("Доступно обновление", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        next(gate, WelcomeActivity.class);
    }

    @Test
    public void belowMinimumForcesUpdateWithNoWayOn() {
        // A minimum above the installed version forces the update: the dialog has no negative
        // button, and its positive button leaves the gate running.
        server.stop();
        settings.setProperty("version.latest", "2.0");
        settings.setProperty("version.min", "1.1");
        startServerAgain();

        VersionCheckActivity gate = launch(VersionCheckActivity.class);
        AlertDialog dialog = (AlertDialog) dialog();
        assertEquals("Нужно обновление", shadowOf(dialog).getTitle().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(gate.isFinishing());
        // Back from the update page without updating, the user finds the dialog again.
        assertEquals("Нужно обновление", shadowOf((AlertDialog) dialog()).getTitle().toString());
    }

    @Test
    public void forceFlagOnTheInstalledVersionOpensTheApp() {
        server.stop();
        // The force flag alone, with the version properties otherwise unchanged, does not stop the
        // gate from opening welcome.
        settings.setProperty("version.force", "true");
        startServerAgain();

        next(launch(VersionCheckActivity.class), WelcomeActivity.class);
    }

    @Test
    public void serverDownOffersRetry() {
        // With the server down the gate shows a no-connection dialog; once the server is back, the
        // same dialog's positive button retries.
        server.stop();
        VersionCheckActivity gate = launch(VersionCheckActivity.class);
        assertEquals("Нет подключения", shadowOf((AlertDialog) dialog()).getTitle().toString());

        startServerAgain();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(gate, WelcomeActivity.class);
    }
}

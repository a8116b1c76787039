/*
 * Drives each admin screen the way an admin does: logs in with a PIN, opens a screen from the
 * admin panel, taps rows and fills dialogs, or taps a StandInCard. It then checks both the
 * screen's texts and the server's records through the app's own API interfaces. Server answers
 * arrive in the background, so each check on an answer first waits with waitFor, waitForToast,
 * waitForRow or settle. Direct reads right after a click are used only for what the screen shows
 * before any answer. Users, cards and requests are set up through direct API calls before a screen
 * opens.
 */
package com.example.livingwater;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.example.livingwater.db.AdminApi;
import com.example.livingwater.db.AdminCardItem;
import com.example.livingwater.db.AdminCardPurchaseRequestItem;
import com.example.livingwater.db.AdminSessionManager;
import com.example.livingwater.db.ApiClient;
import com.example.livingwater.db.AppBalanceApi;
import com.example.livingwater.db.AppTopupCreateRequest;
import com.example.livingwater.db.ApproveRejectRequest;
import com.example.livingwater.db.CardPayload;
import com.example.livingwater.db.CardPurchaseApi;
import com.example.livingwater.db.CardPurchaseRequest;
import com.example.livingwater.db.CardsApi;
import com.example.livingwater.db.ReferralApi;
import com.example.livingwater.db.RegisterUserResponse;
import com.example.livingwater.db.SupportApi;
import com.example.livingwater.db.SupportMessage;
import com.example.livingwater.db.UserApi;
import com.example.livingwater.db.UserTopupRequestItem;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nfc.StandInCard;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The admin login, panel and the screens it opens.
 */
public class AdminJobsTest extends AppTestSupport {

    /**
     * Two card UIDs: A belongs to the first registered user, while B goes to a second user or has
     * no server record at all.
     */
    private static final String UID_A = "04A1B2C3D4E5F6", UID_B = "04112233445566";
    /**
     * The "Bearer <token>" of the most recent logged-in open, which tests use to read the server
     * afterwards.
     */
    private String bearer;

    /**
     * Empty and wrong PINs are refused without saving a token or opening a screen. PIN 1234 saves
     * a token the server accepts, opens the panel and finishes the login screen, and the panel's
     * logout clears the token and closes the panel.
     */
    @Test
    public void loginChecksThePinKeepsTheTokenAndPanelLogoutClearsIt() throws IOException {
        AdminLoginActivity login = launch(AdminLoginActivity.class);
        click(login, R.id.btnLogin);
        // settle lets any pending call and its callback finish, so the toast read next is the
        // final one.
        settle();
        assertEquals("Введите PIN", toast());

        type(login, R.id.edtPin, "0000");
        click(login, R.id.btnLogin);
        // The refusal of a wrong PIN comes some time after the click, so the test waits for it.
        waitForToast("Неверный PIN");
        // A refused login leaves no token behind and starts no screen.
        assertNull(AdminSessionManager.getToken(context));
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.edtPin, "1234");
        click(login, R.id.btnLogin);
        // With 1234 the panel is the screen started next, and the login screen finishes itself.
        AdminPanelActivity panel = next(login, AdminPanelActivity.class);
        assertTrue(login.isFinishing());
        String token = AdminSessionManager.getToken(context);
        // The saved token is bare; prefixing Bearer and listing users proves the server accepts
        // it.
        assertNotNull(call(api(AdminApi.class).getUsers("Bearer " + token)));

        click(panel, R.id.btnLogout);
        assertNull(AdminSessionManager.getToken(context));
        assertTrue(panel.isFinishing());
    }

    /**
     * Two top-up requests go through the list. Approval credits the app balance and disables the
     * row's approve button; rejection stores and shows its reason and credits nothing.
     */
    @Test
    public void requestApprovalCreditsAppBalanceAndRejectionKeepsTheReason() throws IOException {
        long user = register("Вася", "vasya@lw.test", null, false).userId;
        // Request #1 pays 700 and request #2 pays 140; the list puts #2 first.
        topUpRequest(user, 700);
        topUpRequest(user, 140);
        AdminRequestsActivity screen = open(R.id.btnRequests, AdminRequestsActivity.class);
        int list = R.id.recyclerAdminRequests;

        // Newest first: row 1 is request #1 (1000 ₽ to credit).
        row(screen, list, 1).findViewById(R.id.btnApprove).performClick();
        waitForToast("Заявка одобрена");
        // The credit is read back from the server, not from the screen.
        assertEquals(1000, call(api(UserApi.class).getUserInfo(user)).appBalance);
        // The list reloads after approval, and waitForRow polls until the row shows the new
        // status.
        waitForRow(screen, list, 1, R.id.txtReqTitle, "Заявка #1 • approved");
        assertFalse(row(screen, list, 1).findViewById(R.id.btnApprove).isEnabled());

        // Row 0 is request #2, the one paying 140.
        row(screen, list, 0).findViewById(R.id.btnReject).performClick();
        fillDialog("Оплата не найдена");
        waitForToast("Заявка отклонена");
        // get(0) is the newest request, #2, since the user's list is newest first.
        UserTopupRequestItem mine = call(api(AppBalanceApi.class).getMyRequests(user)).get(0);
        assertEquals("rejected", mine.status);
        assertEquals("Оплата не найдена", mine.rejectReason);
        // Still 1000: the rejection credited nothing.
        assertEquals(1000, call(api(UserApi.class).getUserInfo(user)).appBalance);
        // waitForRow checks containment, so the reason only has to appear inside the sub text
        // after a line break.
        waitForRow(screen, list, 0, R.id.txtSub, "\nПричина: Оплата не найдена");
    }

    /**
     * Non-numeric or empty input is refused on the screen, and an unknown user id is refused too.
     * A valid credit of 250 reaches the user's app balance and clears the amount field.
     */
    @Test
    public void manualBalanceRaisesAppBalanceAndRefusesBadInput() throws IOException {
        long user = register("Вася", "vasya@lw.test", null, false).userId;
        AdminManualBalanceActivity screen = open(R.id.btnManual, AdminManualBalanceActivity.class);

        type(screen, R.id.edtUserId, String.valueOf(user));
        // A word instead of a number gets the same message as the empty user id below.
        type(screen, R.id.edtAmount, "сто");
        click(screen, R.id.btnAdd);
        settle();
        assertEquals("Введите ID пользователя и сумму числами", toast());
        type(screen, R.id.edtUserId, "");
        type(screen, R.id.edtAmount, "250");
        click(screen, R.id.btnAdd);
        settle();
        assertEquals("Введите ID пользователя и сумму числами", toast());

        // No user 999 is registered in this test, so the credit fails.
        type(screen, R.id.edtUserId, "999");
        click(screen, R.id.btnAdd);
        waitForToast("Ошибка начисления");

        // 250 is still in the amount field from before, so only the id changes.
        type(screen, R.id.edtUserId, String.valueOf(user));
        click(screen, R.id.btnAdd);
        waitForToast("Баланс начислен");
        assertEquals("", text(screen, R.id.edtAmount));
        // Exactly 250: none of the refused attempts credited anything.
        assertEquals(250, call(api(UserApi.class).getUserInfo(user)).appBalance);
    }

    /**
     * The edit dialog saves name, phone, app balance and admin flag on the server. Viewing a
     * user's cards opens the cards screen filtered to that user.
     */
    @Test
    public void userEditIsSavedOnServerAndViewCardsShowsOnlyThatUsersCards() throws IOException {
        long vasya = register("Вася", "vasya@lw.test", null, false).userId;
        long bob = register("Боб", "bob@lw.test", null, false).userId;
        // Each user gets one 100 ₽ card, and Bob's card must not show in Вася's list.
        addCard(vasya, UID_A, "0000FC17", 100);
        addCard(bob, UID_B, "0000FC17", 100);
        AdminUsersActivity screen = open(R.id.btnUsers, AdminUsersActivity.class);

        row(screen, R.id.recyclerUsers, 0).findViewById(R.id.btnEdit).performClick();
        // The dialog's first check box; the isAdmin assertion below shows that it sets the admin
        // flag.
        views(dialog().getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
        // Fields in dialog order: name, phone, app balance.
        fillDialog("Василий", "+79991112233", "500");
        waitForToast("Пользователь обновлён");
        RegisterUserResponse info = call(api(UserApi.class).getUserInfo(vasya));
        assertEquals("Василий", info.name);
        assertEquals("+79991112233", info.phone);
        assertEquals(500, info.appBalance);
        assertTrue(info.isAdmin);
        // The title still shows Вася after the name became Василий, while ADMIN now appears.
        waitForRow(screen, R.id.recyclerUsers, 0, R.id.txtTitle, "Пользователь #" + vasya + " • Вася • ADMIN");

        row(screen, R.id.recyclerUsers, 0).findViewById(R.id.btnViewCards).performClick();
        AdminCardsActivity cards = next(screen, AdminCardsActivity.class);
        waitForRow(cards, R.id.recyclerCardsAdmin, 0, R.id.txtTitle, "Карта #1 • Вася • UID: " + UID_A);
        // Exactly one row: the list is filtered to Вася, although Bob has a card too.
        assertEquals(1, ((RecyclerView) cards.findViewById(R.id.recyclerCardsAdmin)).getAdapter().getItemCount());
    }

    /**
     * Editing a card moves it to another owner and rewrites its balance, line and service bytes on
     * the server. Opening the cards screen for a user without cards shows a toast instead of a
     * list.
     */
    @Test
    public void cardEditIsSavedOnServerAndAUserWithoutCardsIsTold() throws IOException {
        long vasya = register("Вася", "vasya@lw.test", null, false).userId;
        long bob = register("Боб", "bob@lw.test", null, false).userId;
        addCard(vasya, UID_A, "0000FC17", 100);
        addCard(bob, UID_B, "0000FC17", 100);
        AdminCardsActivity screen = open(R.id.btnCards, AdminCardsActivity.class);
        int list = R.id.recyclerCardsAdmin;

        // Waiting for row 1 makes sure both cards have loaded before row 0 is edited.
        row(screen, list, 1); // both users' cards are listed
        row(screen, list, 0).findViewById(R.id.btnEdit).performClick();
        // Dialog order: owner id, rubles, balance line, service bytes; the hex is typed in lower
        // case.
        fillDialog(String.valueOf(bob), "150", "0000fa23", "abcd");
        waitForToast("Карта обновлена");
        // get(0) is card #1, the one just edited.
        AdminCardItem card = call(api(AdminApi.class).getCards(bearer)).get(0);
        assertEquals(bob, card.user_id);
        assertEquals(150, card.balance_rub);
        // Stored in upper case, though typed in lower case.
        assertEquals("0000FA23", card.balance_line);
        assertEquals("ABCD", card.service_bytes);
        // Card #1 keeps UID_A but now names Боб as its owner.
        waitForRow(screen, list, 0, R.id.txtTitle, "Карта #1 • Боб • UID: " + UID_A);

        long lonely = register("Аня", "anya@lw.test", null, false).userId;
        // The userId extra limits the screen to one user's cards, here a user who has none.
        launch(AdminCardsActivity.class, new Intent(context, AdminCardsActivity.class).putExtra("userId", lonely));
        waitForToast("У пользователя нет привязанных карт");
    }

    /**
     * Approving a purchase request that carries the owner's free card code gives that owner a free
     * card. Rejecting a request stores and shows its reason.
     */
    @Test
    public void purchaseApprovalGivesTheFrCodeOwnerAFreeCardAndRejectionKeepsTheReason() throws IOException {
        long owner = register("Аня", "anya@lw.test", null, false).userId;
        long buyer = register("Боб", "bob@lw.test", null, false).userId;
        ReferralApi referrals = api(ReferralApi.class);
        // Request #1 carries the owner's code; request #2 below carries no code.
        purchaseRequest(buyer, call(referrals.getMyInfo(owner)).freeCardCode);
        purchaseRequest(buyer, null);
        // A request alone grants nothing; the grant comes only with approval.
        assertFalse(call(referrals.getMyInfo(owner)).canGetFreeCard);
        AdminCardPurchaseRequestsActivity screen =
                open(R.id.btnCardPurchaseRequests, AdminCardPurchaseRequestsActivity.class);
        int list = R.id.recyclerCardPurchaseRequests;

        // Newest first: row 1 is request #1, the one with the FR code.
        row(screen, list, 1).findViewById(R.id.btnApprove).performClick();
        waitForToast("Заявка одобрена");
        // The code's owner, not the buyer, gains canGetFreeCard.
        assertTrue(call(referrals.getMyInfo(owner)).canGetFreeCard);

        row(screen, list, 0).findViewById(R.id.btnReject).performClick();
        fillDialog("Нет адреса");
        waitForToast("Заявка отклонена");
        // get(0) is the newest request, #2, the one just rejected.
        AdminCardPurchaseRequestItem rejected = call(api(AdminApi.class).getCardPurchaseRequests(bearer)).get(0);
        assertEquals("rejected", rejected.status);
        assertEquals("Нет адреса", rejected.reject_reason);
        waitForRow(screen, list, 0, R.id.txtSub, "\nПричина: Нет адреса");
    }

    /**
     * A top-up of 50 on a card the server knows writes the new balance onto the card and updates
     * the server's record. A second tap without a new start changes nothing.
     */
    @Test
    public void directTopUpAddsTheAmountOnTheCardAndInTheServerRecord() throws IOException {
        addCard(register("Вася", "vasya@lw.test", null, false).userId, UID_A, "0000FC17", 100);
        // The card's UID and line match the record just added, 100 ₽.
        StandInCard card = new StandInCard(UID_A, "0000FC17");
        StandInCard.turnOnNfc(context);
        AdminDirectTopUpActivity screen = open(R.id.btnAdminDirectTopUp, AdminDirectTopUpActivity.class);

        type(screen, R.id.edtAdminTopUpAmount, "50");
        click(screen, R.id.btnAdminStartTopUp);
        // Read straight after the click, because the prompt appears at once.
        assertEquals("Приложите карту", text(screen, R.id.txtAdminNfcOverlayText));
        card.tap(screen);
        waitFor(() -> "Карта записана, баланс на сервере обновлён".equals(text(screen, R.id.txtAdminTopUpStatus)));
        // 100 + 50 = 150 ₽, and 0000FA23 is the line the record shows for 150 below.
        assertEquals("0000FA23", card.balanceLine());
        assertEquals("Было: 100 ₽\nСтало: 150 ₽", text(screen, R.id.txtAdminBalanceInfo));
        AdminCardItem record = call(api(AdminApi.class).getCards(bearer)).get(0);
        assertEquals(150, record.balance_rub);
        assertEquals("0000FA23", record.balance_line);

        // One start tops up one card.
        card.tap(screen);
        assertEquals("0000FA23", card.balanceLine());
    }

    /**
     * A zero amount is refused before any tap, and an amount too large for the card is refused
     * without writing. A card with no server record is still written, and the known card's record
     * stays untouched.
     */
    @Test
    public void directTopUpRefusesBadAmountsAndReportsACardTheServerLacks() throws IOException {
        addCard(register("Вася", "vasya@lw.test", null, false).userId, UID_A, "0000FC17", 100);
        StandInCard card = new StandInCard(UID_A, "0000FC17"), stranger = new StandInCard(UID_B, "0000FC17");
        StandInCard.turnOnNfc(context);
        AdminDirectTopUpActivity screen = open(R.id.btnAdminDirectTopUp, AdminDirectTopUpActivity.class);

        type(screen, R.id.edtAdminTopUpAmount, "0");
        click(screen, R.id.btnAdminStartTopUp);
        // Zero is caught on the click, before any card is needed.
        assertEquals("Введите сумму больше 0", toast());

        type(screen, R.id.edtAdminTopUpAmount, "6500");
        click(screen, R.id.btnAdminStartTopUp);
        card.tap(screen);
        // 100 on the card plus 6500 makes 6600 ₽, which does not fit, and the status is set
        // without waiting.
        assertEquals("Сумма не помещается на карту: 6600 ₽", text(screen, R.id.txtAdminTopUpStatus));
        // The card keeps its 100 ₽ line because nothing was written.
        assertEquals("0000FC17", card.balanceLine());

        type(screen, R.id.edtAdminTopUpAmount, "50");
        click(screen, R.id.btnAdminStartTopUp);
        // UID_B has no record on the server.
        stranger.tap(screen);
        waitFor(() -> ("Карта записана, но на сервере её нет (UID " + UID_B + ")")
                .equals(text(screen, R.id.txtAdminTopUpStatus)));
        // Written onto the card anyway: 100 + 50 gives the 150 ₽ line.
        assertEquals("0000FA23", stranger.balanceLine());
        // The only record, Вася's card, still holds 100 ₽.
        assertEquals(100, call(api(AdminApi.class).getCards(bearer)).get(0).balance_rub);
    }

    /**
     * Reviving writes the server's balance line back onto a card whose line is 0000FFFF. A card
     * unknown to the server is left as it was.
     */
    @Test
    public void reviveWritesBackTheServersLineAndRefusesAnUnknownCard() throws IOException {
        addCard(register("Вася", "vasya@lw.test", null, false).userId, UID_A, "0000FC17", 100);
        StandInCard dead = new StandInCard(UID_A, "0000FFFF"), stranger = new StandInCard(UID_B, "0000FFFF");
        StandInCard.turnOnNfc(context);
        ReviveCardActivity screen = open(R.id.btnReviveCard, ReviveCardActivity.class);
        assertEquals("Оживление карты", text(screen, R.id.textTitle));
        // The screen loads the server's cards first, and settle lets that finish before any tap.
        settle();

        dead.tap(screen);
        // The server's line for UID_A, the 100 ₽ one, is written back.
        assertEquals("0000FC17", dead.balanceLine());
        assertEquals("UID " + UID_A + ": записано 100 ₽", text(screen, R.id.textStatus));

        stranger.tap(screen);
        // Unknown card: its line is left unchanged.
        assertEquals("0000FFFF", stranger.balanceLine());
        assertEquals("UID " + UID_B + ": карта не найдена на сервере", text(screen, R.id.textStatus));
        assertEquals("Карта не найдена на сервере", toast());
    }

    /**
     * Opened from the start-balance button, the same screen writes the typed amount onto the card
     * and updates the record of a card the server knows. Without an amount it refuses and writes
     * nothing.
     */
    @Test
    public void startBalanceWritesTheEnteredAmountAndUpdatesAKnownCardsRecord() throws IOException {
        addCard(register("Вася", "vasya@lw.test", null, false).userId, UID_A, "0000FC17", 100);
        StandInCard card = new StandInCard(UID_A, "0000FC17");
        StandInCard.turnOnNfc(context);
        // The same activity as in the revive test, opened from another panel button, and it acts
        // differently here.
        ReviveCardActivity screen = open(R.id.btnStartBalance, ReviveCardActivity.class);
        settle();

        card.tap(screen);
        assertEquals("Введите стартовый баланс", toast());
        // Nothing is written without an amount.
        assertEquals("0000FC17", card.balanceLine());

        type(screen, R.id.edtAmount, "300");
        card.tap(screen);
        // 300 ₽ gives 0000F447, the line the record shows below.
        assertEquals("0000F447", card.balanceLine());
        assertEquals("UID " + UID_A + ": записано 300 ₽", text(screen, R.id.textStatus));
        // The record is updated after the status is shown, so settle waits for it.
        settle();
        AdminCardItem record = call(api(AdminApi.class).getCards(bearer)).get(0);
        assertEquals(300, record.balance_rub);
        assertEquals("0000F447", record.balance_line);
    }

    /**
     * Opened from the full-auto button, the screen gives a known card its server line back and
     * gives an unknown card the typed start balance.
     */
    @Test
    public void fullAutoRevivesAKnownCardThenGivesAnUnknownOneTheStartBalance() throws IOException {
        addCard(register("Вася", "vasya@lw.test", null, false).userId, UID_A, "0000FC17", 100);
        StandInCard dead = new StandInCard(UID_A, "0000FFFF"), fresh = new StandInCard(UID_B, "0000FFFF");
        StandInCard.turnOnNfc(context);
        ReviveCardActivity screen = open(R.id.btnFullAuto, ReviveCardActivity.class);
        // The start balance is typed before any tap, and it is applied only to the unknown card.
        type(screen, R.id.edtAmount, "200");
        settle();

        dead.tap(screen);
        // Known UID_A goes back to its 100 ₽ line, not to 200.
        assertEquals("0000FC17", dead.balanceLine());
        fresh.tap(screen);
        // Unknown UID_B gets the typed 200 ₽.
        assertEquals("0000F82F", fresh.balanceLine());
        assertEquals("UID " + UID_B + ": записано 200 ₽", text(screen, R.id.textStatus));
    }

    /**
     * An answer given on the admin support screen is saved and shows up in the asking user's own
     * question list.
     */
    @Test
    public void supportAnswerReachesTheUsersQuestions() throws IOException {
        long user = register("Вася", "vasya@lw.test", null, false).userId;
        SupportMessage question = new SupportMessage();
        question.userId = user;
        question.question = "Где купить карту?";
        call(api(SupportApi.class).sendQuestion(question));
        AdminSupportActivity screen = open(R.id.btnAdminSupport, AdminSupportActivity.class);
        int list = R.id.recyclerAdminMessages;

        // The title counts the loaded questions, here one.
        waitFor(() -> "Вопросы пользователей: 1".equals(text(screen, R.id.txtAdminSupportTitle)));
        assertEquals("Вопрос: Где купить карту?", text(row(screen, list, 0), R.id.txtQuestion));
        // Before any answer the row shows a placeholder.
        assertEquals("Ответа пока нет", text(row(screen, list, 0), R.id.txtResponse));
        row(screen, list, 0).findViewById(R.id.btnRespond).performClick();
        fillDialog("В офисе на Ленина, 1");
        waitForToast("Ответ отправлен");
        // Read through the user's own query, not through the admin list.
        assertEquals("В офисе на Ленина, 1", call(api(SupportApi.class).getMyQuestions(user)).get(0).response);
        waitForRow(screen, list, 0, R.id.txtResponse, "Ответ: В офисе на Ленина, 1");
    }

    /**
     * Three server refusals: an empty support answer, a card edit naming an unregistered owner,
     * and approving an already approved request. Each shows its error toast and leaves the
     * server's data as it was.
     */
    @Test
    public void refusedAdminCallsShowTheScreensFailureAndChangeNothing() throws IOException {
        long user = register("Вася", "vasya@lw.test", null, false).userId;
        SupportMessage question = new SupportMessage();
        question.userId = user;
        question.question = "Где купить карту?";
        call(api(SupportApi.class).sendQuestion(question));
        AdminSupportActivity support = open(R.id.btnAdminSupport, AdminSupportActivity.class);
        row(support, R.id.recyclerAdminMessages, 0).findViewById(R.id.btnRespond).performClick();
        // An empty answer is sent, and the server refuses it.
        fillDialog("");
        waitForToast("Ошибка отправки ответа");
        // Still no answer is stored.
        assertNull(call(api(SupportApi.class).getMyQuestions(user)).get(0).response);

        addCard(user, UID_A, "0000FC17", 100);
        AdminCardsActivity cards = open(R.id.btnCards, AdminCardsActivity.class);
        row(cards, R.id.recyclerCardsAdmin, 0).findViewById(R.id.btnEdit).performClick();
        // Owner 999 is not registered, so the edit is refused.
        fillDialog("999", "150", "0000fa23", "abcd");
        waitForToast("Ошибка обновления карты");
        AdminCardItem card = call(api(AdminApi.class).getCards(bearer)).get(0);
        assertEquals(user, card.user_id);
        // Owner and balance are unchanged.
        assertEquals(100, card.balance_rub);

        // Another admin approves the request while this screen still shows it pending.
        topUpRequest(user, 700);
        AdminRequestsActivity requests = open(R.id.btnRequests, AdminRequestsActivity.class);
        // The row is taken before the approval below, so its button still acts on a request shown
        // as pending.
        View pending = row(requests, R.id.recyclerAdminRequests, 0);
        ApproveRejectRequest approve = new ApproveRejectRequest();
        // Id 1 is the only request created in this test.
        approve.requestId = 1;
        call(api(AdminApi.class).approve(bearer, approve));
        pending.findViewById(R.id.btnApprove).performClick();
        waitForToast("Ошибка обработки заявки");
        // 1000, not 2000: the 700 request was credited once.
        assertEquals(1000, call(api(UserApi.class).getUserInfo(user)).appBalance);
        // After the failure the list reloads and shows the real status.
        waitForRow(requests, R.id.recyclerAdminRequests, 0, R.id.txtReqTitle, "Заявка #1 • approved");
    }

    /**
     * Without a saved token, every list screen reports its loading failure, and the manual credit
     * fails when the form is sent.
     */
    @Test
    public void adminScreensWithoutTokenShowTheirFailure() {
        // No token saved, as after logout; consecutive screens differ in text.
        open(R.id.btnRequests, AdminRequestsActivity.class, false);
        waitForToast("Не удалось загрузить заявки");
        open(R.id.btnCards, AdminCardsActivity.class, false);
        waitForToast("Не удалось загрузить карты");
        open(R.id.btnCardPurchaseRequests, AdminCardPurchaseRequestsActivity.class, false);
        waitForToast("Не удалось загрузить заявки");
        open(R.id.btnUsers, AdminUsersActivity.class, false);
        waitForToast("Не удалось загрузить пользователей");
        open(R.id.btnReviveCard, ReviveCardActivity.class, false);
        waitForToast("Не удалось загрузить карты");
        open(R.id.btnAdminSupport, AdminSupportActivity.class, false);
        waitForToast("Не удалось загрузить вопросы");

        // Its failure shows when the form is sent, not on opening.
        AdminManualBalanceActivity manual = open(R.id.btnManual, AdminManualBalanceActivity.class, false);
        type(manual, R.id.edtUserId, "1");
        type(manual, R.id.edtAmount, "100");
        click(manual, R.id.btnAdd);
        waitForToast("Ошибка начисления");
    }

    // ---- helpers ----

    private <A extends Activity> A open(int button, Class<A> type) {
        // Saves a fresh admin token first.
        return open(button, type, true);
    }

    /**
     * Opens the screen from the admin panel, as the admin does, with the token saved if asked.
     */
    private <A extends Activity> A open(int button, Class<A> type, boolean loggedIn) {
        if (loggedIn) {
            try {
                // bearer is assigned only here, so a test's server reads use the token of its last
                // logged-in open.
                bearer = adminBearer();
            } catch (IOException e) {
                // Wrapped as unchecked so that the no-token test, which declares no IOException,
                // can call this form.
                throw new RuntimeException(e);
            }
            // AdminSessionManager keeps the bare token, so the prefix is cut off: "Bearer abc"
            // saves "abc".
            AdminSessionManager.saveToken(context, bearer.substring("Bearer ".length()));
        }
        // A new panel for each open; button is a view id on it, such as R.id.btnCards.
        AdminPanelActivity panel = launch(AdminPanelActivity.class);
        click(panel, button);
        return next(panel, type);
    }

    /**
     * Waits until no HTTP call of the app is running, then delivers the answers.
     */
    private static void settle() {
        // A Retrofit built without a client of its own uses a default OkHttpClient, whose
        // dispatcher counts the enqueued calls.
        Dispatcher d = ((OkHttpClient) ApiClient.getClient().callFactory()).dispatcher();
        // Zero running plus zero queued means every answer has arrived.
        waitFor(() -> d.runningCallsCount() + d.queuedCallsCount() == 0);
        // ApiClient's callback executor posts the answers to the main looper, so idling the looper
        // runs the callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The row at pos once the list holds it, laid out so that its holder exists.
     */
    private static View row(Activity activity, int listId, int pos) {
        RecyclerView list = activity.findViewById(listId);
        // Waits until the adapter holds pos + 1 items; for example, pos 1 needs two.
        waitFor(() -> list.getAdapter().getItemCount() > pos);
        // A fixed 1000 by 5000 measure and layout makes the list create holders for its visible
        // rows; without it, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        // A row beyond the 5000 px tall area would have no holder and would throw here.
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static void waitForRow(Activity activity, int listId, int pos, int id, String expected) {
        // The row is looked up again on each poll, since the list can rebind it; the check is
        // contains, not equals.
        waitFor(() -> text(row(activity, listId, pos), id).contains(expected));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Types into the showing dialog's fields in order and presses its positive button.
     */
    private static void fillDialog(String... texts) {
        // The dialog showing now, expected to be an androidx AlertDialog.
        AlertDialog dialog = (AlertDialog) dialog();
        // Edit fields in depth-first tree order, the order in which texts are matched to them.
        List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class);
        // Fewer texts than fields leave the rest untouched; more texts than fields throw.
        for (int i = 0; i < texts.length; i++) fields.get(i).setText(texts[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the button's handler and anything it posts before the caller waits for a toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects every view of the given type under root: root first, then its children depth-first
     * in child order.
     */
    private static <V extends View> List<V> views(View root, Class<V> type) {
        List<V> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type));
        }
        return found;
    }

    private static void addCard(long userId, String uid, String line, int rub) throws IOException {
        CardPayload card = new CardPayload();
        card.userId = userId;
        card.uid = uid;
        card.balanceLine = line;
        card.balanceRub = rub;
        card.serviceBytes = "0000";
        call(api(CardsApi.class).addCardWithResponse(card));
    }

    /**
     * Creates one top-up request that pays pay, from a fixed phone.
     */
    private static void topUpRequest(long userId, int pay) throws IOException {
        AppTopupCreateRequest req = new AppTopupCreateRequest();
        req.userId = userId;
        req.phone = "+79990000000";
        req.payAmount = pay;
        call(api(AppBalanceApi.class).createRequest(req));
    }

    /**
     * Creates one paid card-purchase request for a 100 ₽ card at a fixed address and phone; a null
     * frCode sends no code.
     */
    private static void purchaseRequest(long userId, String frCode) throws IOException {
        CardPurchaseRequest req = new CardPurchaseRequest();
        req.userId = userId;
        req.requestType = "paid";
        req.address = "ул. Ленина, 1";
        req.phone = "+79990000000";
        req.cardBalance = 100;
        req.referralCode = frCode;
        call(api(CardPurchaseApi.class).createRequest(req));
    }
}

package com.example.livingwater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.livingwater.db.AdminApi;
import com.example.livingwater.db.AdminCardItem;
import com.example.livingwater.db.AdminUserItem;
import com.example.livingwater.db.AdminUserUpdateRequest;
import com.example.livingwater.db.AppBalanceApi;
import com.example.livingwater.db.AppTopupCreateRequest;
import com.example.livingwater.db.ApproveRejectRequest;
import com.example.livingwater.db.AuthResponse;
import com.example.livingwater.db.CardPayload;
import com.example.livingwater.db.CardsApi;
import com.example.livingwater.db.ManualBalanceRequest;
import com.example.livingwater.db.RegisterUserResponse;
import com.example.livingwater.db.UserApi;
import com.example.livingwater.db.UserTopupRequestItem;

import org.junit.Test;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import nfc.StandInCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding a card, checking its balance, asking for a top-up, waiting for approval and writing the
 * money onto the card; then the rules they rest on.
 */
public class CardJobsTest extends AppTestSupport {

    private static final String UID = "04A1B2C3D4E5F6";
    private static final String OTHER_UID = "04112233445566";
    private static final String LINE_100 = "0000FC17";
    private static final String OTHER_CARD = "Это другая карта (UID не совпадает)";
    private static final Set<String> FORCE_KEYS = Set.of("force_card_id", "force_card_uid", "force_bank_url",
            "force_pay_amount", "force_credit_amount");

    // ---- add a card ----

    @Test
    public void tappedCardIsReadAndSavedWithItsBalance() throws IOException {
        AuthResponse me = register("Ivan", "ivan@lw.test", null, true);
        StandInCard.turnOnNfc(context);
        AddCardActivity add = launch(AddCardActivity.class);
        new StandInCard(UID, LINE_100).tap(add);

        waitForToast("Карта добавлена.");
        assertTrue(add.isFinishing());
        AdminCardItem saved = call(api(AdminApi.class).getUserCards(adminBearer(), me.userId)).get(0);
        assertEquals(UID, saved.uid);
        assertEquals(100, saved.balance_rub);
        assertEquals(LINE_100, saved.balance_line);
        assertEquals("04A1B29F", saved.serial1);
        assertEquals("C3D4E5F6", saved.serial2);
        String[] dump = saved.dump.split("\n");
        assertEquals(20, dump.length);
        assertEquals(LINE_100, dump[10]);
    }

    @Test
    public void invitedUsersFirstCardShowsTheBonusDialog() throws IOException {
        AuthResponse inviter = register("Anna", "anna@lw.test", null, false);
        AuthResponse me = register("Boris", "boris@lw.test", info(inviter.userId).appBonusCode, true);
        StandInCard.turnOnNfc(context);
        AddCardActivity add = launch(AddCardActivity.class);
        new StandInCard(UID, LINE_100).tap(add);

        AlertDialog shown = (AlertDialog) dialog();
        assertEquals("Карта добавлена", shadowOf(shown).getTitle().toString());
        assertEquals("Карта добавлена. Бонус 200 ₽ начислен на баланс приложения.", dialogMessage());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(add.isFinishing());
        assertEquals(200, info(me.userId).appBalance);
        assertEquals(500, info(inviter.userId).pendingInviterBonus);
    }

    @Test
    public void cardOfAnotherAccountIsReportedGivesNoBonusAndBlocksPromos() throws IOException {
        AuthResponse owner = register("Anna", "anna@lw.test", null, false);
        giveCard(owner.userId, UID, 100);
        // Invited, so a bonus would be due if the card were new.
        AuthResponse me = register("Boris", "boris@lw.test", info(owner.userId).appBonusCode, true);
        StandInCard.turnOnNfc(context);
        AddCardActivity add = launch(AddCardActivity.class);
        new StandInCard(UID, LINE_100).tap(add);

        assertEquals("Карта уже была привязана", shadowOf((AlertDialog) dialog()).getTitle().toString());
        assertEquals("Эта карта уже привязана к другому пользователю. Бонусы и промокоды для вашего "
                + "аккаунта заблокированы.", dialogMessage());
        assertEquals(0, info(me.userId).appBalance);
        assertEquals(0, info(owner.userId).pendingInviterBonus);
        assertEquals(1, adminUser(me.userId).promo_blocked);
    }

    // ---- check a card's balance ----

    @Test
    public void balanceCheckFromCardRowReadsThatCardAndRefusesAnother() throws IOException {
        AuthResponse me = register("Ivan", "ivan@lw.test", null, true);
        // The server's record is stale on purpose: the screen must show what the card holds.
        giveCard(me.userId, UID, 80);
        StandInCard.turnOnNfc(context);
        CheckBalanceActivity check = fromCardRow(R.id.btnCheckBalance, CheckBalanceActivity.class);
        assertEquals("UID: " + UID, text(check, R.id.txtCardUid));

        new StandInCard(OTHER_UID, LINE_100).tap(check);
        assertEquals(OTHER_CARD, toast());
        assertEquals("Баланс: —", text(check, R.id.txtBalanceValue));

        new StandInCard(UID, LINE_100).tap(check);
        assertEquals("Баланс: 100 ₽", text(check, R.id.txtBalanceValue));
    }

    // ---- ask for a top-up ----

    @Test
    public void topUpFromCardRowPreviewsCreditAndCreatesAPendingRequest() throws IOException {
        AuthResponse me = register("Ivan", "ivan@lw.test", null, true);
        long cardId = giveCard(me.userId, UID, 100);
        AppBalanceTopUpActivity screen = fromCardRow(R.id.btnTopUp, AppBalanceTopUpActivity.class);

        click(screen, R.id.btnInstruction);
        assertEquals("Как пополнить карту", shadowOf((AlertDialog) dialog()).getTitle().toString());
        dialog().dismiss();

        type(screen, R.id.edtPhone, "+79001234567");
        type(screen, R.id.edtAmount, "700");
        assertEquals("На карту поступит: 1000 ₽", text(screen, R.id.txtCreditPreview));
        click(screen, R.id.btnCreateRequest);

        Intent waiting = started(screen);
        assertEquals("Заявка создана", toast());
        assertEquals(WaitingApprovalActivity.class.getName(), waiting.getComponent().getClassName());
        UserTopupRequestItem held = myRequests(me.userId).get(0);
        assertEquals("pending", held.status);
        assertEquals("+79001234567", held.phone);
        assertEquals(700, held.payAmount);
        assertEquals(1000, held.creditAmount);
        assertEquals(held.bankUrl, waiting.getStringExtra("bankUrl"));
        assertEquals(cardId, waiting.getLongExtra("cardId", -1));
        assertEquals(UID, waiting.getStringExtra("cardUid"));
    }

    @Test
    public void topUpScreenListsOnlyTheUsersOwnRequestsWithStatus() throws IOException {
        AuthResponse other = register("Anna", "anna@lw.test", null, false);
        AuthResponse me = register("Ivan", "ivan@lw.test", null, true);
        request(other.userId, 100);
        request(me.userId, 700);
        request(me.userId, 140);
        review(2, false, "Оплата не найдена");
        review(3, true, null);

        AppBalanceTopUpActivity screen = launch(AppBalanceTopUpActivity.class,
                cardIntent(AppBalanceTopUpActivity.class, 1));
        RecyclerView list = screen.findViewById(R.id.recyclerRequests);
        waitFor(() -> list.getChildCount() > 0);
        assertEquals(2, list.getAdapter().getItemCount());
        // Both rows must be on screen, not just in the adapter.
        assertEquals(2, list.getChildCount());

        View newest = list.getChildAt(0), older = list.getChildAt(1);
        assertEquals("Заявка #3", text(newest, R.id.txtTitle));
        assertTrue(text(newest, R.id.txtSub).contains("Оплата: 140 ₽\nК зачислению: 200 ₽\nСтатус: Одобрено\n"));
        assertEquals(View.GONE, newest.findViewById(R.id.txtReason).getVisibility());
        assertEquals("Заявка #2", text(older, R.id.txtTitle));
        assertTrue(text(older, R.id.txtSub).contains("Статус: Отклонено"));
        assertEquals("Причина отклонения: Оплата не найдена", text(older, R.id.txtReason));
    }

    @Test
    public void requestWithoutStatusIsListedAsPending() {
        UserTopupRequestAdapter adapter = new UserTopupRequestAdapter(List.of(new UserTopupRequestItem()));
        UserTopupRequestAdapter.VH row = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(row, 0);
        assertTrue(row.txtSub.getText().toString().contains("Статус: Ожидает обработки"));
    }

    // ---- wait for approval ----

    @Test
    public void rejectionShowsItsReasonAndLeadsBackToMain() throws IOException {
        AuthResponse me = register("Ivan", "ivan@lw.test", null, true);
        String bankUrl = request(me.userId, 700);
        WaitingApprovalActivity waiting = launch(WaitingApprovalActivity.class, waitingIntent(1, bankUrl, 700, 1000));

        waitFor(() -> text(waiting, R.id.txtWaitingInfo).contains("ожидает проверки"));
        assertEquals("Оплата: 700 ₽\nНа карту поступит: 1000 ₽\n\nСтатус заявки: ожидает проверки.\n"
                + "После одобрения приложение попросит приложить карту.", text(waiting, R.id.txtWaitingInfo));
        click(waiting, R.id.btnOpenBankAgain);
        Intent bank = started(waiting);
        assertEquals(Intent.ACTION_VIEW, bank.getAction());
        assertEquals(bankUrl, bank.getDataString());

        review(1, false, "Оплата не найдена");
        poll(() -> "Заявка отклонена".equals(text(waiting, R.id.txtWaitingTitle)));
        assertEquals("Ваша заявка была отклонена.\n\nПричина: Оплата не найдена", text(waiting, R.id.txtWaitingInfo));
        assertEquals("Вернуться на главную", text(waiting, R.id.btnOpenBankAgain));
        click(waiting, R.id.btnOpenBankAgain);
        assertEquals(MainActivity.class.getName(), started(waiting).getComponent().getClassName());
        assertTrue(waiting.isFinishing());
    }

    @Test
    public void approvalCreditsExactlyTheCreditAndOpensTheCardWriteScreen() throws IOException {
        AuthResponse me = register("Ivan", "ivan@lw.test", null, true);
        long cardId = giveCard(me.userId, UID, 100);
        // 100 / 0.7 = 142.86, credited as 142
        String bankUrl = request(me.userId, 100);
        WaitingApprovalActivity waiting = launch(WaitingApprovalActivity.class,
                waitingIntent(cardId, bankUrl, 100, 142));
        review(1, true, null);

        poll(waiting::isFinishing);
        Intent last = shadowOf(waiting).getNextStartedActivity();
        assertEquals(TopUpActivity.class.getName(), last.getComponent().getClassName());
        assertTrue(last.getBooleanExtra("forceWrite", false));
        assertEquals(cardId, last.getLongExtra("cardId", -1));
        assertEquals(UID, last.getStringExtra("cardUid"));
        assertEquals(142, last.getIntExtra("appBalance", 0));
        assertEquals(142, info(me.userId).appBalance);
    }

    // ---- write the money onto the card ----

    @Test
    public void tappedCardGetsTheMoneyWhichLeavesTheAppBalance() throws IOException {
        AuthResponse me = register("Ivan", "ivan@lw.test", null, true);
        StandInCard card = new StandInCard(UID, "12ABFC17");
        TopUpActivity topUp = pendingWrite(me.userId, 250);

        card.tap(topUp);
        assertEquals(MainActivity.class.getName(), started(topUp).getComponent().getClassName());
        assertEquals("Баланс записан на карту: 350 ₽", toast());
        assertTrue(card.balanceLine().startsWith("12AB"));
        CheckBalanceActivity check = launch(CheckBalanceActivity.class, cardIntent(CheckBalanceActivity.class, 1));
        card.tap(check);
        assertEquals("Баланс: 350 ₽", text(check, R.id.txtBalanceValue));

        assertEquals(0, info(me.userId).appBalance);
        assertEquals(350, call(api(CardsApi.class).getCards(me.userId)).get(0).getBalanceRub());
        assertEquals(Set.of(), forceKeys());
    }

    @Test
    public void failedWriteOrAnotherCardChangesNothing() throws IOException {
        AuthResponse me = register("Ivan", "ivan@lw.test", null, true);
        StandInCard card = new StandInCard(UID, LINE_100), other = new StandInCard(OTHER_UID, LINE_100);
        TopUpActivity topUp = pendingWrite(me.userId, 250);

        other.tap(topUp);
        assertEquals(OTHER_CARD, toast());
        card.takeAway();
        card.tap(topUp);
        assertEquals("Ошибка записи карты, приложите ещё раз", toast());
        assertEquals("Ошибка записи карты, приложите ещё раз", text(topUp, R.id.txtTopupSubtitle));
        // Not "Сохраняем...": nothing was reported to the server.
        assertEquals("Приложите эту карту", text(topUp, R.id.txtNfcOverlayText));

        assertEquals(LINE_100, card.balanceLine());
        assertEquals(LINE_100, other.balanceLine());
        assertNull(shadowOf(topUp).getNextStartedActivity());
        assertEquals(250, info(me.userId).appBalance);
        assertEquals(100, call(api(CardsApi.class).getCards(me.userId)).get(0).getBalanceRub());
        assertEquals(FORCE_KEYS, forceKeys());
    }

    // ---- rules ----

    @Test
    public void balanceLineDecodingAndEncodingFollowTheCardFormat() {
        assertEquals(100, NfcUtils.decodeBalance(LINE_100));
        assertEquals(0, NfcUtils.decodeBalance("FC17"));
        assertEquals(0, NfcUtils.decodeBalance("0000ZZZZ"));

        String line = NfcUtils.encodeBalance("12ABFC17", 350);
        assertEquals("12ABF253", line);
        assertEquals(350, NfcUtils.decodeBalance(line));
        assertEquals(6553, NfcUtils.decodeBalance(NfcUtils.encodeBalance(LINE_100, 6553)));
        assertThrows(IllegalArgumentException.class, () -> NfcUtils.encodeBalance(LINE_100, 6554));
        assertThrows(IllegalArgumentException.class, () -> NfcUtils.encodeBalance(LINE_100, -1));
    }

    @Test
    public void creditPreviewRoundsDownAndTheCapRefusesAbove6000() throws IOException {
        AuthResponse me = register("Ivan", "ivan@lw.test", null, true);
        AppBalanceTopUpActivity screen = launch(AppBalanceTopUpActivity.class,
                cardIntent(AppBalanceTopUpActivity.class, 1));
        type(screen, R.id.edtPhone, "+79001234567");
        type(screen, R.id.edtAmount, "100");
        assertEquals("На карту поступит: 142 ₽", text(screen, R.id.txtCreditPreview));

        type(screen, R.id.edtAmount, "4201");
        assertEquals("На карту поступит: 6001 ₽\nСлишком много. Максимум на карте: 6000 ₽",
                text(screen, R.id.txtCreditPreview));
        click(screen, R.id.btnCreateRequest);
        assertEquals("Нельзя создать заявку: сумма с бонусом больше 6000 ₽", toast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(0, myRequests(me.userId).size());

        type(screen, R.id.edtAmount, "4200");
        assertEquals("На карту поступит: 6000 ₽", text(screen, R.id.txtCreditPreview));
        click(screen, R.id.btnCreateRequest);
        waitForToast("Заявка создана");
        assertEquals(6000, myRequests(me.userId).get(0).creditAmount);
    }

    @Test
    public void waitingScreenShowsApprovedButUncreditedAndReasonlessRejection() throws IOException {
        AuthResponse me = register("Ivan", "ivan@lw.test", null, true);
        String bankUrl = request(me.userId, 700);
        review(1, true, null);
        // Approved, but the credit is gone again (e.g. already written to a card).
        AdminUserUpdateRequest zero = new AdminUserUpdateRequest();
        zero.userId = me.userId;
        call(api(AdminApi.class).updateUser(adminBearer(), zero));

        WaitingApprovalActivity waiting = launch(WaitingApprovalActivity.class, waitingIntent(1, bankUrl, 700, 1000));
        waitFor(() -> "Заявка одобрена".equals(text(waiting, R.id.txtWaitingTitle)));
        assertEquals("Заявка одобрена, ожидаем начисление суммы.\n\nЭкран обновится автоматически.",
                text(waiting, R.id.txtWaitingInfo));

        // The newest request decides; it is rejected without a reason.
        request(me.userId, 70);
        review(2, false, null);
        poll(() -> "Заявка отклонена".equals(text(waiting, R.id.txtWaitingTitle)));
        assertEquals("Ваша заявка была отклонена.\n\nПричина: Причина не указана", text(waiting, R.id.txtWaitingInfo));
    }

    @Test
    public void inviteBonusComesOnlyWithTheInviteesFirstCard() throws IOException {
        AuthResponse inviter = register("Anna", "anna@lw.test", null, false);
        AuthResponse me = register("Boris", "boris@lw.test", info(inviter.userId).appBonusCode, true);
        giveCard(me.userId, UID, 100);
        assertEquals(200, info(me.userId).appBalance);

        StandInCard.turnOnNfc(context);
        AddCardActivity add = launch(AddCardActivity.class);
        new StandInCard(OTHER_UID, LINE_100).tap(add);
        waitForToast("Карта добавлена.");
        assertEquals(200, info(me.userId).appBalance);
        assertEquals(500, info(inviter.userId).pendingInviterBonus);
        assertEquals(2, call(api(CardsApi.class).getCards(me.userId)).size());
    }

    // ---- helpers ----

    /**
     * Opens the main screen and presses a button on the first card row.
     */
    private <A extends Activity> A fromCardRow(int button, Class<A> type) {
        WhatsNewActivity.markSeen(context);
        MainActivity main = launch(MainActivity.class);
        RecyclerView cards = main.findViewById(R.id.recyclerCards);
        waitFor(() -> cards.getChildCount() > 0);
        cards.getChildAt(0).findViewById(button).performClick();
        return next(main, type);
    }

    /**
     * The user has a bound card (id 1 on a fresh server), appBalance credited and the force_* keys
     * AppBalanceTopUpActivity leaves; TopUpActivity is open for that card.
     */
    private TopUpActivity pendingWrite(long userId, int appBalance) throws IOException {
        long cardId = giveCard(userId, UID, 100);
        ManualBalanceRequest credit = new ManualBalanceRequest();
        credit.userId = userId;
        credit.amount = appBalance;
        call(api(AdminApi.class).addBalance(adminBearer(), credit));
        prefs().edit().putLong("force_card_id", cardId).putString("force_card_uid", UID)
                .putString("force_bank_url", "https://bank.example/pay").putInt("force_pay_amount", 175)
                .putInt("force_credit_amount", appBalance).commit();
        StandInCard.turnOnNfc(context);
        Intent intent = cardIntent(TopUpActivity.class, cardId)
                .putExtra("forceWrite", true).putExtra("appBalance", appBalance);
        return launch(TopUpActivity.class, intent);
    }

    private long giveCard(long userId, String uid, int balanceRub) throws IOException {
        CardPayload card = new CardPayload();
        card.userId = userId;
        card.uid = uid;
        card.balanceLine = LINE_100;
        card.balanceRub = balanceRub;
        return call(api(CardsApi.class).addCardWithResponse(card)).id;
    }

    /**
     * Creates a top-up request as the app does and returns its bank link.
     */
    private String request(long userId, int payAmount) throws IOException {
        AppTopupCreateRequest req = new AppTopupCreateRequest();
        req.userId = userId;
        req.phone = "+79001234567";
        req.payAmount = payAmount;
        return call(api(AppBalanceApi.class).createRequest(req)).bankUrl;
    }

    private void review(long requestId, boolean approve, String reason) throws IOException {
        ApproveRejectRequest req = new ApproveRejectRequest();
        req.requestId = requestId;
        req.reason = reason;
        AdminApi admin = api(AdminApi.class);
        assertTrue(call(approve ? admin.approve(adminBearer(), req) : admin.reject(adminBearer(), req)).ok);
    }

    private static List<UserTopupRequestItem> myRequests(long userId) throws IOException {
        return call(api(AppBalanceApi.class).getMyRequests(userId));
    }

    private static RegisterUserResponse info(long userId) throws IOException {
        return call(api(UserApi.class).getUserInfo(userId));
    }

    private AdminUserItem adminUser(long userId) throws IOException {
        return call(api(AdminApi.class).getUsers(adminBearer())).stream()
                .filter(u -> u.id == userId).findFirst().get();
    }

    private Intent cardIntent(Class<?> type, long cardId) {
        return new Intent(context, type).putExtra("cardId", cardId).putExtra("cardUid", UID);
    }

    private Intent waitingIntent(long cardId, String bankUrl, int pay, int credit) {
        return cardIntent(WaitingApprovalActivity.class, cardId).putExtra("bankUrl", bankUrl)
                .putExtra("payAmount", pay).putExtra("creditAmount", credit);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private Set<String> forceKeys() {
        return prefs().getAll().keySet().stream().filter(k -> k.startsWith("force_")).collect(Collectors.toSet());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Intent started(Activity from) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Waits while WaitingApprovalActivity polls: each round moves the clock to its next 3 s check.
     */
    private static void poll(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return condition.getAsBoolean();
        });
    }
}

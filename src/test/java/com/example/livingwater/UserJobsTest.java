/*
 * Drives the user screens through Robolectric against a live test server and checks the results
 * both on screen and through the server's APIs. Each test sets up its users, cards or requests by
 * calling the APIs directly, launches an activity, types and clicks through it, then waits for the
 * toast, dialog, text or started activity the action leads to. The rule tests at the end walk each
 * form through its checks in order, one failing field at a time. The local helpers read user info,
 * add cards, fetch requests, adjust the package's version data and lay out lists so their rows
 * exist.
 */
package com.example.livingwater;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.example.livingwater.db.AdminApi;
import com.example.livingwater.db.AdminCardPurchaseRequestItem;
import com.example.livingwater.db.ApproveRejectRequest;
import com.example.livingwater.db.AuthManager;
import com.example.livingwater.db.AuthResponse;
import com.example.livingwater.db.CardPayload;
import com.example.livingwater.db.CardPurchaseApi;
import com.example.livingwater.db.CardPurchaseRequest;
import com.example.livingwater.db.CardsApi;
import com.example.livingwater.db.ManualBalanceRequest;
import com.example.livingwater.db.RegisterUserResponse;
import com.example.livingwater.db.SupportApi;
import com.example.livingwater.db.SupportMessage;
import com.example.livingwater.db.UserApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.imageio.ImageIO;

import nfc.StandInCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user's screens: register and log in, what's new, the main screen, card requests, the free card,
 * invites, the profile, promo codes and support; then the rules they rest on.
 */
public class UserJobsTest extends AppTestSupport {

    /**
     * Two distinct card UIDs, so a user can hold two cards in one test.
     */
    private static final String UID1 = "04A1B2C3D4E5F6", UID2 = "04B2C3D4E5F607";

    @Test
    public void registerWithLowercaseLwCodeSavesLoginAndOpensMain() throws IOException {
        // The host is registered logged out, so the auth screen opens in register mode; the host's
        // LW code is then typed in lower case.
        String lw = info(register("Хозяин", "host@lw.test", null, false).userId).appBonusCode;
        AuthActivity auth = launch(AuthActivity.class);
        assertEquals("Регистрация", text(auth, R.id.txtTitle));
        type(auth, R.id.edtNickname, "Вода");
        type(auth, R.id.edtEmail, "new@lw.test");
        type(auth, R.id.edtPassword, "secret1");
        click(auth, R.id.cbInvitedByFriend);
        type(auth, R.id.edtReferralCode, lw.toLowerCase());
        click(auth, R.id.btnAuth);

        started(auth, MainActivity.class);
        assertTrue(auth.isFinishing());
        long id = AuthManager.getUserId(context);
        RegisterUserResponse me = info(id);
        assertEquals("Вода", me.nickname);
        assertEquals("new@lw.test", me.email);
        // The invite code reached the server: the first card brings the invite bonus.
        assertEquals(200, call(api(CardsApi.class).addCardWithResponse(card(id, UID1))).bonusAdded);
    }

    @Test
    public void loginIsSavedCheckedOnNextOpenAndRejectedTokenLogsOut() throws IOException {
        // The user is registered but not logged in, so the login must go through the screen.
        AuthResponse user = register("Лена", "lena@lw.test", null, false);
        AuthActivity auth = launch(AuthActivity.class);
        click(auth, R.id.txtSwitchMode);
        assertEquals("Вход", text(auth, R.id.txtTitle));
        type(auth, R.id.edtEmail, "lena@lw.test");
        type(auth, R.id.edtPassword, "secret1");
        click(auth, R.id.btnAuth);
        started(auth, MainActivity.class);
        assertEquals(user.userId, AuthManager.getUserId(context));

        // With the login saved, a fresh auth screen goes straight to main.
        started(launch(AuthActivity.class), MainActivity.class);

        // A new server knows no tokens, so the saved one is rejected.
        server.stop();
        startServerAgain();
        // The restarted server rejects the saved token; the auth screen clears the login, stays in
        // register mode and starts nothing.
        AuthActivity again = launch(AuthActivity.class);
        waitFor(() -> !AuthManager.isLoggedIn(context));
        assertEquals("Регистрация", text(again, R.id.txtTitle));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void whatsNewShowsOncePerVersionCodeAndEveryExitMarksItSeen() throws IOException {
        register("Оля", "olya@lw.test", null, true);
        // The first main launch for this version code sends the user to WhatsNew.
        WhatsNewActivity news = next(launch(MainActivity.class), WhatsNewActivity.class);
        click(news, R.id.btnWhatsNewContinue);
        assertTrue(news.isFinishing());
        MainActivity main = launch(MainActivity.class);
        // Waiting for the header to fill shows main has finished loading; nothing started means
        // WhatsNew is not shown a second time.
        waitFor(() -> text(main, R.id.txtProfileSubtitleMain).startsWith("ID: "));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Raising the package's version code makes WhatsNew due again; the Later button and,
        // below, Back both mark it seen just as Continue does.
        setVersionCode(2);
        assertTrue(WhatsNewActivity.shouldShow(context));
        WhatsNewActivity later = launch(WhatsNewActivity.class);
        click(later, R.id.btnWhatsNewLater);
        assertTrue(later.isFinishing());
        assertFalse(WhatsNewActivity.shouldShow(context));

        setVersionCode(3);
        launch(WhatsNewActivity.class).onBackPressed();
        assertFalse(WhatsNewActivity.shouldShow(context));
    }

    @Test
    public void mainShowsHeaderAndServerCardsWhoseButtonsOpenTheirScreensAdminButtonOnlyForAdmins()
            throws IOException {
        AuthResponse admin = register("Админ", ADMIN_EMAIL, null, true);
        long cardId = addCard(admin.userId, UID1);
        // WhatsNew is marked seen so main does not move on to it, and NFC is switched on before
        // main opens.
        WhatsNewActivity.markSeen(context);
        StandInCard.turnOnNfc(context);
        MainActivity main = launch(MainActivity.class);
        View row = firstRow(main, R.id.recyclerCards);
        waitFor(() -> text(main, R.id.txtProfileTitleMain).equals("Админ"));
        assertEquals("ID: " + admin.userId, text(main, R.id.txtProfileSubtitleMain));
        assertEquals("UID: " + UID1, rowText(row, R.id.txtCardUid));
        // The card was added with balanceRub 100, which the row shows as 100 ₽.
        assertEquals("Баланс: 100 ₽", rowText(row, R.id.txtCardSubtitle));

        // Top-up gets both the card's server id and its UID as extras; check-balance gets only the
        // UID.
        row.findViewById(R.id.btnTopUp).performClick();
        Intent topUp = started(main, AppBalanceTopUpActivity.class);
        assertEquals(cardId, topUp.getLongExtra("cardId", -1));
        assertEquals(UID1, topUp.getStringExtra("cardUid"));
        row.findViewById(R.id.btnCheckBalance).performClick();
        assertEquals(UID1, started(main, CheckBalanceActivity.class).getStringExtra("cardUid"));
        click(main, R.id.profileHeader);
        started(main, ProfileActivity.class);
        click(main, R.id.btnSupport);
        started(main, SupportActivity.class);
        click(main, R.id.btnAddCard);
        started(main, AddCardActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnAdminPanel).getVisibility());
        click(main, R.id.btnAdminPanel);
        started(main, AdminLoginActivity.class);

        // A second logged-in user without the admin email gets the admin button hidden, not just
        // disabled.
        AuthResponse user = register("Юзер", "user@lw.test", null, true);
        MainActivity plain = launch(MainActivity.class);
        waitFor(() -> text(plain, R.id.txtProfileSubtitleMain).equals("ID: " + user.userId));
        assertEquals(View.GONE, plain.findViewById(R.id.btnAdminPanel).getVisibility());
    }

    @Test
    public void paidCardRequestWithFriendsFrCodeIsSentAndConfirmed() throws IOException {
        // The friend is registered logged out, so the paid request here is sent without a login.
        String fr = info(register("Друг", "friend@lw.test", null, false).userId).freeCardCode;
        BuyCardRequestActivity buy = launch(BuyCardRequestActivity.class);
        assertEquals("Отправить заявку", text(buy, R.id.btnSendRequest));
        fillRequest(buy);
        click(buy, R.id.cbInvitedByFriend);
        // The FR code is typed in lower case, yet the stored request holds it as issued.
        type(buy, R.id.edtReferralCode, fr.toLowerCase());
        click(buy, R.id.btnSendRequest);

        android.app.AlertDialog done = (android.app.AlertDialog) dialog();
        assertEquals("Заявка создана", shadowOf(done).getTitle().toString());
        assertEquals("Мы получили вашу заявку на покупку IC-карты. С вами свяжутся по указанному номеру телефона.",
                dialogMessage());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(buy::isFinishing);

        // The server keeps the request as paid with a card balance of 1000 and the form's fields
        // unchanged.
        AdminCardPurchaseRequestItem req = lastPurchase();
        assertEquals("paid", req.request_type);
        assertEquals(fr, req.referral_code);
        assertEquals(1000, (int) req.card_balance);
        assertEquals("+79990001122", req.phone);
        assertEquals("ул. Лесная, 5", req.address);
        assertEquals("01.06", req.preferred_date);
        assertEquals("10:00", req.preferred_time);
    }

    @Test
    public void eligibleUserSeesFrCodeAndSendsFreeCardRequest() throws IOException {
        AuthResponse me = register("Саша", "sasha@lw.test", null, true);
        String fr = info(me.userId).freeCardCode;
        // A friend's paid request with this FR code, approved, earns the free card.
        CardPurchaseRequest paid = new CardPurchaseRequest();
        paid.requestType = "paid";
        paid.referralCode = fr;
        call(api(CardPurchaseApi.class).createRequest(paid));
        ApproveRejectRequest approve = new ApproveRejectRequest();
        approve.requestId = 1;
        call(api(AdminApi.class).approveCardPurchaseRequest(adminBearer(), approve));

        FreeCardInfoActivity free = launch(FreeCardInfoActivity.class);
        waitFor(() -> text(free, R.id.txtFreeCode).equals("Ваш код: " + fr));
        assertEquals("Условия выполнены.\n\nВы можете оформить бесплатную IC-карту с балансом 100 ₽.",
                text(free, R.id.txtFreeStatus));
        click(free, R.id.btnOpenFreeCardRequest);
        // The free-card form relabels its send button and hides the invite checkbox.
        BuyCardRequestActivity buy = next(free, BuyCardRequestActivity.class);
        assertEquals("Оформить бесплатную карту", text(buy, R.id.btnSendRequest));
        assertEquals(View.GONE, buy.findViewById(R.id.cbInvitedByFriend).getVisibility());
        fillRequest(buy);
        click(buy, R.id.btnSendRequest);

        assertEquals("Мы получили вашу заявку на бесплатную IC-карту с балансом 100 ₽. После обработки с вами свяжутся.",
                dialogMessage());
        // The free request is tied to the logged-in user and carries a card balance of 100,
        // against 1000 for a paid one.
        AdminCardPurchaseRequestItem req = lastPurchase();
        assertEquals("free", req.request_type);
        assertEquals(me.userId, (long) req.user_id);
        assertEquals(100, (int) req.card_balance);
    }

    @Test
    public void freeCardInfoShowsStepsLoggedOutAndRefusesWhileConditionsUnmet() throws IOException {
        // Logged out, the info screen shows the steps and its button leads to account creation.
        FreeCardInfoActivity out = launch(FreeCardInfoActivity.class);
        assertEquals("Ваш код появится после регистрации", text(out, R.id.txtFreeCode));
        assertTrue(text(out, R.id.txtFreeStatus).startsWith("Чтобы получить карту бесплатно:\n\n1. Создайте аккаунт"));
        assertEquals("Создать аккаунт", text(out, R.id.btnOpenFreeCardRequest));
        click(out, R.id.btnOpenFreeCardRequest);
        started(out, AuthActivity.class);

        register("Петя", "petya@lw.test", null, true);
        // Logged in but with no approved friend request, the button keeps its label, shows a toast
        // when clicked and starts nothing.
        FreeCardInfoActivity in = launch(FreeCardInfoActivity.class);
        waitFor(() -> text(in, R.id.btnOpenFreeCardRequest).equals("Условия ещё не выполнены"));
        click(in, R.id.btnOpenFreeCardRequest);
        assertEquals("Условия ещё не выполнены", toast());
        assertNull(shadowOf(in).getNextStartedActivity());
    }

    @Test
    public void inviteFriendShowsLwCodeAndClaimsPendingBonus() throws IOException {
        AuthResponse host = register("Хозяин", "host@lw.test", null, true);
        String lw = info(host.userId).appBonusCode;
        // The invited friend's first card earns the inviter 500.
        addCard(register("Гость", "guest@lw.test", lw, false).userId, UID1);

        InviteFriendActivity invite = launch(InviteFriendActivity.class);
        waitFor(() -> text(invite, R.id.btnClaimBonus).equals("Забрать 500 ₽"));
        assertEquals("Ваш код: " + lw, text(invite, R.id.txtInviteCode));
        assertTrue(text(invite, R.id.txtInviteInfo).endsWith("Доступно к получению сейчас: 500 ₽"));
        // Claiming moves the pending 500 to the host's app balance and zeroes the pending amount;
        // the button then reads that no bonus is left and is disabled.
        click(invite, R.id.btnClaimBonus);
        waitForToast("Бонус 500 ₽ зачислен на баланс приложения");
        waitFor(() -> text(invite, R.id.btnClaimBonus).equals("Бонусов пока нет"));
        assertFalse(invite.findViewById(R.id.btnClaimBonus).isEnabled());
        assertEquals(500, info(host.userId).appBalance);
        assertEquals(0, info(host.userId).pendingInviterBonus);
    }

    @Test
    public void profileShowsServerDataChangesPhoneStoresAvatarForMainAndLogsOut() throws IOException {
        AuthResponse me = register("Профи", "pro@lw.test", null, true);
        ProfileActivity profile = launch(ProfileActivity.class);
        waitFor(() -> text(profile, R.id.txtProfileNickname).equals("Профи"));
        assertEquals("Email: pro@lw.test", text(profile, R.id.txtProfileEmail));
        // A user with no phone shows a dash.
        assertEquals("Телефон: —", text(profile, R.id.txtProfilePhone));
        assertEquals("ID: " + me.userId, text(profile, R.id.txtProfileId));

        // The phone is changed through a dialog whose EditText is found by searching its view
        // tree; the new number shows on screen and on the server.
        click(profile, R.id.txtProfilePhone);
        Dialog phone = dialog();
        findEdit(phone.getWindow().getDecorView()).setText("+79990001122");
        ((AlertDialog) phone).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Телефон обновлён");
        assertEquals("Телефон: +79990001122", text(profile, R.id.txtProfilePhone));
        assertEquals("+79990001122", info(me.userId).phone);

        click(profile, R.id.btnInviteFriend);
        started(profile, InviteFriendActivity.class);
        click(profile, R.id.btnFreeCard);
        started(profile, FreeCardInfoActivity.class);
        click(profile, R.id.btnPromoCode);
        started(profile, PromoCodeActivity.class);

        // Clicking the avatar asks for a document and is read back as a started-for-result intent,
        // so the test can answer it.
        click(profile, R.id.imgProfileAvatar);
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // A gallery app serves the picked picture, a 3x5 PNG, from a file.
        ImageIO.write(new BufferedImage(3, 5, BufferedImage.TYPE_INT_RGB), "png",
                new File(context.getCacheDir(), "7.png"));
        // The provider is registered under the "gallery" authority, so the content URI in the
        // result resolves to the file just written.
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery");
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery/7.png")));
        // The picked URI is saved in default preferences, and the avatar view shows the
        // 3-pixel-wide picture rather than the default icon.
        assertEquals("content://gallery/7.png", prefs().getString("profile_avatar_uri", null));
        assertEquals(3, ((ImageView) profile.findViewById(R.id.imgProfileAvatar)).getDrawable().getIntrinsicWidth());
        // Main shows a picked avatar edge to edge, the default icon padded.
        WhatsNewActivity.markSeen(context);
        ImageView header = launch(MainActivity.class).findViewById(R.id.imgProfileAvatarMain);
        // Main reads the saved avatar: no left padding, and the 5-pixel height shows it is the
        // picked picture.
        assertEquals(0, header.getPaddingLeft());
        assertEquals(5, header.getDrawable().getIntrinsicHeight());

        // Logout clears the login, opens welcome and finishes the profile.
        click(profile, R.id.btnLogout);
        started(profile, WelcomeActivity.class);
        assertFalse(AuthManager.isLoggedIn(context));
        assertTrue(profile.isFinishing());
    }

    /**
     * A gallery app's provider: it serves each picture from a file in the cache folder.
     */
    public static class GalleryProvider extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void promoCodeCreditsAppBalanceOnceAndShowsIt() throws IOException {
        AuthResponse me = register("Промо", "promo@lw.test", null, true);
        PromoCodeActivity promo = launch(PromoCodeActivity.class);
        // An empty code is refused locally with a toast before any server call.
        click(promo, R.id.btnActivatePromo);
        assertEquals("Введите промокод", toast());
        // The code is typed padded and in lower case and still activates, adding 100 to the app
        // balance.
        type(promo, R.id.edtPromoCode, " water100 ");
        click(promo, R.id.btnActivatePromo);
        waitFor(() -> text(promo, R.id.txtStatus).equals("Промокод активирован: +100 ₽\nБаланс приложения: 100 ₽"));
        assertEquals(100, info(me.userId).appBalance);

        // A second activation of the same code is refused and leaves the balance at 100.
        click(promo, R.id.btnActivatePromo);
        waitFor(() -> text(promo, R.id.txtStatus).equals("Вы уже активировали этот промокод"));
        assertEquals(100, info(me.userId).appBalance);
    }

    @Test
    public void supportSendsQuestionAndListsItWithAdminsAnswer() throws IOException {
        AuthResponse me = register("Вопрос", "ask@lw.test", null, true);
        SupportActivity support = launch(SupportActivity.class);
        type(support, R.id.edtQuestion, "Где купить карту?");
        // After sending, the question field is cleared and the list shows the question with no
        // answer yet.
        click(support, R.id.btnSubmitQuestion);
        waitForToast("Вопрос отправлен");
        assertEquals("", text(support, R.id.edtQuestion));
        View row = firstRow(support, R.id.recyclerMessages);
        assertEquals("Вопрос: Где купить карту?", rowText(row, R.id.txtQuestion));
        assertEquals("Ответа пока нет", rowText(row, R.id.txtResponse));

        // The admin answers through the API using the question's server id; a new support screen
        // then shows the answer.
        SupportMessage answer = new SupportMessage();
        answer.id = call(api(SupportApi.class).getMyQuestions(me.userId)).get(0).id;
        answer.response = "В офисе";
        assertTrue(call(api(SupportApi.class).respond(adminBearer(), answer)).ok);
        assertEquals("Ответ: В офисе", rowText(firstRow(launch(SupportActivity.class), R.id.recyclerMessages),
                R.id.txtResponse));
    }

    // ---- rules ----

    @Test
    public void authFieldChecksAndLwPrefixStopRegisterAndLogin() throws IOException {
        // The register checks run in this order: invite code present, LW prefix, then the server's
        // verdict on an unknown code; each failure is followed by fixing that field only.
        AuthActivity auth = launch(AuthActivity.class);
        type(auth, R.id.edtNickname, "Ан");
        type(auth, R.id.edtEmail, "an@lw.test");
        type(auth, R.id.edtPassword, "secret1");
        click(auth, R.id.cbInvitedByFriend);
        submit(auth, R.id.btnAuth, "Введите код приглашения");
        type(auth, R.id.edtReferralCode, "FR234567");
        submit(auth, R.id.btnAuth, "Для регистрации нужен LW-код");
        type(auth, R.id.edtReferralCode, "LWZZZZZZ");
        submit(auth, R.id.btnAuth, "Ошибка регистрации");
        // Unticking the invite box drops the code checks; a one-letter nickname, an address
        // without @ and a five-character password each fail in turn.
        click(auth, R.id.cbInvitedByFriend);
        type(auth, R.id.edtNickname, "А");
        submit(auth, R.id.btnAuth, "Введите никнейм");
        type(auth, R.id.edtNickname, "Ан");
        type(auth, R.id.edtEmail, "an.lw.test");
        submit(auth, R.id.btnAuth, "Введите корректную почту");
        type(auth, R.id.edtEmail, "an@lw.test");
        type(auth, R.id.edtPassword, "12345");
        submit(auth, R.id.btnAuth, "Пароль минимум 6 символов");

        // In login mode an empty email is refused locally; a login for an address nobody
        // registered fails on the server.
        click(auth, R.id.txtSwitchMode);
        type(auth, R.id.edtEmail, "");
        submit(auth, R.id.btnAuth, "Введите почту и пароль");
        type(auth, R.id.edtEmail, "an@lw.test");
        submit(auth, R.id.btnAuth, "Ошибка входа");
        // No failed attempt created a user or left anyone logged in.
        assertTrue(call(api(AdminApi.class).getUsers(adminBearer())).isEmpty());
        assertFalse(AuthManager.isLoggedIn(context));
    }

    @Test
    public void cardRequestFieldChecksAndFrPrefixStopTheRequest() throws IOException {
        BuyCardRequestActivity buy = launch(BuyCardRequestActivity.class);
        // The card form checks phone, date, time and address in that order; a padded address this
        // short is still refused.
        submit(buy, R.id.btnSendRequest, "Введите номер телефона");
        type(buy, R.id.edtPhone, "+79990001122");
        submit(buy, R.id.btnSendRequest, "Введите дату");
        type(buy, R.id.edtDate, "01.06");
        submit(buy, R.id.btnSendRequest, "Введите время");
        type(buy, R.id.edtTime, "10:00");
        type(buy, R.id.edtAddress, " ул.1 ");
        submit(buy, R.id.btnSendRequest, "Введите адрес");
        type(buy, R.id.edtAddress, "ул. Лесная, 5");
        // With the invite box ticked the form requires a code, then an FR prefix, then a code the
        // server knows.
        click(buy, R.id.cbInvitedByFriend);
        submit(buy, R.id.btnSendRequest, "Введите код друга");
        type(buy, R.id.edtReferralCode, "LW234567");
        submit(buy, R.id.btnSendRequest, "Для покупки карты нужен FR-код");
        type(buy, R.id.edtReferralCode, "FRZZZZZZ");
        submit(buy, R.id.btnSendRequest, "FR-код не найден");

        // A free request needs a login even when every field is filled; no attempt here reached
        // the server's request list.
        BuyCardRequestActivity free = launch(BuyCardRequestActivity.class,
                new Intent(context, BuyCardRequestActivity.class).putExtra("requestType", "free"));
        fillRequest(free);
        submit(free, R.id.btnSendRequest, "Для бесплатной карты нужно войти в аккаунт");
        assertTrue(call(api(AdminApi.class).getCardPurchaseRequests(adminBearer())).isEmpty());
    }

    @Test
    public void versionPartsCompareAsNumbersMissingPartIsZeroAndNonNumericIsNoUpdate() {
        // "1.10" is newer than "1.9", which text or decimal comparison gets wrong.
        gate("1.9", "1.10");
        assertEquals("Доступно обновление", shadowOf((android.app.AlertDialog) dialog()).getTitle().toString());
        // An older latest version and an equal one ("1.0" against "1", the missing part taken as
        // zero) lead on to welcome, as does a latest version with a non-numeric part.
        next(gate("1.10", "1.9"), WelcomeActivity.class);
        next(gate("1.0", "1"), WelcomeActivity.class);
        next(gate("1.0", "1.x"), WelcomeActivity.class);
    }

    @Test
    public void unwrittenAppBalanceAsksToAddCardOrWriteFirstCardAndResumesSavedCard() throws IOException {
        // The admin adds 300 to the app balance; the user has no card yet, so it has nowhere to be
        // written.
        AuthResponse me = register("Долг", "debt@lw.test", null, true);
        ManualBalanceRequest add = new ManualBalanceRequest();
        add.userId = me.userId;
        add.amount = 300;
        call(api(AdminApi.class).addBalance(adminBearer(), add));
        WhatsNewActivity.markSeen(context);
        StandInCard.turnOnNfc(context);

        // With no cards, main asks the user to add one, and its positive button opens
        // AddCardActivity.
        MainActivity noCards = launch(MainActivity.class);
        AlertDialog addCard = (AlertDialog) dialog();
        assertEquals("У вас есть незаписанные деньги: 300 ₽.\n\nДобавьте карту, чтобы записать на неё баланс.",
                dialogMessage());
        assertEquals("Добавить карту", addCard.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        addCard.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(noCards, AddCardActivity.class);

        // With two cards, main shows a different dialog; waiting until the latest dialog is no
        // longer the add-card one makes sure it is the new one.
        long first = addCard(me.userId, UID1), second = addCard(me.userId, UID2);
        MainActivity withCards = launch(MainActivity.class);
        waitFor(() -> ShadowDialog.getLatestDialog() != addCard);
        AlertDialog choose = (AlertDialog) dialog();
        assertEquals("Перейти к записи", choose.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Going on to write starts TopUp in force mode for the first card with the 300 to write,
        // and main finishes.
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent write = started(withCards, TopUpActivity.class);
        assertTrue(write.getBooleanExtra("forceWrite", false));
        assertEquals(first, write.getLongExtra("cardId", -1));
        assertEquals(UID1, write.getStringExtra("cardUid"));
        assertEquals(300, write.getIntExtra("appBalance", -1));
        assertTrue(withCards.isFinishing());

        // A saved card is resumed directly, without the dialog.
        prefs().edit().putLong("force_card_id", second).putString("force_card_uid", UID2).commit();
        MainActivity resumed = launch(MainActivity.class);
        write = started(resumed, TopUpActivity.class);
        assertEquals(second, write.getLongExtra("cardId", -1));
        assertEquals(UID2, write.getStringExtra("cardUid"));
        assertSame(choose, ShadowDialog.getLatestDialog());
    }

    // ---- local helpers ----

    private RegisterUserResponse info(long userId) throws IOException {
        // Reads the user's data from the server as the tests' source of truth.
        return call(api(UserApi.class).getUserInfo(userId));
    }

    /**
     * Builds a card payload for the user with a balance of 100 rubles.
     */
    private static CardPayload card(long userId, String uid) {
        CardPayload c = new CardPayload();
        c.userId = userId;
        c.uid = uid;
        c.balanceLine = "0000FC17";
        c.balanceRub = 100;
        return c;
    }

    /**
     * Adds the card through the API and returns the server's id for it.
     */
    private long addCard(long userId, String uid) throws IOException {
        return call(api(CardsApi.class).addCardWithResponse(card(userId, uid))).id;
    }

    private AdminCardPurchaseRequestItem lastPurchase() throws IOException {
        // Returns the first request in the admin list.
        return call(api(AdminApi.class).getCardPurchaseRequests(adminBearer())).get(0);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Sets the installed package's long version code, which WhatsNewActivity.shouldShow is checked
     * against.
     */
    private void setVersionCode(long code) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .setLongVersionCode(code);
    }

    /** A version gate with the app at appVersion and the server's latest version at latest. */
    private VersionCheckActivity gate(String appVersion, String latest) {
        server.stop();
        settings.setProperty("version.latest", latest);
        startServerAgain();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .versionName = appVersion;
        return launch(VersionCheckActivity.class);
    }

    /**
     * Fills the four required card-request fields with values that pass every check.
     */
    private static void fillRequest(Activity buy) {
        type(buy, R.id.edtPhone, "+79990001122");
        type(buy, R.id.edtDate, "01.06");
        type(buy, R.id.edtTime, "10:00");
        type(buy, R.id.edtAddress, "ул. Лесная, 5");
    }

    /**
     * Clicks and waits for the toast, so each rule check fails on exactly the expected message.
     */
    private static void submit(Activity activity, int button, String expectedToast) {
        click(activity, button);
        waitForToast(expectedToast);
    }

    /** Waits until the activity starts another one, checks which, and returns its intent. */
    private static Intent started(Activity from, Class<?> type) {
        // A one-element array lets the lambda keep the intent it polled, since a lambda cannot
        // assign a local.
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    /** Waits for the list's first row, laying the list out as a frame would. */
    private static View firstRow(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        // Without a frame the RecyclerView makes no rows, so each poll measures and lays it out at
        // 1080x1920 before counting children.
        waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.getChildCount() > 0;
        });
        return list.getChildAt(0);
    }

    /**
     * Reads a TextView's text from a list row.
     */
    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Searches depth first and returns the first EditText found, or null when the tree has none.
     */
    private static EditText findEdit(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}

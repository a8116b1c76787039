/*
 * Shows the signed-in user's cards with per-card top-up and balance actions, and steers the user
 * to finish writing any unwritten app balance onto a card. Each onResume gets the user id, then
 * starts two independent network calls, user info and the card list. Both callbacks set their
 * loaded flag and call checkPendingCardWrite, which acts only once both have returned. If the
 * balance is positive, it either reopens a card remembered in default preferences or shows a
 * blocking dialog to add or pick one. openForceWriteScreen stores that card, clears the task and
 * hands off to the top-up screen.
 */
package com.example.livingwater;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.livingwater.db.ApiClient;
import com.example.livingwater.db.AuthManager;
import com.example.livingwater.db.Card;
import com.example.livingwater.db.CardsApi;
import com.example.livingwater.db.RegisterUserResponse;
import com.example.livingwater.db.UserApi;
import com.example.livingwater.db.UserManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    private TextView txtAppBalance;
    private RecyclerView recyclerCards;
    private Button btnAddCard;
    private Button btnAppBalanceTopUp, btnAdminPanel, btnSupport;
    private View profileHeader;
    private ImageView imgProfileAvatarMain;
    private TextView txtProfileTitleMain;
    private TextView txtProfileSubtitleMain;

    /**
     * Backs the adapter directly, so loadCards refills this same list in place rather than
     * replacing the reference the adapter holds.
     */
    private final List<Card> cards = new ArrayList<>();
    private CardAdapter adapter;

    private CardsApi cardsApi;
    private UserApi userApi;

    /**
     * Stays -1 until UserManager reports an id; both loaders do nothing while it is zero or
     * negative.
     */
    private long currentUserId = -1;
    /**
     * Filled from the user-info response and read by the pending-write check, both dialog messages
     * and the extra passed to the top-up screen.
     */
    private int currentAppBalance = 0;

    /**
     * Both loaded flags are set on success and failure alike, so a failed request still lets the
     * pending-write check run once the other call returns.
     */
    private boolean userInfoLoaded = false;
    private boolean cardsLoaded = false;
    /**
     * Keeps the top-up screen from being launched twice if the check runs again before this
     * activity finishes.
     */
    private boolean forceTopUpOpening = false;
    /**
     * Set while a blocking dialog is up so a later callback cannot stack a second dialog on top of
     * it.
     */
    private boolean forceDialogShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Checked before any view wiring; the early return leaves every listener unset because the
        // activity is finishing.
        if (!AuthManager.isLoggedIn(this)) {
            startActivity(new Intent(this, AuthActivity.class));
            finish();
            return;
        }

        if (!AuthManager.isLoggedIn(this)) {
            startActivity(new Intent(this, AuthActivity.class));
            finish();
            return;
        }

        // The what's-new screen opens on top without finishing this activity, so the user returns
        // here when it closes.
        if (WhatsNewActivity.shouldShow(this)) {
            startActivity(new Intent(this, WhatsNewActivity.class));
        }

        txtAppBalance = findViewById(R.id.txtBalance);
        recyclerCards = findViewById(R.id.recyclerCards);
        btnAddCard = findViewById(R.id.btnAddCard);
        btnAppBalanceTopUp = findViewById(R.id.btnAppBalanceTopUp);
        btnAdminPanel = findViewById(R.id.btnAdminPanel);
        btnSupport = findViewById(R.id.btnSupport);
        profileHeader = findViewById(R.id.profileHeader);
        imgProfileAvatarMain = findViewById(R.id.imgProfileAvatarMain);
        txtProfileTitleMain = findViewById(R.id.txtProfileTitleMain);
        txtProfileSubtitleMain = findViewById(R.id.txtProfileSubtitleMain);

        // The global balance views are hidden because top-up is offered beside each card instead,
        // as the button's toast says.
        if (txtAppBalance != null) {
            txtAppBalance.setVisibility(View.GONE);
        }
        if (btnAppBalanceTopUp != null) {
            btnAppBalanceTopUp.setVisibility(View.GONE);
        }

        if (profileHeader != null) {
            profileHeader.setOnClickListener(v ->
                    startActivity(new Intent(MainActivity.this, ProfileActivity.class))
            );
        }

        if (txtAppBalance != null) {
            txtAppBalance.setVisibility(View.GONE);
        }

        if (btnAppBalanceTopUp != null) {
            btnAppBalanceTopUp.setVisibility(View.GONE);
        }

        btnSupport.setOnClickListener(v ->
                startActivity(new Intent(MainActivity.this, SupportActivity.class))
        );

        btnAddCard.setOnClickListener(v -> {
            // When the NFC check returns false, the add-card screen is not started.
            if (!NfcUtils.ensureNfcReady(this)) {
                return;
            }

            startActivity(new Intent(MainActivity.this, AddCardActivity.class));
        });

        btnAppBalanceTopUp.setOnClickListener(v ->
                Toast.makeText(
                        MainActivity.this,
                        "Пополнение теперь доступно возле карты",
                        Toast.LENGTH_SHORT
                ).show()
        );

        btnAdminPanel.setOnClickListener(v ->
                startActivity(new Intent(MainActivity.this, AdminLoginActivity.class))
        );

        recyclerCards.setLayoutManager(new LinearLayoutManager(this));

        // Top-up opens without an NFC check, while balance checking needs NFC first; both pass the
        // card's id and uid as extras.
        adapter = new CardAdapter(cards, new CardAdapter.OnCardActionListener() {
            @Override
            public void onTopUpClick(Card card) {
                Intent intent = new Intent(MainActivity.this, AppBalanceTopUpActivity.class);
                intent.putExtra("cardId", card.getId());
                intent.putExtra("cardUid", card.getUid());
                startActivity(intent);
            }

            @Override
            public void onBalanceClick(Card card) {
                if (!NfcUtils.ensureNfcReady(MainActivity.this)) {
                    return;
                }

                Intent intent = new Intent(MainActivity.this, CheckBalanceActivity.class);
                intent.putExtra("cardId", card.getId());
                intent.putExtra("cardUid", card.getUid());
                startActivity(intent);
            }
        });

        recyclerCards.setAdapter(adapter);

        // Only the add-card button starts dark with light text; the other two start light and
        // invert while pressed.
        setupAnimatedBwButton(btnAddCard, true);
        setupAnimatedBwButton(btnAdminPanel, false);
        setupAnimatedBwButton(btnSupport, false);

        // Created here because onResume, which always follows onCreate, uses both clients through
        // the loaders.
        cardsApi = ApiClient.getClient().create(CardsApi.class);
        userApi = ApiClient.getClient().create(UserApi.class);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloaded on every resume so a new avatar chosen on the profile screen appears on return.
        loadMainAvatar();

        // Resets the once-per-round guards, so every return to this screen checks the pending
        // balance again. The dialog guard stays while its dialog is open; its button clears it.
        userInfoLoaded = false;
        cardsLoaded = false;
        forceTopUpOpening = false;

        // The loaders start only after the id is known; on error neither loaded flag is set, so no
        // pending-write dialog appears this round.
        UserManager.getOrCreateUserId(this, new UserManager.UserIdCallback() {
            @Override
            public void onUserIdReady(long userId) {
                currentUserId = userId;
                loadUserInfo();
                loadCards();
            }

            @Override
            public void onError(Throwable t) {
                Toast.makeText(MainActivity.this,
                        "Не удалось получить пользователя",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadUserInfo() {
        if (currentUserId <= 0) {
            return;
        }

        userApi.getUserInfo(currentUserId).enqueue(new Callback<RegisterUserResponse>() {
            @Override
            public void onResponse(Call<RegisterUserResponse> call, Response<RegisterUserResponse> response) {
                // Marked loaded before checking success so error responses still count toward the
                // two-call gate.
                userInfoLoaded = true;

                if (response.isSuccessful() && response.body() != null) {
                    // On an unsuccessful response the balance keeps its previous value, which the
                    // pending-write check then uses.
                    currentAppBalance = response.body().appBalance;

                    RegisterUserResponse user = response.body();

                    String displayName = "";

                    // The trimmed nickname wins over the name; for example a nickname of only
                    // spaces and a name of " abc " gives "abc", and if both are blank the fallback
                    // title is used.
                    if (user.nickname != null && !user.nickname.trim().isEmpty()) {
                        displayName = user.nickname.trim();
                    } else if (user.name != null && !user.name.trim().isEmpty()) {
                        displayName = user.name.trim();
                    }

                    if (displayName.isEmpty()) {
                        displayName = "Профиль";
                    }

                    if (txtProfileTitleMain != null) {
                        txtProfileTitleMain.setText(displayName);
                    }

                    if (txtProfileSubtitleMain != null) {
                        txtProfileSubtitleMain.setText("ID: " + currentUserId);
                    }

                    if (txtAppBalance != null) {
                        txtAppBalance.setVisibility(View.GONE);
                    }

                    if (btnAppBalanceTopUp != null) {
                        btnAppBalanceTopUp.setVisibility(View.GONE);
                    }

                    if (txtProfileSubtitleMain != null) {
                        txtProfileSubtitleMain.setText("ID: " + currentUserId);
                    }

                    // Admin access follows the server's flag only on a successful response;
                    // otherwise the button keeps its current visibility.
                    btnAdminPanel.setVisibility(response.body().isAdmin ? View.VISIBLE : View.GONE);
                }

                // Runs after both branches so the gate is evaluated whether or not the body was
                // usable.
                checkPendingCardWrite();
            }

            @Override
            public void onFailure(Call<RegisterUserResponse> call, Throwable t) {
                userInfoLoaded = true;
                checkPendingCardWrite();
            }
        });
    }

    private void loadCards() {
        if (currentUserId <= 0) {
            return;
        }

        cardsApi.getCards(currentUserId).enqueue(new Callback<List<Card>>() {
            @Override
            public void onResponse(Call<List<Card>> call, Response<List<Card>> response) {
                cardsLoaded = true;

                if (response.isSuccessful() && response.body() != null) {
                    // On error the previous cards stay in the list, and the check below then works
                    // with whatever the list already holds.
                    cards.clear();
                    cards.addAll(response.body());
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(MainActivity.this,
                            "Ошибка загрузки карт",
                            Toast.LENGTH_SHORT).show();
                }

                checkPendingCardWrite();
            }

            @Override
            public void onFailure(Call<List<Card>> call, Throwable t) {
                cardsLoaded = true;
                Toast.makeText(MainActivity.this,
                        "Сервер недоступен",
                        Toast.LENGTH_SHORT).show();

                checkPendingCardWrite();
            }
        });
    }

    private void checkPendingCardWrite() {
        // Whichever response arrives second opens this gate; the first one returns here.
        if (!userInfoLoaded || !cardsLoaded) {
            return;
        }

        if (forceTopUpOpening || forceDialogShown) {
            return;
        }

        // A zero or negative app balance means nothing is waiting to be written, so no dialog or
        // redirect happens.
        if (currentAppBalance <= 0) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // These keys are written by openForceWriteScreen, so they name the card chosen on an
        // earlier attempt.
        long pendingCardId = prefs.getLong("force_card_id", -1);
        String pendingCardUid = prefs.getString("force_card_uid", null);

        // Both a positive id and a non-empty uid are required; otherwise the remembered card is
        // ignored and the user is asked to choose.
        if (pendingCardId > 0 && pendingCardUid != null && !pendingCardUid.isEmpty()) {
            // If the remembered card is no longer in the loaded list, control falls through to the
            // dialogs below.
            Card card = findCard(pendingCardId, pendingCardUid);

            if (card != null) {
                openForceWriteScreen(card.getId(), card.getUid());
                return;
            }
        }

        if (cards.isEmpty()) {
            showNoCardsDialog();
        } else {
            showChooseCardDialog();
        }
    }

    private Card findCard(long cardId, String cardUid) {
        for (Card card : cards) {
            // A card matches on either its id or its normalized uid, and the first match in list
            // order is returned; "04:a1-b2" and "04A1B2" compare equal.
            boolean sameId = card.getId() == cardId;

            boolean sameUid = normalizeUid(card.getUid())
                    .equalsIgnoreCase(normalizeUid(cardUid));

            if (sameId || sameUid) {
                return card;
            }
        }

        return null;
    }

    private void showNoCardsDialog() {
        // The dialog cannot be cancelled, so only its button clears this flag.
        forceDialogShown = true;

        new AlertDialog.Builder(this)
                .setTitle("Нужно завершить пополнение")
                .setMessage("У вас есть незаписанные деньги: " + currentAppBalance + " ₽.\n\n"
                        + "Добавьте карту, чтобы записать на неё баланс.")
                .setCancelable(false)
                .setPositiveButton("Добавить карту", (dialog, which) -> {
                    forceDialogShown = false;

                    // The flag is already cleared here, so if NFC is not ready the next resume can
                    // show the dialog again.
                    if (!NfcUtils.ensureNfcReady(this)) {
                        return;
                    }

                    startActivity(new Intent(MainActivity.this, AddCardActivity.class));
                })
                .show();
    }

    private void showChooseCardDialog() {
        forceDialogShown = true;

        new AlertDialog.Builder(this)
                .setTitle("Нужно завершить пополнение")
                .setMessage("У вас есть незаписанные деньги: " + currentAppBalance + " ₽.\n\n"
                        + "Нажмите кнопку ниже и приложите любую карту для записи баланса.")
                .setCancelable(false)
                .setPositiveButton("Перейти к записи", (dialog, which) -> {
                    forceDialogShown = false;

                    if (!NfcUtils.ensureNfcReady(this)) {
                        return;
                    }

                    // The list can change while the dialog is open if a later load emptied it, so
                    // emptiness is rechecked before indexing.
                    if (cards.isEmpty()) {
                        showNoCardsDialog();
                        return;
                    }

                    // The first card is used as the target because the message asks the user to
                    // tap any card.
                    Card card = cards.get(0);
                    openForceWriteScreen(card.getId(), card.getUid());
                })
                .show();
    }

    private void openForceWriteScreen(long cardId, String cardUid) {
        if (forceTopUpOpening) {
            return;
        }

        forceTopUpOpening = true;

        // Persisting the choice lets the next pending-write check go straight to this card,
        // skipping the dialog.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putLong("force_card_id", cardId)
                .putString("force_card_uid", cardUid)
                .apply();

        Intent intent = new Intent(MainActivity.this, TopUpActivity.class);
        intent.putExtra("forceWrite", true);
        intent.putExtra("cardId", cardId);
        intent.putExtra("cardUid", cardUid);
        intent.putExtra("appBalance", currentAppBalance);
        // The new-task and clear-task flags, together with finish, leave the top-up screen as the
        // only activity in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Strips colons, hyphens and spaces and uppercases, so " 04:a1-b2 " becomes "04A1B2"; null
     * becomes an empty string.
     */
    private String normalizeUid(String uid) {
        if (uid == null) {
            return "";
        }

        return uid
                .replace(":", "")
                .replace("-", "")
                .replace(" ", "")
                .trim()
                .toUpperCase();
    }




    public void setupAnimatedBwButton(Button btn, boolean first) {
        if (btn == null) return;

        int black = Color.parseColor("#111111");
        int white = Color.WHITE;
        int textBlack = Color.parseColor("#111111");
        int textWhite = Color.parseColor("#FFFFFF");

        // mutate gives this button its own drawable state, so recolouring does not change other
        // views that share the same background; the cast requires a GradientDrawable background.
        GradientDrawable shape = (GradientDrawable) btn.getBackground().mutate();

        int normalBg = first ? black : white;
        int pressedBg = first ? white : black;

        int normalText = first ? textWhite : textBlack;
        int pressedText = first ? textBlack : textWhite;

        shape.setColor(normalBg);
        btn.setTextColor(normalText);

        // Press animates from normal to pressed colours; release or cancel animates back using the
        // same pairs reversed.
        btn.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    animateButtonColors(shape, btn, normalBg, pressedBg, normalText, pressedText);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    animateButtonColors(shape, btn, pressedBg, normalBg, pressedText, normalText);
                    break;
            }
            // Returning false leaves the event unconsumed, so the button's click listener still
            // fires.
            return false;
        });
    }

    public void animateButtonColors(GradientDrawable bg,
                                    Button btn,
                                    int fromBg,
                                    int toBg,
                                    int fromText,
                                    int toText) {
        // The animated fraction runs from 0 to 1 over 220 ms and drives both colour blends
        // together.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(220);

        animator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();

            // ArgbEvaluator blends each channel linearly; at fraction 0.5 between white and a
            // near-black it yields a mid grey.
            int currentBg = (int) new ArgbEvaluator().evaluate(fraction, fromBg, toBg);
            int currentText = (int) new ArgbEvaluator().evaluate(fraction, fromText, toText);

            bg.setColor(currentBg);
            btn.setTextColor(currentText);
        });

        animator.start();
    }


    private void loadMainAvatar() {
        if (imgProfileAvatarMain == null) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String avatarUri = prefs.getString("profile_avatar_uri", null);

        // With no stored uri, the default icon gets 8-pixel padding; a custom image is shown edge
        // to edge.
        if (avatarUri == null || avatarUri.isEmpty()) {
            imgProfileAvatarMain.setPadding(8, 8, 8, 8);
            imgProfileAvatarMain.setImageResource(R.drawable.ic_avatar_default);
            return;
        }

        try {
            imgProfileAvatarMain.setPadding(0, 0, 0, 0);
            imgProfileAvatarMain.setImageURI(Uri.parse(avatarUri));
        } catch (Exception e) {
            imgProfileAvatarMain.setImageResource(R.drawable.ic_avatar_default);
        }
    }
}

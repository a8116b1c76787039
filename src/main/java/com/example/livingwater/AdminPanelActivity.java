/*
 * Admin home screen whose buttons each open one admin screen, with logout clearing the stored
 * admin token and closing the panel. Three buttons open ReviveCardActivity and differ only in the
 * "mode" extra they pass: "revive", "start_balance" or "full_auto". The Cards button starts
 * AdminCardsActivity with no userId extra, so that screen lists every card.
 */
package com.example.livingwater;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.example.livingwater.db.AdminSessionManager;

public class AdminPanelActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_panel);

        Button btnRequests = findViewById(R.id.btnRequests);
        Button btnManual = findViewById(R.id.btnManual);
        Button btnUsers = findViewById(R.id.btnUsers);
        Button btnCards = findViewById(R.id.btnCards);
        Button btnLogout = findViewById(R.id.btnLogout);
        Button btnCardPurchaseRequests = findViewById(R.id.btnCardPurchaseRequests);
        Button btnAdminDirectTopUp = findViewById(R.id.btnAdminDirectTopUp);
        Button btnReviveCard = findViewById(R.id.btnReviveCard);
        Button btnStartBalance = findViewById(R.id.btnStartBalance);
        Button btnFullAuto = findViewById(R.id.btnFullAuto);
        Button btnAdminSupport = findViewById(R.id.btnAdminSupport);



        btnAdminDirectTopUp.setOnClickListener(v -> {
            startActivity(new Intent(this, AdminDirectTopUpActivity.class));
        });



        btnCardPurchaseRequests.setOnClickListener(v -> {
            startActivity(new Intent(this, AdminCardPurchaseRequestsActivity.class));
        });

        // The revive, start-balance and full-auto buttons share one target activity, which is told
        // apart only by this mode string.
        btnReviveCard.setOnClickListener(v -> {
            Intent i = new Intent(this, ReviveCardActivity.class);
            i.putExtra("mode", "revive");
            startActivity(i);
        });

        btnStartBalance.setOnClickListener(v -> {
            Intent i = new Intent(this, ReviveCardActivity.class);
            i.putExtra("mode", "start_balance");
            startActivity(i);
        });

        btnFullAuto.setOnClickListener(v -> {
            Intent i = new Intent(this, ReviveCardActivity.class);
            i.putExtra("mode", "full_auto");
            startActivity(i);
        });

        btnAdminSupport.setOnClickListener(v ->
                startActivity(new Intent(AdminPanelActivity.this, AdminSupportActivity.class))
        );


        btnRequests.setOnClickListener(v ->
                startActivity(new Intent(AdminPanelActivity.this, AdminRequestsActivity.class)));

        btnManual.setOnClickListener(v ->
                startActivity(new Intent(AdminPanelActivity.this, AdminManualBalanceActivity.class)));

        btnUsers.setOnClickListener(v ->
                startActivity(new Intent(AdminPanelActivity.this, AdminUsersActivity.class)));

        // No userId extra is passed here, so AdminCardsActivity falls back to -1 and loads all
        // cards.
        btnCards.setOnClickListener(v ->
                startActivity(new Intent(AdminPanelActivity.this, AdminCardsActivity.class)));

        // The token is cleared before finishing, so later calls that read it through
        // AdminSessionManager no longer get the old value.
        btnLogout.setOnClickListener(v -> {
            AdminSessionManager.clearToken(this);
            finish();
        });


    }
}

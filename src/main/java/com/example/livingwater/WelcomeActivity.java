/*
 * Entry screen with three choices: an existing card holder goes to AuthActivity, buying a card
 * opens BuyCardRequestActivity, and the free-card button opens FreeCardInfoActivity. Each button
 * starts its activity on top without finishing this one, so going back returns here.
 */
package com.example.livingwater;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class WelcomeActivity extends AppCompatActivity {

    private Button btnHaveCard;
    private Button btnBuyCard;
    private Button btnFreeCardInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        btnHaveCard = findViewById(R.id.btnHaveCard);
        btnBuyCard = findViewById(R.id.btnBuyCard);
        btnFreeCardInfo = findViewById(R.id.btnFreeCardInfo);

        btnHaveCard.setOnClickListener(v -> {
            startActivity(new Intent(WelcomeActivity.this, AuthActivity.class));
        });

        btnBuyCard.setOnClickListener(v -> {
            startActivity(new Intent(WelcomeActivity.this, BuyCardRequestActivity.class));
        });

        btnFreeCardInfo.setOnClickListener(v -> {
            startActivity(new Intent(WelcomeActivity.this, FreeCardInfoActivity.class));
        });
    }
}

package com.example.livingwater;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.livingwater.db.Card;

import java.util.List;

/**
 * The user's cards on the main screen, each with a top-up and a balance-check button.
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.VH> {

    public interface OnCardActionListener {
        void onTopUpClick(Card card);

        void onBalanceClick(Card card);
    }

    /**
     * This is the caller's list itself, so its changes show up once notified.
     */
    private final List<Card> cards;
    private final OnCardActionListener listener;

    public CardAdapter(List<Card> cards, OnCardActionListener listener) {
        this.cards = cards;
        this.listener = listener;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_card, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        Card card = cards.get(position);

        holder.txtCardUid.setText("UID: " + card.getUid());
        // The server's last known balance; the card itself may differ until it is read again.
        holder.txtCardSubtitle.setText("Баланс: " + card.getBalanceRub() + " ₽");

        // Reset on every bind so a recycled row acts on the card it now shows.
        holder.btnTopUp.setOnClickListener(v -> listener.onTopUpClick(card));
        holder.btnCheckBalance.setOnClickListener(v -> listener.onBalanceClick(card));
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView txtCardUid;
        TextView txtCardSubtitle;
        Button btnTopUp;
        Button btnCheckBalance;

        public VH(@NonNull View itemView) {
            super(itemView);
            txtCardUid = itemView.findViewById(R.id.txtCardUid);
            txtCardSubtitle = itemView.findViewById(R.id.txtCardSubtitle);
            btnTopUp = itemView.findViewById(R.id.btnTopUp);
            btnCheckBalance = itemView.findViewById(R.id.btnCheckBalance);
        }
    }
}

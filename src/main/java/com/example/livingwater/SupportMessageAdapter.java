package com.example.livingwater;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.livingwater.db.SupportMessage;

import java.util.List;

/**
 * Support questions with their answers. The row layout is the caller's: txtDate and btnRespond
 * are bound only when that layout has them, so the user and admin screens share this adapter.
 */
public class SupportMessageAdapter extends RecyclerView.Adapter<SupportMessageAdapter.VH> {

    public interface Listener {
        void onRespond(SupportMessage item);
    }

    /**
     * This is the caller's list itself, so its changes show up once notified.
     */
    private final List<SupportMessage> items;
    private final int itemLayout;
    private final Listener listener;

    public SupportMessageAdapter(List<SupportMessage> items, int itemLayout, Listener listener) {
        this.items = items;
        this.itemLayout = itemLayout;
        this.listener = listener;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        SupportMessage m = items.get(position);

        holder.txtQuestion.setText("Вопрос: " + safe(m.question));
        holder.txtResponse.setText(m.response == null || m.response.trim().isEmpty()
                ? "Ответа пока нет"
                : "Ответ: " + m.response);

        if (holder.txtDate != null) {
            holder.txtDate.setText(safe(m.createdAt));
        }

        if (holder.btnRespond != null) {
            // Reset on every bind so a recycled row answers the message it now shows.
            holder.btnRespond.setOnClickListener(v -> {
                if (listener != null) listener.onRespond(m);
            });
        }
    }

    private String safe(String s) {
        return s == null || s.trim().isEmpty() ? "—" : s;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView txtQuestion;
        TextView txtResponse;
        TextView txtDate;
        Button btnRespond;

        public VH(@NonNull View itemView) {
            super(itemView);
            txtQuestion = itemView.findViewById(R.id.txtQuestion);
            txtResponse = itemView.findViewById(R.id.txtResponse);
            txtDate = itemView.findViewById(R.id.txtDate);
            btnRespond = itemView.findViewById(R.id.btnRespond);
        }
    }
}

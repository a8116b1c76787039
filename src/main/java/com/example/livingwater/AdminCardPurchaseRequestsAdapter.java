package com.example.livingwater;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.livingwater.db.AdminCardPurchaseRequestItem;

import java.util.List;

/**
 * Lists card purchase requests for an admin. Approve and reject are enabled only for pending
 * requests.
 */
public class AdminCardPurchaseRequestsAdapter extends RecyclerView.Adapter<AdminCardPurchaseRequestsAdapter.VH> {

    public interface Listener {
        void onApprove(AdminCardPurchaseRequestItem item);
        void onReject(AdminCardPurchaseRequestItem item);
    }

    /**
     * The list is kept by reference. If the caller changes it, it must notify the adapter.
     */
    private final List<AdminCardPurchaseRequestItem> items;
    private final Listener listener;

    public AdminCardPurchaseRequestsAdapter(List<AdminCardPurchaseRequestItem> items, Listener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_admin_card_purchase_request, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        AdminCardPurchaseRequestItem item = items.get(position);

        holder.txtTitle.setText("Заявка #" + item.id + " • " + item.status);

        // A request counts as free if request_type is "free" in any case or is_free equals 1. A
        // null is_free with any other type counts as a purchase.
        String typeLabel = ("free".equalsIgnoreCase(item.request_type) || (item.is_free != null && item.is_free == 1))
                ? "Бесплатная карта"
                : "Покупка карты";

        String text = "Тип: " + typeLabel +
                "\nUser ID: " + (item.user_id == null ? "—" : String.valueOf(item.user_id)) +
                "\nБаланс карты: " + (item.card_balance == null ? "—" : item.card_balance + " ₽") +
                "\nКод друга: " + safe(item.referral_code) +
                "\nТелефон: " + safe(item.phone) +
                "\nДата: " + safe(item.preferred_date) +
                "\nВремя: " + safe(item.preferred_time) +
                "\nАдрес: " + safe(item.address) +
                "\nСоздана: " + safe(item.created_at);

        if (item.reject_reason != null && !item.reject_reason.trim().isEmpty()) {
            text += "\nПричина: " + item.reject_reason;
        }

        holder.txtSub.setText(text);

        // Any status other than "pending" (case-insensitive) disables both buttons. A disabled
        // button does not deliver clicks.
        boolean isPending = "pending".equalsIgnoreCase(item.status);
        holder.btnApprove.setEnabled(isPending);
        holder.btnReject.setEnabled(isPending);

        // Listeners are reassigned on every bind because holders are recycled. Each one captures
        // the item for this position at bind time.
        holder.btnApprove.setOnClickListener(v -> listener.onApprove(item));
        holder.btnReject.setOnClickListener(v -> listener.onReject(item));
    }

    /**
     * Null or blank values become a dash. Any other value is returned untrimmed.
     */
    private String safe(String value) {
        return (value == null || value.trim().isEmpty()) ? "—" : value;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView txtTitle;
        TextView txtSub;
        Button btnApprove;
        Button btnReject;

        public VH(@NonNull View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(R.id.txtTitle);
            txtSub = itemView.findViewById(R.id.txtSub);
            btnApprove = itemView.findViewById(R.id.btnApprove);
            btnReject = itemView.findViewById(R.id.btnReject);
        }
    }
}

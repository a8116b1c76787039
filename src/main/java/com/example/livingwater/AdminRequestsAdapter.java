package com.example.livingwater;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.livingwater.db.AdminRequestItem;

import java.util.List;

/**
 * Lists top-up requests for an admin. Approve and reject are enabled only for pending requests.
 */
public class AdminRequestsAdapter extends RecyclerView.Adapter<AdminRequestsAdapter.VH> {

    public interface Listener {
        void onApprove(AdminRequestItem item);
        void onReject(AdminRequestItem item);
    }

    /**
     * The list is kept by reference. If the caller changes it, it must notify the adapter.
     */
    private final List<AdminRequestItem> items;
    private final Listener listener;

    public AdminRequestsAdapter(List<AdminRequestItem> items, Listener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_admin_request, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        AdminRequestItem item = items.get(position);

        holder.txtReqTitle.setText("Заявка #" + item.id + " • " + item.status);

        String text = "User ID: " + item.userId +
                "\nТелефон: " + safe(item.phone) +
                "\nОплата: " + item.payAmount + " ₽" +
                "\nК зачислению: " + item.creditAmount + " ₽" +
                "\nСоздана: " + safe(item.createdAt);

        if (item.rejectReason != null && !item.rejectReason.trim().isEmpty()) {
            text += "\nПричина: " + item.rejectReason;
        }

        holder.txtSub.setText(text);

        // Any status other than "pending" (case-insensitive) disables both buttons.
        boolean isPending = "pending".equalsIgnoreCase(item.status);
        holder.btnApprove.setEnabled(isPending);
        holder.btnReject.setEnabled(isPending);

        // Reassigned on every bind because holders are recycled.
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
        TextView txtReqTitle;
        TextView txtSub;
        Button btnApprove;
        Button btnReject;

        public VH(@NonNull View itemView) {
            super(itemView);
            txtReqTitle = itemView.findViewById(R.id.txtReqTitle);
            txtSub = itemView.findViewById(R.id.txtSub);
            btnApprove = itemView.findViewById(R.id.btnApprove);
            btnReject = itemView.findViewById(R.id.btnReject);
        }
    }
}

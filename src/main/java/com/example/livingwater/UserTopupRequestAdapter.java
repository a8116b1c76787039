/*
 * Binds each user top-up request to a row with a numbered title, a multi-line summary coloured by
 * status, and a rejection reason shown only when one is present. The adapter reads the list it was
 * given on every bind and count, so changes to that list appear only once the caller notifies the
 * adapter.
 */
package com.example.livingwater;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.livingwater.db.UserTopupRequestItem;

import java.util.List;

public class UserTopupRequestAdapter extends RecyclerView.Adapter<UserTopupRequestAdapter.VH> {

    /**
     * Held by reference rather than copied; getItemCount and onBindViewHolder both read this same
     * list.
     */
    private final List<UserTopupRequestItem> items;

    public UserTopupRequestAdapter(List<UserTopupRequestItem> items) {
        this.items = items;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets RecyclerView attach the row itself while the
        // parent's layout params still apply.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user_topup_request, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        UserTopupRequestItem item = items.get(position);

        holder.txtTitle.setText("Заявка #" + item.id);

        String statusText;
        int color;

        // A null status is shown as pending, as the waiting screen treats it. Unknown statuses are
        // shown as-is in the neutral colour.
        switch (item.status == null ? "pending" : item.status) {
            case "approved":
                statusText = "Одобрено";
                color = Color.parseColor("#107C10");
                break;
            case "rejected":
                statusText = "Отклонено";
                color = Color.parseColor("#D13438");
                break;
            case "pending":
                statusText = "Ожидает обработки";
                color = Color.parseColor("#FF8C00");
                break;
            default:
                statusText = item.status;
                color = Color.parseColor("#10243A");
                break;
        }

        // Blank or whitespace-only phone and date values are replaced with placeholders so the
        // summary never prints "null" or an empty field.
        String phone = (item.phone == null || item.phone.trim().isEmpty())
                ? "не указан"
                : item.phone;

        String date = (item.createdAt == null || item.createdAt.trim().isEmpty())
                ? "—"
                : item.createdAt;

        holder.txtSub.setText(
                "Телефон: " + phone + "\n" +
                "Оплата: " + item.payAmount + " ₽\n" +
                "К зачислению: " + item.creditAmount + " ₽\n" +
                "Статус: " + statusText + "\n" +
                "Дата: " + date
        );

        // The status colour applies to the whole summary block, not only its status line.
        holder.txtSub.setTextColor(color);

        // Visibility is set in both branches because holders are reused, and a row recycled from a
        // rejected request would otherwise keep showing the old reason.
        if (item.rejectReason != null && !item.rejectReason.trim().isEmpty()) {
            holder.txtReason.setVisibility(View.VISIBLE);
            holder.txtReason.setText("Причина отклонения: " + item.rejectReason);
        } else {
            holder.txtReason.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the three TextViews once per inflated row so binding avoids repeated findViewById
     * calls.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView txtTitle, txtSub, txtReason;

        public VH(View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(R.id.txtTitle);
            txtSub = itemView.findViewById(R.id.txtSub);
            txtReason = itemView.findViewById(R.id.txtReason);
        }
    }
}

/*
 * Renders each admin user record as a row with a title line, a multi-line details block and two
 * buttons. Button clicks go to the Listener supplied by the host. Rows are read from the list
 * passed to the constructor, which is kept by reference, so the host must call a notify method
 * after it changes that list.
 */
package com.example.livingwater;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.livingwater.db.AdminUserItem;

import java.util.List;

public class AdminUsersAdapter extends RecyclerView.Adapter<AdminUsersAdapter.VH> {

    /**
     * Both callbacks receive the bound record itself rather than its adapter position.
     */
    public interface Listener {
        void onEdit(AdminUserItem item);
        void onViewCards(AdminUserItem item);
    }

    private final List<AdminUserItem> items;
    private final Listener listener;

    public AdminUsersAdapter(List<AdminUserItem> items, Listener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_admin_user, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        AdminUserItem item = items.get(position);

        String nick = getNickname(item);

        // The admin flag is an int, and only the exact value 1 adds the admin marker; the promo
        // flag below follows the same rule for "blocked".
        holder.txtTitle.setText(
                "Пользователь #" + item.id + " • " + nick + (item.is_admin == 1 ? " • ADMIN" : "")
        );

        String promo = item.promo_blocked == 1 ? "заблокированы" : "доступны";

        holder.txtSub.setText(
                "Ник: " + nick + "\n" +
                        "Имя: " + safe(item.name) + "\n" +
                        "Email: " + safe(item.email) + "\n" +
                        "Телефон: " + safe(item.phone) + "\n" +
                        "Баланс приложения: " + item.app_balance + " ₽\n" +
                        "Карт привязано: " + item.cards_count + "\n" +
                        "Промокоды: " + promo
        );

        // Listeners are replaced on every bind because holders are recycled; without this, a
        // reused row would act on the record it showed before.
        holder.btnEdit.setOnClickListener(v -> listener.onEdit(item));
        holder.btnViewCards.setOnClickListener(v -> listener.onViewCards(item));
    }

    /**
     * Returns the first non-blank of nickname and name, trimmed. For example, nickname "  " and
     * name " Ivan " give "Ivan", and both blank or null give the placeholder.
     */
    private String getNickname(AdminUserItem item) {
        if (item.nickname != null && !item.nickname.trim().isEmpty()) {
            return item.nickname.trim();
        }

        if (item.name != null && !item.name.trim().isEmpty()) {
            return item.name.trim();
        }

        return "Без ника";
    }

    /**
     * Null or blank values become a dash, while non-blank values come back untrimmed, unlike in
     * getNickname.
     */
    private String safe(String s) {
        return s == null || s.trim().isEmpty() ? "—" : s;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView txtTitle, txtSub;
        Button btnEdit, btnViewCards;

        public VH(@NonNull View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(R.id.txtTitle);
            txtSub = itemView.findViewById(R.id.txtSub);
            btnEdit = itemView.findViewById(R.id.btnEdit);
            btnViewCards = itemView.findViewById(R.id.btnViewCards);
        }
    }
}

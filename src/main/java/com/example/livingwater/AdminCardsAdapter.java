/*
 * Turns each AdminCardItem into a row with a one-line title and a multi-line detail block, plus an
 * edit button that passes the item to the Listener. Blank values show as a dash and the nickname
 * falls back to the name. Optional lines about bindings, duplicates and warnings appear only when
 * the server sent them.
 */
package com.example.livingwater;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.livingwater.db.AdminCardItem;

import java.util.List;

public class AdminCardsAdapter extends RecyclerView.Adapter<AdminCardsAdapter.VH> {

    public interface Listener {
        void onEdit(AdminCardItem item);
    }

    /**
     * The list is not copied; the owning activity mutates it and must call notifyDataSetChanged
     * afterwards.
     */
    private final List<AdminCardItem> items;
    private final Listener listener;

    public AdminCardsAdapter(List<AdminCardItem> items, Listener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_admin_card, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        AdminCardItem c = items.get(position);

        String nick = getNickname(c);
        holder.txtTitle.setText("Карта #" + c.id + " • " + nick + " • UID: " + safe(c.uid));

        // Every fixed field goes through safe, so null or blank values show as a dash instead of
        // "null".
        String sub = "user_id: " + c.user_id
                + "\nНик: " + nick
                + "\nТелефон: " + safe(c.user_phone)
                + "\nEmail: " + safe(c.user_email)
                + "\nБаланс карты: " + c.balance_rub + " ₽"
                + "\nbalance_line: " + safe(c.balance_line)
                + "\nservice_bytes: " + safe(c.service_bytes)
                + "\nСоздана: " + safe(c.created_at)
                + "\nПоследнее прикладывание: " + safe(c.last_seen_at);

        // Binding dates are added only when non-blank, so cards loaded without a user filter
        // usually show neither line.
        if (c.binding_created_at != null && !c.binding_created_at.trim().isEmpty()) {
            sub += "\nДата привязки к этому аккаунту: " + c.binding_created_at;
        }

        if (c.binding_last_seen_at != null && !c.binding_last_seen_at.trim().isEmpty()) {
            sub += "\nПоследнее прикладывание этим аккаунтом: " + c.binding_last_seen_at;
        }

        // A null count omits the line, while an explicit 0 is still shown.
        if (c.bindings_count != null) {
            sub += "\nПривязок карты: " + c.bindings_count;
        }

        if (c.bound_users != null && !c.bound_users.trim().isEmpty()) {
            sub += "\n\nАккаунты, где добавлена карта:\n" + c.bound_users;
        }

        // Only the exact value 1 shows the duplicate warning; null, 0 or any other number show
        // nothing.
        if (c.is_duplicate != null && c.is_duplicate == 1) {
            sub += "\n\n⚠️ Дубликат: карта уже была привязана к другому аккаунту";
        }


        if (c.warning != null && !c.warning.trim().isEmpty()) {
            sub += "\nПредупреждение: " + c.warning;
        }
        holder.txtSub.setText(sub);

        // The click listener is reset on every bind, so a recycled holder always reports the card
        // now shown.
        holder.btnEdit.setOnClickListener(v -> listener.onEdit(c));
    }

    /**
     * Lookup order is nickname, then name, then the placeholder; for example, nickname "  " and
     * name " Ann " gives "Ann".
     */
    private String getNickname(AdminCardItem c) {
        if (c.user_nickname != null && !c.user_nickname.trim().isEmpty()) return c.user_nickname.trim();
        if (c.user_name != null && !c.user_name.trim().isEmpty()) return c.user_name.trim();
        return "Без ника";
    }

    /**
     * Non-blank input is returned untrimmed; only null or whitespace-only input becomes the dash.
     */
    private String safe(String s) {
        return s == null || s.trim().isEmpty() ? "—" : s;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the three child views once per inflated row so binding does no repeated lookups.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView txtTitle;
        TextView txtSub;
        Button btnEdit;

        public VH(@NonNull View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(R.id.txtTitle);
            txtSub = itemView.findViewById(R.id.txtSub);
            btnEdit = itemView.findViewById(R.id.btnEdit);
        }
    }
}

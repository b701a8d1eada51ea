/*
 * Binds a list of MenuDialogOption entries to RecyclerView rows and forwards row clicks to an
 * OnItemClickListener as a view plus a position. Callers map that position back to an option with
 * getItem. Each view holder installs its click handler once at creation and reads the listener
 * field at click time, so setOnItemClickListener takes effect even for rows that already exist.
 */
package app.dialog;

import adapter.MenuDialogOption;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import es.brasalor.mobile.R;

import java.util.List;

/**
 * Shows MenuDialogOption options as icon-plus-title rows. A null list is treated as empty for
 * counting and lookup.
 */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view , int position);
    }

    /**
     * The caller's list is kept as given and not copied, so changes to it appear on the next bind.
     */
    private final List<MenuDialogOption> items;
    private OnItemClickListener listener;
    private final Context context;

    public MenuAdapter(Context context, List<MenuDialogOption> items) {
        this.items = items;
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public MenuDialogOption getItem(int position) {
        if (items != null) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(MenuViewHolder holder, final int position) {
        // No null check on items is needed here: with a null list getItemCount returns 0, so the
        // RecyclerView never asks to bind a row.
        MenuDialogOption item = items.get(position);
        if (item != null) {
            // getIconRes and getColorRes are passed on as drawable and colour resource ids, so zero
            // means "no icon" and "no tint".
            if (item.getIconRes() != 0) {
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, item.getIconRes()));
                // Holders are recycled, so the previous row's tint is cleared before any new one
                // is applied. Without this, an untinted option could show another option's colour.
                holder.iconView.clearColorFilter();
                if (item.getColorRes() != 0) {
                    holder.iconView.setColorFilter(ContextCompat.getColor(context, item.getColorRes()), PorterDuff.Mode.MULTIPLY);
                }
            } else {
                holder.iconView.setVisibility(View.GONE);
            }
            holder.titleView.setText(item.getTitle());
            holder.titleView.setCompoundDrawablePadding(5);
        }
    }

    @Override
    public MenuAdapter.MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_opcion_menu_list, parent, false);
        return new MenuViewHolder(view);
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    public class MenuViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final ImageView iconView;

        public MenuViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.tvMenuOpcionTitulo);
            iconView = (ImageView) view.findViewById(R.id.ivMenuOpcionIcono);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is
                        // being removed or the data is changing, and that value is passed on
                        // unchanged.
                        listener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
        }
    }
}

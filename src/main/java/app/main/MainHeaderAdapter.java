/*
 * Turns MainButton records into listitem_main_header rows, each an image button with a caption
 * underneath. Only a tap on the button itself is passed to the optional OnHeaderClickListener,
 * together with the holder's adapter position. The list is final and read directly, so the caller
 * still owns it and must notify the adapter after changing it.
 */
package app.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import records.MainButton;
import app.log.LogReporter;

import es.brasalor.mobile.R;

import java.util.List;

/**
 * Row of header buttons. Each MainButton gives a drawable resource id through getIconId and a name.
 */
public class MainHeaderAdapter extends RecyclerView.Adapter<MainHeaderAdapter.HeaderViewHolder> {

    private final List<MainButton> items;
    private OnHeaderClickListener clickListener;
    private final Context context;

    public MainHeaderAdapter(Context context, List<MainButton> items) {
        this.items = items;
        this.context = context;
    }

    public interface OnHeaderClickListener {
        void onHeaderClick(View itemView, int posicion);
    }

    public void setClickListener(OnHeaderClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Passes the position straight to List.get, so a NO_POSITION or out-of-range value throws
     * instead of returning null.
     */
    public MainButton getItem(int position) { return items.get(position); }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are bound.
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(final HeaderViewHolder holder, final int position) {

        try {

            MainButton item = items.get(position);
            if (item != null){
                // getIconId is resolved as a drawable resource; the name is used both as the
                // caption and as the button's accessibility description.
                holder.headerButton.setImageDrawable(ContextCompat.getDrawable(context, item.getIconId()));
                holder.headerButton.setContentDescription(item.getName());
                holder.headerText.setText(item.getName());
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            LogReporter.recordCrashlyticsException(e);
            // Logged under the tag AdapMainButton; the row keeps its previous content.
            LogReporter.writeLogEntry(context, "AdapMainButton", "ERROR", "Error en adaptador de MainButton: " + e.getMessage());
        }
    }

    @Override
    public HeaderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_main_header, parent, false);

        return new HeaderViewHolder(itemLayoutView);
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final ImageButton headerButton;
        final TextView headerText;

        HeaderViewHolder(View itemLayoutView) {

            super(itemLayoutView);

            headerButton = itemLayoutView.findViewById(R.id.btnMainHeader);
            headerText = itemLayoutView.findViewById(R.id.tvMainHeader);

            // The listener goes only on the ImageButton, not the whole row, so taps on the caption
            // do nothing.
            headerButton.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {

            if (clickListener != null) {
                clickListener.onHeaderClick(view, getAdapterPosition());
            }
        }

    }
}

/*
 * Turns a list of HistoryItem records into RecyclerView rows that all use the listitem_main
 * layout. onCreateViewHolder inflates a row, and the holder records the starting text styles of
 * that row's views. onBindViewHolder then fills either the section half or the element half of the
 * row, choosing icons, text and per-section styling from the item's header string. The list
 * reference is shared with the caller: setItems swaps it and addItems appends into it, and neither
 * method notifies RecyclerView, so a notify call is needed afterwards before the rows redraw.
 * Clicks and long clicks on a row are passed on with the holder's current adapter position.
 */
package app.main;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import records.HistoryItem;
import app.log.LogReporter;

import es.brasalor.mobile.R;

import java.util.List;

/**
 * Flat list where each HistoryItem is either a section header (record type 0) or an element row.
 * Both kinds use one layout, and binding toggles which half is visible.
 */
public class MainAdapter extends RecyclerView.Adapter<MainAdapter.MainItemViewHolder> {

    /**
     * Used to look up strings, colors and drawables while binding, and to write log entries when
     * binding fails.
     */
    private final Context context;
    /**
     * May be null after setItems(null); getItemCount, getItem and isHeader all treat null as an
     * empty list.
     */
    private List<HistoryItem> items;
    /**
     * Both listeners are optional; while one is null, the matching gesture is ignored by the
     * holder.
     */
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    public MainAdapter(Context context, List<HistoryItem> items) {
        this.context = context;
        this.items = items;
    }

    public interface OnItemClickListener {
        /**
         * posicion comes from getAdapterPosition and can be RecyclerView.NO_POSITION (-1) while
         * the row is being removed, so pass it through getItem, which returns null for it.
         */
        void onItemClick(View view, int posicion);
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }


    public interface OnItemLongClickListener {
        void onItemLongClick(View itemView, int posicion);
    }

    /**
     * Appends into the same List object passed to the constructor or setItems, so the caller's
     * list grows too; it needs a non-null, modifiable list and does not notify RecyclerView.
     */
    public void addItems(List<HistoryItem> entries){
        this.items.addAll(entries);
    }

    /**
     * Returns null instead of throwing for a null list or an out-of-range position; for example, a
     * click reported at NO_POSITION gives get(-1), which throws IndexOutOfBoundsException, is
     * caught, and yields null.
     */
    public HistoryItem getItem(int position){
        if (items != null) {
            try {
                return items.get(position);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                return null;
            }
        } else
            return null;
    }

    /**
     * Replaces the reference without copying it and without notifying RecyclerView; passing null
     * makes the adapter report zero rows.
     */
    public void setItems(List<HistoryItem> items) {
        this.items = items;
    }

    /**
     * Record type 0 marks a section header, and every other type is an element row; an
     * out-of-range position or a null list answers false.
     */
    public boolean isHeader(int position){
        if (items != null) {
            try {
                return (items.get(position).getRecordType()==0);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView never asks to bind a row from it.
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(final MainItemViewHolder holder, final int position) {

        // Only IndexOutOfBoundsException is caught; it is reported to Crashlytics and to the local
        // log, and the row keeps whatever a previous bind left in it.
        try {

            HistoryItem item = items.get(position);
            // A null entry sets nothing, so a recycled holder keeps showing the previous item's
            // content.
            if (item != null){
                if (item.getRecordType() == 0) { // Separador

                    // Both halves are set on every bind because one holder can be recycled between
                    // header and element positions; without this a row could show both halves at
                    // once.
                    holder.separatorLayout.setVisibility(View.VISIBLE);
                    holder.elementLayout.setVisibility(View.GONE);

                    // The divider view is hidden only on a header at adapter position 0; headers
                    // further down the list show it above their title.
                    if(position == 0){
                        holder.separatorView.setVisibility(View.GONE);
                    } else {
                        holder.separatorView.setVisibility(View.VISIBLE);
                    }

                    // Header strings must match exactly; an unmatched string changes neither icon
                    // nor text, so a recycled holder keeps the previous section's label.
                    switch (item.getHeader()) {
                        case "DOCUMENTOS":
                            holder.separatorText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_documento,0,0,0);
                            // The label comes from a string resource and is upper-cased with the
                            // device's default locale; the drawable goes on the left side only.
                            holder.separatorText.setText(context.getString(R.string.menu_navview_documentos).toUpperCase());
                            break;
                        case "INCIDENCIAS":
                            holder.separatorText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_incidencia,0,0,0);
                            holder.separatorText.setText(context.getString(R.string.menu_navview_incidencias).toUpperCase());
                            break;
                        case "COBROS_PENDIENTES":
                            holder.separatorText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_cobro,0,0,0);
                            holder.separatorText.setText(context.getString(R.string.menu_navview_cobros).toUpperCase());
                            break;
                        case "CARGAS":
                            holder.separatorText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_carga,0,0,0);
                            holder.separatorText.setText(context.getString(R.string.menu_navview_cargas).toUpperCase());
                            break;
                        case "GASTOS":
                            holder.separatorText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_euro,0,0,0);
                            holder.separatorText.setText(context.getString(R.string.menu_navview_gastos).toUpperCase());
                            break;
                        case "ORDENES_TRABAJO":
                            holder.separatorText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_trabajo,0,0,0);
                            holder.separatorText.setText(context.getString(R.string.menu_navview_ordenes_trabajo).toUpperCase());
                            break;
                    }

                } else { // Elemento

                    holder.separatorLayout.setVisibility(View.GONE);
                    holder.elementLayout.setVisibility(View.VISIBLE);
                    // On element rows four int fields of the item are used as resource ids, and 0
                    // means none: the view becomes INVISIBLE and keeps its space, yet a fallback
                    // resource is still loaded into it. Here getItemCount is HistoryItem's method,
                    // not this adapter's.
                    holder.backgroundImage.setVisibility(item.getItemCount() != 0 ? View.VISIBLE : View.INVISIBLE);
                    // A non-zero value is resolved as a color resource and tints the image; with 0
                    // the tint comes from R.color.documento_sinenviar_background.
                    holder.backgroundImage.setColorFilter(ContextCompat.getColor(context, item.getItemCount() != 0 ? item.getItemCount() : R.color.documento_sinenviar_background));
                    holder.itemImage.setVisibility(item.getPageCount() != 0 ? View.VISIBLE : View.INVISIBLE);
                    holder.itemImage.setImageDrawable(ContextCompat.getDrawable(context, item.getPageCount() != 0 ? item.getPageCount() : R.drawable.img_doc_pedido));
                    holder.checkImage.setVisibility(item.getWidthDots() != 0 ? View.VISIBLE : View.INVISIBLE);
                    holder.checkImage.setImageDrawable(ContextCompat.getDrawable(context, item.getWidthDots() != 0 ? item.getWidthDots() : R.drawable.ic_info_albaran_entregado));
                    holder.originImage.setVisibility(item.getCopies() != 0 ? View.VISIBLE : View.INVISIBLE);
                    holder.originImage.setImageDrawable(ContextCompat.getDrawable(context, item.getCopies() != 0? item.getCopies() : R.drawable.img_documento_erp));

                    // A non-zero height value is used as a background drawable resource id for the
                    // whole element half; 0 falls back to the list selector drawable.
                    if (item.getHeightDots() != 0)
                        holder.elementLayout.setBackgroundResource(item.getHeightDots()); // Asignar color de fondo
                    else
                        holder.elementLayout.setBackgroundResource(R.drawable.selector_list_elemento_no_enviado);

                    holder.titleText.setVisibility(item.getLine1() != null ? View.VISIBLE : View.GONE);
                    holder.titleText.setText(item.getLine1() != null ? item.getLine1() : "" );
                    holder.subtitleText.setVisibility(item.getLine2() != null ? View.VISIBLE : View.GONE);
                    holder.subtitleText.setText(item.getLine2() != null ? item.getLine2() : "" );
                    holder.line1LeftText.setVisibility(item.getLine4() != null ? View.VISIBLE : View.GONE);
                    holder.line1LeftText.setText(item.getLine4() != null ? item.getLine4() : "" );
                    holder.line2LeftText.setVisibility(item.getLine5() != null ? View.VISIBLE : View.GONE);
                    holder.line2LeftText.setText(item.getLine5() != null ? item.getLine5() : "" );
                    holder.line3LeftText.setVisibility(item.getLine6() != null ? View.VISIBLE : View.GONE);
                    holder.line3LeftText.setText(item.getLine6() != null ? item.getLine6() : "" );
                    holder.line4LeftText.setVisibility(item.getLine7() != null ? View.VISIBLE : View.GONE);
                    holder.line4LeftText.setText(item.getLine7() != null ? item.getLine7() : "" );
                    holder.idText.setVisibility(item.getLine3() != null ? View.VISIBLE : View.GONE);
                    holder.idText.setText(item.getLine3() != null ? item.getLine3() : "" );
                    holder.line1RightText.setVisibility(item.getLine8() != null ? View.VISIBLE : View.GONE);
                    holder.line1RightText.setText(item.getLine8() != null ? item.getLine8() : "" );
                    holder.line2RightText.setVisibility(item.getLine9() != null ? View.VISIBLE : View.GONE);
                    holder.line2RightText.setText(item.getLine9() != null ? item.getLine9() : "" );
                    holder.line3RightText.setVisibility(item.getLine10() != null ? View.VISIBLE : View.GONE);
                    holder.line3RightText.setText(item.getLine10() != null ? item.getLine10() : "" );
                    holder.line4RightText.setVisibility(item.getLine11() != null ? View.VISIBLE : View.GONE);
                    holder.line4RightText.setText(item.getLine11() != null ? item.getLine11() : "" );

                    // The styled views are first reset to their layout defaults, then each section
                    // sets only the properties listed in its case. When editing a case, set every
                    // property that the other cases touch.
                    holder.resetStyles();
                    // These header strings must match the ones in the separator switch; an element
                    // whose header matches no case keeps the layout defaults that resetStyles
                    // restored. line1RightText and line4LeftText are not in styledTexts and are
                    // never restyled here.
                    switch (item.getHeader()) {

                        case "DOCUMENTOS":
                            holder.line1LeftText.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
                            holder.line1LeftText.setTypeface(null, Typeface.NORMAL);
                            holder.line1LeftText.setMaxLines(2);
                            holder.line2LeftText.setMaxLines(1);
                            holder.line2LeftText.setTextColor(ContextCompat.getColor(context, R.color.color_fecha));
                            holder.line2RightText.setTextColor(ContextCompat.getColor(context, R.color.color_importe_pendiente));
                            break;
                        case "CARGAS":
                            holder.line1LeftText.setTypeface(null, Typeface.NORMAL);
                            holder.line1LeftText.setMaxLines(1);
                            holder.line2LeftText.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
                            holder.line2LeftText.setMaxLines(1);
                            holder.line3LeftText.setTextColor(ContextCompat.getColor(context, R.color.color_fecha));
                            break;
                        case "COBROS_PENDIENTES":
                            holder.line1LeftText.setTypeface(null, Typeface.NORMAL);
                            holder.line1LeftText.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
                            holder.line1LeftText.setMaxLines(1);
                            holder.line2LeftText.setTypeface(null, Typeface.NORMAL);
                            holder.line2LeftText.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
                            holder.line2LeftText.setMaxLines(1);
                            holder.line3RightText.setTextColor(ContextCompat.getColor(context, R.color.color_importe_pendiente));
                            holder.line4RightText.setTextColor(ContextCompat.getColor(context, R.color.color_importe_pendiente));
                            break;
                        case "GASTOS":
                            holder.line1LeftText.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
                            holder.line1LeftText.setTypeface(null, Typeface.ITALIC);
                            holder.line1LeftText.setMaxLines(2);
                            holder.line2LeftText.setTextColor(ContextCompat.getColor(context, R.color.color_fecha));
                            holder.line2LeftText.setMaxLines(1);
                            holder.line2RightText.setTextColor(ContextCompat.getColor(context, R.color.color_importe_pendiente));
                            break;
                        case "ORDENES_TRABAJO":
                            holder.line1LeftText.setTextColor(ContextCompat.getColor(context, R.color.default_text_color));
                            holder.line1LeftText.setTypeface(null, Typeface.ITALIC);
                            holder.line1LeftText.setMaxLines(2);
                            holder.line2LeftText.setTextColor(ContextCompat.getColor(context, R.color.default_text_color));
                            holder.line2LeftText.setTypeface(null, Typeface.NORMAL);
                            holder.line2LeftText.setMaxLines(1);
                            holder.line2RightText.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                            holder.line3LeftText.setTextColor(ContextCompat.getColor(context, R.color.color_fecha));
                            holder.line3RightText.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                            break;
                        case "INCIDENCIAS":
                            holder.line1LeftText.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
                            holder.line1LeftText.setTypeface(null, Typeface.NORMAL);
                            holder.line1LeftText.setMaxLines(2);
                            holder.line2LeftText.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
                            holder.line2LeftText.setTypeface(null, Typeface.ITALIC);
                            // Only the INCIDENCIAS section lets line2LeftText wrap to two lines;
                            // every other section either sets it to one line or keeps the layout
                            // default.
                            holder.line2LeftText.setMaxLines(2);
                            holder.line3LeftText.setTextColor(ContextCompat.getColor(context, R.color.color_fecha));
                            break;
                        }
                    }
                }

        } catch (IndexOutOfBoundsException e) {
            // Logged in three places (stack trace, Crashlytics, app log) under the tag AdapMain;
            // binding of later rows goes on as normal.
            e.printStackTrace();
            LogReporter.recordCrashlyticsException(e);
            LogReporter.writeLogEntry(context, "AdapMain", "ERROR", "Error en adaptador de DOCUMENTOS: " + e.getMessage());
        }
    }

    @Override
    public MainItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The parent is passed so the row gets the right layout params, and attachToRoot is false
        // because RecyclerView attaches the view itself.
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_main, parent, false);

        return new MainItemViewHolder(itemLayoutView);
    }

    /**
     * Inner (non-static) class, so its click handlers read the adapter's current listener fields
     * at the moment of the click.
     */
    public class MainItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        final View separatorLayout;
        final View separatorView;
        final View elementLayout;
        final ImageView backgroundImage;
        final ImageView itemImage;
        final ImageView checkImage;
        final ImageView originImage;
        final TextView separatorText;
        final TextView titleText;
        final TextView subtitleText;
        final TextView line1LeftText;
        final TextView line2LeftText;
        final TextView line3LeftText;
        final TextView line4LeftText;
        final TextView idText;
        final TextView line1RightText;
        final TextView line2RightText;
        final TextView line3RightText;
        final TextView line4RightText;
        /**
         * styledTexts, defaultColors, defaultTypefaces and defaultMaxLines are parallel arrays:
         * index i in each refers to the same TextView.
         */
        final TextView[] styledTexts;
        final ColorStateList[] defaultColors;
        final Typeface[] defaultTypefaces;
        final int[] defaultMaxLines;

        MainItemViewHolder(View itemLayoutView) {

            super(itemLayoutView);

            separatorLayout = itemLayoutView.findViewById(R.id.lytMainItemSeparator);
            separatorView = itemLayoutView.findViewById(R.id.vwMainItemSeparator);
            elementLayout = itemLayoutView.findViewById(R.id.lytMainItemElement);
            backgroundImage = itemLayoutView.findViewById(R.id.imgMainItemBackground);
            itemImage = itemLayoutView.findViewById(R.id.imgMainItem);
            checkImage = itemLayoutView.findViewById(R.id.imgMainItemCheck);
            originImage = itemLayoutView.findViewById(R.id.imgMainItemOrigen);
            separatorText = itemLayoutView.findViewById(R.id.tvMainItemSeparator);
            titleText = itemLayoutView.findViewById(R.id.tvMainItemTitle);
            subtitleText = itemLayoutView.findViewById(R.id.tvMainItemSubtitle);
            line1LeftText = itemLayoutView.findViewById(R.id.tvMainItemLine1Izq);
            line2LeftText = itemLayoutView.findViewById(R.id.tvMainItemLine2Izq);
            line3LeftText = itemLayoutView.findViewById(R.id.tvMainItemLine3Izq);
            line4LeftText = itemLayoutView.findViewById(R.id.tvMainItemLine4Izq);
            idText = itemLayoutView.findViewById(R.id.tvMainItemID);
            line1RightText = itemLayoutView.findViewById(R.id.tvMainItemLine1Der);
            line2RightText = itemLayoutView.findViewById(R.id.tvMainItemLine2Der);
            line3RightText = itemLayoutView.findViewById(R.id.tvMainItemLine3Der);
            line4RightText = itemLayoutView.findViewById(R.id.tvMainItemLine4Der);

            // The snapshot is taken once, straight after inflation and before any bind changes
            // styles, so resetStyles restores the layout's own values; taking it later would save
            // a previous section's styling as the default.
            styledTexts = new TextView[]{line1LeftText, line2LeftText, line3LeftText, line2RightText, line3RightText, line4RightText};
            defaultColors = new ColorStateList[styledTexts.length];
            defaultTypefaces = new Typeface[styledTexts.length];
            defaultMaxLines = new int[styledTexts.length];
            for (int i = 0; i < styledTexts.length; i++) {
                defaultColors[i] = styledTexts[i].getTextColors();
                defaultTypefaces[i] = styledTexts[i].getTypeface();
                defaultMaxLines[i] = styledTexts[i].getMaxLines();
            }

            // Listeners go on the whole row, so a tap anywhere on either half counts as a click.
            itemLayoutView.setOnClickListener(this);
            itemLayoutView.setOnLongClickListener(this);
        }

        private void resetStyles() {
            for (int i = 0; i < styledTexts.length; i++) {
                styledTexts[i].setTextColor(defaultColors[i]);
                styledTexts[i].setTypeface(defaultTypefaces[i]);
                // A negative snapshot means the limit was not stored as a line count, so it is
                // left unchanged rather than passed to setMaxLines.
                if (defaultMaxLines[i] >= 0)
                    styledTexts[i].setMaxLines(defaultMaxLines[i]);
            }
        }

        @Override
        public void onClick(View view) {

            if (itemClickListener != null) {
                // getAdapterPosition is read at click time, so the position stays correct after
                // items move, but it can be NO_POSITION.
                itemClickListener.onItemClick(view, getAdapterPosition());
            }

        }

        @Override
        public boolean onLongClick(View view) {

            if (itemLongClickListener != null) {
                itemLongClickListener.onItemLongClick(view, getAdapterPosition());
            }
            // Returning true consumes the long press, so no ordinary click is also reported for
            // the same gesture.
            return true;
        }

    }

}

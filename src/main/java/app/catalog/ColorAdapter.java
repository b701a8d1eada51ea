/*
 * Binds a list of ArticleColor items to grid cells that show each colour's code and description,
 * shading the cell at selectedPosition. The selection is held only as an index.
 * setSelectedPosition and setSelected change it but do not redraw, so the caller must call
 * notifyDataSetChanged for the highlight to move. isEnabled returns the editable flag for every
 * position.
 */
package app.catalog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.List;

import app.document.model.ArticleColor;
import es.brasalor.mobile.R;

/**
 * Grid of an article's colours: code and description, the chosen one highlighted. When the line
 * is not editable no colour can be chosen.
 */
public class ColorAdapter extends ArrayAdapter<ArticleColor> {

    /**
     * Index of the highlighted cell. A value outside 0..count-1, such as -1, matches no cell, so
     * nothing is shaded.
     */
    private int selectedPosition;
    private final boolean editable;

    public ColorAdapter(Context context, List<ArticleColor> colors, int selectedPosition, boolean editable) {
        super(context, R.layout.griditem_color, colors);
        this.selectedPosition = selectedPosition;
        this.editable = editable;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public void setSelected(int position) {
        setSelectedPosition(position);
    }

    /**
     * Gives the same answer for every position, so a non-editable grid marks all its cells as not
     * selectable.
     */
    @Override
    public boolean isEnabled(int position) {
        return editable;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Reuses a recycled cell when one is passed in. The background is set on every call, so a
        // reused cell that was shaded is reset to transparent.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.griditem_color, parent, false);
        ArticleColor color = getItem(position);
        ((TextView) view.findViewById(R.id.tvColorCodigo)).setText(color.getCode());
        ((TextView) view.findViewById(R.id.tvColorDescripcion)).setText(color.getDescription());
        view.setBackgroundColor(ContextCompat.getColor(getContext(),
                position == selectedPosition ? R.color.color_seleccionado : android.R.color.transparent));
        return view;
    }
}

/*
 * Binds SizeVariant items to the colour grid's cell layout, writing each description into the code
 * TextView and shading the cell at selectedPosition. Changing the index does not redraw; the
 * caller must call notifyDataSetChanged. With no isEnabled override, every cell is selectable.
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

import app.document.model.SizeVariant;
import es.brasalor.mobile.R;

/**
 * Grid of an article's sizes for the chosen colour, the chosen one highlighted; the grid cell is
 * the colour grid's.
 */
public class SizeAdapter extends ArrayAdapter<SizeVariant> {

    /**
     * Index of the shaded cell. An index that matches no position leaves every cell transparent.
     */
    private int selectedPosition;

    public SizeAdapter(Context context, List<SizeVariant> sizes, int selectedPosition) {
        super(context, R.layout.griditem_color, sizes);
        this.selectedPosition = selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Only the code TextView is written. The layout's description TextView keeps whatever text
        // it was inflated with.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.griditem_color, parent, false);
        ((TextView) view.findViewById(R.id.tvColorCodigo)).setText(getItem(position).getDescription());
        // Set on every bind so that a recycled, previously shaded cell is cleared.
        view.setBackgroundColor(ContextCompat.getColor(getContext(),
                position == selectedPosition ? R.color.color_seleccionado : android.R.color.transparent));
        return view;
    }
}

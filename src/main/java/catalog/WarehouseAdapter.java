/*
 * Spinner adapter over Warehouse objects. The closed spinner and its drop-down rows both reuse the
 * platform single-line layouts, and showName replaces their text with the warehouse name.
 */
package catalog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import app.document.model.Warehouse;

/**
 * Warehouses offered by the stock screen's spinner, shown by name.
 */
public class WarehouseAdapter extends ArrayAdapter<Warehouse> {

    public WarehouseAdapter(List<Warehouse> warehouses, Context context) {
        super(context, android.R.layout.simple_spinner_item, warehouses);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return showName(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return showName(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * Overwrites the text that ArrayAdapter set from toString(), so toString() plays no part in
     * what is shown; the cast relies on both layouts being a bare TextView.
     */
    private View showName(View view, int position) {
        ((TextView) view).setText(getItem(position).getName());
        return view;
    }
}

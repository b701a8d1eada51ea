/*
 * Backs a grid of size cells for one load line, over a list of size details shared with the
 * caller, since the setters write straight into those objects. Position 0 is a header cell with no
 * item, and every later position p maps to detail p - 1. getView shows either the header labels or
 * a detail's description and quantities, and paints the cell whose position equals selected.
 * setSelected and setColor only change fields, so the change shows on the next getView call.
 */
package sizes;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.cargo.CargoLineSize;
import app.util.NumberFormatter;
import es.brasalor.mobile.R;

/**
 * Grid of the sizes of a load line: cell 0 is the heading, cell i holds the size of detail i - 1
 * with its boxes (in box mode) and units. The selected cell is highlighted.
 */
public class SizeAdapter extends BaseAdapter {

	private final Context context;
	private final List<CargoLineSize> details;
	private final int catalogId;
	private final boolean boxMode, sizePrices, onlyStock;
	private String color;
	/**
	 * Grid position of the highlighted cell, not a list index; getView compares it with position,
	 * so 0 would paint the header.
	 */
	private int selected;

	public SizeAdapter(Context context, List<CargoLineSize> details, int catalogId, String color, int selected,
			boolean boxMode, boolean sizePrices, boolean onlyStock) {
		this.context = context;
		this.details = details;
		this.catalogId = catalogId;
		this.color = color;
		this.selected = selected;
		this.boxMode = boxMode;
		this.sizePrices = sizePrices;
		this.onlyStock = onlyStock;
	}

	@Override
	public int getCount() {
		// One extra cell for the header: 3 details give 4 cells, and an empty list still gives the
		// header alone.
		return details.size() + 1;
	}

	@Override
	public CargoLineSize getItem(int position) {
		// Position 0 yields null and position 3 reads details.get(2); a position past the list
		// throws from the list.
		return position == 0 ? null : details.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// The header cell can't be clicked or selected in the grid.
		return position > 0;
	}

	/**
	 * Callers must pass a position of 1 or more; getItem(0) is null, so this and the setters below
	 * would throw a NullPointerException on the header.
	 */
	public String getSizeCode(int position) {
		return getItem(position).getDescription();
	}

	/**
	 * Writes into the shared detail object, so the caller's list sees the new boxes and the units
	 * stored as the minimum value.
	 */
	public void setBoxesAndUnits(int position, double boxes, float units) {
		getItem(position).setBoxes(boxes);
		getItem(position).setMinValue(units);
	}

	public void setUnits(int position, float units) {
		getItem(position).setMinValue(units);
	}

	public void setPrice(int position, float price) {
		getItem(position).setPrice(price);
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setSelected(int position) {
		this.selected = position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled cell when the grid offers one; otherwise it inflates the layout
		// without attaching it to the parent, which adds it itself.
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.griditem_talla_carga, parent, false);
		TextView name = view.findViewById(R.id.tvTallaCargaNombre);
		TextView quantity = view.findViewById(R.id.tvTallaCargaCantidad);
		CargoLineSize item = getItem(position);
		if (item == null) {
			name.setText(R.string.label_talla);
			quantity.setText(boxMode ? R.string.label_cajas_unidades : R.string.label_unidades);
		} else {
			name.setText(item.getDescription());
			// Units are formatted to 2 decimals; in box mode the cell reads the boxes, then " / ",
			// then the units.
			String units = NumberFormatter.formatFloatDecimal(item.getQuantity(), 2, true);
			quantity.setText(boxMode ? NumberFormatter.formatDoubleDecimal(item.getBoxes(), 2, true) + " / " + units : units);
		}
		// The background is set on every call, not only for the selected cell, because a recycled
		// view keeps the colour of the cell it last showed.
		view.setBackgroundColor(position == selected ? Color.parseColor("#BBDEFB") : Color.TRANSPARENT);
		return view;
	}
}

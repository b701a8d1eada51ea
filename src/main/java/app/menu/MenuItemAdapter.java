/*
 * Shows a list of MenuOption entries in a RecyclerView, one MaterialButton per entry, with the
 * entry's title, id and icon set on the button. The constructor copies the caller's list twice,
 * into items and allItems, and both counts read items. Clicks go to OnMenuItemClickListener, but
 * only for rows whose holder was built while a listener was already set.
 */
package app.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import es.brasalor.mobile.R;
import app.log.LogReporter;

import java.util.ArrayList;
import java.util.List;

public class MenuItemAdapter extends RecyclerView.Adapter<MenuItemAdapter.MenuItemHolder> {

	/**
	 * A value of 0 selects the default grid item layout.
	 */
	private final int layoutResId;
	private final List<MenuOption> allItems;
	private List<MenuOption> items;

	private final Context context;

	private OnMenuItemClickListener itemClickListener;

	/**
	 * Both lists are new ArrayLists, so later changes to the caller's list do not reach the
	 * adapter.
	 */
	public MenuItemAdapter(final Context context, final List<MenuOption> items, final int layoutResId) {
		this.context = context;
		this.items = new ArrayList<>();
		this.items.addAll(items);

		this.allItems = new ArrayList<>();
		this.allItems.addAll(items);
		this.layoutResId = layoutResId;
	}

	public interface OnMenuItemClickListener {
		public void onItemClick(View view, int position);
	}

	public void setOnItemClickListener(OnMenuItemClickListener listener) {
		this.itemClickListener = listener;
	}

	public int getCount() {
		if (items != null) {
			return items.size();
		}
		return 0;
	}

	/**
	 * If position is past the end of items, the error is logged and the row is left unbound
	 * instead of crashing.
	 */
	@Override
	public void onBindViewHolder(final MenuItemHolder holder, final int position) {
		try {
			MenuOption item = items.get(position);
			if (item != null) {
				holder.button.setText(item.getTitle());
				// The button's id becomes the option's id. The holder looks up the button only
				// once, in its constructor, so later binds are not affected.
				holder.button.setId(item.getId());
				holder.button.setIcon(ContextCompat.getDrawable(context, item.getIconRes()));
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			LogReporter.recordCrashlyticsException(e);
			LogReporter.writeLogEntry(context, "AdapMenuItem", "ERROR", "Error en adaptador de MENU ITEM: " + e.getMessage());
		}
	}

	@Override
	public MenuItemHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final View view = layoutResId == 0 ?
				LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_menu_grid, parent, false)
				: LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
		return new MenuItemAdapter.MenuItemHolder(view);
	}

	@Override
	public int getItemCount() {
		return this.items.size();
	}

	public class MenuItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		final MaterialButton button;

		public MenuItemHolder(final View view) {
			super(view);
			this.button = (MaterialButton) view.findViewById(R.id.btnItemMenu);

			// The listener is checked only when the holder is built. Holders built before
			// setOnItemClickListener stay unclickable.
			if (itemClickListener != null) {
				view.setOnClickListener(this);
			}
		}

		@Override
		public void onClick(View v) {
			if (itemClickListener != null) {
				// getAdapterPosition can return -1 (NO_POSITION) while a row is being removed, and
				// that value is passed on unchanged.
				itemClickListener.onItemClick(v, getAdapterPosition());
			}
		}
	}
}

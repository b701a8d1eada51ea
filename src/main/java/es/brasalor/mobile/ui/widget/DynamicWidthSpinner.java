/*
 * Makes a spinner's closed view always show the view of the currently selected item, so its
 * measured width follows the selection and not the widest item. setAdapter wraps any non-null
 * adapter in SelectedPositionAdapter. That wrapper forwards every SpinnerAdapter call to the
 * wrapped adapter, except getView, which swaps in the spinner's selected position for the
 * requested one. Drop-down rows still come from getDropDownView with their own positions.
 */
package es.brasalor.mobile.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

public class DynamicWidthSpinner extends AppCompatSpinner {
    /**
     * It is an inner, non-static class so that getView can read the enclosing spinner's selected
     * position. Every other method delegates to the wrapped adapter without change.
     */
    public final class SelectedPositionAdapter implements SpinnerAdapter {
        private final SpinnerAdapter adapter;

        public SelectedPositionAdapter(final SpinnerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return this.adapter.getCount();
        }

        @Override
        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
            return this.adapter.getDropDownView(position, convertView, parent);
        }

        @Override
        public Object getItem(final int position) {
            return this.adapter.getItem(position);
        }

        @Override
        public long getItemId(final int position) {
            return this.adapter.getItemId(position);
        }

        @Override
        public int getItemViewType(final int position) {
            return this.adapter.getItemViewType(position);
        }

        // Always renders the selected item, so the spinner's width follows the current selection.
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            return this.adapter.getView(DynamicWidthSpinner.this.getSelectedItemPosition(), convertView, parent);
        }

        @Override
        public int getViewTypeCount() {
            return this.adapter.getViewTypeCount();
        }

        @Override
        public boolean hasStableIds() {
            return this.adapter.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            return this.adapter.isEmpty();
        }

        @Override
        public void registerDataSetObserver(final DataSetObserver observer) {
            // Observers are registered on the wrapped adapter, so its data-set changes reach the
            // spinner directly.
            this.adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(final DataSetObserver observer) {
            this.adapter.unregisterDataSetObserver(observer);
        }
    }

    /**
     * Only the constructor that takes an attribute set is provided, so the view is built from a
     * layout or with explicit attributes.
     */
    public DynamicWidthSpinner(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(final SpinnerAdapter adapter) {
        // Null is passed through unwrapped, which clears the adapter just as the base spinner
        // does.
        super.setAdapter(adapter != null ? new SelectedPositionAdapter(adapter) : null);
    }
}

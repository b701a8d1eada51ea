/*
 * Shows one row per cursor row in the platform one-line list item, filled from column 1. The
 * adapter reads from whatever cursor it holds.
 */
package app.catalog;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

/**
 * Suggestions of the catalogue's search box: the saved searches, whose text is column 1 of the
 * cursor.
 */
public class SuggestionAdapter extends CursorAdapter {

    public SuggestionAdapter(Context context, Cursor cursor) {
        // Flags 0 registers no content observer, so new rows appear only after the cursor is
        // swapped or changed.
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    /**
     * Reads column 1 by position, so the cursor must have at least two columns.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view).setText(cursor.getString(1));
    }
}

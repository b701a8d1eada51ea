/*
 * Holds the views of the article stock screen, found once at bind time. inflate creates the layout
 * without a parent, so the caller must set getRoot() as content. bind resolves the toolbar and
 * hands the included content view to ContentArticuloStockBinding.
 */
package es.brasalor.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import es.brasalor.mobile.R;

/**
 * View binding of layout act_articulo_stock (the stock screen of an article): its toolbar and
 * the included content.
 */
public final class ActArticuloStockBinding {

    private final LinearLayout rootView;
    public final Toolbar toolbar;
    public final ContentArticuloStockBinding content;

    private ActArticuloStockBinding(LinearLayout rootView, Toolbar toolbar, ContentArticuloStockBinding content) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.content = content;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActArticuloStockBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.act_articulo_stock, null, false));
    }

    public static ActArticuloStockBinding bind(View view) {
        // Both casts assume that the layout's top view and the included content view are
        // LinearLayouts.
        return new ActArticuloStockBinding((LinearLayout) view, view.findViewById(R.id.toolbar),
                ContentArticuloStockBinding.bind(view.findViewById(R.id.content)));
    }
}

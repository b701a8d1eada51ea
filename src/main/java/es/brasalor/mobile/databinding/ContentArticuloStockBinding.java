/*
 * Resolves every view of the stock content once, searching under the given LinearLayout; the
 * parent binding calls bind with the included view it found by id content. The fields are public
 * and final, so callers read them directly. An id absent from the layout leaves its field null and
 * raises no error.
 */
package es.brasalor.mobile.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import es.brasalor.mobile.R;

/**
 * View binding of layout content_articulo_stock, included by act_articulo_stock with id content.
 */
public final class ContentArticuloStockBinding {

    private final LinearLayout rootView;
    public final Spinner almacenSpinner;
    public final TableLayout headerContainer;
    public final TableLayout tableContainer;
    public final LinearLayout loadingLayout;
    public final LinearLayout resultsLayout;
    /**
     * findViewById searches the whole subtree and returns the first match, so these ids must not
     * repeat anywhere in the layout, wherever the rows sit.
     */
    public final TableRow rowCajas;
    public final TableRow rowUnidades;
    public final TableRow rowTotal;
    public final TextView stockActual;
    public final TextView stockReservado;
    public final TextView stockPendiente;
    public final TextView stockDisponible;

    private ContentArticuloStockBinding(LinearLayout rootView) {
        this.rootView = rootView;
        almacenSpinner = rootView.findViewById(R.id.almacenSpinner);
        headerContainer = rootView.findViewById(R.id.headerContainer);
        tableContainer = rootView.findViewById(R.id.tableContainer);
        loadingLayout = rootView.findViewById(R.id.loadingLayout);
        resultsLayout = rootView.findViewById(R.id.resultsLayout);
        rowCajas = rootView.findViewById(R.id.rowCajas);
        rowUnidades = rootView.findViewById(R.id.rowUnidades);
        rowTotal = rootView.findViewById(R.id.rowTotal);
        stockActual = rootView.findViewById(R.id.stockActual);
        stockReservado = rootView.findViewById(R.id.stockReservado);
        stockPendiente = rootView.findViewById(R.id.stockPendiente);
        stockDisponible = rootView.findViewById(R.id.stockDisponible);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ContentArticuloStockBinding bind(View view) {
        // Throws ClassCastException unless the view is a LinearLayout; a null view passes the cast
        // and then fails at the first lookup.
        return new ContentArticuloStockBinding((LinearLayout) view);
    }
}

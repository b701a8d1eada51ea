/*
 * Feeds a grid of document lines in which row 0 is a header and every later row shows one line's
 * size label, quantity, optional boxes and price, and its stock. getView reads the stock record
 * and size label for each data row from the database, picks the stock figure named by the
 * stock-display setting, and greys out rows with no stock when stock checking is on. isEnabled
 * repeats the same stock lookup so that rows shown as out of stock cannot be picked. isEnabled
 * reads the database field that getView assigns, so getView must have run first. The setters edit
 * the copied line list in place and take adapter positions, which count the header.
 */
package app.dalrania;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.database.DatabaseFacade;
import app.document.DocumentItem;
import app.document.model.SizeVariant;
import app.document.model.StockInfo;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.LocaleUtils;
import app.util.NumberFormatter;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * CUSTOM ARRAY ADAPTER FOR CUSTOM GRIDVIEW
 */
public class DocumentLineAdapter extends ArrayAdapter<DocumentItem> {
    private final Context context;
    /**
     * Own copy of the lines with an empty header item at index 0, so every position here is one
     * more than the same line's index in the list passed in.
     */
    private final List<DocumentItem> lines;
    private final int documentId;
    private final boolean showBoxes;
    private final boolean showPrice;
    private final boolean checkStock;

    private final AppSettings prefs;
    /**
     * Set again on each getView call and then reused by isEnabled.
     */
    private DatabaseFacade db;
    /**
     * Adapter position drawn with the selected border; it counts the header row, so the first real
     * line is 1.
     */
    private int selectedPosition;
    /**
     * Passed with the document id and line weight to both database lookups; setFilter changes it
     * for later draws and isEnabled checks.
     */
    private String filter;
    /**
     * Passed to the stock lookup; getView overwrites it with 0 when the default stock setting is
     * "total", and because it is a field the 0 stays for isEnabled and every later row.
     */
    private int salesType;

    public DocumentLineAdapter(Context context, List<DocumentItem> docLineas, int documentId, String filter, int selectedPosition, boolean showBoxes, boolean showPrice, boolean checkStock, int salesType) {
        super(context, R.layout.griditem_linea_detalle, docLineas);
        this.context = context;
        prefs = AppSettings.getInstance(context);

        // The header goes into the copy, not the caller's list, while the base class still holds
        // docLineas; getCount and getItem read the copy so the header row is counted and returned.
        this.lines = new ArrayList<>(docLineas);
        this.lines.add(0, new DocumentItem());  // Headings
        this.filter = filter;
        this.documentId = documentId;
        this.selectedPosition = selectedPosition;
        this.showBoxes = showBoxes;
        this.showPrice = showPrice;
        this.checkStock = checkStock;
        this.salesType = salesType;
    }

    /**
     * Position 0 returns the label of the empty header item.
     */
    public String getCodeAt(int position) {
        return lines.get(position).getLabel();
    }

    @Override
    public DocumentItem getItem(int position) {
        return lines.get(position);
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * Boxes go to the mean field and quantity to the minimum value field, which getView shows in
     * the boxes and quantity columns.
     */
    public void setLineValues(int position, double cajas, float cantidad) {
        lines.get(position).setMean(cajas);
        lines.get(position).setMinValue(cantidad);
    }

    /**
     * The price is kept in the maximum value field, which the price column shows.
     */
    public void setPrice(int position, float precio) {
        lines.get(position).setMaxValue(precio);
    }

    public void setQuantity(int position, float cantidad) {
        lines.get(position).setMinValue(cantidad);
    }

    @Override
    public int getCount() {
        // One more than the caller's list because of the header item.
        return this.lines.size();
    }

    @Override
    public View getView(int position, View cell, ViewGroup parent) {
        db = DatabaseFacade.getInstance(getContext());

        LineViewHolder holder = null;
        View gridView = cell;

        // A new cell is inflated and its child views cached in a holder on its tag; a recycled
        // cell reuses that holder, so text, colours and borders set below can carry over from the
        // row it last showed.
        if (cell == null) {
            gridView = LayoutInflater.from(this.context).inflate(R.layout.griditem_linea_detalle, parent, false);

            holder = new LineViewHolder();
            holder.sizeView = gridView.findViewById(R.id.tvLineaDetalleTalla);
            holder.boxesView = gridView.findViewById(R.id.tvLineaDetalleCajas);
            holder.quantityView = gridView.findViewById(R.id.tvLineaDetalleCantidad);
            holder.priceView = gridView.findViewById(R.id.tvLineaDetallePrecio);
            holder.stockView = gridView.findViewById(R.id.tvLineaDetalleStock);
            holder.boxesLayout = gridView.findViewById(R.id.lytLineaDetalleCajas);
            holder.priceLayout = gridView.findViewById(R.id.lytLineaDetallePrecio);
            gridView.setTag(holder);
        } else {
            holder = (LineViewHolder) cell.getTag();
        }

        StockInfo stockMin;
        SizeVariant sizeLabel;

        // Position 0 is the header row and takes the else branch at the end.
        if (position != 0) {
            try {
                DocumentItem docLinea = lines.get(position);
                if (docLinea != null) {

                    // A "total" default switches the stock lookup to sales type 0 for this and
                    // every later call.
                    if (prefs.getDefaultStockValue().equals("total"))
                        salesType = 0;
                    // Get stock data
                    db.open();
                    // Both lookups use the same document, filter and line weight, and the
                    // connection is closed before any view is touched.
                    stockMin = db.findGroup(documentId, filter, docLinea.getWeight(), salesType);
                    sizeLabel = db.findLabel(documentId, filter, docLinea.getWeight());
                    db.close();

                    holder.sizeView.setText(sizeLabel.getDescription());
                    // Quantity comes from the minimum value field, rounded to the company's
                    // quantity decimals.
                    holder.quantityView.setText(NumberFormatter.formatFloatDecimal(docLinea.getMinValue(), prefs.getCompanyQuantityDecimals(), true));

                    if (showPrice) {
                        // The price column shows the maximum value field with the company's price
                        // decimals, placed inside the currency format string.
                        holder.priceView.setText(String.format(LocaleUtils.getLocale(),
                                context.getString(R.string.format_importe_euros),
                                NumberFormatter.formatFloatDecimal(docLinea.getMaxValue(), prefs.getCompanyPriceDecimals(), true)));
                        holder.priceLayout.setVisibility(View.VISIBLE);
                    }
                    if (showBoxes) {
                        // Boxes come from the mean field, narrowed to float before formatting.
                        holder.boxesView.setText(NumberFormatter.formatFloatDecimal((float) docLinea.getMean(), prefs.getCompanyQuantityDecimals(), true));
                        holder.boxesLayout.setVisibility(View.VISIBLE);
                    }

                    // Marcar línea para actualización
                    if (position == selectedPosition) {
                        // setForeground on a plain View exists from API 23 (M); older devices get
                        // the border as the background instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            gridView.setForeground(ContextCompat.getDrawable(this.context, R.drawable.border_imageview_selected));
                        else
                            gridView.setBackgroundResource(R.drawable.border_imageview_selected);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            gridView.setForeground(ContextCompat.getDrawable(this.context, R.drawable.border_imageview));
                        else
                            gridView.setBackgroundResource(R.drawable.border_imageview);
                    }

                    // Without a stock record the row skips the stock colouring and background
                    // reset and shows 0.
                    if (stockMin != null) {
                        float stock = 0;
                        // The setting picks the figure: "disponible_sincompras" uses availability
                        // without purchases, "disponible" uses availability, anything else the raw
                        // stock.
                        String stockDisplayed = prefs.getStockDisplay();
                        switch (stockDisplayed) {
                            case "disponible_sincompras":
                                stock = stockMin.getAvailableWithoutPurchases();
                                break;
                            case "disponible":
                                stock = stockMin.getAvailable();
                                break;
                            default:
                                stock = stockMin.getStock();
                                break;
                        }
                        // Zero or negative stock is drawn in the alert text colour.
                        holder.stockView.setTextColor(ContextCompat.getColor(context,
                                stock <= 0 ? R.color.colorAlertText : R.color.default_text_color));
                        if (showBoxes) {
                            // Stock is split into whole boxes of getDeviation units plus leftover
                            // pieces: stock 25 with 12 per box gives 2 boxes and 1 piece, shown as
                            // "2C / 1P", while stock 24 gives "2C".
                            double cajas = (double) stock / docLinea.getDeviation();
                            double piezas = (double) stock % docLinea.getDeviation();
                            int iCajas = (int) cajas;
                            // The remainder is rounded, so 0.4 of a piece shows as no pieces and
                            // only the boxes are printed.
                            int iPiezas = (int) Math.round(piezas);

                            String stockText;
                            if (iPiezas == 0)
                                stockText = iCajas + "C";
                            else
                                stockText = iCajas + "C / " + iPiezas + "P";
                            holder.stockView.setText(stockText);
                        } else
                            holder.stockView.setText(fractionPart(stock) == 0 ? Integer.toString(Math.round(stock)) : Float.toString(stock));
                        // With stock checking on, out-of-stock rows get the secondary background
                        // on every shown cell and the disabled border, replacing the border set
                        // above; other rows have backgrounds reset to transparent to undo
                        // colouring left by a recycled cell.
                        if (this.checkStock) {
                            if (stock <= 0) {
                                holder.sizeView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackgroundContainerSecondary));
                                holder.quantityView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackgroundContainerSecondary));
                                holder.stockView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackgroundContainerSecondary));
                                if (showPrice)
                                    holder.priceView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackgroundContainerSecondary));
                                if (showBoxes)
                                    holder.boxesView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackgroundContainerSecondary));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    gridView.setForeground(ContextCompat.getDrawable(this.context, R.drawable.border_imageview_disabled));
                                else
                                    gridView.setBackgroundResource(R.drawable.border_imageview_disabled);
                            } else {
                                clearCellBackgrounds(holder);
                            }
                        } else {
                            clearCellBackgrounds(holder);
                        }
                    } else {
                        holder.stockView.setText("0");
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                // Only an out-of-range index is caught; it is printed, reported and written to the
                // app log, and the cell is returned as it stands.
                e.printStackTrace();
                LogReporter.recordCrashlyticsException(e);
                LogReporter.writeLogEntry(this.context, "AdapDocumentoLineaDetalle", "ERROR", "Error en adaptador de DOCUMENTO DETALLES: " + e.getMessage());
            }
        } else {
            // First position = H E A D E R
            if (showBoxes) {
                // The header shows the optional columns with the secondary background and the
                // disabled border, and its size cell carries the company's size caption in place
                // of a label.
                holder.boxesLayout.setVisibility(View.VISIBLE);
                holder.boxesView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackgroundContainerSecondary));
            }
            if (showPrice) {
                holder.priceLayout.setVisibility(View.VISIBLE);
                holder.priceView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackgroundContainerSecondary));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                gridView.setForeground(ContextCompat.getDrawable(this.context, R.drawable.border_imageview_disabled));
            else
                gridView.setBackgroundResource(R.drawable.border_imageview_disabled);

            holder.sizeView.setText(prefs.getCompanySizeDesc());
            holder.sizeView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackgroundContainerSecondary));
            holder.quantityView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackgroundContainerSecondary));
            holder.stockView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackgroundContainerSecondary));
        }

        return gridView;
    }

    public void setSelectedPosition(int row) {
        this.selectedPosition = row;
    }

    /**
     * The header is never enabled; without stock checking every other row is; with it a row is
     * enabled only when its stock record exists and the chosen figure is above zero, the same
     * figure getView uses to grey rows.
     */
    @Override
    public boolean isEnabled(int i) {
        if (i == 0)
            return false;
        if (this.checkStock) {
            db.open();
            // Index i into the copy matches getView's position, header included.
            StockInfo stockMin = db.findGroup(this.documentId, this.filter, this.lines.get(i).getWeight(), this.salesType);
            db.close();
            if (stockMin != null) {
                float stock;
                String stockDisplayed = prefs.getStockDisplay();
                switch (stockDisplayed) {
                    case "disponible_sincompras":
                        stock = stockMin.getAvailableWithoutPurchases();
                        break;
                    case "disponible":
                        stock = stockMin.getAvailable();
                        break;
                    default:
                        stock = stockMin.getStock();
                        break;
                }
                return stock > 0;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Resets every cell's background, price and boxes included whether shown or not.
     */
    private void clearCellBackgrounds(LineViewHolder holder) {
        holder.sizeView.setBackgroundColor(Color.TRANSPARENT);
        holder.quantityView.setBackgroundColor(Color.TRANSPARENT);
        holder.stockView.setBackgroundColor(Color.TRANSPARENT);
        holder.priceView.setBackgroundColor(Color.TRANSPARENT);
        holder.boxesView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Returns the part after the decimal point with the sign of the number: 3.25 gives 0.25, -2.5
     * gives -0.5, so only whole values give 0.
     */
    private float fractionPart(float number) {
        int whole = (int) number;
        return number - whole;
    }

    // HOLDER CLASS FOR THE VIEWS THAT SHOULD BE USED MULTIPLE TIMES IN THE CUSTOM VIEW
    static class LineViewHolder {
        /**
         * Views looked up once per inflated cell and kept on its tag.
         */
        TextView sizeView;
        TextView boxesView;
        TextView quantityView;
        TextView priceView;
        TextView stockView;
        LinearLayout boxesLayout;
        LinearLayout priceLayout;
    }
}

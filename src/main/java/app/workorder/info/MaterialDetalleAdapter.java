package app.workorder.info;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.database.DatabaseFacade;
import app.document.model.SizeVariant;
import app.document.model.StockInfo;
import app.jobs.ServiceMaterialItem;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.LocaleUtils;
import app.util.NumberFormatter;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.List;

/***
 *
 * Adaptador para el contenido de la lista de líneas de detalle de una posición
 *
 */
public class MaterialDetalleAdapter extends ArrayAdapter<ServiceMaterialItem> {

    /**
     * Row 0 is a blank header entry added in the constructor, so every position in this adapter is
     * one more than the index in the caller's list.
     */
    private final List<ServiceMaterialItem> items;   //colección de elementos con los detalles de las posiciones
    private final Context context;              //contexto que crea el adaptador
    private int tipo;                           //tipo de artículo que representa el adaptador
    private int selectedPosition;               //posición de la fila seleccionada
    private boolean mostrarCajas;               //indica si hay que mostrar datos logísticos de cajas/palets o prendas
    private boolean mostrarStock;               //indica si hay que habilitar las posiciones con stock para su selección
    private boolean mostrarPrecio;              //indica si hay que mostrar el precio del material
    /**
     * Passed to findGroup as the stock query value. getView overwrites it with 0 when the default
     * stock preference is "total".
     */
    private int cajasPorCaja;                   //valor con el que se consulta el stock del artículo
    private DatabaseFacade database;
    private final AppSettings preferences;
    private String searchKey;


    /***
     * Crea una instancia del adaptador
     * @param items colección de datos de las líneas de detalle de la posición
     * @param tipo tipo de material a mostrar en el adaptador
     */
    public MaterialDetalleAdapter(@NonNull Context context, @NonNull List<ServiceMaterialItem> items, int tipo, String searchKey, int selectedPosition, boolean mostrarCajas, boolean mostrarPrecio, boolean mostrarStock, int cajasPorCaja) {
        // The caller's list goes to ArrayAdapter, but rows come from the copy below. ArrayAdapter
        // methods not overridden here, such as add or remove, change the caller's list and not the
        // rows shown.
        super(context, R.layout.griditem_linea_detalle, items);
        this.context = context;
        this.preferences = AppSettings.getInstance(context);
        this.items = new ArrayList<>(items);
        // Example: three segments give getCount() 4, with segment 0 at row 1 and the header at row
        // 0.
        this.items.add(0, new ServiceMaterialItem()); //añade un primer elemento al vector que contendrá los datos de cabecera
        this.searchKey = searchKey;
        this.tipo = tipo;
        this.selectedPosition = selectedPosition;
        this.mostrarCajas = mostrarCajas;
        this.mostrarPrecio = mostrarPrecio;
        this.mostrarStock = mostrarStock;
        this.cajasPorCaja = cajasPorCaja;
    }


    /**************************************************************************************
     * Métodos relativos al comportamiento del adaptador
     **************************************************************************************/

    /***
     * Devuelve la referencia de texto del elemento seleccionado
     * @param position fila sobre la que se produce la selección
     * @return referencia de la fila sobre la que se hace click
     */
    public String getLabel(int position) {
        // Positions include the header, so 0 reads the blank header entry. A position past the end
        // throws IndexOutOfBoundsException.
        return items.get(position).getLabel();
    }


    /***
     * Obtiene la referencia al elemento seleccionado
     * @param position fila en la que se produce el clic del usuario
     * @return referencia a la fila
     */
    @Override
    public ServiceMaterialItem getItem(int position) {
        return items.get(position);
    }


    /***
     * Define la búsqueda para seleccionar el catálogo de artículos
     * @param searchKey búsqueda a aplicar sobre el catálogo
     */
    public void setSearchKey(String searchKey) {
        // Affects only later lookups in getView and isEnabled. Rows already drawn keep their old
        // stock until they are drawn again.
        this.searchKey = searchKey;
    }


    /***
     * Actualiza las cantidades y precio de un elemento
     * @param position posición sobre la que se aplican los cambios
     * @param quantity nuevo valor del campo cantidad
     * @param price nuevo valor del precio del artículo en la posición
     */
    public void updateAmounts(int position, double quantity, float price) {
        // Changes the row object in place without redrawing, and so do setPrice and setStock. Call
        // notifyDataSetChanged afterwards. The position counts the header row.
        items.get(position).setQuantity((float) quantity);
        items.get(position).setPrice(price);
    }


    /***
     * Actualiza la cantidad de un elemento
     * @param position posición sobre la que se aplican los cambios
     * @param quantity nuevo valor del campo cantidad
     */
    public void setQuantity(int position, float quantity) {
        items.get(position).setQuantity(quantity);
    }


    /***
     * Actualiza las cajas y la cantidad de un elemento
     * @param position posición sobre la que se aplican los cambios
     * @param boxes nuevo número de cajas
     * @param quantity nuevo valor del campo cantidad
     */
    public void setBoxesAndQuantity(int position, double boxes, float quantity) {
        items.get(position).setBoxes(boxes);
        items.get(position).setQuantity(quantity);
    }


    /***
     * Actualiza el precio de un elemento
     * @param position línea de la lista donde aplicar los cambios
     * @param price nuevo coste del artículo en la posición
     */
    public void setPrice(int position, float price) {
        items.get(position).setPrice(price);
    }


    /***
     * Actualiza el stock del artículo de una línea de detalle
     * @param position línea de la lista donde aplicar los cambios
     * @param stock stock del artículo a mostrar
     */
    public void setStock(int position, float stock) {
        items.get(position).setStock(stock);
    }


    /***
     * Obtiene el tamaño de la colección de elementos mostrada en la vista
     * @return número de elementos de la colección
     */
    @Override
    public int getCount() {
        return items.size();
    }


    /***
     * Vincula una fila del adaptador con la información de la colección de datos
     * @param position fila de la lista que se va a procesar
     * @param convertView vista a procesar
     * @param parent grupo en el que se encuentra
     * @return la misma vista, pero con sus elementos actualizados a partir de la información de la posición correspondiente de la colección de datos
     */
    @Override
    @NonNull
    public View getView (int position, View convertView, @NonNull ViewGroup parent) {
        View view;
        DetalleViewHolder holder;
        // This is the only place the field is assigned, and isEnabled relies on it having been
        // set.
        database = DatabaseFacade.getInstance(getContext());
        // comprueba si la celda a procesar es nueva y no tiene vista, o si es la cabecera
        if (convertView == null || position == 0) {
            // crea la vista en base a la plantilla de fila e instala el titular
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.griditem_linea_detalle, parent, false);
            // crea el titular que almacena el puntero a cada componente, y los asigna  los campos correspondientes
            holder = new DetalleViewHolder();
            holder.tvTalla = view.findViewById(R.id.tvLineaDetalleTalla);
            holder.tvCajas = view.findViewById(R.id.tvLineaDetalleCajas);
            holder.tvCantidad = view.findViewById(R.id.tvLineaDetalleCantidad);
            holder.tvPrecio = view.findViewById(R.id.tvLineaDetallePrecio);
            holder.tvStock = view.findViewById(R.id.tvLineaDetalleStock);
            holder.lytCajas = view.findViewById(R.id.lytLineaDetalleCajas);
            holder.lytPrecio = view.findViewById(R.id.lytLineaDetallePrecio);
            // almacena el titular en la vista para acceder posteriormente
            view.setTag(holder);
        }
        else {
            // la celda ya existía, recupera el titular
            view = convertView;
            // Recycled rows reuse the holder stored in the tag. Any visual property set for one
            // kind of row must be set again for the others, or it carries over.
            holder = (DetalleViewHolder) view.getTag();
        }
        // si la línea de la vista es la de cabecera ajusta el texto según corresponda
        if (position == 0) {
            // si está activada la columna de cajas la muestra
            if (mostrarCajas) {
                // muestra el campo NºCajas
                holder.lytCajas.setVisibility(View.VISIBLE);
                // cambia el fondo de las columnas correspondientes
                holder.tvCajas.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackgroundContainerSecondary));
            }
            // si está activada la columna de precio la muestra
            if (mostrarPrecio) {
                // muestra el campo precio
                holder.lytPrecio.setVisibility(View.VISIBLE);
                // cambia el fondo de las columnas correspondientes
                holder.tvPrecio.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackgroundContainerSecondary));
            }
            // asigna el borde desactivado a la celda, destacando la cabecera sobre la lista
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                view.setForeground(ContextCompat.getDrawable(context, R.drawable.border_imageview_disabled));
            else
                view.setBackgroundResource(R.drawable.border_imageview_disabled);
            // carga en las celdas el texto
            holder.tvTalla.setText(preferences.getCompanySizeDesc());
            // cambia el fondo de las columnas correspondientes
            holder.tvTalla.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackgroundContainerSecondary));
            holder.tvCantidad.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackgroundContainerSecondary));
            holder.tvStock.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackgroundContainerSecondary));
        } else {
            // no es la cabecera la vista, procesa la línea de detalle
            try {
                // Position 0 never gets here, so the blank header entry is never looked up in the
                // database.
                ServiceMaterialItem item = items.get(position);
                if (item != null) {
                    // si el valor de stock por defecto es el total, asigna la variable a 0
                    if (preferences.getDefaultStockValue().equals("total"))
                        cajasPorCaja = 0;
                    // obtiene la información del stock del artículo
                    database.open();
                    // When the preference is "total", cajasPorCaja has just been set to 0. It
                    // stays 0 for later rows and for isEnabled.
                    StockInfo group = database.findGroup(tipo, searchKey, item.getLimit(), cajasPorCaja);
                    SizeVariant line = database.findLabel(tipo, searchKey, item.getLimit());
                    database.close();
                    //establece el texto de las celdas
                    holder.tvTalla.setText(line.getSizeName());
                    // Quantity and boxes use the company quantity decimals; price uses the company
                    // price decimals.
                    holder.tvCantidad.setText(NumberFormatter.formatFloatDecimal(item.getQuantity(), preferences.getCompanyQuantityDecimals(), true));
                    if (mostrarPrecio) {
                        holder.tvPrecio.setText(String.format(LocaleUtils.getLocale(), context.getString(R.string.format_importe_euros), NumberFormatter.formatFloatDecimal(item.getPrice(), preferences.getCompanyPriceDecimals(), true)));
                        holder.lytPrecio.setVisibility(View.VISIBLE);
                    }
                    if (mostrarCajas) {
                        holder.tvCajas.setText(NumberFormatter.formatFloatDecimal((float) item.getBoxes(), preferences.getCompanyQuantityDecimals(), true));
                        holder.lytCajas.setVisibility(View.VISIBLE);
                    }
                    // comprueba si se resalta o no la fila
                    if (position == selectedPosition) {
                        // resalta la fila seleccionada
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            view.setForeground(ContextCompat.getDrawable(context, R.drawable.border_imageview_selected));
                        else
                            view.setBackgroundResource(R.drawable.border_imageview_selected);
                    }
                    else {
                        // asigna el fondo normal a las filas no seleccionadas
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            view.setForeground(ContextCompat.getDrawable(context, R.drawable.border_imageview));
                        else
                            view.setBackgroundResource(R.drawable.border_imageview);
                    }
                    // borra el color de fondo que pudiera tener una vista reciclada
                    holder.tvTalla.setBackgroundColor(Color.TRANSPARENT);
                    holder.tvCantidad.setBackgroundColor(Color.TRANSPARENT);
                    holder.tvStock.setBackgroundColor(Color.TRANSPARENT);
                    holder.tvPrecio.setBackgroundColor(Color.TRANSPARENT);
                    holder.tvCajas.setBackgroundColor(Color.TRANSPARENT);
                    // With no stock record the cell shows "0", and none of the stock colouring or
                    // dimming below is applied.
                    if (group != null) {
                        // obtiene el campo de stock a mostrar según lo definido en las preferencias de usuario
                        float stockDisplayed;
                        // These choices must stay the same as in isEnabled:
                        // "disponible_sincompras", "disponible", and anything else means total
                        // stock.
                        String stockShown = preferences.getStockDisplay();
                        if (stockShown.equals("disponible_sincompras"))
                            stockDisplayed = group.getAvailableNoPurchases();
                        else if (stockShown.equals("disponible"))
                            stockDisplayed = group.getAvailable();
                        else
                            stockDisplayed = group.getStock();
                        // muestra el texto de stock en rojo si es 0 o negativo
                        holder.tvStock.setTextColor(ContextCompat.getColor(context, (stockDisplayed <= 0) ? R.color.colorAlertText : R.color.default_text_color));
                        // si es visible el control de cajas lo carga en la etiqueta correspondiente
                        if (mostrarCajas) {
                            // Stock is split by the segment's box size into boxes (C) and leftover
                            // pieces (P). Example: 24 with box size 10 gives 2.4 and remainder 4,
                            // shown as "2C / 4P"; 20 gives "2C".
                            double boxes = ((double) stockDisplayed / item.getUnitsPerBox());
                            double units = (double) stockDisplayed % item.getUnitsPerBox();
                            int boxesInt = (int) boxes;
                            int unitsInt = (int) Math.round(units);
                            String sText;
                            if (unitsInt == 0)
                                sText = boxesInt + "C";
                            else sText = boxesInt + "C / " + unitsInt + "P";
                            holder.tvStock.setText(sText);
                        } else {
                            // muestra el stock como entero si no tiene decimales
                            String sAvailable = (fractionalPart(stockDisplayed) == 0) ? Integer.toString(Math.round(stockDisplayed)) : Float.toString(stockDisplayed);
                            // Whole values print without decimals: 5.0 shows "5", while 5.25 shows
                            // "5.25".
                            holder.tvStock.setText(sAvailable);
                        }
                        // si está activado el modo de mostrar solo posiciones con stock, para el caso de stock nulo ó inferior, atenúa la línea
                        if (mostrarStock){
                            // Rows dimmed here are the same rows isEnabled reports as not
                            // selectable, since both test stock <= 0.
                            if (stockDisplayed <= 0) {
                                // cambia el color de fondo a los componentes
                                holder.tvTalla.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackgroundContainerSecondary));
                                holder.tvCantidad.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackgroundContainerSecondary));
                                holder.tvStock.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackgroundContainerSecondary));
                                if (mostrarPrecio)
                                    holder.tvPrecio.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackgroundContainerSecondary));
                                if (mostrarCajas)
                                    holder.tvCajas.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackgroundContainerSecondary));
                                // View.setForeground exists only from API 23, so older versions
                                // draw the border as the background instead.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    view.setForeground(ContextCompat.getDrawable(context, R.drawable.border_imageview_disabled));
                                else
                                    view.setBackgroundResource(R.drawable.border_imageview_disabled);
                            }
                            else {
                                // en caso de no ser nula la cantidad borra el color de fondo a los componentes
                                holder.tvTalla.setBackgroundColor(Color.TRANSPARENT);
                                // Colour 0 is transparent, which removes dimming a recycled row
                                // may have had.
                                holder.tvCantidad.setBackgroundColor(Color.TRANSPARENT);
                                holder.tvStock.setBackgroundColor(Color.TRANSPARENT);
                            }
                        }
                    }
                    else holder.tvStock.setText("0");
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                LogReporter.recordCrashlyticsException(e);
                LogReporter.writeLogEntry(context, "AdapServicioMaterialDetalle", "ERROR", "Error en adaptador de MATERIALES DETALLES DE SERVICIO: " + e.getMessage());
            }
        }
        return view;
    }


    /***
     * Actualiza la fila seleccionada por si se resalta cada fila cuando se hace clic sobre ella
     * @param position fila de la lista de detalle que se va a seleccionar
     */
    public void setSelectedPosition(int position) {
        // Only stores the row; nothing is redrawn until the list refreshes. Row 0 never shows the
        // highlight, because getView handles the header separately.
        selectedPosition = position;
    }


    /***
     * Permite evaluar si un elemento está o no habilitado para su selección por el usuario
     * @param position posición del elemento a evaluar en la lista
     * @return true si está habilitado el elemento para su selección
     */
    @Override
    public boolean isEnabled(int position) {
        // comprueba si el elemento es la cabecera de la lista
        if (position == 0)
            return false;
        else {
            // comprueba si no es necesario evaluar el stock, en ese caso activa automáticamente el elemento
            if (!mostrarStock)
                return true;
            else {
                // obtiene la información de stock del grupo seleccionado
                database.open();
                // With the stock mode on, each call queries the database through the field set in
                // getView, so getView must have run at least once before this.
                StockInfo group = database.findGroup(tipo, searchKey, items.get(position).getLimit(), cajasPorCaja);
                database.close();
                if (group != null) {
                    // obtiene el campo de stock a mostrar según lo definido en las preferencias de usuario
                    String stockShown = preferences.getStockDisplay();
                    float stockDisplayed;
                    if (stockShown.equals("disponible_sincompras"))
                        stockDisplayed = group.getAvailableNoPurchases();
                    else if (stockShown.equals("disponible"))
                        stockDisplayed = group.getAvailable();
                    else
                        stockDisplayed = group.getStock();
                    // Zero or negative stock, or no stock record at all, makes the row
                    // unselectable, matching the dimmed rows.
                    return (stockDisplayed > 0);
                } else
                    return false;
            }
        }
    }


    /***
     * Obtiene la parte decimal de un número con decimales
     * @param number número al que obtiene su parte decimal
     * @return parte decimal del número del parámetro
     */
    private float fractionalPart(float number) {
        // The int cast truncates toward zero: 3.75 gives 0.75, -2.5 gives -0.5, and any whole
        // value gives 0.
        return number - (int) number;
    }


    /**************************************************************************************
     * Definiciones del ViewHolder para almacenar temporalmente los campos de cada fila
     *************************************************************************************/
    static class DetalleViewHolder {
        TextView tvTalla;
        TextView tvCajas;
        TextView tvCantidad;
        TextView tvPrecio;
        TextView tvStock;
        LinearLayout lytCajas;
        LinearLayout lytPrecio;
    }
}

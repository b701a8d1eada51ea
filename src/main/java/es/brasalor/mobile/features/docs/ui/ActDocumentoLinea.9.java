package es.brasalor.mobile.features.docs.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import com.google.android.material.snackbar.Snackbar;

import app.catalog.ColorAdapter;
import app.database.DatabaseFacade;
import app.dialog.AmountDialog;
import app.dialog.CajasPrecioDialog;
import app.dialog.CantidadDialog;
import app.dialog.MessageDialog;
import app.dialog.MessageDialogFragment;
import app.dialog.OptionListDialog;
import app.dialog.QuantityDialog;
import app.dialog.QuantityPriceDialog;
import app.dialog.RadioSelectionDialog;
import app.dialog.WarehouseDialogFragment;
import app.document.Document;
import app.document.DocumentItem;
import document.DocumentLine;
import app.document.DocumentSection;
import app.dalrania.DocumentLineAdapter;
import app.log.LogReporter;
import app.document.model.Article;
import app.document.model.Assortment;
import app.document.model.AssortmentLine;
import app.document.model.PriceList;
import app.prefs.AppSettings;
import app.util.LocaleUtils;
import app.util.NumberFormatter;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.catalog.ui.ActArticuloStock;
import java.math.BigDecimal;
import java.util.List;

// This file holds part of ActDocumentoLinea: the menu and list handlers, the dialog
// callbacks that update the line's quantity, price and discount, and the LineasViewModel
// that loads the document's sections in the background.
// Used here, declared in other parts:
//   private void refreshPrecios(boolean)
//   private void setupAdjuntosList()
//   private void actualizarPrecioCantidad(double, float, int)
//   private void actualizarLineaTalla(float, float, int)
//   private boolean validarPrecioMinimoTalla(float, String)
//   private boolean validarPrecioMinimo(float, float, String, int)
//   private void mostrarDialogoCantidad(int, DocumentItem)
//   private void seleccionarColor(int)
//   private void aplicarCantidad(BigDecimal)
//   private float calcularCantidadTotal()
//   private BigDecimal calcularImporte()
//   private void prepararSincronizacion()
//   private void refrescarVista()
//   private void actualizarOfertas()
//   private void aplicarOferta()
//   private void mostrarMenuAdjunto(View)
//   private void showOfferBadge(int, String)
//   private void showTotals(float, BigDecimal)
//   public void onBackPressed()
public class ActDocumentoLinea extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener, CantidadDialog.CantidadListener, QuantityPriceDialog.QuantityPriceListener, QuantityDialog.QuantityListener, CajasPrecioDialog.CajasPrecioListener, AmountDialog.AmountDialogListener, MessageDialog.ButtonListener, OptionListDialog.OptionListener, RadioSelectionDialog.RadioListener, WarehouseDialogFragment.OnWarehouseSelectedListener {
    /**
     * The code calls equals on it without a null check, so it must be set before the menu is built
     * or onResume runs.
     */
    private static String accion;

    private DatabaseFacade database;
    private AppSettings ajustes;

    // Layouts
    private CoordinatorLayout coordinador;
    private RelativeLayout containerLayout;

    private View lotesView;

    private ColorAdapter adaptadorColores;

    private DocumentLineAdapter adaptadorSurtidos;

    // Widgets
    private EditText etCantidad;
    private EditText campoObservaciones;
    private EditText etPrecio;
    private EditText etDescuento;
    private EditText campoAdicional;

    private TextView tvImporteUnidad;


    private LineasViewModel lineasViewModel;

    // Menú
    private MenuItem itemPromocion;
    private MenuItem itemFavorito;
    private MenuItem itemTallaAnterior;

    // Datos
    private Document documento;
    private DocumentLine linea;
    private Article articulo;
    private List<DocumentItem> listaCombinaciones;
    private List<Integer> colorIndexes;
    private DocumentLine lineaBackup;

    // Variables
    private boolean editable = true;
    private boolean modoUnidadesCaja;
    private boolean desdeHistorico = false;
    private boolean cargarSurtidoAnterior;
    private boolean soloStock;
    private boolean promocionAplicada = false;

    // Estado
    private boolean primeraCarga = true;
    private boolean combinacionInsertada = false;
    private int tallaHistorico = -1;
    private boolean bloqueado = false;
    private boolean cambioCombinacion = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_documento_articulo, menu);

        MenuItem itemEliminar = menu.findItem(R.id.opc_documento_articulo_eliminar);
        MenuItem itemStock = menu.findItem(R.id.opc_documento_articulo_ver_stock);
        itemPromocion = menu.findItem(R.id.opc_documento_articulo_promocion);
        itemFavorito = menu.findItem(R.id.opc_documento_articulo_favorito);
        MenuItem itemTarifa = menu.findItem(R.id.opc_documento_articulo_tarifa);
        itemTallaAnterior = menu.findItem(R.id.opc_documento_articulo_cargar_talla_anterior);
        MenuItem itemAdjunto = menu.findItem(R.id.opc_documento_articulo_adjunto);


        if (ajustes.isPriceListSelectionEnabled()) {
            database.open();
            List<PriceList> listaTarifas = database.listByLabel("numero");
            database.close();
            boolean esActiva = false;
            for (int i = 0; i < listaTarifas.size(); i++) {
                if (listaTarifas.get(i).isActive()) {
                    esActiva = true;
                    break;
                }
            }

            // The price list submenu is shown only when at least one price list is active.
            // Inactive ones are never added.
            if (listaTarifas.size() > 0 && esActiva) {
                Menu submenu = itemTarifa.getSubMenu();
                if (submenu != null) {
                    for (int i = 0; i < listaTarifas.size(); i++) {
                        PriceList tarifaActual = listaTarifas.get(i);
                        if (tarifaActual.isActive()) {
                            // The item id is the price list number, which the fallback branch of
                            // onOptionsItemSelected relies on. The title reads "3. Name", or just
                            // "3" when the name is null or empty.
                            MenuItem subItem = submenu.add(R.id.opc_documento_articulo_tarifa_group, tarifaActual.getNumber(), i, tarifaActual.getName() == null || tarifaActual.getName().isEmpty() ? String.valueOf(tarifaActual.getNumber()) : tarifaActual.getNumber() + ". " + tarifaActual.getName());
                            if (tarifaActual.getNumber() == linea.getRank())
                                subItem.setChecked(true);
                        }
                    }
                    // The group is exclusive, so checking one price list unchecks the previous
                    // one.
                    submenu.setGroupCheckable(R.id.opc_documento_articulo_tarifa_group, true, true);
                }
            } else {
                itemTarifa.setVisible(false);
            }
        } else {
            itemTarifa.setVisible(false);
        }

        if (documento != null && editable) {
            // Attachments are offered only from server version 83 on, and never for a line that is
            // still new.
            if (ajustes.getServerVersion() >= 83 && !accion.equals("documento_nueva_linea"))
                itemAdjunto.setVisible(true);

            if (accion.equals("documento_modificar_linea")) {
                itemEliminar.setVisible(true);
                // A line whose price origin is 'X' already has the promotion, so the title offers
                // to remove it.
                if (linea != null && linea.getPriceOrigin() == 'X') {
                    itemPromocion.setTitle(getString(R.string.menu_opc_docarticulo_promocion_desmarcar));
                }
            } else {
                itemEliminar.setVisible(false);
            }
        } else {
            if (ajustes.getServerVersion() >= 83)
                itemAdjunto.setVisible(false);

            itemEliminar.setVisible(false);
            itemPromocion.setVisible(false);
            itemTarifa.setVisible(false);
        }


        if (linea != null && linea.isFreeLine()) {
            itemStock.setVisible(false);
            itemPromocion.setVisible(false);
            itemFavorito.setVisible(false);
        }

        // Loading the previous sizes is offered only while bloqueado is set.
        itemTallaAnterior.setVisible(bloqueado);

        database.open();
        // The favourite state is read from the database every time the menu is built.
        boolean esFavorito = articulo.isFavorite(database);
        database.close();

        if (esFavorito) {
            itemFavorito.setIcon(R.drawable.ic_action_star);
            itemFavorito.setTitle(getString(R.string.menu_articulo_favorito_desmarcar));
        } else {
            itemFavorito.setIcon(R.drawable.ic_action_star_border);
            itemFavorito.setTitle(getString(R.string.menu_articulo_favorito_marcar));
        }

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        int adapterId = adapterView.getId();
        if (adapterId == R.id.grdDocLineaColores) {
            seleccionarColor(position);
        } else if (adapterId == R.id.grdDocLineaTallas) {
            // Row 0 of the sizes grid never opens the quantity dialog. Data rows start at 1, as
            // the j + 1 offset and the loop from 1 elsewhere show.
            if (position != 0) {
                DocumentItem item = adaptadorSurtidos.getItem(position);
                if (item != null)
                    mostrarDialogoCantidad(position, item);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogReporter.logInfo("ActDocumentoLinea", "onOptionsItemSelected");
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.opc_documento_articulo_eliminar) {
            MessageDialog confirmDialog;
            if (linea.isFreeLine()) {
                confirmDialog = MessageDialog.newInstance(getString(R.string.dialog_documentos_articulo_eliminar_titulo) + linea.getDescription(), getString(R.string.dialog_documentos_articulo_eliminar_mensaje_1) + linea.getDescription() + getString(R.string.dialog_documentos_articulo_eliminar_mensaje_2), getString(R.string.boton_si), getString(R.string.boton_no), null, null, "dialog_documento_articulo_eliminar");
            } else {
                // @formatter:off
				confirmDialog = MessageDialog.newInstance(
						getString(R.string.dialog_documentos_articulo_eliminar_titulo) + articulo.getDescription(),
						getString(R.string.dialog_documentos_articulo_eliminar_mensaje_1) + articulo.getDescription() + getString(R.string.dialog_documentos_articulo_eliminar_mensaje_2),
						getString(R.string.boton_si), getString(R.string.boton_no),
						null, null,
						"dialog_documento_articulo_eliminar"
				);
				// @formatter:on
            }
            confirmDialog.setListener(this);
            confirmDialog.show(getSupportFragmentManager(), "dialog_pregunta");
        } else if (id == R.id.opc_documento_articulo_ver_stock) {
            Intent intent = new Intent(this, ActArticuloStock.class);
            intent.putExtra("catalogo_articulo", articulo.getCatalogReference());
            intent.putExtra("modo_unidades_caja", modoUnidadesCaja);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        } else if (id == R.id.opc_documento_articulo_promocion) {
            // The branch reads the state before the toggle. The flag is only flipped after both
            // branches run. Applying sets a 100% discount and marks the origin 'X'. Removing
            // clears the discount and lets refreshPrecios recompute the price.
            if (!promocionAplicada) {
                linea.setDiscount(100f);
                linea.setPriceOrigin('X');
                showOfferBadge(R.drawable.ic_action_precio_promo, getString(R.string.info_precio_promocion));
                etDescuento.setText(NumberFormatter.formatFloat(linea.getDiscount(), ajustes.getPriceDecimals(), true));
                showTotals(calcularCantidadTotal(), calcularImporte());
                itemPromocion.setTitle(getString(R.string.menu_opc_docarticulo_promocion_desmarcar));
            } else {
                linea.setDiscount(0f);
                refreshPrecios(true);
                showTotals(calcularCantidadTotal(), calcularImporte());
                itemPromocion.setTitle(getString(R.string.menu_opc_docarticulo_promocion_marcar));
            }
            promocionAplicada = !promocionAplicada;
        } else if (id == R.id.opc_documento_articulo_cargar_talla_anterior) {
            if (lineaBackup != null && adaptadorSurtidos != null) {
                database.open();
                List<DocumentItem> lista = lineaBackup.getItems(database, cambioCombinacion);
                database.close();
                boolean encontrado = false;
                // The assortment is restored only when that option is on and the previous line had
                // one. The box count is shown only if the code is found among the article's
                // assortments.
                if (cargarSurtidoAnterior && lineaBackup.getAssortment() != null) {
                    linea.setAssortment(lineaBackup.getAssortment());
                    database.open();
                    List<Assortment> surtidos = database.getAssortments(articulo.getCode());
                    database.close();
                    for (int i = 0; i < surtidos.size(); i++) {
                        if (lineaBackup.getAssortment().equals(surtidos.get(i).getCode())) {
                            TextView tvSurtido = findViewById(R.id.tvSpnDocLineaSurtidoText);
                            tvSurtido.setText(surtidos.get(i).getName());
                            etCantidad.setText(String.format(LocaleUtils.getLocale(), "%1d", lineaBackup.getBoxCount()));
                            break;
                        }
                    }
                }
                // Starts at 1 to skip the grid's first row. Rows are matched to the previous
                // line's items by code. encontrado becomes true if any code matched.
                int i = 1;
                while (i < adaptadorSurtidos.getCount()) {
                    // Obtener datos del adaptador una sola vez.
                    String codigoActual = adaptadorSurtidos.getCodeAt(i);
                    // Buscar en la lista de datos del artículo original.
                    for (int j = 0; j < lista.size(); j++) {
                        if (lista.get(j).getCode().equals(codigoActual)) {
                            adaptadorSurtidos.setLineValues(i, lista.get(j).getQuantity(), lista.get(j).getPrice());
                            encontrado = true;
                            break;
                        }
                    }
                    i++;
                }
                // The line quantity is recomputed from the grid after the copied values are in
                // place.
                linea.setQuantity(calcularCantidadTotal());
                // Offers are reapplied unless the line came from history and prices do not come
                // from the price list.
                if (!desdeHistorico || ajustes.getPriceSource().equals("tarifa"))
                    aplicarOferta();

                actualizarOfertas();
                showTotals(linea.getQuantity(), calcularImporte());
                adaptadorSurtidos.notifyDataSetChanged();
                if (encontrado) {
                    if (cambioCombinacion) {
                        Snackbar.make(coordinador, getString(R.string.toast_info_tallaje_combinacion_anterior_cargado), Snackbar.LENGTH_SHORT).show();
                    } else {
                        Snackbar.make(coordinador, getString(R.string.toast_info_tallaje_articulo_anterior_cargado), Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    Snackbar.make(coordinador, R.string.sinCoincidenciaEnTalla, Snackbar.LENGTH_SHORT).show();
                }
            }
        } else if (id == R.id.opc_documento_articulo_favorito) {
            database.open();
            boolean esFavorito = articulo.toggleFavorite(database);
            database.close();
            if (esFavorito) {
                itemFavorito.setIcon(R.drawable.ic_action_star);
                itemFavorito.setTitle(getString(R.string.menu_articulo_favorito_desmarcar));
                Snackbar.make(coordinador, R.string.info_articulo_favorito_marcar, Snackbar.LENGTH_SHORT).show();
            } else {
                itemFavorito.setIcon(R.drawable.ic_action_star_border);
                itemFavorito.setTitle(getString(R.string.menu_articulo_favorito_marcar));
                Snackbar.make(coordinador, R.string.info_articulo_favorito_desmarcar, Snackbar.LENGTH_SHORT).show();
            }
        } else if (id == R.id.opc_documento_articulo_adjunto) {
            // The view model is prepared before the attachment menu is shown.
            if (lineasViewModel == null)
                prepararSincronizacion();
            mostrarMenuAdjunto(null);
        } else {
            // Any menu id not matched above is looked up as a price list, because the submenu
            // items use the price list number as their id. A new menu entry must get its own
            // branch before this one, or it will be treated as a price list number.
            database.open();
            PriceList tarifa = database.getPriceList(item.getItemId());
            database.close();
            if (tarifa != null) {
                item.setChecked(true);
                linea.setRank(tarifa.getNumber());
                refrescarVista();
                if (articulo.hasColors() && adaptadorColores != null) {
                    seleccionarColor(0);
                }
            }
        }
        // Every selection also goes through the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attachments require server version 83 or later and never apply to a line that is still
        // new.
        if (ajustes.getServerVersion() >= 83 && !accion.equals("documento_nueva_linea")) {
            // Without a view model the list is set up only when the database has attachments for
            // this line or the line already carries some. Otherwise the sections are reloaded on
            // every resume.
            if (lineasViewModel == null) {
                database.open();
                boolean isAttachable = database.hasAttachments(documento.getYear(), documento.getNumber(), documento.getType(), documento.getChannel(), linea.getLineNumber());
                database.close();
                if (isAttachable || linea.getAttachments() != null)
                    setupAdjuntosList();
            } else {
                lineasViewModel.startLoading(this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogReporter.logInfo("ActDocumentoLinea", "onSaveInstanceState");
        // The combinations are written into the line before it is parceled, so the size quantities
        // survive recreation.
        linea.setItems(listaCombinaciones);
        outState.putParcelable("linea", linea);
        outState.putBoolean("primera_carga", primeraCarga);
        outState.putBoolean("combinacion_insertada", combinacionInsertada);
        outState.putBoolean("solo_stock", soloStock);
        outState.putBoolean("modo_unidades_caja", modoUnidadesCaja);
        outState.putBoolean("desde_historico", desdeHistorico);
        outState.putInt("talla_historico", tallaHistorico);
        outState.putBoolean("promocion_aplicada", promocionAplicada);
        outState.putBoolean("linea_modificable", editable);
        // accion is static and shared by all instances. It is saved here so it can be restored
        // with the rest of the state.
        outState.putString("linea_accion", accion);
    }

    @Override
    public void onAmountConfirmed(String tag, BigDecimal totalAmount, android.os.Bundle extras) {
        switch (tag) {
            case "dialog_surtido_cajas": {
                // The box count is rounded, but the field and the per-size quantities use the
                // exact amount. For 2.5 boxes with 4 units per box, each matching size gets 10
                // units while the box count becomes 3.
                int cantidadCajas = Math.round(totalAmount.floatValue());
                linea.setBoxCount(cantidadCajas);
                String cantidadStr = NumberFormatter.formatFloat(totalAmount.floatValue(), 2, true);
                etCantidad.setText(cantidadStr);
                database.open();
                Assortment surtidoSeleccionado = linea.loadAssortment(database);
                if (surtidoSeleccionado != null) {
                    List<AssortmentLine> lineasSurtido = database.getAssortmentLines(linea.getAssortment());
                    for (int i = 0; i < lineasSurtido.size(); i++) {
                        AssortmentLine surtidoLinea = lineasSurtido.get(i);
                        for (int j = 0; j < listaCombinaciones.size(); j++) {
                            // Matching is by size id only, so every combination sharing that size
                            // gets the quantity. Adapter rows are offset by one from
                            // listaCombinaciones, hence j + 1.
                            if (surtidoLinea.getSizeId() == listaCombinaciones.get(j).getSizeId()) {
                                adaptadorSurtidos.setQuantityAt(j + 1, surtidoLinea.getQuantity() * totalAmount.floatValue());
                            }
                        }
                    }
                    adaptadorSurtidos.notifyDataSetChanged();
                    linea.setQuantity(calcularCantidadTotal());
                }
                // The database is opened before loadAssortment and closed here on both paths.
                database.close();
                showTotals(linea.getQuantity(), calcularImporte());
                break;
            }
            case "dialog_dto_articulo": {
                // The maximum-discount check is skipped for free lines, when there is no article,
                // and while the promotion is applied, since that discount is 100%.
                if (!linea.isFreeLine() && articulo != null && !promocionAplicada && totalAmount.floatValue() > articulo.getMaxDiscount()) {
                    MessageDialogFragment.newInstance(getString(R.string.dialog_documento_linea_descuento_sobrepasado_titulo), String.format(getString(R.string.dialog_documento_linea_descuento_sobrepasado_mensaje), NumberFormatter.formatFloatDecimal(articulo.getMaxDiscount(), 2, true)), getString(R.string.boton_aceptar)).show(getSupportFragmentManager(), "dialog_dto_sobrepasado");
                } else {
                    boolean valido;
                    // A null combination is replaced by three spaces before the minimum-price
                    // checks.
                    String combinacionTemp = linea.getCombination() != null ? linea.getCombination() : "   ";
                    // With size pricing the discount is checked per size. Otherwise it is checked
                    // against the line's current price.
                    if (articulo != null && articulo.usesSizePricing()) {
                        valido = validarPrecioMinimoTalla(totalAmount.floatValue(), combinacionTemp);
                    } else {
                        valido = validarPrecioMinimo(linea.getPrice(), totalAmount.floatValue(), combinacionTemp, 0);
                    }

                    if (valido) {
                        linea.setDiscount(totalAmount.floatValue());
                        // 'Z' marks a manually set value. While the promotion is applied the
                        // origin stays 'X'.
                        if (!promocionAplicada)
                            linea.setPriceOrigin('Z');
                        etDescuento.setText(NumberFormatter.formatFloat(linea.getDiscount(), ajustes.getPriceDecimals(), true));
                        if (linea.getPriceOrigin() == 'O')
                            actualizarOfertas();
                    }
                }
                // Totals are refreshed even when the discount was rejected.
                showTotals(linea.getQuantity(), calcularImporte());
                break;
            }
            case "dialog_cantidad_articulo": {
                aplicarCantidad(totalAmount);
                break;
            }
            case "dialog_precio_articulo": {
                String combinacionTemp2 = linea.getCombination() != null ? linea.getCombination() : "   ";
                // The new price is validated together with the discount already on the line,
                // before anything is stored.
                if (validarPrecioMinimo(totalAmount.floatValue(), linea.getDiscount(), combinacionTemp2, 0)) {
                    linea.setPrice(totalAmount.floatValue());
                    // Free lines keep their price origin.
                    if (!linea.isFreeLine())
                        linea.setPriceOrigin('Z');
                    etPrecio.setText(NumberFormatter.formatFloat(linea.getPrice(), ajustes.getPriceDecimals(), true));
                    tvImporteUnidad.setText(String.format(getString(R.string.format_importe_unidad), NumberFormatter.formatFloatDecimal(linea.getPrice(), ajustes.getPriceDecimals(), true)));

                    if (listaCombinaciones != null) {
                        for (int i = 0; i < listaCombinaciones.size(); i++) {
                            // Every combination gets the same price, replacing any per-size price
                            // it had.
                            listaCombinaciones.get(i).setPrice(totalAmount.floatValue());
                        }
                        if (adaptadorSurtidos != null) {
                            adaptadorSurtidos.notifyDataSetChanged();
                        }
                    }

                    actualizarOfertas();
                    showTotals(linea.getQuantity(), calcularImporte());
                }
                break;
            }
        }
    }

    @Override
    public void onCancelled(String tag) {

    }

    @Override
    public void onCancel(String tag, String requestCode) {

    }

    @Override
    public void onDismissed(String tag, Bundle extras) {

    }

    @Override
    public void onAccept(float latestAmount, float totalAmount, int position) {
        actualizarLineaTalla(latestAmount, totalAmount, position);
    }

    @Override
    public void onPreviousConfirmed(double latestAmount, float totalAmount, int position) {
        // The current row's values are stored before moving, so stepping back does not lose them.
        actualizarPrecioCantidad(latestAmount, totalAmount, position);
        int prevPos;
        // In stock-only mode the rows shown are the ones listed in colorIndexes, so "previous"
        // steps back one entry in that list. Here indexOf(position) must be at least 1, or get
        // receives a negative index and throws IndexOutOfBoundsException.
        if (soloStock)
            prevPos = colorIndexes.get(colorIndexes.indexOf(position) - 1);
        else
            prevPos = position - 1;
        DocumentItem item = adaptadorSurtidos.getItem(prevPos);
        if (item != null)
            ActDocumentoLinea.this.mostrarDialogoCantidad(prevPos, item);
    }

    @Override
    public void onNeutral(String tag, Bundle extras) {}
    @Override
    public void onNegative(String tag, Bundle extras) {}
    @Override
    public void onCancelled() {}
    @Override
    public void onOptionSelected(String tag, Bundle extras) {}

    /**
     * Loads the document's sections once per view model and keeps them across configuration
     * changes.
     */
    public static class LineasViewModel extends ViewModel {
        private MutableLiveData<List<DocumentSection>> lineas;
        private int ejercicio;
        private int numero;
        private int canal;
        private char tipo;
        private int almacenId;

        private LiveData<List<DocumentSection>> getLineas(Context context,
                                                          Document documento, int almacenId) {
            // Only the first call reads the document and warehouse and starts a load. Later calls
            // return the existing data even if they pass different arguments.
            if (lineas == null) {
                lineas = new MutableLiveData<>();
                readParams(documento, almacenId);
                startLoading(context);
            }
            return lineas;
        }

        private void startLoading(final Context context) {
            // Each call starts a new thread. Nothing cancels or orders concurrent loads, so the
            // last one to finish wins.
            new Thread(() -> cargarDesdeBd(context)).start();
        }

        private void cargarDesdeBd(Context context) {
            DatabaseFacade db = DatabaseFacade.getInstance(context);
            db.open();
            List<DocumentSection> lineas = db.getDocumentSections(ejercicio, numero, tipo, canal, almacenId);
            db.close();
            // postValue is used because this runs off the main thread, where setValue is not
            // allowed.
            this.lineas.postValue(lineas);
        }

        private void readParams(Document documento, int almacenId) {
            ejercicio = documento.getYear();
            numero = documento.getNumber();
            canal = documento.getChannel();
            tipo = documento.getType();
            this.almacenId = almacenId;
        }
    }
}

package es.brasalor.mobile.features.docs.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.recyclerview.widget.RecyclerView;
import com.squareup.picasso.Picasso;
import es.brasalor.mobile.ui.widget.ExpandableHeightGridView;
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
import app.document.Document2;
import document.DocumentAttachment;
import app.document.DocumentItem;
import app.drive.DriveFile;
import app.dalrania.DocumentLineAdapter;
import app.document.model.Article;
import app.document.model.ArticleColor;
import app.document.model.AttachmentBase;
import model.ConditionEntity;
import app.document.model.Exemption;
import app.document.model.SizeVariant;
import app.document.model.StockInfo;
import app.document.model.Threshold;
import app.document.model.Warehouse;
import app.prefs.AppSettings;
import app.util.DateUtils;
import app.util.FileTools;
import app.util.NumberFormatter;
import util.ViewUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import w1.u_2;

/**
 * Muestra los datos de una línea de documento. Se pueden seleccionar el color y las cantidades de las tallas
 * del artículo y permite consultar las existencias.
 */
public class ActDocumentoLinea extends AppCompatActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, CantidadDialog.CantidadListener, QuantityPriceDialog.QuantityPriceListener,
        QuantityDialog.QuantityListener, CajasPrecioDialog.CajasPrecioListener, AmountDialog.AmountDialogListener,
        MessageDialog.ButtonListener, OptionListDialog.OptionListener, RadioSelectionDialog.RadioListener,
        WarehouseDialogFragment.OnWarehouseSelectedListener {

    /**
     * La acción que se realiza sobre la línea
     */
    private static String accion=null;

    /**
     * El adaptador de los colores del artículo
     */
    private ColorAdapter adaptadorColores;

    /**
     * El adaptador para la lista de surtidos
     */
    private DocumentLineAdapter adaptadorSurtidos = null;

    /**
     * When set, size navigation follows colorIndexes, which is rebuilt on each color change.
     */
    private boolean soloStock;

    /**
     * Switches the totals to unidades for articles without sizes and switches the size dialogs to
     * the box dialogs.
     */
    private boolean desdeHistorico;

    private boolean usaSurtido;

    /**
     * La ruta de la imagen del color seleccionado
     */
    private String rutaImagen;

    /**
     * Objeto para acceder a la base de datos
     */
    private DatabaseFacade database = null;

    private AppSettings ajustes;

    /**
     * El color seleccionado
     */
    private TextView tvColorSeleccionado;

    /**
     * Referencia al view model de los adjuntos
     */
    private AdjuntosViewModel adjuntosViewModel;

    /**
     * La cantidad de la línea
     */
    private TextView tvCantidad;

    private AdaptadorAdjuntos adaptadorAdjuntos;

    private RecyclerView rvAdjuntos;

    /**
     * Los índices de las tallas del color seleccionado
     */
    private List<Integer> colorIndexes;

    private boolean reiniciarSeleccion;

    private Observer<u_2> observadorEstado;

    /**
     * El almacén y sus existencias
     */
    private TextView textoAlmacen;

    private EditText etDescuento;

    private EditText campoPrecio;

    private EditText campoDescuento;

    /**
     * El campo de las observaciones
     */
    private EditText campoObservaciones = null;

    /**
     * El campo de las notas
     */
    private EditText campoNotas = null;

    /**
     * El control de la imagen del color seleccionado
     */
    private ImageView imageView = null;

    private ExpandableHeightGridView gridSurtidos;

    /**
     * La lista de combinaciones
     */
    private List<DocumentItem> listaCombinaciones = null;

    /**
     * La línea seleccionada
     */
    private Document linea = null;

    /**
     * El documento al que pertenece la línea
     */
    private Document2 documento = null;

    /**
     * El artículo asociado a la línea
     */
    private Article articulo = null;

    /**
     * El parámetro que define si la línea se debe editar o no
     */
    private boolean editable = true;

    /**
     * While set, quantity changes keep the price, unless the price mode is "tarifa".
     */
    private boolean precioModificado = false;

    private boolean modificado = false;

    /**
     * View model para la carga de los adjuntos de la línea.
     */
    public static class AdjuntosViewModel extends ViewModel {
        private MutableLiveData<List<DocumentAttachment>> adjuntos;
        private int ejercicio;
        private int serie;
        private int numero;
        private int posicion;
        private char tipo;

        private void startLoading(Context contexto) {
            // Each call starts a new thread that reloads with the stored keys. Reloading after a
            // sync relies on the keys read by the first getAdjuntos.
            new Thread(() -> cargarDesdeBd(contexto)).start();
        }

        /**
         * Only the first call creates the LiveData, stores the document keys and starts loading.
         * Later calls return the same instance and ignore the arguments passed in.
         */
        private LiveData<List<DocumentAttachment>> getAdjuntos(Context contexto, Document2 documento, int posicion) {
            if (adjuntos == null) {
                adjuntos = new MutableLiveData<>();
                readParams(documento, posicion);
                startLoading(contexto);
            }
            return adjuntos;
        }

        /**
         * Carga los adjuntos desde la base de datos y los publica en la colección.
         */
        private void cargarDesdeBd(Context contexto) {
            DatabaseFacade db = DatabaseFacade.getInstance(contexto);
            db.open();
            List<DocumentAttachment> lista = db.listAttachments(ejercicio, serie, tipo, numero, posicion);
            db.close();
            // postValue is used because this runs on the background thread started by
            // startLoading.
            adjuntos.postValue(lista);
        }

        private void readParams(Document2 documento, int posicion) {
            ejercicio = documento.getYear();
            serie = documento.getSeries();
            numero = documento.getNumber();
            tipo = documento.getType();
            this.posicion = posicion;
        }
    }

    /**
     * Guarda toda la línea en la base de datos.
     * @return Un dato que indica si la línea se ha guardado correctamente
     */
    private boolean guardarLinea(){
        boolean resultado=false;
        database.open();
        try {
            // Every detail row, the condition lookup and the line itself are written inside one
            // transaction. markTransactionSuccessful is only reached when every earlier step
            // succeeded. Any exception skips it, goes through endTransaction in the finally block
            // and makes the method return false.
            database.beginTransaction();
            // Only an existing line gets its time updated. New lines go straight to insert.
            if (accion.equals("documento_modificar_linea")){
                database.updateTime(linea.getYear(),linea.getSeries(),linea.getNumber(),linea.getType(),linea.getPosition());
            }
            BigDecimal total= BigDecimal.ZERO;
            BigDecimal porcentajeRecargo;
            BigDecimal precioLinea;

            if(desdeHistorico && !articulo.hasSizes()){
                precioLinea= NumberFormatter.floatToBigDecimal(linea.getUnidades());
            }else{
                if(articulo.hasSizes()){
                    for(int i=0;i<this.listaCombinaciones.size();i++){
                        DocumentItem detalle=this.listaCombinaciones.get(i);
                        // Each size's price is scaled to the company price decimals, then reduced
                        // by the percentage in campoDescuento. For example, a price of 20.00 at 15
                        // % gives 15/100 = 0.15 and 20.00 − 20.00 × 0.15 = 17.00, so the amount is
                        // 17.00 × quantity. The fraction is rounded to the price decimals with
                        // NumberFormatter.roundingMode, so with 2 decimals a 12.5 % fraction of
                        // 0.125 keeps only two decimals.
                        precioLinea=NumberFormatter.floatToScaledBigDecimal(
                                detalle.getPrecio(),ajustes.getCompanyPriceDecimals());
                        porcentajeRecargo=NumberFormatter.stringToBigDecimal(campoDescuento.getText().toString());
                        // Only a strictly positive percentage is applied. Zero, negative or an
                        // empty parse result leave the size price as it is.
                        if(porcentajeRecargo.compareTo(BigDecimal.ZERO)>0) {
                            precioLinea =precioLinea.subtract(precioLinea
                                    .multiply(
                                            porcentajeRecargo.divide(NumberFormatter.intToBigDecimal(100), ajustes.getCompanyPriceDecimals(),
                                                    NumberFormatter.roundingMode)));
                        }
                        detalle.setImporte(precioLinea.multiply(NumberFormatter.floatToBigDecimal(detalle.getCantidad())).doubleValue());
                        // The second argument is true only for a new line.
                        database.insertOrUpdate(detalle,accion.equals("documento_nueva_linea"));
                        total=total.add(NumberFormatter.floatToBigDecimal(detalle.getCantidad()));
                    }
                }else{
                    total.add(NumberFormatter.floatToBigDecimal(linea.getCantidad()));
                }
            }

            if(linea.esLineaLibre()){
                linea.setDescripcion(campoNotas.getText().toString());
            }else{
                linea.setDescripcion(articulo.getDescription());
            }

            // Three spaces stand for "no color" in every lookup in this class. The line-level
            // condition uses size 0.
            ConditionEntity condicion=database.getRow(articulo.getId(),
                    (linea.getColor() != null) ? linea.getColor() : "   ",
                    documento.getHeaderId(),0);
            linea.setCodigoCondicion((condicion!=null)?condicion.getCodigo():null);

            // The per-article rates apply only to article lines. A document rate of zero stays
            // zero whatever the exemption grades say.
            if(ajustes.isVatPerArticle() && (articulo.getExemption(database))!=null && !linea.esLineaLibre()){
                Exemption exencion=articulo.getExemption(database);
                if (documento.getPorcentajeIva() > 0)
                    linea.setPorcentajeIva(exencion.getMinGrade());
                else
                    linea.setPorcentajeIva(0);
                if (documento.getPorcentajeRecargo() > 0)
                    linea.setPorcentajeRecargo(exencion.getMaxGrade());
                else
                    linea.setPorcentajeRecargo(0);
            }else{
                linea.setPorcentajeIva(documento.getPorcentajeIva());
                linea.setPorcentajeRecargo(documento.getPorcentajeRecargo());
            }
            linea.setObservaciones(campoObservaciones.getText().toString());
            linea.setImporte(calcularImporte().doubleValue());
            // A lot code and expiry are generated only when automatic lots are on and the line has
            // no lot yet, so a lot that already exists is never overwritten.
            if (ajustes.isCompanyAutoLot()) {
                if (linea.getLote() == null) {
                    // The document date is cloned before adding days so the document's own date is
                    // left unchanged. For example, a date of the 10th with 3 lot days gives a code
                    // for the 13th.
                    Calendar fecha = (Calendar) documento.getDate().clone();
                    fecha.add(Calendar.DAY_OF_MONTH, ajustes.getLotCodeDays());
                    String diaClave = DateUtils.formatDateCode(fecha);
                    linea.setLote(diaClave);

                    fecha = (Calendar) documento.getDate().clone();
                    fecha.add(Calendar.DAY_OF_MONTH, ajustes.getLotExpiryDays());
                    linea.setCaducidad(fecha);
                }
            }
            boolean nueva=accion.equals("documento_nueva_linea");
            database.saveSchedule(linea,nueva);
            database.markTransactionSuccessful();
            resultado = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // endTransaction always runs, and close follows it whether saving succeeded or failed.
            database.endTransaction();
        }
        database.close();

        return resultado;
    }


    /**
     * Asigna el precio y la cantidad de las diferentes líneas. Una vez asignado el precio se
     * actualiza el importe total con el que se habilita la acción para guardar la línea.
     *
     * @param cantidad La cantidad del artículo o el total de los surtidos
     * @param precio El precio del artículo
     * @param position La posición del surtido al que se actualiza la cantidad. Es -10 cuando se trata de un solo
     * registro y no hay surtidos
     */
    private void actualizarPrecioCantidad(double cantidad, float precio, int position) {

        BigDecimal decimalCantidad= NumberFormatter.doubleToBigDecimal(cantidad);
        // -10 marks an article-level edit with no sizes. Any other value is a 1-based size
        // position: the list is indexed with position - 1, while the adapter receives the position
        // unchanged.
        if (position == -10) {
            //Modificación a nivel de artículo, la cantidad es la cantidad total del artículo
            linea.setCajas(decimalCantidad.floatValue());
            // For an article-level edit the price is stored in unidades. etDescuento shows the
            // quantity and campoPrecio the price, both formatted with the quantity decimals.
            linea.setUnidades(precio);
            etDescuento.setText(NumberFormatter.formatDouble(decimalCantidad.doubleValue(), ajustes.getCompanyQuantityDecimals(),true));
            campoPrecio.setText(NumberFormatter.formatFloat(precio, ajustes.getCompanyQuantityDecimals(),true));
        } else {
            listaCombinaciones.get(position-1).setCajas(decimalCantidad.doubleValue());
            listaCombinaciones.get(position-1).setUnidades(precio);
            adaptadorSurtidos.setLineValues(position, decimalCantidad.doubleValue(), precio);
            adaptadorSurtidos.notifyDataSetChanged();
        }
        // The total is recalculated before prices and totals are refreshed, so they reflect this
        // edit.
        linea.setCantidad(calcularCantidadTotal());

        refreshPrecios(true);
        showTotals(linea.getCantidad(), calcularImporte());
    }


    /**
     * Asigna el precio y la cantidad de las diferentes líneas. Una vez asignado el precio se
     * actualiza el importe total con el que se habilita la acción para guardar la línea.
     *
     * @param cantidad La cantidad del artículo o el total de los surtidos
     * @param precio El precio del artículo
     * @param position La posición del surtido al que se actualiza la cantidad. Es -10 cuando se trata de un solo
     * registro y no hay surtidos
     * @return true cuando el precio del surtido supera el precio mínimo
     */
    private boolean actualizarLinea(double cantidad, float descuento, float precio, int position) {
        BigDecimal cantidadDecimal= NumberFormatter.doubleToBigDecimal(cantidad);
        boolean operacionCorrecta=true;

        // The article-level path does not check the minimum price. Only size edits are validated.
        if(position==-10) {
            //Modificación a nivel de artículo, la cantidad es la cantidad total del artículo
            linea.setCajas(cantidadDecimal.floatValue());
            linea.setUnidades(descuento);
            etDescuento.setText(NumberFormatter.formatDouble(cantidadDecimal.doubleValue(), ajustes.getCompanyQuantityDecimals(), true));
            campoPrecio.setText(NumberFormatter.formatFloat(descuento, ajustes.getCompanyQuantityDecimals(), true));
        }else{
            // The line's discount percentage is taken off the price before comparing it with the
            // floor.
            float baseGravable=linea.getPorcentajeDescuento();
            String talla=((linea.getColor()==null)?"   ":linea.getColor());
            int artIndex = position - 1;
            // On a failed check nothing is changed, totals are not refreshed and false is
            // returned.
            operacionCorrecta = validarPrecioMinimo(precio, baseGravable, talla, artIndex);
            if (operacionCorrecta) {
                listaCombinaciones.get(position - 1).setCajas(cantidadDecimal.doubleValue());
                listaCombinaciones.get(position - 1).setUnidades(descuento);
                listaCombinaciones.get(position - 1).setPrecio(precio);
                adaptadorSurtidos.setLineValues(position, cantidadDecimal.doubleValue(), descuento);
                adaptadorSurtidos.notifyDataSetChanged();
            }
        }
        if(operacionCorrecta) {
            linea.setCantidad(calcularCantidadTotal());
            refreshPrecios(true);
            showTotals(linea.getCantidad(), calcularImporte());
        }

        return operacionCorrecta;
    }


    /**
     * Actualiza una línea a nivel de talla
     *
     */
    private void actualizarLineaTalla(float cantidad, float precio, int position) {
        float baseGravable=linea.getPorcentajeDescuento();
        String talla=((linea.getColor()==null)?"   ":linea.getColor());

        //Validación de precio mínimo
        int artIndex=position-1;
        boolean operacionCorrecta=validarPrecioMinimo(precio, baseGravable, talla,artIndex);
        if(operacionCorrecta){
            listaCombinaciones.get(position-1).setUnidades(cantidad);
            listaCombinaciones.get(position - 1).setPrecio(precio);
            adaptadorSurtidos.setPrice(position, cantidad);
            adaptadorSurtidos.setQuantity(position, precio);
            adaptadorSurtidos.notifyDataSetChanged();
            linea.setCantidad(calcularCantidadTotal());
            refreshPrecios(true);
            showTotals(linea.getCantidad(), calcularImporte());
        }
    }

    /**
     * Comprueba si el precio de cada surtido es válido en base al precio mínimo fijado en el control
     * de precios del artículo seleccionado (particularizado por talla).
     *
     * @param baseGravable El porcentaje que se descuenta del precio
     * @param talla El color de la línea
     * @return true cuando los precios son correctos
     */
    private boolean validarPrecioMinimoTalla( float baseGravable, String talla) {
        boolean resultado = true;
        if (linea.getArticuloId() != 0) {
            if (listaCombinaciones != null && listaCombinaciones.size()>0) {
                // The database is opened only when there is an article and at least one size to
                // check.
                database.open();
                for (int i=0;i<listaCombinaciones.size();i++) {
                    Threshold umbral = database.getRecord(linea.getArticuloId(), talla, listaCombinaciones.get(i).getNumeroTalla(),
                            linea.getTarifa());
                    float importeBaseGravable = 0;
                    if (baseGravable > 0) {
                        importeBaseGravable = listaCombinaciones.get(i).getPrecio() * (baseGravable / 100);
                    }
                    // Only a threshold with getMaximum above zero is checked. The price minus the
                    // taxable-base percentage must not fall below it. For example, a price of 10
                    // with a base of 20 gives 10 − 2 = 8, which fails against 9.
                    if (umbral != null && umbral.getMaximum() > 0) {
                        //Hay definido un control de precios
                        if ((listaCombinaciones.get(i).getPrecio() - importeBaseGravable) < umbral.getMaximum()) {
                            String descripcion = getString(es.brasalor.mobile.R.string.dialog_documento_linea_precio_minimo_talla_mensaje);
                            MessageDialogFragment.newInstance(
                                    getString(es.brasalor.mobile.R.string.dialog_documento_linea_precio_minimo_titulo),
                                    String.format(descripcion, listaCombinaciones.get(i).getTalla(),
                                            NumberFormatter.formatFloatDecimal(umbral.getMaximum(),ajustes.getCompanyPriceDecimals(),true)
                                            ),
                                    getString(es.brasalor.mobile.R.string.boton_aceptar))
                                    .show(getSupportFragmentManager(),"dialog_precio_minimo");
                            resultado = false;
                            // Stops at the first size below its floor, so only that size appears
                            // in the dialog. The database is still closed after the loop.
                            break;
                        }
                    }
                }
                database.close();
            }
        }
        return resultado;
    }

    /**
     * Comprueba si el precio introducido es válido en base al precio mínimo fijado en el control
     * de precios.
     *
     * @param precio El precio introducido
     * @param posicion El número de surtido en el que se hicieron los cambios
     * @return true cuando el precio introducido es correcto
     */
    private boolean validarPrecioMinimo(float precio, float baseGravable, String talla, int posicion) {
        // The check is skipped for lines without an article (id 0) and for price type 'X', which
        // always return true.
        if (linea.getArticuloId() != 0 && linea.getTipoPrecio()!='X') {
            database.open();
            Threshold umbral = database.getRecord(linea.getArticuloId(), talla, posicion,
                    linea.getTarifa());
            // The database is closed before any dialog is shown, so the dialog never holds it
            // open.
            database.close();

            float importeBaseGravable = 0;
            if (baseGravable > 0) {
                importeBaseGravable = (baseGravable / 100) * precio;
            }

            if (umbral != null && umbral.getMaximum() > 0 && (precio - importeBaseGravable) < umbral.getMaximum()) {
                //Hay definido un control de precios
                String descripcion = getString(es.brasalor.mobile.R.string.dialog_documento_linea_precio_minimo_mensaje);
                MessageDialogFragment.newInstance(
                        getString(es.brasalor.mobile.R.string.dialog_documento_linea_precio_minimo_titulo),
                        String.format(descripcion, NumberFormatter.formatFloatDecimal(umbral.getMaximum(),ajustes.getCompanyPriceDecimals(),true)
                        ),
                        getString(es.brasalor.mobile.R.string.boton_aceptar))
                        .show(getSupportFragmentManager(),"dialog_precio_minimo");
                return false;
            }
        }
        return true;
    }

    /**
     * Vuelve a cargar los adjuntos cuando ha terminado la sincronización.
     */
    private boolean procesarMensajeAdjuntos(Message message) {
        // Only message 1, sent when sincronizarAdjuntos ends, reloads the attachments. Any other
        // message is ignored.
        if (message.what == 1) {
            adjuntosViewModel.startLoading(this);
        }
        return false;
    }

    /**
     * Marca los adjuntos que están en la carpeta remota, añade los archivos remotos que todavía no están
     * registrados y quita la ubicación de los adjuntos cuyo archivo local ya no existe.
     */
    private void sincronizarAdjuntos(List adjuntos, Handler handler, List archivos) {
        // The sync runs in three passes: it marks which registered attachments are in the remote
        // folder, registers remote files not yet known, and clears locations whose local file is
        // gone. Files and attachments are matched by name only, and the first name match wins.
        database.open();
        // With no registered attachments the first pass is skipped, and every remote file is then
        // registered as new.
        if (adjuntos.size() > 0) {
            Iterator iterator = adjuntos.iterator();
            while (iterator.hasNext()) {
                AttachmentBase adjunto = (DocumentAttachment) iterator.next();
                Iterator iteratorArchivos = archivos.iterator();
                boolean enCarpeta = false;
                while (iteratorArchivos.hasNext()) {
                    if (((DriveFile) iteratorArchivos.next()).getName().equals(adjunto.getNombre())) {
                        enCarpeta = true;
                        break;
                    }
                }
                if (enCarpeta) {
                    adjunto.setDisponible(1);
                } else {
                    adjunto.setDisponible(0);
                }
                database.updateAttachmentAvailable(adjunto.getId(), enCarpeta);
            }
        }
        for (DriveFile archivo : (List<DriveFile>) archivos) {
            Iterator iterator = adjuntos.iterator();
            boolean registrado = false;
            while (iterator.hasNext()) {
                AttachmentBase adjunto = (DocumentAttachment) iterator.next();
                if (archivo.getName().equals(adjunto.getNombre())) {
                    registrado = true;
                    break;
                }
            }
            if (!registrado) {
                DocumentAttachment nuevo = new DocumentAttachment(0, documento.getYear(), documento.getNumber(),
                        documento.getSeries(), documento.getType(), linea.getPosition(), archivo.getId(),
                        archivo.getMimeType(), null, archivo.getName(), archivo.getDescription(), archivo.getWebLink(),
                        archivo.getIconLink(), 0,
                        archivo.getModifiedTime() != null ? archivo.getModifiedTime().getValue() : 0L, 1,
                        archivo.getOwner(), null);
                database.insertAttachment(nuevo);
                // The new attachment is added to the in-memory list so that a later remote file
                // with the same name is not inserted twice. This also means the third pass sees
                // it.
                adjuntos.add(nuevo);
            }
        }
        Iterator iterator = adjuntos.iterator();
        while (iterator.hasNext()) {
            AttachmentBase adjunto = (DocumentAttachment) iterator.next();
            boolean existe;
            // An attachment without a location, or one whose location cannot be read, counts as
            // missing and has its location cleared in the database.
            if (adjunto.getUbicacion() != null) {
                try {
                    v0.a_2 archivoLocal = v0.a_2.b(this, Uri.parse(adjunto.getUbicacion()));
                    if (archivoLocal != null) {
                        existe = archivoLocal.a();
                    } else {
                        existe = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    existe = false;
                }
            } else {
                existe = false;
            }
            if (!existe) {
                adjunto.setUbicacion(null);
                database.clearAttachmentLocation(adjunto.getRowId());
            }
        }
        database.close();
        // Message 1 is sent only after the database is closed, and it triggers the attachment
        // reload.
        handler.sendEmptyMessage(1);
    }

    /**
     * Muestra la lista de adjuntos o el texto de lista vacía.
     */
    private void mostrarAdjuntos(TextView tvVacio, ProgressBar progreso, List adjuntos) {
        adaptadorAdjuntos.setItems(adjuntos);
        adaptadorAdjuntos.notifyDataSetChanged();
        if (editable) {
            // On editable lines an extra entry with id -1 and name "insertar" is appended. It
            // counts in the size check, so an editable line never shows the empty text.
            adjuntos.add(new DocumentAttachment(-1, -1, -1, -1, '*', -1, null, "insertar"));
        }
        if (adjuntos.size() > 0) {
            rvAdjuntos.setVisibility(View.VISIBLE);
            tvVacio.setVisibility(View.GONE);
        } else {
            rvAdjuntos.setVisibility(View.GONE);
            tvVacio.setVisibility(View.VISIBLE);
        }
        progreso.setVisibility(View.GONE);
    }

    private void limpiarSeleccion() {
        adaptadorSurtidos.setSelected(-1);
        adaptadorSurtidos.notifyDataSetChanged();
    }

    private void cerrarConResultado(int resultado) {
        ViewUtils.hideKeyboard(this);
        // The result goes back on the same intent that opened the screen, and the slide animation
        // is set after finish.
        setResult(resultado, getIntent());
        finish();
        overridePendingTransition(es.brasalor.mobile.R.anim.slide_from_left, es.brasalor.mobile.R.anim.slide_to_right);
    }

    /**
     * Abre el dialog de introducción de cantidad (y precio, si el artículo tiene precios por talla) del surtido.
     * Los botones de navegación se habilitan según la posición del surtido en la lista.
     */
    private void mostrarDialogoCantidadSurtido(int position, DocumentItem detalle) {
        String color = "   ";
        boolean ultimo = false;
        if (desdeHistorico) {
            if (articulo.hasGrades()) {
                database.open();
                Threshold umbral = database.getRecord(linea.getArticuloId(),
                        linea.getColor() != null ? linea.getColor() : color, detalle.getNumeroTalla(), linea.getTarifa());
                database.close();
                // Lines from the history use only the threshold minimum as the price floor and
                // ignore any condition.
                float precioMinimo = umbral != null ? umbral.getMinimum() : 0.0F;
                boolean primero;
                if (soloStock) {
                    // With soloStock, navigation follows the order of colorIndexes rather than the
                    // grid. If the position is not in that list, indexOf gives -1, so the size
                    // counts as neither first nor last, unless the list is empty, which makes it
                    // last.
                    int pos = colorIndexes.indexOf(position);
                    primero = pos == 0;
                    if (pos >= colorIndexes.size() - 1) {
                        ultimo = true;
                    }
                } else {
                    primero = position == 1;
                    // Without soloStock, position 1 is the first size and the last one is the size
                    // whose position equals the grid child count minus one. The first and last
                    // flags are passed negated, as the enable states for the next and previous
                    // buttons.
                    if (gridSurtidos.getChildCount() - 1 == position) {
                        ultimo = true;
                    }
                }
                CajasPrecioDialog dialogoCajas = CajasPrecioDialog.newInstance(ajustes.getCompanyBrandDesc() + " " +
                        detalle.getTalla(), detalle.getCajas(), detalle.getUnidadesCaja(), detalle.getCantidad(),
                        -1, ajustes.getCompanyQuantityDecimals(), detalle.getPrecio(),
                        precioMinimo, -1, ajustes.getCompanyPriceDecimals(),
                        ajustes.isPermModPrice(), "cajas", position, !ultimo, !primero);
                dialogoCajas.setListener(this);
                dialogoCajas.show(getSupportFragmentManager(), "dialog_cajas_cantidad_precio");
            } else {
                boolean primero;
                if (soloStock) {
                    int pos = colorIndexes.indexOf(position);
                    primero = pos == 0;
                    if (pos >= colorIndexes.size() - 1) {
                        ultimo = true;
                    }
                } else {
                    primero = position == 1;
                    if (gridSurtidos.getChildCount() - 1 == position) {
                        ultimo = true;
                    }
                }
                QuantityDialog dialogo = QuantityDialog.newInstance(ajustes.getCompanyBrandDesc() + " " +
                        detalle.getTalla(), detalle.getCajas(), detalle.getUnidadesCaja(), detalle.getCantidad(),
                        -1, ajustes.getCompanyQuantityDecimals(), "cajas", position, !ultimo, !primero);
                dialogo.setListener(this);
                dialogo.show(getSupportFragmentManager(), "dialog_cajas_cantidad_talla");
            }
        } else if (articulo.hasGrades()) {
            database.open();
            ConditionEntity condicion = database.getRow(articulo.getId(),
                    linea.getColor() != null ? linea.getColor() : "   ", documento.getHeaderId(),
                    detalle.getNumeroTalla());
            Threshold umbral = database.getRecord(linea.getArticuloId(),
                    linea.getColor() != null ? linea.getColor() : color, detalle.getNumeroTalla(), linea.getTarifa());
            database.close();
            // For a normal line the size's condition price wins when it is above zero. Otherwise
            // the threshold minimum is used, and 0 when neither exists.
            float precioMinimo = condicion != null && condicion.getPrecio() > 0.0F ? condicion.getPrecio()
                    : umbral != null ? umbral.getMinimum() : 0.0F;
            boolean primero;
            if (soloStock) {
                int pos = colorIndexes.indexOf(position);
                primero = pos == 0;
                if (pos >= colorIndexes.size() - 1) {
                    ultimo = true;
                }
            } else {
                primero = position == 1;
                ultimo = gridSurtidos.getChildCount() - 1 == position;
            }
            QuantityPriceDialog df = QuantityPriceDialog.newInstance(ajustes.getCompanyBrandDesc() + " " +
                    detalle.getTalla(), detalle.getCantidad(), -1, ajustes.getCompanyQuantityDecimals(),
                    detalle.getPrecio(), precioMinimo, -1, ajustes.getCompanyPriceDecimals(),
                    ajustes.isPermModPrice(), "unidades", position, !ultimo, !primero);
            df.setListener(this);
            df.show(getSupportFragmentManager(), "dialog_cantidad_precio");
        } else {
            boolean primero;
            if (soloStock) {
                int pos = colorIndexes.indexOf(position);
                primero = pos == 0;
                if (pos >= colorIndexes.size() - 1) {
                    ultimo = true;
                }
            } else {
                primero = position == 1;
                if (gridSurtidos.getChildCount() - 1 == position) {
                    ultimo = true;
                }
            }
            CantidadDialog dialogo = CantidadDialog.newInstance(ajustes.getCompanyBrandDesc() + " " + detalle.getTalla(),
                    getString(es.brasalor.mobile.R.string.dialog_cantidad_talla_articulo_mensaje), detalle.getCantidad(), -1,
                    ajustes.getCompanyQuantityDecimals(), Integer.toString(position), "dialog_cantidad_talla",
                    !ultimo, !primero);
            dialogo.setListener(this);
            dialogo.show(getSupportFragmentManager(), "dialog_introducir_cantidad");
        }
    }

    /**
     * Selecciona el color de la posición indicada: muestra su imagen, actualiza los surtidos o el precio de la
     * línea y las existencias del almacén.
     */
    private void seleccionarColor(int position) {
        database.open();
        ArticleColor item = adaptadorColores.getItem(position);
        // A null item clears the line color and shows the error image. Everything else is skipped,
        // but the database is still closed and the selection may still be reset.
        linea.setColor(item != null ? item.getCodigo() : null);
        rutaImagen = item != null ? item.getImagen() : null;
        if (rutaImagen != null) {
            // Only the file name of the stored path is kept and joined to the local images folder.
            // For example, "/x/y/abc.jpg" becomes the images path plus "abc.jpg".
            String ruta = FileTools.getImagesPath(getApplicationContext()) + new File(rutaImagen).getName();
            Picasso.get().load(new File(ruta)).into(imageView);
        } else {
            Picasso.get().load(es.brasalor.mobile.R.drawable.img_photo_error).into(imageView);
        }
        if (item != null) {
            refreshPrecios(false);
            String codigo = item.getCodigo();
            String descripcion = item.getDetalle(database).getDescripcion();
            tvColorSeleccionado.setText(Html.fromHtml(String.format(getString(es.brasalor.mobile.R.string.format_color_seleccionado),
                    ajustes.getCompanyColorDesc(), codigo, descripcion == null || descripcion.isEmpty() ? "" : descripcion)));
            adaptadorColores.setSelected(position);
            adaptadorColores.notifyDataSetChanged();
            if (articulo.hasSizes()) {
                if (soloStock) {
                    List<SizeVariant> tallas = database.listSizes(articulo.getId(),
                            linea.getColor() != null ? linea.getColor() : "   ");
                    // The size indexes are replaced only when the color has sizes. Otherwise the
                    // previous indexes stay.
                    if (tallas.size() > 0) {
                        colorIndexes = obtenerIndicesTallas(tallas);
                    }
                }
                for (int i = 0; i < listaCombinaciones.size(); i++) {
                    float precio = linea.getPrecio();
                    // Each size takes its threshold minimum as its price unless the price type is
                    // 'O'.
                    if (linea.getTipoPrecio() != 'O' && articulo.hasGrades()) {
                        precio = database.getRecord(articulo.getId(), linea.getColor() != null ? linea.getColor() : "   ",
                                listaCombinaciones.get(i).getNumeroTalla(), linea.getTarifa()).getMinimum();
                    }
                    listaCombinaciones.get(i).setPosition(linea.getPosition());
                    listaCombinaciones.get(i).setPrecio(precio);
                }
                if (usaSurtido) {
                    ((TextView) findViewById(es.brasalor.mobile.R.id.tvSpnDocLineaSurtidoText))
                            .setText(getString(es.brasalor.mobile.R.string.valor_ninguno));
                }
                if (adaptadorSurtidos != null) {
                    adaptadorSurtidos.setFilter(item.getCodigo());
                    adaptadorSurtidos.notifyDataSetChanged();
                }
            } else {
                cargarPrecioColor(articulo.getId(), item.getCodigo(), 0);
                if (desdeHistorico) {
                    etDescuento.setText(NumberFormatter.formatFloat(linea.getCajas(), ajustes.getCompanyQuantityDecimals(), true));
                    campoPrecio.setText(NumberFormatter.formatFloat(linea.getUnidades(), ajustes.getCompanyQuantityDecimals(), true));
                }
            }
            if (ajustes.isCompanyShowStock() && editable && !linea.esLineaLibre()) {
                Warehouse almacen = database.getInfo(linea.getAlmacenId());
                if (almacen != null) {
                    StockInfo existencia = database.findOneByArticuloIDAndColor(linea.getArticuloId(), item.getCodigo(),
                            almacen.getId());
                    if (existencia != null) {
                        String dato = ajustes.getStockDisplay();
                        float existenciaDatoMostrar;
                        // "disponible" and "disponible_sincompras" select those figures. Any other
                        // setting shows the plain stock.
                        if (dato.equals("disponible")) {
                            existenciaDatoMostrar = existencia.getDisponible();
                        } else if (dato.equals("disponible_sincompras")) {
                            existenciaDatoMostrar = existencia.getDisponibleSinCompras();
                        } else {
                            existenciaDatoMostrar = existencia.getStock();
                        }
                        String texto = almacen.getName() + "\n" + existenciaDatoMostrar;
                        textoAlmacen.setText(texto);
                        ((TextView) findViewById(es.brasalor.mobile.R.id.tvSpinnerTextAlmacen)).setText(almacen.getName());
                    }
                }
            }
            actualizarVistaLinea();
            showTotals(calcularCantidadTotal(), calcularImporte());
        }
        database.close();
        // When set, the selected size is cleared after every color change.
        if (reiniciarSeleccion) {
            limpiarSeleccion();
        }
    }

    /**
     * Modifica la cantidad de la línea según la operación indicada.
     * @param operacion "restar", "sumar" o "signo"
     */
    private void modificarCantidad(String operacion) {
        float cantidad = linea.getCantidad();
        // "restar" and "sumar" step by one and "signo" flips the sign. An unknown operation keeps
        // the quantity but still reassigns it and refreshes the totals.
        switch (operacion) {
            case "restar":
                cantidad = linea.getCantidad() - 1.0F;
                break;
            case "signo":
                cantidad = -linea.getCantidad();
                break;
            case "sumar":
                cantidad = linea.getCantidad() + 1.0F;
                break;
            default:
                break;
        }
        asignarCantidad(NumberFormatter.floatToBigDecimal(cantidad));
    }

    private void asignarCantidad(BigDecimal cantidad) {
        tvCantidad.setText(NumberFormatter.formatFloatDecimal(cantidad.floatValue(), ajustes.getCompanyQuantityDecimals(), true));
        linea.setCantidad(cantidad.floatValue());
        // Free lines keep their amount, and only the totals are refreshed.
        if (!linea.esLineaLibre()) {
            // The rate is recalculated unless the price was changed by hand. In "tarifa" price
            // mode it is always recalculated.
            if (!precioModificado || ajustes.getCompanyPriceMode().equals("tarifa")) {
                recalcularTarifa();
            }
            actualizarVistaLinea();
        }
        showTotals(linea.getCantidad(), calcularImporte());
    }

    /**
     * Calcula la cantidad total de la línea: las unidades, la suma de los surtidos o la cantidad del artículo.
     */
    private float calcularCantidadTotal() {
        float total;
        // Uses the same branch order as guardarLinea: history lines without sizes use unidades,
        // lines with sizes add up the sizes, and other lines use the line quantity.
        if (desdeHistorico && !articulo.hasSizes()) {
            total = linea.getUnidades();
        } else if (articulo.hasSizes()) {
            total = 0.0F;
            for (int i = 0; i < listaCombinaciones.size(); i++) {
                total += listaCombinaciones.get(i).getCantidad();
            }
        } else {
            total = linea.getCantidad();
        }
        return total;
    }
}

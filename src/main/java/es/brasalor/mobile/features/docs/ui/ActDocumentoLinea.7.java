package es.brasalor.mobile.features.docs.ui;

import app.dialog.AmountDialog;
import app.dialog.CajasPrecioDialog;
import app.dialog.CantidadDialog;
import app.dialog.EditTextDialog;
import app.dialog.MessageDialog;
import app.dialog.OptionListDialog;
import app.dialog.QuantityDialog;
import app.dialog.QuantityPriceDialog;
import app.dialog.RadioSelectionDialog;
import app.dialog.WarehouseDialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.work.ui.ActDriveLogin;

import app.document.model.Article;
import app.document.model.Assortment;
import app.document.model.AssortmentLine;

import app.document.Document;
import document.DocumentHeader;
import app.document.DocumentItem;
import app.document.DocumentSection;

import app.util.FileTools;
import app.util.LocaleUtils;
import app.util.PermissionHelper;

import app.log.LogReporter;
import app.prefs.AppSettings;
import app.database.DatabaseFacade;
import app.dalrania.DocumentLineAdapter;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Screen for editing one document line and its combinations. It implements every dialog callback
 * itself, so callbacks that share a method tell their dialogs apart by the tag string.
 */
public class ActDocumentoLinea extends AppCompatActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, OptionListDialog.OptionListener, RadioSelectionDialog.RadioListener,
        AmountDialog.AmountDialogListener, CantidadDialog.CantidadListener, QuantityDialog.QuantityListener,
        MessageDialog.ButtonListener, QuantityPriceDialog.QuantityPriceListener,
        CajasPrecioDialog.CajasPrecioListener, WarehouseDialogFragment.OnWarehouseSelectedListener {

    /**
     * accion is compared with this value to detect new-line mode.
     */
    private static final String LINEA_MODO_NUEVA = "documento_nueva_linea";

    private static final String TAG = "ActDocumentoLinea";
    /**
     * These request codes go to PermissionHelper and must stay distinct from each other.
     */
    private static final int REQUIERE_ACCESO_CAMARA = 8104;
    private static final int REQUIERE_ACCESO_EXTERNO = 8101;

    private static String accion;

    private DocumentLineAdapter adaptadorSurtidos;
    private boolean soloStock;
    private boolean modoUnidadesCaja;
    private DatabaseFacade database;
    private AppSettings ajustes;
    private TextView originalAmountView;
    private String pendingPhotoUri;
    private TextView reservedView;
    private ActivityResultLauncher<Intent> signInLauncher;
    private ActivityResultLauncher<Intent> adjuntosPickerLauncher;
    private TextView pendingView;
    private ActivityResultLauncher<Intent> camaraLauncher;
    private TextView totalView;
    private TextView offerNameView;
    private List<Integer> colorIndexes;
    private TextView surchargeView;
    private TextView tvSurtido;
    private TextView textoAlmacen;
    private EditText etCantidad;
    private EditText etDescuento;
    private EditText campoObservaciones;
    private ImageView imageView;
    private LinearLayout headerLayout;
    private List<DocumentItem> listaCombinaciones;
    private Document linea;
    private DocumentHeader documento;
    private Article articulo;
    private boolean combinacionInsertada = false;
    private boolean bloqueado = false;

    public static class LineasViewModel extends ViewModel {
        private MutableLiveData<List<DocumentSection>> lineas;
        private int ejercicio, numero, canal;
        private int almacenId;
        private char tipo;

        /**
         * Loading runs on a plain background thread so the database is never read on the main
         * thread.
         */
        private void startLoading(final Context context) {
            new Thread(() -> {
                LineasViewModel.this.cargarDesdeBd(context);
            }).start();
        }

        private LiveData<List<DocumentSection>> getLineas(final Context context, DocumentHeader documento, int almacenId) {
            // The LiveData is created and loaded only once. Later calls return it as it is and
            // ignore any new document or warehouse.
            if (lineas == null) {
                lineas = new MutableLiveData<>();
                readParams(documento, almacenId);
                startLoading(context);
            }
            return lineas;
        }

        private void cargarDesdeBd(final Context context) {
            DatabaseFacade db = DatabaseFacade.getInstance(context);
            db.open();
            List<DocumentSection> list = db.listOptions(ejercicio, numero, tipo, canal, almacenId);
            db.close();
            // postValue is used because this runs off the main thread, where setValue is not
            // allowed.
            lineas.postValue(list);
        }

        private void readParams(DocumentHeader documento, int almacenId) {
            this.ejercicio = documento.getYear();
            this.numero = documento.getSeries();
            this.canal = documento.getNumber();
            this.tipo = documento.getType();
            this.almacenId = almacenId;
        }
    }

    @Override
    public void onPreviousConfirmed(double precio, float cantidad, float importeTotal, int currentItemId) {
        // The dialog moves to the previous item only if the line update succeeds. On failure the
        // locale is applied again instead.
        if (actualizarLinea(precio, cantidad, importeTotal, currentItemId)) {
            int position;
            if (soloStock) {
                // In stock-only mode the rows are not consecutive. colorIndexes lists the visible
                // positions, and the previous entry is the target. For example, with [2, 5, 9] and
                // a current item of 5, the target is 2. The current item must be in the list and
                // must not be its first entry.
                int index = colorIndexes.indexOf(currentItemId);
                position = colorIndexes.get(index - 1);
            } else {
                // Otherwise rows are consecutive. A null item stops the walk without opening a
                // dialog.
                position = currentItemId - 1;
            }
            DocumentItem c = adaptadorSurtidos.getItem(position);
            if (c != null) {
                mostrarDialogoCantidad(position, c);
            }
        } else {
            LocaleUtils.applyLocale(this);
        }
    }

    @Override
    public void onAnterior(String dialogo, BigDecimal quantity, String data) {
        // data carries the item position as a decimal string. A non-numeric value makes parseInt
        // throw.
        updateCantidad(quantity, Integer.parseInt(data));
        int position;
        if (soloStock) {
            int index = colorIndexes.indexOf(Integer.parseInt(data));
            position = colorIndexes.get(index - 1);
        } else {
            position = Integer.parseInt(data) - 1;
        }
        DocumentItem c = adaptadorSurtidos.getItem(position);
        if (c != null) {
            mostrarDialogoCantidad(position, c);
        }
    }

    @Override
    public void onRadioSelected(String tipoCampo, String selection, String additional) {
        if (tipoCampo.equals("dialog_surtido_doc_linea")) {
            // The radio dialog sends the literal string "null" to mean that no assortment was
            // chosen.
            if (!selection.equals("null")) {
                database.open();
                Assortment surtido = database.findDevice(selection);
                linea.setSurtido(selection);
                List<AssortmentLine> lineas = surtido.getLineas(database);
                database.close();
                for (int i = 0; i < lineas.size(); i++) {
                    AssortmentLine lp = lineas.get(i);
                    for (int j = 0; j < listaCombinaciones.size(); j++) {
                        if (lp.getArticuloId() == listaCombinaciones.get(j).getWeight()) {
                            // Adapter rows run one ahead of listaCombinaciones indexes, so index j
                            // is row j + 1. Only enabled rows take the assortment price.
                            if (adaptadorSurtidos.isEnabled(j + 1)) {
                                adaptadorSurtidos.setPrice(j + 1, lp.getPrecio());
                            }
                        }
                    }
                }
                TextView tvSurtido = findViewById(R.id.tvSpnDocLineaSurtidoText);
                tvSurtido.setText(surtido.getDescription());
            } else {
                linea.setSurtido(null);
                TextView tvSurtido = findViewById(R.id.tvSpnDocLineaSurtidoText);
                tvSurtido.setText(getString(R.string.valor_ninguno));
            }
            // Any change of assortment resets the quantity and position to 1 and recomputes the
            // totals.
            etCantidad.setText("1");
            linea.setPosicion(1);
            linea.setCantidadTotal(calcularCantidadTotal());
            showTotals(linea.getImporte(), calcularImporte());
            adaptadorSurtidos.notifyDataSetChanged();
        }
    }

    @Override
    public void onPrevious(float cantidad, float importeTotal, int currentItemId) {
        // The current quantity is saved before the next dialog opens, so the edit is not lost when
        // the user moves on.
        actualizarLineaTalla(cantidad, importeTotal, currentItemId);
        int position;
        if (soloStock) {
            int index = colorIndexes.indexOf(currentItemId);
            position = colorIndexes.get(index - 1);
        } else {
            position = currentItemId - 1;
        }
        DocumentItem c = adaptadorSurtidos.getItem(position);
        if (c != null) {
            mostrarDialogoCantidad(position, c);
        }
    }

    @Override
    public void onNextConfirmed(double precio, float cantidad, int currentItemId) {
        // The price and quantity are saved before the next item's dialog opens.
        actualizarPrecioCantidad(precio, cantidad, currentItemId);
        int position;
        if (soloStock) {
            int index = colorIndexes.indexOf(currentItemId);
            position = colorIndexes.get(index + 1);
        } else {
            position = currentItemId + 1;
        }
        DocumentItem c = adaptadorSurtidos.getItem(position);
        if (c != null) {
            mostrarDialogoCantidad(position, c);
        }
    }

    @Override
    public void onWarehouseSelected(WarehouseDialogFragment.WarehouseStock warehouse) {
        // A null warehouse is ignored. The spinner shows only the name, while the detail view
        // shows the name with the stock on a second line.
        if (warehouse != null) {
            String texto = warehouse.getName()
                    + "\n"
                    + warehouse.getStock();
            ((TextView) findViewById(R.id.tvSpinnerTextAlmacen)).setText(warehouse.getName());
            textoAlmacen.setText(texto);
            linea.setAlmacen(warehouse.getCode());
            refrescarVista();
        }
    }

    @Override
    public void onSiguiente(String dialogo, BigDecimal quantity, String data) {
        updateCantidad(quantity, Integer.parseInt(data));
        int position;
        if (soloStock) {
            int index = colorIndexes.indexOf(Integer.parseInt(data));
            position = colorIndexes.get(index + 1);
        } else {
            position = Integer.parseInt(data) + 1;
        }
        DocumentItem c = adaptadorSurtidos.getItem(position);
        if (c != null) {
            mostrarDialogoCantidad(position, c);
        }
    }

    @Override
    public void onOptionSelected(String dialogo, int opcion, String texto, String texto2, String id) {
        if (dialogo.equals("dialog_menu_archivo")) {
            if (opcion == 0) {
                if (PermissionHelper.hasReadMediaPermission(this)) {
                    Intent intent = new Intent();
                    intent.setType("*/*");
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    adjuntosPickerLauncher.launch(intent);
                } else {
                    PermissionHelper.handlePermissionResult(REQUIERE_ACCESO_EXTERNO, this);
                }
            } else if (opcion == 1) {
                if (PermissionHelper.hasCameraPermission(getApplicationContext())) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    // If no camera app can handle the intent, nothing happens and no message is
                    // shown.
                    if (intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                        // The file name has one-second resolution, so two photos taken in the same
                        // second get the same name.
                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", LocaleUtils.getLocale()).format(new Date());
                        String imageFileName = "JPEG_" + timeStamp + "_";
                        File storageDir = new File(FileTools.getDocumentAttachmentsDir(getApplicationContext(), documento.getFilesId(), linea.getCount()));
                        File photoFile = new File(storageDir, imageFileName + ".jpg");
                        // This authority must match the FileProvider declared in the manifest, or
                        // getUriForFile throws.
                        Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), "es.brasalor.mobile.pathprovider", photoFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        // The URI is kept because the camera writes to EXTRA_OUTPUT and may return
                        // no data in its result.
                        pendingPhotoUri = photoURI.toString();
                        camaraLauncher.launch(intent);
                    }
                } else {
                    PermissionHelper.handlePermissionResult(REQUIERE_ACCESO_CAMARA, this);
                }
            }
        } else if (dialogo.equals("dialog_menu_adjunto")) {
            // id carries the attachment id as a decimal string. A null id means there is no
            // attachment to act on.
            if (id != null) {
                database.open();
                DocumentSection f = database.getSummaryBy(documento.getYear(), documento.getSeries(), documento.getType(), documento.getNumber(), linea.getCount(), Integer.parseInt(id));
                database.close();
                if (f != null) {
                    // The "abrir" and "descargar" actions share one path.
                    switch (texto) {
                        case "abrir":
                        case "descargar":
                            abrirAdjunto(f);
                            break;
                        case "editar":
                            EditTextDialog editTextDialog = EditTextDialog.newInstance(getString(R.string.drive_titulo_adjunto), null, (f.getTitle() != null ? f.getTitle() : ""), getString(R.string.drive_titulo_adjunto), "normal", getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), null, null, "dialog_titulo_adjunto");
                            editTextDialog.setListener(new EditTextDialog.TextInputListener() {
                                @Override
                                public void onTextConfirmed(String dialogTag, String text, Bundle data) {
                                    f.setTitle(text);
                                    database.open();
                                    database.saveAlarm(f);
                                    database.close();
                                }

                                @Override
                                public void onTextCancelled(String dialogTag, Bundle data) {
                                }

                                @Override
                                public void onTextDismissed(String dialogTag, Bundle data) {
                                }
                            });
                            editTextDialog.show(getSupportFragmentManager(), "dialog_titulo_adjunto");
                            break;
                        case "borrar":
                            MessageDialog messageDialog = MessageDialog.newInstance(getString(R.string.dialog_drive_eliminar_adjunto_titulo), String.format(getString(R.string.dialog_drive_eliminar_adjunto_mensaje), f.getLabel()), getString(R.string.boton_si), getString(R.string.boton_no), null, null, "dialog_adjunto_eliminar");
                            messageDialog.setListener(new MessageDialog.ButtonListener() {
                                @Override
                                public void onPositive(String dialogTag, Bundle data) {
                                    // Usuario confirma eliminar, hay que verificar que ha iniciado sesión
                                    if (GoogleSignIn.getLastSignedInAccount(ActDocumentoLinea.this) == null) {
                                        Intent i = new Intent(ActDocumentoLinea.this, ActDriveLogin.class);
                                        signInLauncher.launch(i);
                                    } else {
                                        eliminarAdjunto(f);
                                    }
                                }

                                @Override
                                public void onNegative(String dialogTag, Bundle data) {
                                }

                                @Override
                                public void onNeutral(String dialogTag, Bundle data) {
                                }
                            });
                            messageDialog.show(getSupportFragmentManager(), "dialog_adjunto_eliminar");
                            break;
                        case "subir":
                            // The attachment is handed to subirAdjuntos first and only then passed
                            // to eliminarAdjunto.
                            subirAdjuntos(Collections.singletonList(f.getPath()), f.getFileName());
                            eliminarAdjunto(f);
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onAcceptConfirmed(double precio, float cantidad, int currentItemId) {
        // Accepting saves the values without moving to another item.
        actualizarPrecioCantidad(precio, cantidad, currentItemId);
    }

    @Override
    public void onPositive(String dialogo, Bundle args) {
        if (dialogo.equals("dialog_documento_articulo_eliminar")) {
            database.open();
            database.updateAndRefresh(this, linea.getCode(), linea.getQuantity(), linea.getDecimals(), linea.getKind(), linea.getCount(), false);
            // For type 'C' lines with a reference, every other line that shares the reference is
            // updated too. The line itself is skipped because it was already handled just above.
            if (linea.getTipo() == 'C' && linea.getReferencia() != null && !linea.getReferencia().isEmpty()) {
                List<Document> crr = database.listBy(linea.getCode(), linea.getQuantity(), linea.getDecimals(), linea.getKind(), linea.getReferencia(), false);
                for (int k = 0; k < crr.size(); k++) {
                    Document cr = crr.get(k);
                    if (cr.getCount() != linea.getCount()) {
                        database.updateAndRefresh(this, cr.getCode(), cr.getQuantity(), cr.getDecimals(), cr.getKind(), cr.getCount(), false);
                    }
                }
            }
            database.close();
            // The name shown comes from the line itself when it has an article flag, and from the
            // loaded article otherwise.
            Toast.makeText(getApplicationContext(), getString(R.string.info_documento_articulo_eliminado) + (linea.isConArticulo() ? linea.getNombre() : articulo.getDescripcion()), Toast.LENGTH_SHORT).show();
            cerrarConResultado(RESULT_OK);
        }
    }

    @Override
    public void onNext(float cantidad, float importeTotal, int currentItemId) {
        actualizarLineaTalla(cantidad, importeTotal, currentItemId);
        int position;
        if (soloStock) {
            int index = colorIndexes.indexOf(currentItemId);
            position = colorIndexes.get(index + 1);
        } else {
            position = currentItemId + 1;
        }
        DocumentItem c = adaptadorSurtidos.getItem(position);
        if (c != null) {
            mostrarDialogoCantidad(position, c);
        }
    }

    @Override
    public void onAceptar(String dialogo, BigDecimal quantity, String data) {
        updateCantidad(quantity, Integer.parseInt(data));
    }

    @Override
    public void onBackPressed() {
        LogReporter.logInfo(TAG, "onBackPressed");
        // A custom result code is returned instead of RESULT_CANCELED once a combination has been
        // inserted, so the caller can tell that something changed even though the user backed out.
        int resultado = combinacionInsertada ? 1552 : RESULT_CANCELED;
        // accion is static, so it holds whatever value was last assigned by any instance. It must
        // be set before back is pressed, or equals() throws.
        if (accion.equals(LINEA_MODO_NUEVA) && linea != null) {
            database.open();
            // Un artículo ha sido seleccionado en primer lugar y desecha o cierra la el cuadro de diálogo de cantidad
            database.updateAndRefresh(this, linea.getCode(), linea.getQuantity(), linea.getDecimals(), linea.getKind(), linea.getCount(), true);
            database.close();
        }
        cerrarConResultado(resultado);
    }

}

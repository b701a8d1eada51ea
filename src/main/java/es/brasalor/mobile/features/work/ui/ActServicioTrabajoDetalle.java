/*
 * Shows and edits the free-text description of work done on a service, and returns it to the
 * calling screen as an activity result. onCreate reads the action, the initial text and the
 * service id from the launching intent and loads the service from the database. setupViews then
 * wires the text field, the send button and the helper icons, and the menu's save item just clicks
 * that same send button. Sending returns RESULT_OK with the text under "key_trabajo_realizado",
 * while back or the home arrow return RESULT_CANCELED without it. The service must be loaded
 * before setupViews and onCreateOptionsMenu run, because both read its status.
 */
package es.brasalor.mobile.features.work.ui;

import app.database.DatabaseFacade;
import app.dialog.MessageDialog;
import app.jobs.Order;
import app.jobs.Service;
import app.prefs.AppSettings;
import app.util.LocaleUtils;
import app.util.ScreenTools;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import es.brasalor.mobile.R;

public class ActServicioTrabajoDetalle extends AppCompatActivity {

    /**
     * Shared database access; each read here opens it just before the query and closes it right
     * after.
     */
    private DatabaseFacade db;
    /**
     * Mode sent by the caller; only the value "accion_ver" changes anything, making the text
     * read-only and hiding the send area.
     */
    private String accion;

    /**
     * Service read in onCreate from the id extra; its status and order id decide which helpers and
     * menu items are active.
     */
    private Service servicio;
    /**
     * Initial text from the caller, put in the field only when it is not null.
     */
    private String trabajoRealizado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtenemos instancia de acceso base de datos
        db = DatabaseFacade.getInstance(this.getApplicationContext());

        // The language is applied before setContentView, so the layout is inflated after the
        // change.
        AppSettings cfg = AppSettings.getInstance(getApplicationContext());
        // Le aplicamos el idioma seleccionado a la aplicación
        LocaleUtils.applyLanguage(this, cfg);

        // Configuración inicial de la visualización
        if (ScreenTools.getScreenSizeClass(ActServicioTrabajoDetalle.this) == 21) {
            // Only when the screen helper reports size class 21 is the orientation locked to
            // portrait, with the sensor choosing which way up.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Establecer contentview
        setContentView(R.layout.activity_servicio_trabajo_realizado);

        Intent iQuery = getIntent();
        if (iQuery != null) {
            accion = iQuery.getStringExtra("key_accion");
            trabajoRealizado = iQuery.getStringExtra("key_trabajo_realizado");
            // A missing id extra defaults to 0, and that value goes to getLimit as is.
            int idServicio = iQuery.getIntExtra("key_servicio_autonum", 0);

            // Obtenemos el servicio a partir de su identificador
            db.open();
            // The database is held open only for this single getLimit lookup.
            servicio = db.getLimit(idServicio);
            db.close();
        }

        // Configuramos las interfaces de usuario
        setupViews();

        /* Toolbar */
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Common exit: sets the given code with an empty intent, finishes, and plays the slide-out
     * animation, which is set after finish so that it applies to this closing.
     */
    private void finishWithResult(int resultCode) {
        Intent intent = new Intent();
        setResult(resultCode, intent);

        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_CANCELED and sends no text, so the caller gets none of the
        // edits made in the field.
        finishWithResult(RESULT_CANCELED);
    }

    private void setupViews() {
        final EditText etTrabajoRealizado = findViewById(R.id.etServEmpleadoTrabajoRealizadoDetalle);
        View bEnviar = findViewById(R.id.btnServEmpleadoCrear);
        View vEnviar = findViewById(R.id.lytServEmpleadoCrear);
        View imgTrabajoRealizado2 = findViewById(R.id.imgServEmpleadoTrabajoRealizadoDetalles);
        View imgLimpiarTrabajoRealizado = findViewById(R.id.imgServEmpleadoTrabajoRealizadoDetallesLimpiar);

        // Se resetea para que ya no permita cambiar
        if (accion != null) {
            // View mode disables the field and hides the whole send layout; the save menu item is
            // controlled separately by the service status, not by this action.
            if (accion.equals("accion_ver")) {
                etTrabajoRealizado.setEnabled(false);
                vEnviar.setVisibility(View.GONE);
            }
        }

        // Poner si viene rellena la descripción del trabajo realizado
        if (trabajoRealizado != null) {
            etTrabajoRealizado.setText(trabajoRealizado);
        }
        
        // Sending copies whatever the field holds, empty text included, under the same key that
        // carried the initial text in.
        bEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iReturn = new Intent();
                iReturn.putExtra("key_trabajo_realizado", etTrabajoRealizado.getText().toString());

                // RESULT_OK
                setResult(AppCompatActivity.RESULT_OK, iReturn);
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);

            }
        });

        // The fill and clear icons get click handlers only when status is not 2; with status 2
        // they keep their layout state and do nothing.
        if (servicio.getStatus() != 2) {
            // The fill icon is offered only when the service points to an order, that is when the
            // order id is not 0.
            if (servicio.getOrderId() != 0) {
                imgTrabajoRealizado2.setVisibility(View.VISIBLE);
                imgTrabajoRealizado2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Filling never overwrites typed text: the order's trimmed SKU is copied
                        // in only when the trimmed field is empty, so "  " is replaced but "x" is
                        // kept.
                        if (etTrabajoRealizado.getText().toString().trim().isEmpty()) {
                            db.open();
                            Order orden = null;
                            if (servicio != null)
                                orden = servicio.loadOrder(db);
                            db.close();

                            if (orden != null)
                                etTrabajoRealizado.setText(orden.getSku().trim());
                        }
                    }
                });
            } else {
                imgTrabajoRealizado2.setVisibility(View.GONE);
            }

            imgLimpiarTrabajoRealizado.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirmation dialog opens only for non-blank text, and only its positive
                    // button clears the field; the negative and neutral buttons do nothing.
                    if (!etTrabajoRealizado.getText().toString().trim().isEmpty()) {
                        MessageDialog messageDialog = MessageDialog.newInstance("Borrar trabajo realizado", "¿Desea borrar el trabajo realizado?",
                                getString(R.string.boton_si), getString(R.string.boton_no),
                                null, null, "dialog_borrar_trabajo_realizado");
                        messageDialog.setListener(new MessageDialog.ButtonListener() {
                            @Override
                            public void onPositive(String pTag, Bundle pData) {
                                etTrabajoRealizado.setText("");
                            }

                            @Override
                            public void onNegative(String pTag, Bundle pData) {
                            }

                            @Override
                            public void onNeutral(String pTag, Bundle pData) {
                            }
                        });

                        messageDialog.show(getSupportFragmentManager(), "dialog_borrar_trabajo_realizado");
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the same status test as setupViews, so status 2 hides the save item.
        getMenuInflater().inflate(R.menu.menu_trabajo_realizado, menu);

        // Si esta en solo lectura no se muestra la opcion
        menu.findItem(R.id.opc_servicio_empleado_guardar).setVisible(servicio.getStatus() != 2);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow goes through onBackPressed, so it also cancels.
        if (id == android.R.id.home) {
            // back button
            onBackPressed();
            return true;
        }

        // Save reuses the send button's handler, so both paths build the same result; the method
        // then still returns through the superclass.
        if (id == R.id.opc_servicio_empleado_guardar) {
            View bEnviar = findViewById(R.id.btnServEmpleadoCrear);
            bEnviar.performClick();
        }

        return super.onOptionsItemSelected(item);
    }
}

/*
 * Shows the recorded locations for one day, swapping a list fragment and a map fragment in one
 * container. The selected day starts at today's midnight, or comes back from saved state, and is
 * shown in a date text whose tap opens a date picker. A picked date updates the text and goes to
 * whichever location fragments are found by tag. The menu item swaps views using
 * currentFragmentTag: it reuses a fragment found by tag and gives it the date, or creates one with
 * the date as its FILTRAR_FECHA argument.
 */
package es.brasalor.mobile.settings.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.dialog.DatePickerHelper;

import es.brasalor.mobile.R;

import app.ui3.LocationListFragment;
import app.ui3.LocationMapFragment;

import java.util.Calendar;

import app.prefs.AppSettings;
import app.util.DateUtils;
import app.util.LocaleUtils;
import app.util.ScreenTools;

public class UbicacionesActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Date label; a tap on it opens the date picker.
     */
    private TextView dateText;
    /**
     * Day whose locations are shown, saved under "fecha" across recreation.
     */
    private Calendar selectedDate;
    /**
     * Tag of the fragment shown now, either the list or the map; setupToolbarAndList sets it in
     * onCreate, so it is never null when the menu is used.
     */
    private String currentFragmentTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Aplica el idioma configurado al contexto
        LocaleUtils.applyLocale(this, AppSettings.getInstance(this));

        // Fija la orientación vertical según el tamaño de pantalla e inicializa el layout
        if (ScreenTools.getScreenSizeClass(this) == 21)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // Orientation is locked to sensor portrait only when the size class from ScreenTools is
        // 21.
        setContentView(R.layout.activity_ubicacion_registros);

        // Recupera la fecha de la anterior ejecución o usa la actual
        selectedDate = Calendar.getInstance();
        // After recreation the saved time is used as it was stored; on a fresh start today is cut
        // to midnight, so 15:42:10.300 becomes 00:00:00.000 of the same day.
        if(savedInstanceState != null) {
            selectedDate.setTimeInMillis(savedInstanceState.getLong("fecha"));
        } else {
            // Pone la media noche
            selectedDate.set(Calendar.HOUR_OF_DAY, 0);
            selectedDate.set(Calendar.MINUTE, 0);
            selectedDate.set(Calendar.SECOND, 0);
            selectedDate.set(Calendar.MILLISECOND, 0);
        }

        // Must run after selectedDate is set, because it formats that date and passes it to the
        // first fragment.
        setupToolbarAndList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ubicaciones, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar up arrow acts like the back button.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.opc_ubicaciones_mapa) {
            // Carga el fragmento
            Bundle extras = new Bundle();
            // The date in milliseconds is used only when a new fragment is made; a fragment found
            // by tag gets setFilterDate instead.
            extras.putLong("FILTRAR_FECHA", selectedDate.getTimeInMillis());
            // Crea fragment y asigna una transacción a su cambio
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // While the list is shown the map replaces it and the icon becomes the list icon, and
            // the other way round, so the icon always offers the view that is hidden.
            if (currentFragmentTag.equals("UbicacionesListFragment")) {
                // Muestra el mapa si actualmente se está en la lista
                Fragment fragmentMap = getSupportFragmentManager().findFragmentByTag("UbicacionesMapFragment");
                if(fragmentMap == null) {
                    fragmentMap = new LocationMapFragment();
                    fragmentMap.setArguments(extras);
                } else {
                    ((LocationMapFragment)fragmentMap).setFilterDate(selectedDate);
                }
                // Asigna la transacción
                transaction.replace(R.id.ubicaciones_container, fragmentMap,
                        "UbicacionesMapFragment");
                // Commit a las transacciones
                transaction.commit();
                currentFragmentTag = "UbicacionesMapFragment";
                item.setIcon(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_action_list));
            } else {
                // Muestra el listado si actualmente se está en el mapa
                Fragment fragmentList = getSupportFragmentManager().findFragmentByTag("UbicacionesListFragment");
                if(fragmentList == null) {
                    fragmentList = new LocationListFragment();
                    fragmentList.setArguments(extras);
                } else {
                    ((LocationListFragment)fragmentList).setFilterDate(selectedDate);
                }
                // Asigna la transacción
                transaction.replace(R.id.ubicaciones_container, fragmentList,
                        "UbicacionesListFragment");
                // Commit a las transacciones
                transaction.commit();
                currentFragmentTag = "UbicacionesListFragment";
                item.setIcon(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_action_map));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the filter date so onCreate can restore it instead of resetting to today.
        super.onSaveInstanceState(savedInstanceState);
        // Almacena el filtro
        savedInstanceState.putLong("fecha", selectedDate.getTimeInMillis());
    }

    /**
     * Runs on every onCreate, including after recreation, so the container always gets a new list
     * fragment and the tag is reset to the list, whichever view was shown before.
     */
    private void setupToolbarAndList() {
        // Inicializa la barra de herramientas
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Selector de fecha
        dateText = findViewById(R.id.tvUbicacionFecha);
        // The label shows the selected date through DateUtils.formatRelativeDateTime with false as
        // its last argument.
        dateText.setText(DateUtils.formatRelativeDateTime(this, selectedDate, false));
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePickerDialog();
            }
        });

        Bundle extras = new Bundle();
        extras.putLong("FILTRAR_FECHA", selectedDate.getTimeInMillis());

        // Crea fragment y asigna una transacción a su cambio
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new LocationListFragment();
        fragment.setArguments(extras);
        // Asigna la transacción
        transaction.replace(R.id.ubicaciones_container, fragment,"UbicacionesListFragment");
        // Commit a las transacciones
        transaction.commit();
        currentFragmentTag = "UbicacionesListFragment";
    }

    private void showDatePickerDialog() {
        // The picker opens on selectedDate, and its fourth argument is true only when the size
        // class is 22.
        DatePickerHelper mDatePickerHelper = new DatePickerHelper(
                getString(R.string.dialog_rutas_seleccionar_fecha_titulo),
                selectedDate,
                ScreenTools.getScreenSizeClass(this) == 22,
                getString(R.string.boton_aceptar),
                getString(R.string.boton_cancelar),
                "dialog_ubicacion_fecha"
        );
        // Establece el listener para procesar los resultados del dialogo
        mDatePickerHelper.setListener(new DatePickerHelper.DatePickerListener() {
            @Override
            public void onDateSet(String id, Calendar date) {
                // The picked date replaces selectedDate and the label, then goes to each of the
                // two fragments found by its tag; a missing one is skipped.
                selectedDate = date;
                dateText.setText(DateUtils.formatRelativeDateTime(getApplicationContext(),
                        selectedDate, false));
                // Aplica el filtro a los fragmentos
                LocationListFragment list = (LocationListFragment) getSupportFragmentManager().findFragmentByTag("UbicacionesListFragment");
                if(list != null) list.setFilterDate(date);
                LocationMapFragment map = (LocationMapFragment) getSupportFragmentManager().findFragmentByTag("UbicacionesMapFragment");
                if(map != null) map.setFilterDate(date);
            }
            @Override
            public void onCancel(String id) { }
        });
        // The picker is shown as a dialog fragment under the same tag as its id.
        mDatePickerHelper.getPicker().show(getSupportFragmentManager(), "dialog_ubicacion_fecha");
    }
}

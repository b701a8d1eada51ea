package es.brasalor.mobile.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.location.LocationRecord;
import app.prefs.AppSettings;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.catalog.ui.ActCatalogo;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import es.brasalor.mobile.service.location.LocationTrackerWorker;
import stubs.server.StubServer;

/** The settings pages and the screens they open: about, company, locations; a setting changed on its page takes effect. */
@RunWith(RobolectricTestRunner.class)
public class ActConfiguracionTest {

    @org.junit.After
    public void forgetInstall() throws Exception {
        es.brasalor.mobile.features.charges.ui.ActCobroTest.closeOpened();
        ActIncidenciasTest.forgetInstall();
    }

    private static PreferenceFragmentCompat page(String header) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActConfiguracion.class).putExtra("conf_fragment", header);
        ActConfiguracion activity = Robolectric.buildActivity(ActConfiguracion.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** Opens the screen that a page's preference starts, as the system would. */
    @SuppressWarnings("unchecked")
    private static android.app.Activity open(PreferenceFragmentCompat page, int key) throws ClassNotFoundException {
        page.findPreference(page.getString(key)).performClick();
        Intent next = shadowOf(page.requireActivity()).getNextStartedActivity();
        Class<? extends android.app.Activity> screen = (Class<? extends android.app.Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Every settings page opens on its screen; about (and its privacy page) and the company's privacy start from theirs. */
    @Test
    public void everyPageOpensAndItsScreensStart() throws ClassNotFoundException {
        for (String header : new String[] {"pref_header_usuario", "pref_header_empresa", "pref_header_sincronizacion", "pref_header_conexion",
                "pref_header_catalogo", "pref_header_documentos", "pref_header_ordenes", "pref_header_ubicacion", "pref_header_notificaciones",
                "pref_header_aplicacion"}) {
            assertTrue(header, page(header).getPreferenceScreen().getPreferenceCount() > 0);
        }
        AcercaDeActivity about = (AcercaDeActivity) open(page("pref_header_aplicacion"), R.string.OPCION_APP_ACERCA_DE);
        about.findViewById(R.id.tvAcercaPrivacidad).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(about.getSupportFragmentManager().findFragmentByTag("AcercaDePrivacidadFragment"));
        assertTrue(open(page("pref_header_empresa"), R.string.OPCION_EMPRESA_PRIVACIDAD) instanceof EmpresaInfoActivity);
    }

    /**
     * On restored data: the family setting changed on its page shows each article's family in the catalogue; the company
     * page shows the restored company; the locations screen lists the day's tracked fix and shows it on the map.
     */
    @Test
    public void settingsAndCompanyAndLocationsOnRestoredData() throws Exception {
        StubServer server = ActIncidenciasTest.restore();
        try {
            Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
            // from the main screen's menu to the settings' header list, and its catalogue page
            ActConfiguracion settingsScreen = Robolectric.buildActivity(ActConfiguracion.class, ActIncidenciasTest.fromMain(R.id.act_main_configuracion)).setup().get();
            ShadowLooper.idleMainLooper();
            ((PreferenceFragmentCompat) settingsScreen.getSupportFragmentManager().findFragmentById(R.id.settings)).findPreference("pref_header_catalogo").performClick();
            ShadowLooper.idleMainLooper();
            PreferenceFragmentCompat catalogue = (PreferenceFragmentCompat) settingsScreen.getSupportFragmentManager().findFragmentById(R.id.settings);
            CheckBoxPreference family = catalogue.findPreference(catalogue.getString(R.string.OPCION_CATALOGO_FAMILIA));
            family.setChecked(false);
            family.performClick();
            ActivityController<ActCatalogo> catalogScreen = Robolectric.buildActivity(ActCatalogo.class, new Intent(catalogue.requireContext(), ActCatalogo.class));
            ActCatalogo catalog = catalogScreen.setup().get();
            RecyclerView articles = catalog.findViewById(R.id.grdArticulos);
            for (int i = 0; i < 100 && (articles.getAdapter() == null || articles.getAdapter().getItemCount() == 0); i++) {
                ActIncidenciasTest.settle();
            }
            articles.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            articles.layout(0, 0, 1080, 1920);
            View row = articles.findViewHolderForAdapterPosition(0).itemView;
            assertEquals(View.VISIBLE, row.findViewById(R.id.lytFamiliaMarca).getVisibility());
            assertEquals("Bebidas", ((TextView) row.findViewById(R.id.tvLineaFamiliaMarca)).getText().toString());

            EmpresaInfoActivity company = (EmpresaInfoActivity) open(page("pref_header_empresa"), R.string.OPCION_EMPRESA_DATOS);
            assertEquals("Distribuciones Brasalor S.L.", ((TextView) company.findViewById(R.id.tvEmpresaNombre)).getText().toString());

            AppSettings settings = AppSettings.getInstance(catalog);
            LocationTrackerWorker.saveMovement(catalog, new LocationRecord(settings.getDeviceChannel(), java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), 0,
                    settings.getRepresentative1(), settings.getWorker1(), System.currentTimeMillis(), 42.8782, -8.5448, "TRACKING", "fix"));
            PreferenceFragmentCompat location = page("pref_header_ubicacion");
            location.findPreference(location.getString(R.string.OPCION_UBICACION_REGISTROS)).performClick();
            ActivityController<UbicacionesActivity> locationsScreen = Robolectric.buildActivity(UbicacionesActivity.class,
                    shadowOf(location.requireActivity()).getNextStartedActivity());
            UbicacionesActivity locations = locationsScreen.setup().get();
            ActIncidenciasTest.settle();
            assertEquals(1, ((RecyclerView) locations.findViewById(R.id.lstUbicaciones)).getAdapter().getItemCount());
            shadowOf(locations).clickMenuItem(R.id.opc_ubicaciones_mapa);
            ShadowLooper.idleMainLooper();
            assertNotNull(locations.getSupportFragmentManager().findFragmentByTag("UbicacionesMapFragment"));
            ActIncidenciasTest.settle();
            catalogScreen.pause().stop().destroy();
            locationsScreen.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }
}

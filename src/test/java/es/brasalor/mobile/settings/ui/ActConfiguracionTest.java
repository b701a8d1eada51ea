/*
 * Drives the settings screen ActConfiguracion under Robolectric and checks that each page's
 * changes take effect. The screen is built either directly, with a "conf_fragment" extra naming a
 * header, or from the main screen's menu after the start flow. The helpers follow one pattern: act
 * on a preference or its row, idle the main looper so the work the action queued has run, and then
 * read the fragment now in R.id.settings. Tests that log in start a StubServer on the port of
 * R.string.RUTA_SERVIDOR and stop it in a finally block. The After method calls the shared cleanup
 * helpers of other test classes so each test begins from fresh state.
 */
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

    /**
     * Runs after every test, whether it passed or failed; closeOpened is called before
     * forgetInstall.
     */
    @org.junit.After
    public void forgetInstall() throws Exception {
        es.brasalor.mobile.features.charges.ui.ActCobroTest.closeOpened();
        ActIncidenciasTest.forgetInstall();
    }

    /**
     * Each call builds a new ActConfiguracion with the header's key as the "conf_fragment" extra
     * and takes it through setup (create, start, resume). Idling the main looper runs work posted
     * during setup before R.id.settings is read, so the answer is the page's fragment as finally
     * placed.
     */
    private static PreferenceFragmentCompat page(String header) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActConfiguracion.class).putExtra("conf_fragment", header);
        ActConfiguracion activity = Robolectric.buildActivity(ActConfiguracion.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** Opens the screen that a page's preference starts, as the system would. */
    @SuppressWarnings("unchecked")
    private static android.app.Activity open(PreferenceFragmentCompat page, int key) throws ClassNotFoundException {
        // Robolectric records started activities instead of launching them, so the click's intent
        // is read back next rather than a screen appearing.
        page.findPreference(page.getString(key)).performClick();
        Intent next = shadowOf(page.requireActivity()).getNextStartedActivity();
        // The screen class comes from the intent's component name, so this works for any
        // preference whose intent names an explicit activity; an intent without a component fails
        // here.
        Class<? extends android.app.Activity> screen = (Class<? extends android.app.Activity>) Class.forName(next.getComponent().getClassName());
        // The recorded intent is passed on, so the screen receives the same extras the preference
        // put in it.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Taps the row that a page's list shows for the preference of a key, as the user does. */
    private static void tap(PreferenceFragmentCompat page, String key) {
        RecyclerView rows = page.getListView();
        // The list has no window, so it is measured and laid out by hand at 1080 by 6000 pixels.
        // The tall height gives a view holder to every row of a normal page; a row placed below
        // 6000 pixels would get none and the click would fail.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 6000);
        // The preference adapter implements PreferencePositionCallback, which maps a key to its
        // row position; a key that is not on the page gives no position and so no view holder.
        int position = ((androidx.preference.PreferenceGroup.PreferencePositionCallback) rows.getAdapter()).getPreferenceAdapterPosition(key);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs what the click queued, such as a fragment replacing the page or a dialog being
        // shown, so the caller can find it.
        ShadowLooper.idleMainLooper();
    }

    /** From the start (login, restore, main screen): the settings from the main screen's menu, and the page of a header tapped there. */
    private static ActivityController<ActConfiguracion> settingsFromStart(String header) throws Exception {
        // Runs the start flow with this login text and answers the main activity it ends on.
        android.app.Activity main = es.brasalor.mobile.StartApp.follow("BRA/ana/vidal2026");
        // clickMenuItem goes through the activity's options-item handling. The settings intent it
        // starts is then taken from the recorded starts.
        shadowOf(main).clickMenuItem(R.id.act_main_configuracion);
        ActivityController<ActConfiguracion> settings = Robolectric.buildActivity(ActConfiguracion.class, shadowOf(main).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        // The header is tapped as a row through the real list, not with performClick, so the page
        // is reached the way the user reaches it.
        tap(shown(settings.get()), header);
        return settings;
    }

    /**
     * Reads whatever fragment R.id.settings holds now. After a header tap, a language change or a
     * back press, callers call this again instead of keeping an earlier reference.
     */
    private static PreferenceFragmentCompat shown(ActConfiguracion settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** Synchronisation: with automatic sync ticked, the interval tapped and 30 picked: stored, and the periodic sync registered again every 30 minutes. */
    @Test
    public void syncIntervalPickedIsStoredAndThePeriodicSyncRegisteredWithIt() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The stub listens on the port of the app's server address, so the app's requests during
        // the start flow reach it.
        StubServer server = StubServer.start(android.net.Uri.parse(app.getString(R.string.RUTA_SERVIDOR)).getPort());
        try {
            ActivityController<ActConfiguracion> settings = settingsFromStart("pref_header_sincronizacion");
            PreferenceFragmentCompat sync = shown(settings.get());
            // automatic sync shows ticked, so the interval can be set
            assertTrue(((CheckBoxPreference) sync.findPreference(app.getString(R.string.OPCION_SINC_SINCRONIZACION_AUTO))).isChecked());
            assertTrue(sync.findPreference(app.getString(R.string.OPCION_SINC_INTERVALO)).isEnabled());
            tap(sync, app.getString(R.string.OPCION_SINC_INTERVALO));
            // The preference's dialog is looked up by tag in the parent fragment manager of the
            // page.
            androidx.fragment.app.DialogFragment picker = (androidx.fragment.app.DialogFragment) sync.getParentFragmentManager()
                    .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
            androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) picker.getDialog();
            android.widget.NumberPicker minutes = dialog.findViewById(R.id.edit);
            // A NumberPicker's value is an index into its displayed values, so the index of the
            // text "30" is set, not the number 30.
            minutes.setValue(java.util.Arrays.asList(minutes.getDisplayedValues()).indexOf("30"));
            // The positive button is what saves the picked value; idling afterwards lets the page
            // update its summary.
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();

            assertEquals(30, AppSettings.getInstance(app).getSyncInterval());
            // The expected summary is built from the same plurals resource, with quantity 30 and
            // argument 30, so it matches whatever language the resources are in.
            assertEquals(app.getResources().getQuantityString(R.plurals.format_intervalo_minutos, 30, 30),
                    sync.findPreference(app.getString(R.string.OPCION_SINC_INTERVALO)).getSummary().toString());
            // Index 0 assumes the start flow has left at least one account of the app's type.
            android.accounts.Account account = android.accounts.AccountManager.get(app).getAccountsByType(app.getString(R.string.ACCOUNT_TYPE))[0];
            java.util.List<android.content.PeriodicSync> periodic = android.content.ContentResolver.getPeriodicSyncs(account, "es.brasalor.mobile.service.sync.provider");
            // Exactly one periodic sync shows that the new interval replaced the earlier
            // registration instead of being added beside it.
            assertEquals(1, periodic.size());
            // PeriodicSync.period is in seconds, so 30 minutes is expected as 30 × 60 = 1800.
            assertEquals(30 * 60, periodic.get(0).period);
            assertTrue(android.content.ContentResolver.getSyncAutomatically(account, "es.brasalor.mobile.service.sync.provider"));
        } finally {
            server.stop();
        }
    }

    /** Locations: a day other than today picked on the map; back on the list, that day's fixes (none), not today's. */
    @Test
    public void locationsListShowsTheDayPickedOnTheMap() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        StubServer server = StubServer.start(android.net.Uri.parse(app.getString(R.string.RUTA_SERVIDOR)).getPort());
        try {
            ActivityController<ActConfiguracion> settings = settingsFromStart("pref_header_ubicacion");
            AppSettings stored = AppSettings.getInstance(app);
            // One movement, stamped with the current time, gives today's list exactly one row.
            LocationTrackerWorker.saveMovement(app, new LocationRecord(stored.getDeviceChannel(), java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), 0,
                    stored.getRepresentative1(), stored.getWorker1(), System.currentTimeMillis(), 42.8782, -8.5448, "TRACKING", "fix"));
            PreferenceFragmentCompat page = shown(settings.get());
            tap(page, app.getString(R.string.OPCION_UBICACION_REGISTROS));
            ActivityController<UbicacionesActivity> screen = Robolectric.buildActivity(UbicacionesActivity.class,
                    shadowOf(page.requireActivity()).getNextStartedActivity());
            UbicacionesActivity locations = screen.setup().get();
            ActIncidenciasTest.settle();
            assertEquals(1, ((RecyclerView) locations.findViewById(R.id.lstUbicaciones)).getAdapter().getItemCount());
            // Shows the map; the same menu item is clicked again after the date is picked to
            // return to the list.
            shadowOf(locations).clickMenuItem(R.id.opc_ubicaciones_mapa);
            ActIncidenciasTest.settle();
            // the date over the map, and in its calendar another day of this month
            locations.findViewById(R.id.tvUbicacionFecha).performClick();
            ShadowLooper.idleMainLooper();
            View calendar = ((androidx.fragment.app.DialogFragment) locations.getSupportFragmentManager().findFragmentByTag("dialog_ubicacion_fecha"))
                    .requireDialog().getWindow().getDecorView();
            // The dialog's window is never drawn, so its decor view is measured and laid out by
            // hand to give the calendar's day cells views that can be found and clicked.
            calendar.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            calendar.layout(0, 0, 1080, 1920);
            // Picks day 1, or day 2 when today is the 1st, so the day is always in this month and
            // never today. For example, on the 15th it picks "1".
            String day = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH) == 1 ? "2" : "1";
            java.util.ArrayList<View> cells = new java.util.ArrayList<>();
            calendar.findViewsWithText(cells, day, View.FIND_VIEWS_WITH_TEXT);
            for (View cell : cells) {
                // findViewsWithText matches any text containing the search string, ignoring case,
                // so "1" also finds "10" to "19", "21" and "31". Requiring exact text and a
                // GridView parent keeps only the day cell.
                if (((TextView) cell).getText().toString().equals(day) && cell.getParent() instanceof android.widget.GridView) {
                    android.widget.GridView month = (android.widget.GridView) cell.getParent();
                    int position = month.getPositionForView(cell);
                    // performItemClick calls the grid's item click listener, as a tap on that cell
                    // would.
                    month.performItemClick(cell, position, month.getItemIdAtPosition(position));
                    break;
                }
            }
            ShadowLooper.idleMainLooper();
            cells.clear();
            // The same exact-text filter picks the accept button out of any other views whose text
            // contains its label.
            calendar.findViewsWithText(cells, app.getString(R.string.boton_aceptar), View.FIND_VIEWS_WITH_TEXT);
            for (View button : cells) {
                if (((TextView) button).getText().toString().equals(app.getString(R.string.boton_aceptar))) {
                    button.performClick();
                    break;
                }
            }
            ActIncidenciasTest.settle();
            shadowOf(locations).clickMenuItem(R.id.opc_ubicaciones_mapa);
            ActIncidenciasTest.settle();
            // No movements were saved for the picked day, so the list shows zero rows where
            // today's showed one.
            assertEquals(0, ((RecyclerView) locations.findViewById(R.id.lstUbicaciones)).getAdapter().getItemCount());
            screen.pause().stop().destroy();
            settings.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    /** Application: English picked in the language list: the page and the settings' headers, then the main screen started again, read in English. */
    @Test
    public void englishPickedShowsTheSettingsAndTheMainScreenInEnglish() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        StubServer server = StubServer.start(android.net.Uri.parse(app.getString(R.string.RUTA_SERVIDOR)).getPort());
        try {
            ActivityController<ActConfiguracion> settings = settingsFromStart("pref_header_aplicacion");
            PreferenceFragmentCompat page = shown(settings.get());
            String language = app.getString(R.string.OPCION_APP_VALORESPRED_IDIOMA);
            // Before the change, the language preference shows its title in the default resources'
            // language.
            assertEquals("Idioma", page.findPreference(language).getTitle().toString());
            tap(page, language);
            androidx.fragment.app.DialogFragment picker = (androidx.fragment.app.DialogFragment) page.getParentFragmentManager()
                    .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
            android.widget.ListView languages = ((androidx.appcompat.app.AlertDialog) picker.getDialog()).getListView();
            // AT_MOST lets the list take only the height its entries need, up to 1920 pixels.
            languages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            languages.layout(0, 0, 1080, languages.getMeasuredHeight());
            // The row to click is the position of "en" in the values array. This relies on the
            // list rows following the same order as that array.
            int english = java.util.Arrays.asList(app.getResources().getStringArray(R.array.opcion_app_valorespred_idioma_valores)).indexOf("en");
            languages.performItemClick(languages.getChildAt(english), english, languages.getItemIdAtPosition(english));
            ShadowLooper.idleMainLooper();

            assertEquals("en", AppSettings.getInstance(app).getLanguage());
            // Read again so the assertions look at the fragment shown after the language change,
            // not the reference held before it.
            page = shown(settings.get());
            assertEquals("Language", page.findPreference(language).getTitle().toString());
            assertEquals("English", page.findPreference(language).getSummary().toString());
            // Back leaves the page and shows the header list, whose titles must now be English as
            // well.
            settings.get().onBackPressed();
            ShadowLooper.idleMainLooper();
            PreferenceFragmentCompat headers = shown(settings.get());
            assertEquals("Synchronisation", headers.findPreference("pref_header_sincronizacion").getTitle().toString());

            // A new main activity, built without an intent, reads the stored language when it is
            // created.
            es.brasalor.mobile.home.ui.ActMain main = Robolectric.buildActivity(es.brasalor.mobile.home.ui.ActMain.class).setup().get();
            ShadowLooper.idleMainLooper();
            View tile = main.findViewById(R.id.btnMainIncidencias);
            // the label under the tile
            assertEquals("Incidents", ((TextView) ((android.view.ViewGroup) tile.getParent()).getChildAt(1)).getText().toString());
            settings.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    /** Every settings page opens on its screen; about (and its privacy page) and the company's privacy start from theirs. */
    @Test
    public void everyPageOpensAndItsScreensStart() throws ClassNotFoundException {
        // Visits each of the ten headers. The header is the assertion message, so a page with no
        // preferences is named when it fails.
        for (String header : new String[] {"pref_header_usuario", "pref_header_empresa", "pref_header_sincronizacion", "pref_header_conexion",
                "pref_header_catalogo", "pref_header_documentos", "pref_header_ordenes", "pref_header_ubicacion", "pref_header_notificaciones",
                "pref_header_aplicacion"}) {
            assertTrue(header, page(header).getPreferenceScreen().getPreferenceCount() > 0);
        }
        AcercaDeActivity about = (AcercaDeActivity) open(page("pref_header_aplicacion"), R.string.OPCION_APP_ACERCA_DE);
        // The privacy link in the about screen places a fragment under the tag checked below.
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
            // Sets up Picasso's provider so that image loading in the catalogue has an application
            // context.
            Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
            // from the main screen's menu to the settings' header list, and its catalogue page
            ActConfiguracion settingsScreen = Robolectric.buildActivity(ActConfiguracion.class, ActIncidenciasTest.fromMain(R.id.act_main_configuracion)).setup().get();
            ShadowLooper.idleMainLooper();
            ((PreferenceFragmentCompat) settingsScreen.getSupportFragmentManager().findFragmentById(R.id.settings)).findPreference("pref_header_catalogo").performClick();
            ShadowLooper.idleMainLooper();
            PreferenceFragmentCompat catalogue = (PreferenceFragmentCompat) settingsScreen.getSupportFragmentManager().findFragmentById(R.id.settings);
            CheckBoxPreference family = catalogue.findPreference(catalogue.getString(R.string.OPCION_CATALOGO_FAMILIA));
            // Unticking first means the click below always toggles the box to ticked. The click
            // goes through the preference's own click handling, which stores the value and
            // notifies listeners, as a tap would.
            family.setChecked(false);
            family.performClick();
            ActivityController<ActCatalogo> catalogScreen = Robolectric.buildActivity(ActCatalogo.class, new Intent(catalogue.requireContext(), ActCatalogo.class));
            ActCatalogo catalog = catalogScreen.setup().get();
            RecyclerView articles = catalog.findViewById(R.id.grdArticulos);
            // Settles up to 100 times, stopping once the adapter exists and has rows; if the
            // catalogue never fills, the test fails at the row lookup instead of looping forever.
            for (int i = 0; i < 100 && (articles.getAdapter() == null || articles.getAdapter().getItemCount() == 0); i++) {
                ActIncidenciasTest.settle();
            }
            articles.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            articles.layout(0, 0, 1080, 1920);
            View row = articles.findViewHolderForAdapterPosition(0).itemView;
            assertEquals(View.VISIBLE, row.findViewById(R.id.lytFamiliaMarca).getVisibility());
            // The first article's family in the restored data is expected to read "Bebidas".
            assertEquals("Bebidas", ((TextView) row.findViewById(R.id.tvLineaFamiliaMarca)).getText().toString());

            EmpresaInfoActivity company = (EmpresaInfoActivity) open(page("pref_header_empresa"), R.string.OPCION_EMPRESA_DATOS);
            assertEquals("Distribuciones Brasalor S.L.", ((TextView) company.findViewById(R.id.tvEmpresaNombre)).getText().toString());

            AppSettings settings = AppSettings.getInstance(catalog);
            // Same as the movement in the locations test: one fix stamped now, so today's list has
            // one row.
            LocationTrackerWorker.saveMovement(catalog, new LocationRecord(settings.getDeviceChannel(), java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), 0,
                    settings.getRepresentative1(), settings.getWorker1(), System.currentTimeMillis(), 42.8782, -8.5448, "TRACKING", "fix"));
            // page() builds a new settings activity on each call, so this locations page is
            // independent of the screens opened above.
            PreferenceFragmentCompat location = page("pref_header_ubicacion");
            location.findPreference(location.getString(R.string.OPCION_UBICACION_REGISTROS)).performClick();
            ActivityController<UbicacionesActivity> locationsScreen = Robolectric.buildActivity(UbicacionesActivity.class,
                    shadowOf(location.requireActivity()).getNextStartedActivity());
            UbicacionesActivity locations = locationsScreen.setup().get();
            ActIncidenciasTest.settle();
            assertEquals(1, ((RecyclerView) locations.findViewById(R.id.lstUbicaciones)).getAdapter().getItemCount());
            shadowOf(locations).clickMenuItem(R.id.opc_ubicaciones_mapa);
            ShadowLooper.idleMainLooper();
            // After the map item is clicked, the map fragment must be attached under its tag.
            assertNotNull(locations.getSupportFragmentManager().findFragmentByTag("UbicacionesMapFragment"));
            ActIncidenciasTest.settle();
            catalogScreen.pause().stop().destroy();
            locationsScreen.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }
}

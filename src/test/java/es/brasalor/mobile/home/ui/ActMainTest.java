/*
 * Follows the app from a fresh install: ActMain with no account starts ActLogin, and
 * StartApp.follow goes through the login and first restore to the main screen. Each test forgets
 * the install before and after, and stops its StubServer afterwards. The classic style,
 * MainClassicFragment, is the default; dynamicMain switches to MainFragment by picking a row on
 * the application settings page and reopening ActMain. settingsPage and pickSetting are public so
 * that other tests can reach a settings page through the main screen's menu. Tiles, history rows
 * and menu items are checked by the class name of the activity each one starts.
 */
package es.brasalor.mobile.home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.barcode.BarcodeScannerTest;
import app.main.MainAdapter;
import es.brasalor.mobile.features.charges.ui.ActCobroTest;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import es.brasalor.mobile.R;
import es.brasalor.mobile.StartApp;
import stubs.server.StubServer;

/** The start: login first, then the first restore, then the main screen whose tiles open the list screens. */
@RunWith(RobolectricTestRunner.class)
public class ActMainTest {

    @Before
    public void freshInstall() throws ReflectiveOperationException {
        ActIncidenciasTest.forgetInstall();
    }

    private StubServer server;

    @After
    public void awaitReaderDetection() throws Exception {
        // The barcode reader's detection is awaited before the screens are closed and the server
        // stopped.
        BarcodeScannerTest.awaitReaderDetection(null);
        ActCobroTest.closeOpened();
        if (server != null) server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    @Test
    public void startLeadsFromLoginToRestoreToMainScreen() throws Exception {
        server = StubServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.RUTA_SERVIDOR)).getPort());
        // With no account, the first activity the main screen starts is the login.
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActLogin.class.getName(), next.getComponent().getClassName());

        // the login typed into that screen leads to the first restore, whose downloads come before the main screen
        main = (ActMain) StartApp.follow("BRA/ana/vidal2026");
        // The restore is confirmed by a request whose "_path" contains "RESTABLECER_".
        assertTrue(server.received().stream().anyMatch(request -> request.get("_path").contains("RESTABLECER_")));
        assertEquals("app.main.MainClassicFragment", main.getSupportFragmentManager().findFragmentById(R.id.main_container).getClass().getName());
        main.findViewById(R.id.btnMainCatalogo).performClick();
        assertEquals("es.brasalor.mobile.features.catalog.ui.ActCatalogo", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The settings page under that header (key), opened from the main screen's menu as the user opens it. */
    public static PreferenceFragmentCompat settingsPage(Activity main, String header) throws Exception {
        shadowOf(main).clickMenuItem(R.id.act_main_configuracion);
        // The settings screen is opened from the intent the menu item started, then the header
        // with that key is clicked. After settle, the settings fragment container holds the
        // header's page instead of the header list.
        FragmentActivity settings = (FragmentActivity) ActCobroTest.open(shadowOf(main).getNextStartedActivity());
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings)).findPreference(header).performClick();
        ActIncidenciasTest.settle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** Picks the choice at that row of a list preference of the settings' application page, in the dialog it opens. */
    public static void pickSetting(Activity main, int preference, int row) throws Exception {
        PreferenceFragmentCompat page = settingsPage(main, "pref_header_aplicacion");
        page.findPreference(page.getString(preference)).performClick();
        ActIncidenciasTest.settle();
        // The dialog rows count from 0, so row 1 is the second choice.
        ActCobroTest.tapDialogRow(row);
        ActIncidenciasTest.settle();
    }

    /** From the start, the "dynamic" style (second row) picked on the settings' application page, and the main screen opened again. */
    private ActMain dynamicMain() throws Exception {
        server = StubServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.RUTA_SERVIDOR)).getPort());
        Activity main = StartApp.follow("BRA/ana/vidal2026");
        pickSetting(main, R.string.OPCION_APP_MAIN_ESTILO, 1);
        // The main screen is opened again so the style picked on the settings page takes effect.
        return (ActMain) ActCobroTest.open(new Intent(main, ActMain.class));
    }

    /** The other style ("dynamic"): the history screen, whose tiles (one per permitted list) and menu open their screens. */
    @Test
    public void theDynamicStyleShowsTheTilesOfThePermittedScreens() throws Exception {
        ActMain main = dynamicMain();
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertEquals("app.main.MainFragment", fragment.getClass().getName());

        RecyclerView tiles = fragment.requireView().findViewById(R.id.lstMainBotonera);
        // Measuring and laying out the list at 1080×400 creates the tile view holders; without a
        // layout, findViewHolderForAdapterPosition finds none.
        tiles.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        tiles.layout(0, 0, 1080, 400);
        // 8 tiles are expected, one for each list this user may open.
        assertEquals(8, tiles.getAdapter().getItemCount());
        String[] screens = {"clients.ui.ActClientes", "catalog.ui.ActCatalogo", "docs.ui.ActDocumentos"};
        // Only the first three tiles are clicked, each checked against the screen it starts, in
        // order.
        for (int i = 0; i < screens.length; i++) {
            tiles.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.btnMainHeader).performClick();
            assertEquals("es.brasalor.mobile.features." + screens[i], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(main).clickMenuItem(R.id.act_main_configuracion);
        assertEquals("es.brasalor.mobile.settings.ui.ActConfiguracion", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The dynamic style's history lists what the restore brought; a document row opens that document, its header the list. */
    @Test
    public void theDynamicStyleListsTheHistoryWhoseRowsOpenTheirScreens() throws Exception {
        ActMain main = dynamicMain();
        ActIncidenciasTest.settle();
        RecyclerView history = main.getSupportFragmentManager().findFragmentById(R.id.main_container).requireView().findViewById(R.id.lstMain);
        // The 4000-pixel height lays out enough rows to reach the DOCUMENTOS header and the row
        // below it.
        history.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        history.layout(0, 0, 1080, 4000);

        MainAdapter rows = (MainAdapter) history.getAdapter();
        int header = 0;
        while (!"DOCUMENTOS".equals(rows.getItem(header).getHeader())) header++;
        history.findViewHolderForAdapterPosition(header + 1).itemView.performClick();
        Intent document = shadowOf(main).getNextStartedActivity();
        assertEquals("es.brasalor.mobile.features.docs.ui.ActDocumento", document.getComponent().getClassName());
        // The document is opened with DOC_ACCION "modificar", to edit it.
        assertEquals("modificar", document.getStringExtra("DOC_ACCION"));
        history.findViewHolderForAdapterPosition(header).itemView.performClick();
        assertEquals("es.brasalor.mobile.features.docs.ui.ActDocumentos", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** From the start with the stand-in's user: the classic main screen's menu opens loads, expenses, work orders and the period; the settings show the location page. */
    @Test
    public void theMenuOpensEveryListAndTheSettingsShowTheLocationPage() throws Exception {
        server = StubServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.RUTA_SERVIDOR)).getPort());
        ActMain main = (ActMain) StartApp.follow("BRA/ana/vidal2026");
        assertEquals("app.main.MainClassicFragment", main.getSupportFragmentManager().findFragmentById(R.id.main_container).getClass().getName());
        // The menu is read from the toolbar the activity uses as its action bar.
        Menu menu = ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        int[] items = {R.id.menu_main_cargas, R.id.menu_main_gastos, R.id.menu_main_orden_trabajo, R.id.act_main_periodo};
        String[] screens = {"loads.ui.ActCargas", "expenses.ui.ActGastos", "work.ui.ActOrdenes", "time.ui.ActPeriodo"};
        for (int i = 0; i < items.length; i++) {
            // The screen's name is the assertion message, so a hidden item names the list it
            // belongs to.
            assertTrue(screens[i], menu.findItem(items[i]).isVisible());
            shadowOf(main).clickMenuItem(items[i]);
            // Each screen is opened from its intent and checked by its own class, not just by the
            // intent.
            Activity screen = ActCobroTest.open(shadowOf(main).getNextStartedActivity());
            assertEquals("es.brasalor.mobile.features." + screens[i], screen.getClass().getName());
        }

        shadowOf(main).clickMenuItem(R.id.act_main_configuracion);
        FragmentActivity settings = (FragmentActivity) ActCobroTest.open(shadowOf(main).getNextStartedActivity());
        // The location header must be visible on the settings' header list, and its page must show
        // the records option.
        androidx.preference.Preference location = ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings)).findPreference("pref_header_ubicacion");
        assertTrue(location.isVisible());
        location.performClick();
        ActIncidenciasTest.settle();
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        assertTrue(page.findPreference(page.getString(R.string.OPCION_UBICACION_REGISTROS)).isVisible());
    }
}

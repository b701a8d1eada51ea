/*
 * Robolectric tests of barcode scanning from end to end. A simulated reader device is attached,
 * codes are pushed into it with scan, and the tests check which intents reach a receiver or which
 * screens the app starts, with which extras. Most tests first restore the app against a stub
 * server through restoreWithReader, which also waits for the reader model to be stored and picks
 * the scanner row. Every screen opened through open is recorded in screens and torn down in detach
 * with the reader, the device connection and the server. The last test checks GS1 parsing
 * directly, with no device.
 */
package app.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.database.DatabaseFacade;
import app.prefs.AppSettings;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.catalog.ui.ActCatalogo;
import es.brasalor.mobile.util.barcode.camera.mlkit.CameraActivity;

import java.util.ArrayList;
import java.util.List;

import es.brasalor.mobile.features.docs.ui.ActDocumento;
import es.brasalor.mobile.features.docs.ui.ActDocumentoLinea;
import es.brasalor.mobile.features.docs.ui.ActDocumentoLineaTest;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import es.brasalor.mobile.features.loads.ui.ActCarga;
import es.brasalor.mobile.features.loads.ui.ActCargaLinea;
import es.brasalor.mobile.features.work.ui.ActServicio;
import es.brasalor.mobile.features.work.ui.ActServicioTrabajoMaterial;
import es.brasalor.mobile.home.ui.ActMainTest;
import reader.BarcodeReader;
import reader.ReaderConnection;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {

    /**
     * Every intent the scanner broadcasts to screenReceiver, in arrival order; the assertions
     * check its size and extras.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    /**
     * Controllers of the screens opened through open, in opening order; tests index it by that
     * order, as in screens.get(1).
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Set only by restoreWithReader, so it stays null in tests that never restore; detach checks
     * for that before stopping it.
     */
    private StubServer server;

    @After
    public void detach() throws Exception {
        es.brasalor.mobile.features.charges.ui.ActCobroTest.closeOpened();
        // Drives each recorded screen through pause, stop and destroy, so their lifecycle hooks
        // run before the reader is stopped and the device is detached below.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        HoneywellReader.Companion.getReader().stopReader(RuntimeEnvironment.getApplication(), null);
        ReaderConnection.detachDevice();
        if (server != null) server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    /** Opens a screen that the test closes at its end, with the restored data and the reader the main screen found. */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start and resume, so it is in the foreground
        // when the method returns.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /**
     * From the start with the reader attached, whose model the main screen finds, and the scanner picked on the
     * settings' application page: row 0 the reader, row 1 the camera.
     */
    private BarcodeReader restoreWithReader(int scanner) throws Exception {
        // The device is attached before the app starts so that the main screen can find its model.
        BarcodeReader device = ReaderConnection.attachDevice();
        // The stub server listens on the port of the app's server address resource, so the app's
        // requests reach it.
        server = StubServer.start(android.net.Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.RUTA_SERVIDOR)).getPort());
        Activity main = es.brasalor.mobile.StartApp.follow("BRA/ana/vidal2026");
        awaitReaderDetection("honeywell_75e");
        // Row 0 picks the reader and row 1 the camera.
        ActMainTest.pickSetting(main, R.string.OPCION_APP_CODBARRAS_TIPO_ESCANER, scanner);
        return device;
    }

    @Test
    public void aCodeReadByTheHoneywellReaderReachesTheScreensReceiver() {
        BarcodeReader device = ReaderConnection.attachDevice();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        BarcodeScanner scanner = BarcodeScanner.getInstance();

        scanner.startScanning("honeywell_75e", screen, screenReceiver);
        // Runs the queued main-thread work so the scanner's registration completes before any code
        // is pushed.
        ShadowLooper.idleMainLooper();
        assertTrue(device.scan("8412345678905"));
        // An empty code is still accepted, and it gets its own broadcast with a different result
        // value, 4097 against 4096 for the first.
        assertTrue(device.scan(""));
        // Delivers the two broadcasts queued by the scans before the assertions read received.
        ShadowLooper.idleMainLooper();

        assertEquals(2, received.size());
        assertEquals(4096, received.get(0).getIntExtra("com.query.querypicker.barcode.scanned_result", 0));
        assertEquals("8412345678905", received.get(0).getStringExtra("com.query.querypicker.barcode.scanned_data"));
        assertEquals(4097, received.get(1).getIntExtra("com.query.querypicker.barcode.scanned_result", 0));

        scanner.stopScanning("honeywell_75e", screen, screenReceiver);
        // After stopScanning the device refuses codes, so scan returns false.
        assertFalse(device.scan("8412345678905"));
    }

    private ActivityController<ActCatalogo> openCatalogue() {
        // The insert-line action with no document extras, so only the search field can take a code
        // that matches no article.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ActCatalogo.class)
                .putExtra("accion", "accion_insertar_linea_doc");
        ActivityController<ActCatalogo> catalogue = Robolectric.buildActivity(ActCatalogo.class, open).setup();
        ShadowLooper.idleMainLooper();
        return catalogue;
    }

    private String searchText(ActCatalogo catalogue) {
        // The search field is the action view of a toolbar menu item, so the query is read from
        // the menu, not from the layout.
        return ((SearchView) menuItem(catalogue, R.id.opc_catalogo_buscar).getActionView()).getQuery().toString();
    }

    private MenuItem menuItem(ActCatalogo catalogue, int id) {
        return ((Toolbar) catalogue.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Waits for the reader model that the main screen asks the device for (about 4 s) to be stored; null waits it out. */
    public static void awaitReaderDetection(String model) throws InterruptedException {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        // Polls up to 50 times with 100 ms sleeps, about 5 s in all, idling the main looper each
        // round so results posted there get stored. With model null the condition never stops
        // early, so all 50 rounds run.
        for (int i = 0; i < 50 && (model == null || !model.equals(settings.getCatalogBarcodeReaderMode())); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The main screen stores the model of the attached reader; the catalogue then starts that reader and takes its codes. */
    @Test
    public void aCodeFromTheReaderTheMainScreenFoundFillsTheCatalogueSearchWhenNoArticleHasIt() throws Exception {
        BarcodeReader device = restoreWithReader(0);
        // The model must already be stored here, because the catalogue starts whichever reader the
        // settings name.
        assertEquals("honeywell_75e", AppSettings.getInstance(RuntimeEnvironment.getApplication()).getCatalogBarcodeReaderMode());
        ActivityController<ActCatalogo> catalogue = openCatalogue();

        assertTrue(device.scan("8400000000017"));
        ShadowLooper.idleMainLooper();

        assertEquals("8400000000017", searchText(catalogue.get()));
        // Pausing the catalogue alone is enough to make the reader refuse the next code.
        catalogue.pause();
        assertFalse(device.scan("8400000000017"));
    }

    /** The reader's side key (scan code 441) in the catalogue: held, the reader reads; let go, it stops, ready for the next press. */
    @Test
    public void theReadersSideKeyReadsWhileHeldAndStopsWhenLetGo() throws Exception {
        BarcodeReader device = restoreWithReader(0);
        ActCatalogo catalogue = openCatalogue().get();
        // Two rounds show that the reader can be started again after a release.
        for (int press = 0; press < 2; press++) {
            // The key is identified only by its scan code 441; the key code is 0.
            catalogue.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, 0, 0, 0, 0, 441));
            assertTrue(device.scan("8400000000017"));
            catalogue.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, 0, 0, 0, 0, 441));
            // Once the key is released the reader refuses codes until the next press.
            assertFalse(device.scan("8400000000017"));
        }
    }

    @Test
    public void aCodeOfAnArticleReadInADocumentsCatalogueOpensItsNewLine() throws Exception {
        BarcodeReader device = restoreWithReader(0);
        // The document's key: year 2026, channel 1, type P, number 40.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ActCatalogo.class).putExtra("accion", "accion_insertar_linea_doc")
                .putExtra("DOC_EJERCICIO", 2026).putExtra("DOC_CANAL", 1).putExtra("DOC_TIPO", 'P').putExtra("DOC_NUMERO", 40);
        ActCatalogo catalogue = open(ActCatalogo.class, open);
        ShadowLooper.idleMainLooper();

        device.scan("CAF01");
        ShadowLooper.idleMainLooper();

        // The new line screen is started for a result; article id 1 is what the stub data gives
        // for this code, and the number 40 comes through from the catalogue's extras.
        Intent line = Shadows.shadowOf(catalogue).getNextStartedActivityForResult().intent;
        assertEquals(ActDocumentoLinea.class.getName(), line.getComponent().getClassName());
        assertEquals(1, line.getIntExtra("articulo_autonum", 0));
        assertEquals(40, line.getIntExtra("documento_numero", 0));
    }

    /** In a document's lines tab a code of one article opens the new line on that article, which its screen shows;
     *  a code of no article opens the catalogue searching it. */
    @Test
    public void aCodeReadInADocumentFillsTheArticleOfItsNewLine() throws Exception {
        BarcodeReader device = restoreWithReader(0);
        ActDocumento editor = ActDocumentoLineaTest.newOrder(1);
        // Lets the database and main-thread work of the document screen finish before the first
        // scan.
        ActIncidenciasTest.settle();

        assertTrue(device.scan("ZZNINGUNO"));
        ActIncidenciasTest.settle();
        // A code of no article opens the catalogue with the code in the accion_buscar extra.
        assertEquals("ZZNINGUNO", Shadows.shadowOf(editor).getNextStartedActivityForResult().intent.getStringExtra("accion_buscar"));
        assertTrue(device.scan("8410000001"));
        ActIncidenciasTest.settle();

        Intent line = Shadows.shadowOf(editor).getNextStartedActivityForResult().intent;
        // The code is passed on as is, and the line screen resolves it to the article code shown
        // below.
        assertEquals("8410000001", line.getStringExtra("articulo_codbarras"));
        android.widget.TextView article = open(ActDocumentoLinea.class, line).findViewById(R.id.tvDocLineaArticuloCodigo);
        assertEquals("CAM01", article.getText().toString());
    }

    /** On a new load a code saves it and opens the line of the article holding it, in its colour with its size's quantity;
     *  a code of no single article opens the catalogue on that load. */
    @Test
    public void aCodeReadOnALoadAddsItsArticlesLine() throws Exception {
        BarcodeReader device = restoreWithReader(0);
        ActCarga load = open(ActCarga.class, new Intent(RuntimeEnvironment.getApplication(), ActCarga.class)
                .putExtra("carga_accion", "carga_accion_nuevo").putExtra("CARGA_TIPO", 'C'));

        assertTrue(device.scan("8410000001"));
        ActIncidenciasTest.settle();
        Intent opened = Shadows.shadowOf(load).getNextStartedActivityForResult().intent;
        assertEquals(3, opened.getIntExtra("linea_articulo_autonum", 0));
        // A nonzero load number shows the load was saved before its line was opened.
        assertTrue(opened.getIntExtra("carga_numero", 0) != 0);
        assertTrue(device.scan("ZZNINGUNO"));
        ActIncidenciasTest.settle();
        // The catalogue opened for a code of no single article gets the same load number, here
        // under the upper-case key.
        assertEquals(opened.getIntExtra("carga_numero", 0), Shadows.shadowOf(load).getNextStartedActivityForResult().intent.getIntExtra("CARGA_NUMERO", 0));
        open(ActCargaLinea.class, opened).findViewById(R.id.btnCarLineaInsertar).performClick();
        ActIncidenciasTest.settle();

        // Exactly one saved line for article 3 in colour BL, with one detail for size 1 and
        // quantity 1.
        assertEquals(1, ActIncidenciasTest.count("CARGAS_LINEAS L JOIN CARGAS_LINEAS_DETALLES D USING (EJERCICIO, CANAL, TIPO, NUMERO, LINEA)"
                + " WHERE L.ARTICULO_AUTONUM=3 AND L.COLOR='BL' AND D.TALLA=1 AND D.CANTIDAD=1"));
    }

    /** On a service a code opens the material line of the article holding it, which is added to the service. */
    @Test
    public void aCodeReadOnAServiceAddsItsArticleAsMaterial() throws Exception {
        // Makes WorkManager usable in the test and runs any work it is given on the calling
        // thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        BarcodeReader device = restoreWithReader(0);
        DatabaseFacade db = DatabaseFacade.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        int order;
        // Finds the local id of the work order that has server id 500 in the stub data;
        // moveToFirst expects that row to exist.
        try (Cursor found = db.getDatabase().rawQuery("SELECT AUTONUM FROM ORDENES_TRABAJO WHERE SERVER_AUTONUM=500", null)) {
            found.moveToFirst();
            order = found.getInt(0);
        } finally {
            // Closed in finally, so a failed query still releases the database.
            db.close();
        }
        ActServicio service = open(ActServicio.class, new Intent(RuntimeEnvironment.getApplication(), ActServicio.class)
                .putExtra("servicio_accion", "servicio_nuevo").putExtra("autonum_orden_trabajo", order));
        ActIncidenciasTest.settle();

        assertTrue(device.scan("8410000001"));
        ActIncidenciasTest.settle();
        Intent material = Shadows.shadowOf(service).getNextStartedActivityForResult().intent;
        assertEquals(3, material.getIntExtra("articulo_autonum", 0));
        open(ActServicioTrabajoMaterial.class, material);
        ActIncidenciasTest.settle();
        // Index 1 is the material screen, since restoreWithReader records nothing and the service
        // screen is index 0.
        screens.get(1).get().findViewById(R.id.btnServLineaInsertar).performClick();
        ActIncidenciasTest.settle();

        assertEquals(1, ActIncidenciasTest.count("SERVICIOS_MATERIALES WHERE ARTICULO_AUTONUM=3 AND COLOR='BL'"));
    }

    /** The camera screen's code of an article, in a document's catalogue, opens its new line as a reader's code does. */
    @Test
    public void aCodeFromTheCameraScreenOpensTheNewLineOfItsArticle() throws Exception {
        // Declares a camera, so the catalogue can show its read-code menu item.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("android.hardware.camera.any", true);
        // Row 1 picks the camera as the scanner.
        restoreWithReader(1);
        ActCatalogo catalogue = open(ActCatalogo.class, new Intent(RuntimeEnvironment.getApplication(), ActCatalogo.class)
                .putExtra("accion", "accion_insertar_linea_doc").putExtra("DOC_EJERCICIO", 2026).putExtra("DOC_CANAL", 1)
                .putExtra("DOC_TIPO", 'P').putExtra("DOC_NUMERO", 40));
        ShadowLooper.idleMainLooper();

        assertTrue(menuItem(catalogue, R.id.opc_catalogo_leer_codigo).isVisible());
        Shadows.shadowOf(catalogue).clickMenuItem(R.id.opc_catalogo_leer_codigo);
        Intent camera = Shadows.shadowOf(catalogue).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // Hands back the result the camera screen would return, with the code under BARCODE_CODE.
        Shadows.shadowOf(catalogue).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("BARCODE_CODE", "CAF01"));
        // Takes the catalogue, index 0 and the only recorded screen, through pause and resume as
        // when the camera screen closes, before the looper is idled.
        screens.get(0).pause().resume();
        ShadowLooper.idleMainLooper();

        Intent line = Shadows.shadowOf(catalogue).getNextStartedActivityForResult().intent;
        assertEquals(ActDocumentoLinea.class.getName(), line.getComponent().getClassName());
        assertEquals(1, line.getIntExtra("articulo_autonum", 0));
    }

    @Test
    public void anUnknownReaderTypeStartsNothing() {
        BarcodeReader device = ReaderConnection.attachDevice();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        // A model name no reader answers to, so the device is never started.
        BarcodeScanner.getInstance().startScanning("no", screen, screenReceiver);
        ShadowLooper.idleMainLooper();

        assertFalse(device.scan("8412345678905"));
        assertTrue(received.isEmpty());
    }

    @Test
    public void gs1CodesAreSplitIntoTheirFieldsAndPlainCodesAreNot() {
        // Three fields in a row: 01 with a 14-digit item code, 3103 with six weight digits, and 10
        // with the lot L2024. The item code comes back without its leading 0, the decimal count is
        // 3 and the digits 001250 are kept raw, so the weight reads 1.250 kg.
        Bundle fields = BarcodeScanner.parseGs1("0108412345678901" + "3103001250" + "10L2024");

        assertTrue(fields.getBoolean("isGS128"));
        assertEquals("8412345678901", fields.getString("agrupacion"));
        assertEquals(3, fields.getInt("peso_neto_kilos_decimal"));
        assertEquals("001250", fields.getString("peso_neto_kilos_contenido"));
        assertEquals("L2024", fields.getString("lote"));
        // A plain 13-digit code isn't taken for GS1.
        assertFalse(BarcodeScanner.isGs1Code("8412345678905"));
    }
}

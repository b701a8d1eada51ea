package app.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import app.prefs.AppSettings;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.catalog.ui.ActCatalogo;
import es.brasalor.mobile.util.barcode.camera.mlkit.CameraActivity;

import java.util.ArrayList;
import java.util.List;

import com.squareup.picasso.PicassoProvider;
import es.brasalor.mobile.features.docs.ui.ActDocumentoLinea;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import es.brasalor.mobile.home.ui.ActMain;
import reader.BarcodeReader;
import reader.ReaderConnection;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {

    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @After
    public void detach() {
        HoneywellReader.Companion.getReader().stopReader(RuntimeEnvironment.getApplication(), null);
        ReaderConnection.detachDevice();
    }

    @Test
    public void aCodeReadByTheHoneywellReaderReachesTheScreensReceiver() {
        BarcodeReader device = ReaderConnection.attachDevice();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        BarcodeScanner scanner = BarcodeScanner.getInstance();

        scanner.startScanning("honeywell_75e", screen, screenReceiver);
        ShadowLooper.idleMainLooper();
        assertTrue(device.scan("8412345678905"));
        assertTrue(device.scan(""));
        ShadowLooper.idleMainLooper();

        assertEquals(2, received.size());
        assertEquals(4096, received.get(0).getIntExtra("com.query.querypicker.barcode.scanned_result", 0));
        assertEquals("8412345678905", received.get(0).getStringExtra("com.query.querypicker.barcode.scanned_data"));
        assertEquals(4097, received.get(1).getIntExtra("com.query.querypicker.barcode.scanned_result", 0));

        scanner.stopScanning("honeywell_75e", screen, screenReceiver);
        assertFalse(device.scan("8412345678905"));
    }

    private ActivityController<ActCatalogo> openCatalogue(String scannerType) {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setScannerType(scannerType);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ActCatalogo.class)
                .putExtra("accion", "accion_insertar_linea_doc");
        ActivityController<ActCatalogo> catalogue = Robolectric.buildActivity(ActCatalogo.class, open).setup();
        ShadowLooper.idleMainLooper();
        return catalogue;
    }

    private String searchText(ActCatalogo catalogue) {
        return ((SearchView) menuItem(catalogue, R.id.opc_catalogo_buscar).getActionView()).getQuery().toString();
    }

    private MenuItem menuItem(ActCatalogo catalogue, int id) {
        return ((Toolbar) catalogue.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Waits for the reader model that the main screen asks the device for (about 4 s) to be stored; null waits it out. */
    public static void awaitReaderDetection(String model) throws InterruptedException {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 50 && (model == null || !model.equals(settings.getCatalogBarcodeReaderMode())); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The main screen stores the model of the attached reader; the catalogue then starts that reader and takes its codes. */
    @Test
    public void aCodeFromTheReaderTheMainScreenFoundFillsTheCatalogueSearchWhenNoArticleHasIt() throws Exception {
        BarcodeReader device = ReaderConnection.attachDevice();
        Robolectric.buildActivity(ActMain.class).setup();
        awaitReaderDetection("honeywell_75e");
        assertEquals("honeywell_75e", AppSettings.getInstance(RuntimeEnvironment.getApplication()).getCatalogBarcodeReaderMode());
        ActivityController<ActCatalogo> catalogue = openCatalogue("lector");

        assertTrue(device.scan("8400000000017"));
        ShadowLooper.idleMainLooper();

        assertEquals("8400000000017", searchText(catalogue.get()));
        catalogue.pause();
        assertFalse(device.scan("8400000000017"));
    }

    @Test
    public void aCodeOfAnArticleReadInADocumentsCatalogueOpensItsNewLine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class);
        ActIncidenciasTest.restore().stop();
        AppSettings.getInstance(context).setScannerType("lector");
        AppSettings.getInstance(context).setCatalogBarcodeReaderMode("honeywell_75e");
        BarcodeReader device = ReaderConnection.attachDevice();
        Intent open = new Intent(context, ActCatalogo.class).putExtra("accion", "accion_insertar_linea_doc")
                .putExtra("DOC_EJERCICIO", 2026).putExtra("DOC_CANAL", 1).putExtra("DOC_TIPO", 'P').putExtra("DOC_NUMERO", 40);
        ActCatalogo catalogue = Robolectric.buildActivity(ActCatalogo.class, open).setup().get();
        ShadowLooper.idleMainLooper();

        device.scan("CAF01");
        ShadowLooper.idleMainLooper();

        Intent line = Shadows.shadowOf(catalogue).getNextStartedActivityForResult().intent;
        assertEquals(ActDocumentoLinea.class.getName(), line.getComponent().getClassName());
        assertEquals(1, line.getIntExtra("articulo_autonum", 0));
        assertEquals(40, line.getIntExtra("documento_numero", 0));
    }

    @Test
    public void aCodeFromTheCameraScreenFillsTheCatalogueSearch() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("android.hardware.camera.any", true);
        ActivityController<ActCatalogo> catalogue = openCatalogue("camara");

        assertTrue(menuItem(catalogue.get(), R.id.opc_catalogo_leer_codigo).isVisible());
        catalogue.get().onOptionsItemSelected(menuItem(catalogue.get(), R.id.opc_catalogo_leer_codigo));
        Intent camera = Shadows.shadowOf(catalogue.get()).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        Shadows.shadowOf(catalogue.get()).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("BARCODE_CODE", "8400000000024"));
        catalogue.pause().resume();
        ShadowLooper.idleMainLooper();

        assertEquals("8400000000024", searchText(catalogue.get()));
    }

    @Test
    public void anUnknownReaderTypeStartsNothing() {
        BarcodeReader device = ReaderConnection.attachDevice();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        BarcodeScanner.getInstance().startScanning("no", screen, screenReceiver);
        ShadowLooper.idleMainLooper();

        assertFalse(device.scan("8412345678905"));
        assertTrue(received.isEmpty());
    }

    @Test
    public void gs1CodesAreSplitIntoTheirFieldsAndPlainCodesAreNot() {
        Bundle fields = BarcodeScanner.parseGs1("0108412345678901" + "3103001250" + "10L2024");

        assertTrue(fields.getBoolean("isGS128"));
        assertEquals("8412345678901", fields.getString("agrupacion"));
        assertEquals(3, fields.getInt("peso_neto_kilos_decimal"));
        assertEquals("001250", fields.getString("peso_neto_kilos_contenido"));
        assertEquals("L2024", fields.getString("lote"));
        assertFalse(BarcodeScanner.isGs1Code("8412345678905"));
    }
}

package es.brasalor.mobile.features.work.ui;

import static org.robolectric.RuntimeEnvironment.getApplication;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.SyncResult;
import android.os.Bundle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.github.gcacace.signaturepad.views.SignaturePad;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import android.database.Cursor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import app.database.DatabaseFacade;
import app.jobs.Order;
import app.jobs.JobLine;
import app.jobs.Service;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.charges.ui.ActCobroTest;
import es.brasalor.mobile.features.docs.ui.BluetoothPrinterStandIn;
import es.brasalor.mobile.features.docs.ui.PdfDocumentStandIn;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import es.brasalor.mobile.service.sync.provider.SyncAdapter;
import stubs.server.StubServer;

/** The work report of a service visit, on the restored order 500 (client 102, employee 7). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PdfDocumentStandIn.class, BluetoothPrinterStandIn.class})
public class ActServicioParteTest {
    private StubServer server;

    /** A service of the restored order with one work line of 2 h at 25 (total 50), stored as ActServicio stores them. */
    public static int storeService() {
        DatabaseFacade db = DatabaseFacade.getInstance(getApplication());
        db.open();
        int orderId;
        try (Cursor cursor = db.getDatabase().rawQuery("SELECT MAX(AUTONUM) FROM ORDENES_TRABAJO", null)) {
            cursor.moveToFirst();
            orderId = cursor.getInt(0);
        }
        Order orden = db.findLatest(orderId);
        int id = db.insertService(getApplication(), new Service(0, 1, System.currentTimeMillis(), orden.getId(), orden.getClientId(), orden.getAddressId(),
                orden.getCostCenterId(), orden.getContractId(), orden.isId_data(), orden.isId_info(), 7, orden.getCategoryId(), 0f, false, 0, 0));
        db.countItems(new JobLine(id, 0, 7, System.currentTimeMillis() - 7200000, System.currentTimeMillis(), 4, "Cambio de resistencia", 2, 25, 0, 50, "Mano de obra", false));
        db.close();
        return id;
    }

    /** Accepts the report screen of the service, as ActServicio opens it; returns the summary's Intent. */
    static Intent acceptReport(int id) {
        ActServicioParte activity = Robolectric.buildActivity(ActServicioParte.class,
                new Intent(getApplication(), ActServicioParte.class).putExtra("key_servicio_autonum", id)).setup().get();
        activity.findViewById(R.id.bt_parte).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Types the text into the dialog under the tag, as its single field, and confirms it. */
    public static void answer(androidx.fragment.app.FragmentActivity screen, String tag, String text) {
        AlertDialog dialog = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** FileProvider keeps each authority's roots for the process: they name an earlier test's folders. */
    @org.junit.Before
    public void forgetFileRoots() throws ReflectiveOperationException {
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stop() throws Exception {
        es.brasalor.mobile.features.charges.ui.ActCobroTest.closeOpened();
        server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    /** From a fresh install, the login and first restore as the user does them; gives the main screen. */
    private Activity start() throws Exception {
        server = StubServer.start(android.net.Uri.parse(getApplication().getString(R.string.RUTA_SERVIDOR)).getPort());
        return es.brasalor.mobile.StartApp.follow("BRA/ana/vidal2026");
    }

    /** Ticks the PdfDocument format on the settings' application page, as the user does. */
    private static void choosePdfDocument(Activity main) throws Exception {
        ActOrdenTest.settingsPage(main, "pref_header_aplicacion").findPreference(getApplication().getString(R.string.OPCION_APP_FORMATO_PDFDOCUMENT)).performClick();
    }

    /** The report screen shows the work total; Accept stores the report and opens its summary. */
    @Test
    public void acceptStoresTheReportAndOpensTheSummary() throws Exception {
        start();
        int id = storeService();
        ActServicioParte activity = Robolectric.buildActivity(ActServicioParte.class,
                new Intent(getApplication(), ActServicioParte.class).putExtra("key_servicio_autonum", id)).setup().get();
        assertEquals("50,00", ((TextView) activity.findViewById(R.id.tvParteTotalBrutoTrabajos)).getText().toString().replaceAll("[^0-9,]", ""));
        activity.findViewById(R.id.bt_parte).performClick();
        assertEquals(1, count("SERVICIOS_PARTE WHERE AUTONUM=" + id + " AND IMPORTE_TRABAJO=50"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActServicioParteResumen.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getIntExtra("key_servicio_autonum", 0));
    }

    /** Draws a signature on the pad that the summary opens and saves it under the signer Luis Pardo; gives the pad's result code. */
    static int sign(Intent sign) {
        ActServicioParteFirmar pad = Robolectric.buildActivity(ActServicioParteFirmar.class, sign).setup().get();
        Bitmap drawn = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        new Canvas(drawn).drawLine(10, 50, 190, 50, new Paint());
        ((SignaturePad) pad.findViewById(R.id.signature_pad)).setSignatureBitmap(drawn);
        pad.findViewById(R.id.fbGuardarFirma).performClick();
        ShadowLooper.idleMainLooper();
        answer(pad, "dialog_info_firmante", "Luis Pardo");
        ShadowLooper.idleMainLooper();
        return shadowOf(pad).getResultCode();
    }

    /** A manual sync of the device's account, as the sync button asks for. */
    static void sync() {
        Bundle manual = new Bundle();
        manual.putBoolean("sincronizacion_manual", true);
        new SyncAdapter(getApplication(), true).onPerformSync(AccountManager.get(getApplication()).getAccountsByType(getApplication().getString(R.string.ACCOUNT_TYPE))[0],
                manual, "es.brasalor.mobile.service.sync.provider", null, new SyncResult());
    }

    /** From the start: Hotel Miramar's card opens its order 500, a new service on it, and the report that the service's menu makes; a card (Tarjeta) charge there shows the card option, which opens the payment gateway with the amount. */
    @Test(timeout = 180000)
    public void cardChargeOnTheReportShowsTheCardOption() throws Exception {
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(getApplication(),
                new androidx.work.Configuration.Builder().setExecutor(new androidx.work.testing.SynchronousExecutor()).build());
        Activity main = start();
        main.findViewById(R.id.btnMainClientes).performClick();
        Activity clients = ActCobroTest.open(shadowOf(main).getNextStartedActivity());
        ActCobroTest.clickRow(clients, R.id.lstClientes, 1);
        Activity card = ActCobroTest.open(shadowOf(clients).getNextStartedActivity());
        ActCobroTest.clickRow(card, R.id.rvTabInfoOrdenes, 0);
        Activity order = ActCobroTest.open(shadowOf(card).getNextStartedActivity());
        order.findViewById(R.id.fbOrdenNuevoServicio).performClick();
        ActIncidenciasTest.settle();
        ActServicio service = (ActServicio) ActCobroTest.open(shadowOf(order).getNextStartedActivity());
        shadowOf(service).clickMenuItem(R.id.opc_servicio_menu);
        ActIncidenciasTest.settle();
        androidx.recyclerview.widget.RecyclerView options = ((DialogFragment) service.getSupportFragmentManager().findFragmentByTag("menu_bottom_dialog")).getView().findViewById(R.id.lstMenuDocumento);
        options.measure(1000, 1000);
        options.layout(0, 0, 1000, 1000);
        options.findViewById(R.id.menu_servicio_generar_parte).performClick();
        ActIncidenciasTest.settle();
        // The new service holds no hours and no material yet: the report is made on the user's yes.
        ((AlertDialog) ((DialogFragment) service.getSupportFragmentManager().findFragmentByTag("dialog_pregunta_error")).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ActIncidenciasTest.settle();
        ActServicioParte report = (ActServicioParte) ActCobroTest.open(shadowOf(service).getNextStartedActivity());

        report.findViewById(R.id.lytParteImporteCobrado).performClick();
        ActIncidenciasTest.settle();
        answer(report, "dialog_importe_cobrado", "50");
        ActIncidenciasTest.settle();
        report.findViewById(R.id.lytParteFormaCobro).performClick();
        ActIncidenciasTest.settle();
        ActCobroTest.tapDialogRow(1);
        ActCobroTest.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ActIncidenciasTest.settle();
        assertEquals("Tarjeta", ((TextView) report.findViewById(R.id.tvParteFormaCobro)).getText().toString());
        assertEquals(View.VISIBLE, report.findViewById(R.id.ivPayBbva).getVisibility());
        report.findViewById(R.id.ivPayBbva).performClick();
        Intent gateway = shadowOf(report).getNextStartedActivity();
        assertEquals(es.brasalor.mobile.features.charges.ui.ActPasarelaPago.class.getName(), gateway.getComponent().getClassName());
        assertEquals(50.0, gateway.getDoubleExtra("extra_importe_cobrado", 0), 0.001);
    }

    /** The summary opens the signature; a drawn signature and the signer's name sign the report and finish the service; the sync sends it. */
    @Test
    public void signedReportFinishesTheServiceAndIsSentOnSync() throws Exception {
        Activity main = start();
        int id = storeService();
        ActServicioParteResumen summary = Robolectric.buildActivity(ActServicioParteResumen.class, acceptReport(id)).setup().get();
        assertEquals("Hotel Miramar", ((TextView) summary.findViewById(R.id.tvParteClienteNombre)).getText().toString());
        summary.findViewById(R.id.tvFirmar).performClick();
        Intent sign = shadowOf(summary).getNextStartedActivityForResult().intent;
        assertEquals(id, sign.getIntExtra("key_autonum_parte", 0));

        assertEquals(Activity.RESULT_OK, sign(sign));
        assertEquals(1, count("SERVICIOS_PARTE WHERE AUTONUM=" + id + " AND FIRMANTE='Luis Pardo' AND FIRMA_PATH LIKE 'sgn_%' AND ESTADO=1"));
        assertEquals(1, count("SERVICIOS WHERE AUTONUM=" + id + " AND FINALIZADO=1"));

        es.brasalor.mobile.service.sync.SyncFunctionsTest.syncFromMain(main, server, "WOR_SERVICIO_PARTE");
        assertTrue(server.received().stream().anyMatch(sent -> "WOR_SERVICIO_PARTE".equals(sent.get("TABLA"))
                && sent.get("DATOS").contains("\"FIRMANTE\":\"Luis Pardo\"") && sent.get("DATOS").contains("\"LINEA\":1")));
        assertEquals(0, count("MOVIMIENTOS"));

        // The orders list's menu opens today's sent services; a row opens its concepts.
        org.robolectric.android.controller.ActivityController<ActOrdenServicios> list = Robolectric.buildActivity(ActOrdenServicios.class, new Intent(getApplication(), ActOrdenServicios.class)).setup();
        ActOrdenServicios sent = list.get();
        ActIncidenciasTest.settle();
        es.brasalor.mobile.features.charges.ui.ActCobroTest.clickRow(sent, R.id.rvResumenServicios, 0);
        ActServicioConceptos concepts = Robolectric.buildActivity(ActServicioConceptos.class, shadowOf(sent).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(1, ((TableLayout) concepts.findViewById(R.id.tblConceptosResumenServ)).getChildCount());
        assertEquals("50,00 €", ((TextView) concepts.findViewById(R.id.tvServResumenImporte)).getText().toString());
        list.pause().stop().destroy();
    }

    /** The summary's PDF action opens the PDF screen, which writes the report, with its client, to a one-page PDF file. */
    @Test(timeout = 120000)
    public void pdfScreenWritesTheReport() throws Exception {
        start();
        int id = storeService();
        ActServicioParteResumen summary = Robolectric.buildActivity(ActServicioParteResumen.class, acceptReport(id)).setup().get();
        shadowOf(summary).clickMenuItem(R.id.opc_servicio_parte_pdf);
        ActServicioPartePDF maker = Robolectric.buildActivity(ActServicioPartePDF.class, shadowOf(summary).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 40 && shadowOf(maker).getResultIntent() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertEquals(Activity.RESULT_OK, shadowOf(maker).getResultCode());
        String pdf = new String(Files.readAllBytes(new File(shadowOf(maker).getResultIntent().getStringExtra("FILEPATH")).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("/Count 1"));
        // Robolectric's canvas keeps no text that views draw, so the client is checked in the drawn view.
        assertEquals("Hotel Miramar", ((TextView) maker.findViewById(R.id.lytPartePDF).findViewById(R.id.tvParteClienteNombre)).getText().toString());
    }

    /** Waits for the PDF that the summary's PDF action writes and gives its text. */
    static String writtenPdf(java.util.function.Supplier<String> path) throws Exception {
        for (int i = 0; i < 60 && path.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        return new String(Files.readAllBytes(new File(path.get()).toPath()), StandardCharsets.ISO_8859_1);
    }

    /** With the PdfDocument option the summary writes the report itself, a page more as lines fill one, and opens it. */
    @Test(timeout = 120000)
    public void pdfDocumentOptionWritesTheLongReportOnSeveralPages() throws Exception {
        Activity main = start();
        int id = storeService();
        DatabaseFacade db = DatabaseFacade.getInstance(getApplication());
        db.open();
        for (int i = 2; i < 40; i++) {
            db.countItems(new JobLine(id, i, 7, System.currentTimeMillis() - 7200000, System.currentTimeMillis(), 4, "Revisión " + i, 2, 25, 0, 50, "Mano de obra", false));
        }
        db.close();
        choosePdfDocument(main);
        ActServicioParteResumen summary = Robolectric.buildActivity(ActServicioParteResumen.class, acceptReport(id)).setup().get();
        shadowOf(summary).clickMenuItem(R.id.opc_servicio_parte_pdf);
        Intent[] shown = new Intent[1];
        String pdf = writtenPdf(() -> (shown[0] = shown[0] != null ? shown[0] : shadowOf(summary).getNextStartedActivity()) == null ? null
                : new File(app.util.FileTools.getWorkerDir(getApplication()), "parte_" + id + ".pdf").getPath());
        assertEquals("application/pdf", shown[0].getType());
        assertTrue(pdf.contains("/Count 3") && pdf.contains("(Hotel Miramar)"));
    }

    /** With a custom format, the summary hands the report to the format generator, which draws the client, the lines and the total. */
    @Test(timeout = 120000)
    public void customFormatDrawsTheReportWithItsLinesAndTotal() throws Exception {
        Activity main = start();
        int id = storeService();
        // the orders page's custom format, with the stand-in's "Parte de trabajo" (its report for parts)
        androidx.preference.PreferenceFragmentCompat page = ActOrdenTest.settingsPage(main, "pref_header_ordenes");
        page.findPreference(getApplication().getString(R.string.OPCION_ORDENES_TIPO_FORMATO)).performClick();
        ActIncidenciasTest.settle();
        ActCobroTest.tapDialogRow(1);
        ActIncidenciasTest.settle();
        page.findPreference(getApplication().getString(R.string.OPCION_ORDENES_TIPO_FORMATO_ID)).performClick();
        ActIncidenciasTest.settle();
        ActCobroTest.tapDialogRow(1);
        ActIncidenciasTest.settle();
        assertEquals(app.prefs.AppSettings.getInstance(getApplication()).getReportIdParts(), app.prefs.AppSettings.getInstance(getApplication()).getJobFormatId());
        ActServicioParteResumen summary = Robolectric.buildActivity(ActServicioParteResumen.class, acceptReport(id)).setup().get();
        shadowOf(summary).clickMenuItem(R.id.opc_servicio_parte_pdf);
        ActGenerarPartePDF maker = Robolectric.buildActivity(ActGenerarPartePDF.class, shadowOf(summary).getNextStartedActivity()).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(maker).getResultCode());
        String pdf = writtenPdf(() -> shadowOf(maker).getResultIntent().getStringExtra("FILEPATH"));
        assertTrue(pdf.contains("(Hotel Miramar)") && pdf.contains("(Mano de obra)") && pdf.contains("(50,00)"));
    }

    /** The summary's e-mail action writes the PDF, and the e-mail dialog's accept sends it through the server. */
    @Test(timeout = 120000)
    public void emailSendsTheReportPdfThroughTheServer() throws Exception {
        Activity main = start();
        int id = storeService();
        choosePdfDocument(main);
        ActServicioParteResumen summary = Robolectric.buildActivity(ActServicioParteResumen.class, acceptReport(id)).setup().get();
        shadowOf(summary).clickMenuItem(R.id.opc_servicio_parte_email);
        for (int i = 0; i < 60 && summary.getSupportFragmentManager().findFragmentByTag("dialog_enviar_email") == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        ((DialogFragment) summary.getSupportFragmentManager().findFragmentByTag("dialog_enviar_email")).getDialog().findViewById(R.id.btnDialogAceptar).performClick();
        for (int i = 0; i < 60 && summary.getSupportFragmentManager().findFragmentByTag("dialog_enviar_parte") == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        java.util.Map<String, String> mail = server.received().stream().filter(r -> r.get("_path").endsWith("/enviar_documento")).findFirst().get();
        assertEquals("parte_" + id + ".pdf", mail.get("nombre_archivo"));
        assertEquals("[\"contacto102@example.com\"]", mail.get("mail_to"));
    }

    /** The summary's print action, answered as the user does, prints the report's ticket on the paired printer; then on a matrix printer chosen in the settings. */
    @Test(timeout = 180000)
    public void printSendsTheReportToThePairedPrinter() throws Exception {
        Activity main = start();
        String ticket = printReport(true);
        assertTrue(ticket, ticket.contains("PARTE DE LA ORDEN 500") && ticket.contains("Hotel Miramar"));
        ActOrdenTest.settingsPage(main, "pref_header_aplicacion").findPreference(getApplication().getString(R.string.OPCION_IMPRESORA_TIPO)).performClick();
        ActIncidenciasTest.settle();
        ActCobroTest.tapDialogRow(2);
        ActIncidenciasTest.settle();
        ticket = printReport(false);
        assertTrue(ticket, ticket.contains("PARTE DE LA ORDEN 500") && ticket.contains("Hotel Miramar"));
    }

    /** A new service's report printed from its summary: the print option, "Sí", the system's Bluetooth prompt allowed (shown only the first time) and the printer picked from the paired ones; gives what the printer received. */
    private static String printReport(boolean prompted) throws Exception {
        int id = storeService();
        BluetoothPrinterStandIn.paired("00:11:22:33:44:55");
        ActServicioParteResumen summary = Robolectric.buildActivity(ActServicioParteResumen.class, acceptReport(id)).setup().get();
        shadowOf(summary).clickMenuItem(R.id.opc_imprimir_bluetooth);
        ActIncidenciasTest.settle();
        ActCobroTest.dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ActIncidenciasTest.settle();
        assertEquals(prompted, es.brasalor.mobile.StartApp.allow(summary));
        ActIncidenciasTest.settle();
        ActCobroTest.tapDialogRow(0);
        // until the print's result shows: a matrix printer gets a line each half second
        for (int i = 0; i < 60 && summary.getSupportFragmentManager().findFragmentByTag("dialog_imprimir_bluetooth") == null; i++) {
            ActIncidenciasTest.settle();
        }
        return BluetoothPrinterStandIn.received();
    }
}

/*
 * Robolectric tests that open the document summary screen for a restored order or delivery note,
 * or for one built from the main screen against a local stub server. They then check its lines and
 * totals, PDF export, e-mailing, signing and Bluetooth printing, plus the database rows and server
 * requests that follow. Each test assigns the shared server field first and relies on the @After
 * method to close screens and stop it. Static helpers drive dialogs, settings pages and lists and
 * are reused by the other screen tests. The helper run() pumps background work and the main looper
 * between steps.
 */
package es.brasalor.mobile.features.docs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.graphics.Bitmap;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import com.github.gcacace.signaturepad.views.SignaturePad;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.dialog.EmailDialog;
import app.util.FileTools;
import es.brasalor.mobile.R;
import es.brasalor.mobile.StartApp;
import es.brasalor.mobile.features.charges.ui.ActCobroTest;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import stubs.server.StubServer;

/** A restored document's summary, its PDF, e-mail, signature and printing, as the documents list opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PdfDocumentStandIn.class, BluetoothPrinterStandIn.class})
public class ActDocumentoResumenTest {
    // The Robolectric application context, used to build intents, read resources and locate the
    // documents and signatures directories.
    private final Context CONTEXT = RuntimeEnvironment.getApplication();
    // Set as the first statement of every test, so the @After method can always stop it.
    private StubServer server;

    @After
    public void stopServer() throws Exception {
        // Opened screens are closed first, then the server is stopped, then the install state is
        // reset, so the next test starts from a fresh app.
        ActCobroTest.closeOpened();
        server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    /** The extras the documents list and the document screen send. */
    Intent document(Class<?> screen, char type, int number) {
        // Year 2026 and channel 1 with the given type and number identify one document row: 'P' 40
        // is the order and 'A' 15 the delivery note used below.
        return new Intent(CONTEXT, screen).putExtra("DOC_EJERCICIO", 2026).putExtra("DOC_NUMERO", number)
                .putExtra("DOC_CANAL", 1).putExtra("DOC_TIPO", type);
    }

    /** Lets background work finish and the main looper's delayed steps run. */
    static void run() throws InterruptedException {
        // Forty rounds of a 50 ms real sleep plus 200 ms of looper time give about 2 s of wall
        // time and 8 s of virtual time, enough for delayed posts to fire.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            // The sleep lets worker threads progress, and idleFor then runs whatever they posted
            // to the main thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    static String read(File file) throws java.io.IOException {
        // ISO-8859-1 maps each byte to exactly one char, so binary PDF or ticket bytes can be
        // searched as text without decoding errors.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void summaryShowsLinesAndTotalsAndExportsThePdf() throws Exception {
        server = ActIncidenciasTest.restore();
        // setup() runs create, start and resume, so the summary loads document 'P' 40 as it would
        // on screen.
        ActDocumentoResumen summary = Robolectric.buildActivity(ActDocumentoResumen.class, document(ActDocumentoResumen.class, 'P', 40)).setup().get();
        run();
        TableLayout lines = summary.findViewById(R.id.tblDocDetalles);
        // The table holds two rows, and the one at index 1 carries the single article line.
        assertEquals(2, lines.getChildCount());
        assertEquals("[MOL02] Molinillo de café", ((TextView) lines.getChildAt(1).findViewById(R.id.tvDocArticulo)).getText().toString());
        // The net total 457,38 is the line's 2 units at 228,69 (2 × 228,69 = 457,38), shown with a
        // comma decimal and the euro sign.
        assertEquals("457,38 €", ((TextView) summary.findViewById(R.id.tvDocTotalNeto)).getText().toString());

        // The export item starts the PDF screen. Robolectric does not launch started activities,
        // so the next line builds it from the recorded intent.
        shadowOf(summary).clickMenuItem(R.id.opc_exportar);
        ActDocumentoPDF maker = Robolectric.buildActivity(ActDocumentoPDF.class, shadowOf(summary).getNextStartedActivity()).setup().get();
        run();
        assertEquals(Activity.RESULT_OK, shadowOf(maker).getResultCode());
        // A PDF file begins with the %PDF header, so this checks that FILEPATH points at a real
        // PDF.
        assertTrue(read(new File(shadowOf(maker).getResultIntent().getStringExtra("FILEPATH"))).startsWith("%PDF"));
    }

    @Test
    public void emailSendsThePdfWithLinesAndTotalsThroughTheServer() throws Exception {
        server = startServer();
        // Row -1 ticks the PDF format box instead of choosing a list row, and follow returns the
        // main screen that the settings are opened from.
        setting(StartApp.follow("BRA/ana/vidal2026"), R.string.OPCION_APP_FORMATO_PDFDOCUMENT, -1);
        ActDocumentoResumen summary = Robolectric.buildActivity(ActDocumentoResumen.class, document(ActDocumentoResumen.class, 'P', 40)).setup().get();
        run();
        shadowOf(summary).clickMenuItem(R.id.opc_email);
        run();
        // The e-mail dialog is looked up by the "dialog" tag. Its accept button sends the document
        // through the server.
        EmailDialog dialog = (EmailDialog) summary.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.getDialog().findViewById(R.id.btnDialogAceptar).performClick();
        run();

        // The first request whose path ends in enviar_documento. If no such request arrived, get()
        // throws and the test fails.
        Map<String, String> mail = server.received().stream().filter(r -> r.get("_path").endsWith("enviar_documento")).findFirst().get();
        // The recipient travels as a JSON array of addresses.
        assertEquals("[\"contacto102@example.com\"]", mail.get("mail_to"));
        // The request names the file it sent, which is read back from the app's documents
        // directory.
        String text = read(new File(FileTools.getDocumentsDir(CONTEXT), mail.get("nombre_archivo")));
        // The match stops before the accented letter, so it does not depend on how é is written in
        // the file.
        assertTrue(text, text.contains("Molinillo de caf") && text.contains("457,38"));
        // Sending marks the document row as e-mailed.
        assertTrue(ActIncidenciasTest.count("DOCUMENTOS WHERE NUMERO=40 AND EMAIL_ENVIADO=1") == 1);
    }

    @Test
    public void signatureAndSignerAreSavedWithTheDeliveryNote() throws Exception {
        server = ActIncidenciasTest.restore();
        // Type 'A' opens the delivery note 15, whose summary offers signing.
        ActDocumentoResumen summary = Robolectric.buildActivity(ActDocumentoResumen.class, document(ActDocumentoResumen.class, 'A', 15)).setup().get();
        run();
        summary.findViewById(R.id.tvFirmar).performClick();
        ActDocumentoFirmar signing = Robolectric.buildActivity(ActDocumentoFirmar.class, shadowOf(summary).getNextStartedActivity()).setup().get();
        run();
        ((SignaturePad) signing.findViewById(R.id.signature_pad)).setSignatureBitmap(Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888));
        // The save button stores the bitmap that was set on the pad, and the signer's name dialog
        // follows.
        signing.findViewById(R.id.fbGuardarFirma).performClick();
        run();
        // The name typed into the dialog tagged dialog_info_firmante is saved as FIRMA_NOMBRE.
        es.brasalor.mobile.features.work.ui.ActServicioParteTest.answer(signing, "dialog_info_firmante", "Xoán Pardo");
        run();

        // A saved signature ends the signing screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(signing).getResultCode());
        // The stored path follows sgn_ + lowercase type + year + number + a suffix, here
        // sgn_a_2026_15_….jpg.
        assertEquals(1, ActIncidenciasTest.count("DOCUMENTOS WHERE TIPO='A' AND NUMERO=15 AND FIRMA_NOMBRE='Xoán Pardo' AND FIRMA_PATH LIKE 'sgn_a_2026_15_%.jpg'"));
        // Exactly one matching image is on disk, so saving writes a single file.
        assertTrue(new File(FileTools.getDocumentSignaturesDir(CONTEXT)).list((dir, name) -> name.startsWith("sgn_a_2026_15_")).length == 1);
    }

    @Test
    public void aSavedSignatureIsDeletedFromTheSigningScreensMenu() throws Exception {
        server = ActIncidenciasTest.restore();
        ActDocumentoResumen summary = Robolectric.buildActivity(ActDocumentoResumen.class, document(ActDocumentoResumen.class, 'A', 15)).setup().get();
        run();
        summary.findViewById(R.id.tvFirmar).performClick();
        ActDocumentoFirmar signing = Robolectric.buildActivity(ActDocumentoFirmar.class, shadowOf(summary).getNextStartedActivity()).setup().get();
        run();
        ((SignaturePad) signing.findViewById(R.id.signature_pad)).setSignatureBitmap(Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888));
        signing.findViewById(R.id.fbGuardarFirma).performClick();
        run();
        es.brasalor.mobile.features.work.ui.ActServicioParteTest.answer(signing, "dialog_info_firmante", "Xoán Pardo");
        run();
        // the signing screen opened again on the signed note: its menu's delete, confirmed
        summary.findViewById(R.id.tvFirmar).performClick();
        // The second signing screen finds the saved signature, so its menu offers deletion.
        ActDocumentoFirmar again = Robolectric.buildActivity(ActDocumentoFirmar.class, shadowOf(summary).getNextStartedActivity()).setup().get();
        run();
        shadowOf(again).clickMenuItem(R.id.opc_documento_firmar_eliminar);
        // Deletion is only carried out once dialog_borrar_firma is confirmed.
        yes(again, "dialog_borrar_firma");
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        // Confirming removes the image file, leaving no name with the note's prefix.
        assertEquals(0, new File(FileTools.getDocumentSignaturesDir(CONTEXT)).list((dir, name) -> name.startsWith("sgn_a_2026_15_")).length);
    }

    /**
     * The printer type chosen on the settings' application page (standard, the default, needs no main screen), order
     * 40's summary printed: the notice and the priced print confirmed, the system's Bluetooth prompt allowed, the
     * printer picked from the paired ones.
     */
    ActDocumentoResumen print(Activity main, String type) throws Exception {
        // Defaults to order 'P' 40 sent as the documents list would send it.
        return print(main, type, document(ActDocumentoResumen.class, 'P', 40));
    }

    ActDocumentoResumen print(Activity main, String type, Intent document) throws Exception {
        // "standard" is the setting's default, so no settings page is opened and main may be null.
        // Any other type needs a main screen.
        if (!"standard".equals(type)) {
            // The row is the type's position in the values array, for example "matrix" at whatever
            // index it holds there. A missing type gives -1, which ticks instead of choosing.
            setting(main, R.string.OPCION_IMPRESORA_TIPO, java.util.Arrays.asList(CONTEXT.getResources().getStringArray(R.array.opcion_impresora_tipo_valores)).indexOf(type));
        }
        // One paired device at this address, which is the row picked at index 0 below.
        BluetoothPrinterStandIn.paired("00:11:22:33:44:55");
        ActDocumentoResumen summary = (ActDocumentoResumen) ActCobroTest.open(document);
        run();
        shadowOf(summary).clickMenuItem(R.id.opc_imprimir_bluetooth);
        yes(summary, "dialog_imprimir_bluetooth");
        yes(summary, "dialog_valorar_documento");
        // Only when allow reports the Bluetooth permission prompt was answered is the pricing
        // question shown again and confirmed a second time.
        if (es.brasalor.mobile.StartApp.allow(summary)) yes(summary, "dialog_valorar_documento");
        // Row 0 picks the single paired printer from the chooser.
        tapRow(ActCobroTest.dialog().getListView(), 0);
        // the matrix routes send a line each half second
        for (int i = 0; i < 25 && summary.getSupportFragmentManager().findFragmentByTag("dialog_imprimir_bluetooth") == null; i++) {
            // Up to 25 rounds of about 2 s each, stopping once the result dialog is shown under
            // the notice's tag.
            run();
        }
        return summary;
    }

    /**
     * Chooses, on the settings' application page opened from the main screen's menu, a list setting's row (or ticks a
     * box: row -1), then goes back to the main screen: the system destroys the settings screen the user left.
     */
    static void setting(Activity main, int key, int row) throws Exception {
        // The settings screen is reached the way a user would, from the main screen's menu.
        shadowOf(main).clickMenuItem(R.id.act_main_configuracion);
        Intent intent = shadowOf(main).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<? extends androidx.fragment.app.FragmentActivity> screen =
                Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(androidx.fragment.app.FragmentActivity.class), intent).setup();
        androidx.fragment.app.FragmentActivity settings = screen.get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings)).findPreference("pref_header_aplicacion").performClick();
        ActIncidenciasTest.settle();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings)).findPreference(settings.getString(key)).performClick();
        ActIncidenciasTest.settle();
        // A list setting shows a single-choice dialog, and tapping the row stores it. A box
        // preference was already toggled by the click.
        if (row >= 0) tapRow(ActCobroTest.dialog().getListView(), row);
        ActIncidenciasTest.settle();
        // Up to three back presses leave the application page and then the screen, stopping as
        // soon as it finishes.
        for (int i = 0; i < 3 && !settings.isFinishing(); i++) {
            settings.onBackPressed();
            ActIncidenciasTest.settle();
        }
        // Tearing the controller down lets the main screen become current again, as after the user
        // left.
        screen.pause().stop().destroy();
    }

    @Test
    public void printSendsTheTicketToThePairedPrinter() throws Exception {
        server = ActIncidenciasTest.restore();
        // Standard is the default printer type, so no main screen is passed.
        print(null, "standard");
        String ticket = BluetoothPrinterStandIn.received();
        // (?s) lets .* cross lines. The line shows code, 2 units, 228,69, discount 0 and 2 ×
        // 228,69 = 457,38, followed by the same total.
        assertTrue(ticket, ticket.matches("(?s).*MOL02 +2 +228,69 +0 +457,38\\s.*Total: +457,38\\s.*"));
    }

    @Test
    public void theBluetoothNoticeConfirmedAfterTheScreenTurnsStillPrints() throws Exception {
        server = startServer();
        StartApp.follow("BRA/ana/vidal2026");
        BluetoothPrinterStandIn.paired("00:11:22:33:44:55");
        org.robolectric.android.controller.ActivityController<ActDocumentoResumen> screen =
                Robolectric.buildActivity(ActDocumentoResumen.class, document(ActDocumentoResumen.class, 'P', 40)).setup();
        run();
        shadowOf(screen.get()).clickMenuItem(R.id.opc_imprimir_bluetooth);
        run();
        // the device turns while the notice is open: the system rebuilds the screen and its notice
        ActDocumentoResumen summary = screen.recreate().get();
        run();
        yes(summary, "dialog_imprimir_bluetooth");
        yes(summary, "dialog_valorar_documento");
        if (StartApp.allow(summary)) yes(summary, "dialog_valorar_documento");
        tapRow(ActCobroTest.dialog().getListView(), 0);
        for (int i = 0; i < 25 && summary.getSupportFragmentManager().findFragmentByTag("dialog_imprimir_bluetooth") == null; i++) {
            run();
        }
        String ticket = BluetoothPrinterStandIn.received();
        // The ticket still carries the total 457,38, so confirming on the rebuilt screen prints.
        assertTrue(ticket, ticket.matches("(?s).*Total: +457,38\\s.*"));
        // The controller built here is not closed by the shared helpers, so it is torn down
        // explicitly.
        screen.pause().stop().destroy();
    }

    @Test
    public void theIntermecRoutePrintsTheTicketThroughTheLinePrinter() throws Exception {
        server = startServer();
        Activity main = StartApp.follow("BRA/ana/vidal2026");
        // the printer maker's print service, another program, which the route asks for first
        android.content.pm.PackageInfo service = new android.content.pm.PackageInfo();
        // Installing this package name makes the package manager report the print service as
        // present.
        service.packageName = "com.intermec.print.service";
        shadowOf(CONTEXT.getPackageManager()).installPackage(service);
        // Cleared so the joined output holds only this print's calls.
        imaging.ImageBase.RECEIVED.clear();
        print(main, "intermec");
        // Each call is recorded as a string. Dropping "write " leaves the payload between
        // open/connect and disconnect/close.
        String sent = String.join("", imaging.ImageBase.RECEIVED).replace("write ", "");
        assertTrue(sent, sent.matches("(?s)open .* bt://00:11:22:33:44:55connect.*Molinillo de +2 +228,69 +0 +457,38\\s+Total: +457,38\\s.*disconnectclose"));
    }

    @Test
    public void theMatrixRoutesPrintTheirInvoiceLayoutsToThePairedPrinter() throws Exception {
        server = startServer();
        Activity main = StartApp.follow("BRA/ana/vidal2026");
        // The first matrix layout shows the line at 189,00 each, so 2 × 189,00 = 378,00.
        print(main, "matrix");
        String invoice = BluetoothPrinterStandIn.received();
        // The sheet footer shows 457,38, which is 378,00 plus 21 % VAT (79,38).
        assertTrue(invoice, invoice.matches("(?s).*Molinillo de cafe +2 +189,00 +378,00\\s.*HOJA 1 DE 1 +457,38\\s.*"));
        // The same setting is changed again, so the second route replaces the first.
        print(main, "matrix2");
        invoice = BluetoothPrinterStandIn.received();
        // This layout prints the line as 1 row of 378,00 with the detail "2U. x 189,00 E.", then
        // the base 378,00, the rate 21, the VAT 79,38, zero surcharge and 457,38.
        assertTrue(invoice, invoice.matches("(?s).*MOL02 +Molinillo de cafe +1 +378,00\\s+2U\\. x 189,00 E\\..*378,00 +21 +79,38 +0 +0,00 +457,38\\s.*"));
    }

    @Test
    public void aNewOrderFinishedOnPrintingReachesTheServerOnSync() throws Exception {
        server = ActIncidenciasTest.restore();
        // The Picasso content provider is set up before the line screen is built.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        ActDocumento editor = ActDocumentoLineaTest.newOrder(1);
        // The intent for the article at position 4, whose extras also carry the new order's
        // number.
        Intent lineIntent = ActDocumentoLineaTest.lineScreen(editor, 4);
        ActDocumentoLinea line = Robolectric.buildActivity(ActDocumentoLinea.class, lineIntent).setup().get();
        // Two boxes of that article are entered before the line is saved to the order.
        ActDocumentoLineaTest.boxes(line, "2");
        ActDocumentoLineaTest.save(editor, lineIntent, line);
        shadowOf(editor).clickMenuItem(R.id.action_documento_resumen);
        // The summary intent comes from the editor's menu, so printing runs on the new order
        // rather than 'P' 40.
        ActDocumentoResumen summary = print(null, "standard", shadowOf(editor).getNextStartedActivity());
        // printed, the summary asks whether to finish the order (the settings' default)
        DialogFragment finish = (DialogFragment) summary.getSupportFragmentManager().findFragmentByTag("dialog_finalizar_documento");
        ((AlertDialog) finish.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run();
        // Finishing closes the summary with the result code 904, rather than RESULT_OK.
        assertEquals(904, shadowOf(summary).getResultCode());

        assertTrue(ActCobroTest.syncedTables(server).contains("DOCUMENTOS"));
        String sent = server.received().stream().filter(r -> "DOCUMENTOS".equals(r.get("TABLA"))).findFirst().get().get("DATOS");
        // TOTAL 378.0 is 2 × 189,00, the net amount without VAT.
        assertTrue(sent, sent.matches("(?s).*\"NUMERO\":" + lineIntent.getIntExtra("documento_numero", 0) + ".*\"ARTICULO_CODIGO\":\"MOL02\".*\"TOTAL\":378\\.0.*"));
        // the server's number and the sent state, as it answered
        assertEquals(1, ActIncidenciasTest.count("DOCUMENTOS WHERE TIPO='P' AND ESTADO=2 AND DESCARGADO=1 AND NUMERO=" + lineIntent.getIntExtra("documento_numero", 0)));
    }

    /** The stand-in server, for a test that begins at the start (StartApp.follow). */
    static StubServer startServer() {
        // The port is taken from the app's server address resource, so requests reach this server.
        return StubServer.start(android.net.Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.RUTA_SERVIDOR)).getPort());
    }

    @Test
    public void fromTheStartAPendingChargeMarkedOnTheOrderIsCollectedWhenItIsFinishedAndSent() throws Exception {
        server = startServer();
        // Hotel Miramar (the list's second client), whose invoice 77 has 189.00 to collect; a grinder on its order
        Activity main = StartApp.follow("BRA/ana/vidal2026");
        ActDocumento editor = ActDocumentoLineaTest.orderFromMain(main, 1);
        ActDocumentoLinea line = ActDocumentoLineaTest.lineByCode(editor, "MOL02");
        ActDocumentoLineaTest.save(editor, line.getIntent(), line);
        View charges = ActDocumentoLineaTest.tab(editor, 3);
        charges.findViewById(R.id.btnDocTabCobrosSeleccionar).performClick();
        // The pending charges screen is started for a result, and its intent is needed to hand
        // that result back later.
        Intent pendingIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        Activity pending = ActCobroTest.open(pendingIntent);
        ActCobroTest.clickRow(pending, R.id.lstDocCobros, 0);
        Intent chargeIntent = shadowOf(pending).getNextStartedActivityForResult().intent;
        // The first pending row opens the charge screen for invoice 77.
        Activity charge = ActCobroTest.open(chargeIntent);
        // 100.00 of it, in the first collection type
        charge.findViewById(R.id.lytCobroImporteCobrado).performClick();
        ActIncidenciasTest.settle();
        // The amount typed into the number dialog is 100, out of the 189 pending.
        ActCobroTest.type(ActCobroTest.dialog().getWindow().getDecorView(), "100");
        ActCobroTest.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        charge.findViewById(R.id.lytCobroFormaCobro).performClick();
        ActIncidenciasTest.settle();
        tapRow(ActCobroTest.dialog().getListView(), 0);
        ActCobroTest.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActIncidenciasTest.settle();
        charge.findViewById(R.id.btnCobroCobrar).performClick();
        ActIncidenciasTest.settle();
        // This confirms the collection, and the charge screen then finishes with a result.
        ActCobroTest.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActIncidenciasTest.settle();
        // Robolectric does not deliver results between screens, so each result is passed back by
        // hand, first to the pending list and then to the editor.
        shadowOf(pending).receiveResult(chargeIntent, shadowOf(charge).getResultCode(), shadowOf(charge).getResultIntent());
        pending.findViewById(R.id.btnDocCobrosAceptar).performClick();
        shadowOf(editor).receiveResult(pendingIntent, shadowOf(pending).getResultCode(), shadowOf(pending).getResultIntent());
        ActIncidenciasTest.settle();

        // marked on the order (its year, channel, type and number), still pending
        int number = line.getIntent().getIntExtra("documento_numero", 0);
        // The charge is joined to its order on year, channel, type and number. The FINALIZADO
        // value is appended by each check.
        String marked = "DOCUMENTOS_COBROS C JOIN DOCUMENTOS D ON D.EJERCICIO=C.DOC_EJERCICIO AND D.CANAL=C.DOC_CANAL AND D.TIPO=C.DOC_TIPO"
                + " AND D.NUMERO=C.DOC_NUMERO WHERE D.TIPO='P' AND D.NUMERO=" + number + " AND C.CR_IMPORTE=100 AND C.FINALIZADO=";
        assertEquals(1, ActIncidenciasTest.count(marked + 0));
        assertTrue(((TextView) charges.findViewById(R.id.tvDocTabCobroSeleccionImporte)).getText().toString().startsWith("100,00"));
        // Before the order is finished, the invoice still has its full 189 pending.
        assertEquals(1, ActIncidenciasTest.count("COBROS_PENDIENTES WHERE PENDIENTE=189"));

        // printed on the paired printer (the notice and the priced print confirmed, the system's Bluetooth permission
        // allowed, the printer picked from the paired ones), the order is finished: that collects it; the sync sends it
        BluetoothPrinterStandIn.paired("00:11:22:33:44:55");
        shadowOf(editor).clickMenuItem(R.id.action_documento_resumen);
        ActDocumentoResumen summary = (ActDocumentoResumen) ActCobroTest.open(shadowOf(editor).getNextStartedActivity());
        run();
        shadowOf(summary).clickMenuItem(R.id.opc_imprimir_bluetooth);
        yes(summary, "dialog_imprimir_bluetooth");
        yes(summary, "dialog_valorar_documento");
        // Here the permission prompt must appear, so the pricing question is always confirmed
        // twice.
        assertTrue(es.brasalor.mobile.StartApp.allow(summary));
        yes(summary, "dialog_valorar_documento");
        tapRow(ActCobroTest.dialog().getListView(), 0);
        // Waits for the finish question, which follows a completed print.
        for (int i = 0; i < 25 && summary.getSupportFragmentManager().findFragmentByTag("dialog_finalizar_documento") == null; i++) {
            run();
        }
        yes(summary, "dialog_finalizar_documento");
        run();
        assertEquals(1, ActIncidenciasTest.count(marked + 1));
        // Finishing collects the marked amount, so 189 − 100 = 89 remains pending.
        assertEquals(1, ActIncidenciasTest.count("COBROS_PENDIENTES WHERE PENDIENTE=89"));
        assertEquals(1, ActIncidenciasTest.count("COBROS_REALIZADOS WHERE NUMERO=77 AND IMPORTE_COBRO=100"));
        java.util.List<com.google.gson.JsonObject> sent = es.brasalor.mobile.service.sync.SyncFunctionsTest.syncFromMain(main, server, "COBROS_REALIZADOS");
        assertEquals(1, sent.size());
        // \b stops 77 from matching a longer number, and the amount may be serialised as 100 or
        // 100.0.
        assertTrue(sent.toString(), sent.toString().matches(".*\"NUMERO\":77\\b.*") && sent.toString().matches(".*\"IMPORTE_COBRO\":100(\\.0)?\\b.*"));
    }

    /** Taps the positive button of the dialog that the screen shows under that tag. */
    static void yes(androidx.fragment.app.FragmentActivity screen, String tag) throws InterruptedException {
        ActIncidenciasTest.settle();
        // A dialog committed during settle may still be pending, and running the transactions lets
        // the tag lookup find it.
        screen.getSupportFragmentManager().executePendingTransactions();
        ((AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ActIncidenciasTest.settle();
    }

    /** Taps the row at a position of a list that shows its rows (a dialog's choices). */
    public static void tapRow(android.widget.AbsListView list, int position) {
        // Items are populated first so the list has row views that the click can reach.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
    }

    @Test
    public void fromTheStartThePdfDocumentFormatsFiguresAddUpWithTheSurcharge() throws Exception {
        server = startServer();
        Activity main = StartApp.follow("BRA/ana/vidal2026");
        // the PdfDocument format, chosen on the settings' application page
        setting(main, R.string.OPCION_APP_FORMATO_PDFDOCUMENT, -1);
        // Bar O Porto (21 % VAT and 5.2 % R.E.): two grinders at 189.00
        ActDocumento editor = ActDocumentoLineaTest.orderFromMain(main, 0);
        ActDocumentoLinea line = ActDocumentoLineaTest.lineByCode(editor, "MOL02");
        // Two grinders at 189,00 give a 378,00 gross amount.
        ActDocumentoLineaTest.boxes(line, "2");
        ActDocumentoLineaTest.save(editor, line.getIntent(), line);
        shadowOf(editor).clickMenuItem(R.id.action_documento_resumen);
        ActDocumentoResumen summary = (ActDocumentoResumen) ActCobroTest.open(shadowOf(editor).getNextStartedActivity());
        run();
        shadowOf(summary).clickMenuItem(R.id.opc_exportar);
        run();
        // the viewer is asked for the file that was written
        String name = shadowOf(summary).getNextStartedActivity().getData().getLastPathSegment();
        String pdf = read(new File(FileTools.getDocumentsDir(CONTEXT), name));
        // 378.00 + 79.38 + 19.66 = 477.04
        assertTrue(pdf, pdf.contains("Total bruto: 378,00") && pdf.contains("IVA \\(21,00 %\\)  79,38")
                && pdf.contains("R.E. \\(5,20 %\\)  19,66") && pdf.contains("Total  477,04"));
    }

    @Test
    public void theSalesReportPrintsADiscountedLineAtItsNetAmountOnEachPrinterType() throws Exception {
        server = startServer();
        Activity main = StartApp.follow("BRA/ana/vidal2026");
        // today's delivery note: two grinders at 189.00 less the 10 % typed on the line
        ActDocumento editor = ActDocumentoLineaTest.documentFromMain(main, 0, R.id.btnAlbaran);
        ActDocumentoLinea line = ActDocumentoLineaTest.lineByCode(editor, "MOL02");
        ActDocumentoLineaTest.boxes(line, "2");
        line.findViewById(R.id.etDocLineaDto).performClick();
        // 10 is typed into the line's discount number dialog, so the net is 378,00 × 0,90 =
        // 340,20.
        ActDocumentoLineaTest.amount(line.getSupportFragmentManager(), "dialog_introducir_numero", "10");
        ActDocumentoLineaTest.save(editor, line.getIntent(), line);
        // Leaving the editor returns to the main screen, whose menu opens the statistics.
        editor.onBackPressed();
        // The report is printed once with the default type and once after choosing matrix2 in the
        // settings.
        for (String type : new String[]{"standard", "matrix2"}) {
            if (!"standard".equals(type)) {
                setting(main, R.string.OPCION_IMPRESORA_TIPO, java.util.Arrays.asList(CONTEXT.getResources().getStringArray(R.array.opcion_impresora_tipo_valores)).indexOf(type));
            }
            // the statistics of today, their report printed on the paired printer
            shadowOf(main).clickMenuItem(R.id.act_main_estadisticas);
            androidx.fragment.app.FragmentActivity stats = (androidx.fragment.app.FragmentActivity) ActCobroTest.open(shadowOf(main).getNextStartedActivity());
            shadowOf(stats).clickMenuItem(R.id.opc_estadisticas_tipo_informe);
            ActIncidenciasTest.settle();
            // Row index 2 of the report table holds the grinder line, and its amount is read as
            // the screen shows it.
            String shown = ((TextView) ((TableLayout) stats.findViewById(R.id.tblLineasInformeVenta)).getChildAt(2).findViewById(R.id.tvImporte)).getText().toString();
            BluetoothPrinterStandIn.paired("00:11:22:33:44:55");
            shadowOf(stats).clickMenuItem(R.id.opc_estadisticas_imprimir);
            ActIncidenciasTest.settle();
            // Confirms the print notice, after which the permission prompt and the printer chooser
            // follow.
            ActCobroTest.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ActIncidenciasTest.settle();
            StartApp.allow(stats);
            ActIncidenciasTest.settle();
            tapRow(ActCobroTest.dialog().getListView(), 0);
            // Up to 60 settles, ending once the print's result dialog is shown.
            for (int i = 0; i < 60 && stats.getSupportFragmentManager().findFragmentByTag("dialog_imprimir_bluetooth_result") == null; i++) {
                ActIncidenciasTest.settle();
            }
            String printed = BluetoothPrinterStandIn.received();
            // the amount that the screen shows for the line, printed in the report's whole euros
            String whole = new java.math.BigDecimal(shown.replace(',', '.')).setScale(0, java.math.RoundingMode.HALF_UP).toPlainString();
            // The line must print code, name, 2 and 2 in two columns, then that whole amount. The
            // type, the shown amount and the output are put in the failure message.
            assertTrue(type + " " + shown + " " + printed, printed.matches("(?s).*MOL02 +Molinillo de cafe +2 +2 +" + whole + "\\s.*"));
        }
    }
}

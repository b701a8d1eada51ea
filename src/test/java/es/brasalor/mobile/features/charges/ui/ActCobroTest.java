package es.brasalor.mobile.features.charges.ui;

import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.count;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.dialog.PaymentResultDialog;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.docs.ui.BluetoothPrinterStandIn;
import es.brasalor.mobile.features.docs.ui.PdfDocumentStandIn;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import es.brasalor.mobile.home.ui.ActMain;
import es.brasalor.mobile.service.sync.provider.SyncAdapter;
import stubs.server.StubServer;

/** Collections from the main screen's tile, on the pending charge restored from the stand-in server (189 € of invoice 77). */
@RunWith(RobolectricTestRunner.class)
public class ActCobroTest {
    private StubServer server;
    private ActMain main;
    /** The screens a test opened: destroyed after it, so that their background loads end with it. */
    private static final List<org.robolectric.android.controller.ActivityController<?>> OPENED = new ArrayList<>();

    /** From a fresh install, as the user starts: login, first restore, main screen. */
    @Before
    public void restore() throws Exception {
        server = StubServer.start(android.net.Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.RUTA_SERVIDOR)).getPort());
        // With a login, follow ends on the main screen after the first restore, hence the cast.
        main = (ActMain) es.brasalor.mobile.StartApp.follow("BRA/ana/vidal2026");
    }

    /** Destroys the screens that open() opened, once their background loads have settled. */
    public static void closeOpened() throws InterruptedException {
        // Settles first so that background loads finish before their screens are torn down.
        settle();
        // Runs pause, stop and destroy on each screen.
        for (org.robolectric.android.controller.ActivityController<?> screen : OPENED) screen.pause().stop().destroy();
        // Cleared so that the next test does not destroy these controllers again.
        OPENED.clear();
    }

    @After
    public void stopServer() throws Exception {
        closeOpened();
        server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    /** Clicks the row at a position of a list screen's RecyclerView. */
    public static void clickRow(Activity activity, int list, int position) throws InterruptedException {
        RecyclerView rows = activity.findViewById(list);
        // The raw 1000 taken as a MeasureSpec has mode UNSPECIFIED and size 1000. Measuring and
        // laying out bind rows, so the holder at the position exists.
        rows.measure(1000, 1000);
        rows.layout(0, 0, 1000, 1000);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    /** Opens the screen that an Intent names, as the system would. */
    public static Activity open(Intent intent) throws Exception {
        // setup() takes the screen through create, start and resume, as a launch would.
        org.robolectric.android.controller.ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // Recorded so that closeOpened destroys the screen after the test.
        OPENED.add(screen);
        Activity activity = screen.get();
        settle();
        return activity;
    }

    public static AlertDialog dialog() {
        // Fails with a ClassCastException if the latest dialog is not an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void type(View view, String text) {
        // Walks the whole view tree and sets the same text in every EditText, so a dialog's field
        // is filled without knowing its id.
        if (view instanceof EditText) ((EditText) view).setText(text);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) type(((ViewGroup) view).getChildAt(i), text);
    }

    /** Runs a manual sync as the sync adapter does and gives the tables of the movements that reached the server. */
    public static List<String> syncedTables(StubServer server) {
        Bundle extras = new Bundle();
        // The extra marks the sync as manual, as the adapter expects from a user's request.
        extras.putBoolean("sincronizacion_manual", true);
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Uses the first account of the app's type, which follow's login created. With no account,
        // the index throws.
        new SyncAdapter(context, true).onPerformSync(AccountManager.get(context).getAccountsByType(context.getString(R.string.ACCOUNT_TYPE))[0],
                extras, "es.brasalor.mobile.service.sync.provider", null, new SyncResult());
        List<String> tables = new ArrayList<>();
        for (Map<String, String> request : server.received()) {
            // Each received request is a map holding its path under _path and its form fields.
            // Only ENVIAR_MOVIMIENTO requests count, and TABLA names the table.
            if (request.get("_path").endsWith("/ENVIAR_MOVIMIENTO")) tables.add(request.get("TABLA"));
        }
        return tables;
    }

    private Activity openPendingCharge() throws Exception {
        main.findViewById(R.id.btnMainCobros).performClick();
        Activity list = open(shadowOf(main).getNextStartedActivity());
        // The restore holds exactly one pending charge.
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.lstCobrosPendientes)).getAdapter().getItemCount());
        clickRow(list, R.id.lstCobrosPendientes, 0);
        return open(shadowOf(list).getNextStartedActivity());
    }

    private void chooseCollectionType(Activity charge, int position) throws InterruptedException {
        charge.findViewById(R.id.lytCobroFormaCobro).performClick();
        settle();
        // The collection type dialog lists types by position, and the positive button applies the
        // choice.
        es.brasalor.mobile.features.docs.ui.ActDocumentoResumenTest.tapRow(dialog().getListView(), position);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Taps the row at a position of the latest dialog's list (ActServicioParteTest's caller; others use tapRow). */
    public static void tapDialogRow(int position) {
        es.brasalor.mobile.features.docs.ui.ActDocumentoResumenTest.tapRow(dialog().getListView(), position);
    }

    /** Collects 100 € in card (Tarjeta) on the charge screen and confirms. */
    private void collect100ByCard(Activity charge) throws InterruptedException {
        charge.findViewById(R.id.lytCobroImporteCobrado).performClick();
        settle();
        // Fills the amount dialog's field through type(), since the field's id is not used.
        type(dialog().getWindow().getDecorView(), "100");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Position 1 is card (Tarjeta).
        chooseCollectionType(charge, 1);
        charge.findViewById(R.id.btnCobroCobrar).performClick();
        settle();
        // Confirms the collection in the final prompt.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void partialCollectionLowersThePendingAmountAndReachesTheServer() throws Exception {
        Activity charge = openPendingCharge();
        collect100ByCard(charge);

        assertEquals(Activity.RESULT_OK, shadowOf(charge).getResultCode());
        // 189 − 100 leaves 89 pending on the charge.
        assertEquals(1, count("COBROS_PENDIENTES WHERE PENDIENTE=89"));
        // The collection is stored for invoice 77 with 100 and type T.
        assertEquals(1, count("COBROS_REALIZADOS WHERE NUMERO=77 AND IMPORTE_COBRO=100 AND COBRO_TIPO='T'"));
        // One movement is queued for the server.
        assertEquals(1, count("MOVIMIENTOS WHERE TABLA='COBROS_REALIZADOS'"));
        assertEquals(1, es.brasalor.mobile.service.sync.SyncFunctionsTest.syncFromMain(main, server, "COBROS_REALIZADOS").size());
        // The completed list shows it beside the restored one.
        Activity list = open(new Intent(RuntimeEnvironment.getApplication(), ActCobros.class));
        ((androidx.viewpager2.widget.ViewPager2) list.findViewById(R.id.vpCobrosTabs)).setCurrentItem(1, false);
        settle();
        RecyclerView completed = list.findViewById(R.id.lstCobrosRealizados);
        // Settles at most 10 more times while the list is still loading.
        for (int i = 0; i < 10 && completed.getAdapter().getItemCount() < 2; i++) settle();
        // Two rows: the restored collection and the one just made.
        assertEquals(2, completed.getAdapter().getItemCount());
    }

    @Test
    public void deletedCollectionGivesBackThePendingAmount() throws Exception {
        collect100ByCard(openPendingCharge());
        // Opens the completed collection directly by client 2, number 2 and channel 1, not through
        // the list.
        Activity collected = open(new Intent(RuntimeEnvironment.getApplication(), ActCobro.class).putExtra("COB_ACCION", "accion_cobro_realizado")
                .putExtra("COB_CLIENTE", 2).putExtra("COB_AUTONUM", 2).putExtra("COB_CANAL", 1));
        shadowOf(collected).clickMenuItem(R.id.opc_cobro_eliminar);
        settle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Deleting gives the 100 back: 89 + 100 = 189 pending again.
        assertEquals(1, count("COBROS_PENDIENTES WHERE PENDIENTE=189"));
        assertEquals(0, count("COBROS_REALIZADOS WHERE NUMERO=77"));
    }

    @Test
    public void collectingWithoutACollectionTypeIsRefused() throws Exception {
        Activity charge = openPendingCharge();
        // Collecting before choosing a type shows a message, and nothing is stored.
        charge.findViewById(R.id.btnCobroCobrar).performClick();
        settle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_forma_cobro_mensaje),
                ((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, count("COBROS_REALIZADOS WHERE NUMERO=77"));
        assertEquals(1, count("COBROS_PENDIENTES WHERE PENDIENTE=189"));
    }

    /** The payment app is another program: it is reached by its Intent and answers (OK or KO) by starting ActPasarelaPago with its result; the charge screen shows it. */
    private Activity payByCard(String answer) throws Exception {
        PackageInfo paymentApp = new PackageInfo();
        paymentApp.packageName = "com.bbva.bbvasmartpay";
        // Installs a package with the payment app's name so that the charge screen offers card
        // payment through it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(paymentApp);
        Activity charge = openPendingCharge();
        chooseCollectionType(charge, 1);
        // The restore's card-terminal type (T) is the card (Tarjeta) charge's: the card option shows.
        assertEquals(View.VISIBLE, charge.findViewById(R.id.ivPayBbva).getVisibility());
        charge.findViewById(R.id.ivPayBbva).performClick();
        // The charge starts the gateway, ActPasarelaPago, for a result.
        Intent gatewayIntent = shadowOf(charge).getNextStartedActivityForResult().intent;
        Activity gateway = open(gatewayIntent);
        gateway.findViewById(R.id.btCobrarTarjeta).performClick();
        // The payment intent carries the full 189 pending. It is only checked, since the payment
        // app's answer is simulated below.
        Intent payment = shadowOf(gateway).getNextStartedActivity();
        assertEquals("com.bbva.bbvasmartpay.MAKE_PAYMENT", payment.getAction());
        assertEquals(189.0, payment.getDoubleExtra("Amount", 0), 0.001);

        // Simulates the payment app answering by starting the gateway with its result extra.
        open(new Intent(RuntimeEnvironment.getApplication(), ActPasarelaPago.class).putExtra("SmartPay_Payment_Result", answer));
        // Passes the gateway's result code and intent back to the charge, as the system would on
        // its return.
        shadowOf(charge).receiveResult(gatewayIntent, shadowOf(gateway).getResultCode(), shadowOf(gateway).getResultIntent());
        settle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof PaymentResultDialog);
        // Accepting the result dialog lets the charge close with OK or stay open with CANCELED.
        shown.findViewById(R.id.btPasarelaPagoAceptar).performClick();
        return charge;
    }

    @Test
    public void cardPaymentApprovedByThePaymentAppClosesTheCharge() throws Exception {
        assertEquals(Activity.RESULT_OK, shadowOf(payByCard("OK")).getResultCode());
    }

    @Test
    public void cardPaymentDeclinedByThePaymentAppLeavesTheChargePending() throws Exception {
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payByCard("KO")).getResultCode());
        // A declined payment leaves the full 189 pending.
        assertEquals(1, count("COBROS_PENDIENTES WHERE PENDIENTE=189"));
    }

    /** The restored collection's receipt: its PDF screen writes the file; print sends the receipt to the paired printer. */
    @Test
    @Config(shadows = {PdfDocumentStandIn.class, BluetoothPrinterStandIn.class})
    public void receiptIsWrittenAsPdfAndPrinted() throws Exception {
        // Opens the collections list directly, not from the main screen's tile.
        Activity list = open(new Intent(RuntimeEnvironment.getApplication(), ActCobros.class));
        ((androidx.viewpager2.widget.ViewPager2) list.findViewById(R.id.vpCobrosTabs)).setCurrentItem(1, false);
        settle();
        for (int i = 0; i < 10 && ((RecyclerView) list.findViewById(R.id.lstCobrosRealizados)).getAdapter().getItemCount() < 1; i++) settle();
        clickRow(list, R.id.lstCobrosRealizados, 0);
        // The completed collection is opened for a result, so its intent comes from
        // getNextStartedActivityForResult.
        Activity collected = open(shadowOf(list).getNextStartedActivityForResult().intent);
        shadowOf(collected).clickMenuItem(R.id.opc_cobro_pdf);
        Activity maker = open(shadowOf(collected).getNextStartedActivityForResult().intent);
        // Waits at most 40 rounds, each sleeping 50 ms and advancing the looper by 200 ms, until
        // the PDF screen sets its result.
        for (int i = 0; i < 40 && shadowOf(maker).getResultIntent() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertEquals(Activity.RESULT_OK, shadowOf(maker).getResultCode());
        // The result names the written file through FILEPATH, and a non-empty file shows the PDF
        // was written.
        assertTrue(new File(shadowOf(maker).getResultIntent().getStringExtra("FILEPATH")).length() > 0);
        assertEquals("189 €", ((android.widget.TextView) maker.findViewById(R.id.tvCobroVistaImporteCobrado)).getText().toString());

        // the standard printer (the settings' default), the system's Bluetooth prompt allowed, picked from the paired ones
        BluetoothPrinterStandIn.paired("00:11:22:33:44:55");
        shadowOf(collected).clickMenuItem(R.id.opc_cobro_imprimir);
        settle();
        // Confirms printing on the standard printer, which then asks for the Bluetooth
        // permissions.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Grants the requested permissions and delivers the result to the screen; it is false if
        // nothing was asked.
        assertTrue(es.brasalor.mobile.StartApp.allow(collected));
        settle();
        es.brasalor.mobile.features.docs.ui.ActDocumentoResumenTest.tapRow(dialog().getListView(), 0);
        settle();
        String ticket = BluetoothPrinterStandIn.received();
        // (?s) lets .* span the receipt's lines, and the three parts must appear in this order.
        assertTrue(ticket, ticket.matches("(?s).*FACTURA 76.*Hotel Miramar.*cobrado: +189,00.*"));
    }
}

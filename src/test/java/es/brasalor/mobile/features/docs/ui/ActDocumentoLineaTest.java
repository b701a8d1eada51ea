package es.brasalor.mobile.features.docs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.squareup.picasso.PicassoProvider;

import app.dalrania.DocumentoTabClienteFragment;
import app.database.DatabaseFacade;
import es.brasalor.mobile.R;
import es.brasalor.mobile.StartApp;
import es.brasalor.mobile.features.charges.ui.ActCobroTest;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import stubs.server.StubServer;

/** Editing a new order and its lines, on data restored from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ActDocumentoLineaTest {
    private StubServer server;
    private reader.BarcodeReader device;

    @Before
    public void picasso() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopServer() throws Exception {
        ActCobroTest.closeOpened();
        if (device != null) {
            app.barcode.HoneywellReader.Companion.getReader().stopReader(RuntimeEnvironment.getApplication(), null);
            reader.ReaderConnection.detachDevice();
        }
        server.stop();
        // background loads of this test's screens keep the old facade, not the next test's
        ActIncidenciasTest.forgetInstall();
    }

    /** A new order for a restored client, from the documents list's new-document panel. */
    public static ActDocumento newOrder(int client) {
        ActDocumentos list = Robolectric.buildActivity(ActDocumentos.class).setup().get();
        list.findViewById(R.id.fbDocumentosNuevo).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        list.findViewById(R.id.btnPedido).performClick();
        Intent nuevo = shadowOf(list).getNextStartedActivity();
        assertEquals('P', nuevo.getCharExtra("DOC_TIPO", '*'));
        ActDocumento editor = Robolectric.buildActivity(ActDocumento.class, nuevo).setup().get();
        ((DocumentoTabClienteFragment) editor.getSupportFragmentManager().findFragmentByTag("tab_cliente")).seleccionarCliente(client);
        return editor;
    }

    /** The line screen on the article, as the lines tab asks the editor for it. */
    static Intent lineScreen(ActDocumento editor, int article) {
        Bundle insert = new Bundle();
        insert.putString("DOC_ACCION", "documento_articulo_insertar");
        insert.putInt("articulo", article);
        editor.onFragmentInteraction(insert);
        return shadowOf(editor).getNextStartedActivity();
    }

    /** Saves the line and hands its result back to the screen that opened it. */
    static void save(android.app.Activity opener, Intent lineIntent, ActDocumentoLinea line) throws InterruptedException {
        line.findViewById(R.id.btnDocLineaInsertar).performClick();
        ActIncidenciasTest.settle();
        assertTrue(line.isFinishing());
        shadowOf(opener).receiveResult(lineIntent, shadowOf(line).getResultCode(), shadowOf(line).getResultIntent());
        ActIncidenciasTest.settle();
    }

    static double number(String sql) {
        DatabaseFacade db = DatabaseFacade.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        try (Cursor cursor = db.getDatabase().rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getDouble(0);
        } finally {
            db.close();
        }
    }

    @Test
    public void aNewLineIsStoredWithItsArticleQuantityAndPriceAndTheTotalsFollow() throws Exception {
        ActDocumento editor = order(0);
        ActDocumentoLinea line = lineByCode(editor, "MOL02");
        Intent lineIntent = line.getIntent();
        // two boxes of one unit, typed into the boxes dialog
        boxes(line, "2");
        save(editor, lineIntent, line);
        editor.onBackPressed();

        String where = " FROM DOCUMENTOS_LINEAS WHERE TIPO='P' AND NUMERO=" + lineIntent.getIntExtra("documento_numero", 0);
        assertEquals(1, number("SELECT COUNT(*)" + where + " AND TEMPORAL=0 AND ARTICULO_AUTONUM=4 AND ARTICULO_CODIGO='MOL02'"), 0);
        assertEquals(2, number("SELECT CANTIDAD" + where), 0);
        assertEquals(189, number("SELECT PRECIO" + where), 0.001);
        assertEquals(378, number("SELECT TOTAL" + where), 0.001);
        String document = " FROM DOCUMENTOS WHERE TIPO='P' AND NUMERO=" + lineIntent.getIntExtra("documento_numero", 0);
        assertEquals(378, number("SELECT BRUTO" + document), 0.001);
        // the client's taxes: 21 % VAT and 5.2 % surcharge
        assertEquals(378 * 1.262, number("SELECT TOTAL" + document), 0.01);
    }

    @Test
    public void aTierPriceAndADiscountGoIntoTheTotalsAndADiscountOverTheMaximumIsRefused() throws Exception {
        ActDocumento editor = order(0);
        ActDocumentoLinea water = lineByCode(editor, "AGU15");
        Intent waterIntent = water.getIntent();
        boxes(water, "10");
        save(editor, waterIntent, water);
        ActDocumentoLinea grinder = lineByCode(editor, "MOL02");
        Intent grinderIntent = grinder.getIntent();
        boxes(grinder, "2");
        // 25 % is over the article's maximum discount: refused, with a message
        grinder.findViewById(R.id.etDocLineaDto).performClick();
        amount(grinder.getSupportFragmentManager(), "dialog_introducir_numero", "25");
        grinder.getSupportFragmentManager().executePendingTransactions();
        assertTrue(grinder.getSupportFragmentManager().findFragmentByTag("dialog_dto_sobrepasado") != null);
        assertEquals("0", ((TextView) grinder.findViewById(R.id.etDocLineaDto)).getText().toString());
        grinder.findViewById(R.id.etDocLineaDto).performClick();
        amount(grinder.getSupportFragmentManager(), "dialog_introducir_numero", "10");
        save(editor, grinderIntent, grinder);
        editor.onBackPressed();
        String lines = " FROM DOCUMENTOS_LINEAS WHERE TEMPORAL=0 AND TIPO='P' AND NUMERO=" + waterIntent.getIntExtra("documento_numero", 0);
        // ten waters reach the tier: 3.00 less 5 %
        assertEquals(3, number("SELECT PRECIO" + lines + " AND ARTICULO_AUTONUM=2 AND PRECIO_ORIGEN='E'"), 0.001);
        assertEquals(28.5, number("SELECT TOTAL" + lines + " AND ARTICULO_AUTONUM=2"), 0.001);
        // two grinders at 189.00 less the 10 % typed in
        assertEquals(340.2, number("SELECT TOTAL" + lines + " AND ARTICULO_AUTONUM=4"), 0.001);
        String document = " FROM DOCUMENTOS WHERE TIPO='P' AND NUMERO=" + waterIntent.getIntExtra("documento_numero", 0);
        assertEquals(368.7, number("SELECT BRUTO" + document), 0.001);
        assertEquals(465.3, number("SELECT TOTAL" + document), 0.001);
    }

    @Test
    public void aLineScreenTurnedBeforeSavingKeepsTheCentsOfItsTotal() throws Exception {
        ActDocumento editor = order(0);
        View lines = tab(editor, 1);
        ((TextView) lines.findViewById(R.id.etDocumentoFiltrarArticulo)).setText("CAF01");
        lines.findViewById(R.id.btnBuscarArticulo).performClick();
        Intent lineIntent = shadowOf(editor).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<ActDocumentoLinea> screen = Robolectric.buildActivity(ActDocumentoLinea.class, lineIntent).setup();
        boxes(screen.get(), "2");
        // the device turns: the system rebuilds the line screen from its saved state
        ActDocumentoLinea line = screen.recreate().get();
        ActIncidenciasTest.settle();
        save(editor, lineIntent, line);
        screen.pause().stop().destroy();
        // two coffees at the client's 11.90, in the currency's two decimals
        assertEquals(23.8, number("SELECT TOTAL FROM DOCUMENTOS_LINEAS WHERE TEMPORAL=0 AND NUMERO=" + lineIntent.getIntExtra("documento_numero", 0)), 0.001);
    }

    @Test
    public void aBestSellerOfTheTopSalesBecomesALineOfTheOrder() throws Exception {
        ActDocumento editor = order(0);
        tab(editor, 1).findViewById(R.id.btnVerTopVentas).performClick();
        Activity sales = ActCobroTest.open(shadowOf(editor).getNextStartedActivity());
        RecyclerView list = sales.findViewById(R.id.lstArticulosTopVentas);
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            ActIncidenciasTest.settle();
        }
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent lineIntent = shadowOf(sales).getNextStartedActivity();
        ActDocumentoLinea line = (ActDocumentoLinea) ActCobroTest.open(lineIntent);
        save(sales, lineIntent, line);
        // the best seller at the client's own price
        String where = " FROM DOCUMENTOS_LINEAS WHERE TEMPORAL=0 AND TIPO='P' AND NUMERO=" + lineIntent.getIntExtra("documento_numero", 0);
        assertEquals(11.9, number("SELECT PRECIO" + where + " AND ARTICULO_AUTONUM=1 AND PRECIO_ORIGEN='P'"), 0.001);
    }

    /**
     * From the main screen (StartApp.follow: a fresh install, the login typed, the first restore): its Documentos tile, a
     * new order from the list's new-document panel and its client picked in the client tab from the client list (its row
     * position).
     */
    public static ActDocumento orderFromMain(Activity main, int clientRow) throws Exception {
        return documentFromMain(main, clientRow, R.id.btnPedido);
    }

    /** As orderFromMain, a new document of the type of that button of the new-document panel. */
    static ActDocumento documentFromMain(Activity main, int clientRow, int type) throws Exception {
        main.findViewById(R.id.btnMainDocumentos).performClick();
        Activity list = ActCobroTest.open(shadowOf(main).getNextStartedActivity());
        list.findViewById(R.id.fbDocumentosNuevo).performClick();
        ShadowLooper.idleMainLooper();
        list.findViewById(type).performClick();
        ActDocumento editor = (ActDocumento) ActCobroTest.open(shadowOf(list).getNextStartedActivity());
        tab(editor, 0).findViewById(R.id.tvSeleccionCliente).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        Activity clients = ActCobroTest.open(pick);
        ActCobroTest.clickRow(clients, R.id.lstClientes, clientRow);
        shadowOf(editor).receiveResult(pick, shadowOf(clients).getResultCode(), shadowOf(clients).getResultIntent());
        ActIncidenciasTest.settle();
        return editor;
    }

    /** Taps the editor's tab at that position and gives its view. */
    public static View tab(ActDocumento editor, int position) throws InterruptedException {
        TabLayout tabs = editor.findViewById(R.id.tabsDocumento);
        tabs.getTabAt(position).view.performClick();
        ActIncidenciasTest.settle();
        return editor.getSupportFragmentManager().findFragmentByTag((String) tabs.getTabAt(position).getTag()).requireView();
    }

    /** The line screen of the article whose code is typed into the lines tab's search. */
    static ActDocumentoLinea lineByCode(ActDocumento editor, String code) throws Exception {
        View lines = tab(editor, 1);
        ((TextView) lines.findViewById(R.id.etDocumentoFiltrarArticulo)).setText(code);
        lines.findViewById(R.id.btnBuscarArticulo).performClick();
        return (ActDocumentoLinea) ActCobroTest.open(shadowOf(editor).getNextStartedActivity());
    }

    /** The dialog that a tap on the line screen showed, by its tag. */
    static android.app.Dialog shown(ActDocumentoLinea line, String tag) {
        line.getSupportFragmentManager().executePendingTransactions();
        return ((androidx.fragment.app.DialogFragment) line.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The stand-in server started and, from the main screen, a new order for the client at that row of the client list. */
    private ActDocumento order(int clientRow) throws Exception {
        server = ActDocumentoResumenTest.startServer();
        return orderFromMain(StartApp.follow("BRA/ana/vidal2026"), clientRow);
    }

    /** Types the amount into the amount dialog that a tap showed, by its tag, and taps its accept button. */
    static void amount(androidx.fragment.app.FragmentManager shown, String tag, String value) throws InterruptedException {
        shown.executePendingTransactions();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ((androidx.fragment.app.DialogFragment) shown.findFragmentByTag(tag)).getDialog();
        ((TextView) ((android.view.ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(value);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ActIncidenciasTest.settle();
    }

    /** Types that many boxes into the dialog that a tap on the line's boxes field shows, and accepts them. */
    static void boxes(ActDocumentoLinea line, String count) throws InterruptedException {
        line.findViewById(R.id.etDocLineaCajas).performClick();
        android.app.Dialog boxes = shown(line, "dialog_cajas_cantidad_talla");
        ((TextView) boxes.findViewById(R.id.etDialogCajas)).setText(count);
        boxes.findViewById(R.id.btnDialogAceptar).performClick();
        ActIncidenciasTest.settle();
    }

    @Test
    public void fromTheStartAColourAndSizeLineTakesTheSizesTariffPrice() throws Exception {
        server = ActDocumentoResumenTest.startServer();
        ActDocumento editor = orderFromMain(StartApp.follow("BRA/ana/vidal2026"), 0);
        ActDocumentoLinea shirt = lineByCode(editor, "CAM01");
        // the second colour (black), then its first size in the grid
        ActDocumentoResumenTest.tapRow(shirt.findViewById(R.id.grdDocLineaColores), 1);
        ActIncidenciasTest.settle();
        ActDocumentoResumenTest.tapRow(shirt.findViewById(R.id.grdDocLineaTallas), 1);
        // the size's dialog, under the size's label, offers the size's price of the client's tariff
        android.app.Dialog size = shown(shirt, "dialog_cantidad_precio");
        assertEquals("Talla 38", ((TextView) size.findViewById(R.id.tvDialogTitulo)).getText().toString());
        assertEquals("10.50", ((TextView) size.findViewById(R.id.etDialogPrecio)).getText().toString());
        // an emptied quantity is refused with a message, and the dialog stays open to correct it
        ((TextView) size.findViewById(R.id.etDialogCantidad)).setText("");
        size.findViewById(R.id.btnDialogAceptar).performClick();
        ActIncidenciasTest.settle();
        assertTrue(shirt.getSupportFragmentManager().findFragmentByTag("mensaje_dialog") != null);
        assertTrue(size.isShowing());
        ((TextView) size.findViewById(R.id.etDialogCantidad)).setText("2");
        size.findViewById(R.id.btnDialogAceptar).performClick();
        ActIncidenciasTest.settle();
        save(editor, shirt.getIntent(), shirt);
        // two black shirts of size 38 at 10.50
        String where = " WHERE TIPO='P' AND NUMERO=" + shirt.getIntent().getIntExtra("documento_numero", 0);
        assertEquals(2, number("SELECT CANTIDAD FROM DOCUMENTOS_LINEAS" + where + " AND TEMPORAL=0 AND ARTICULO_CODIGO='CAM01' AND COLOR='NE'"), 0);
        assertEquals(10.5, number("SELECT PRECIO FROM DOCUMENTOS_LINEAS_DETALLES" + where + " AND TALLA=1 AND CANTIDAD=2"), 0.001);
        assertEquals(21, number("SELECT TOTAL FROM DOCUMENTOS_LINEAS" + where), 0.001);
    }

    @Test
    public void aPreviousSaleOfTheClientBecomesALineOfTheOrder() throws Exception {
        server = ActDocumentoResumenTest.startServer();
        Activity main = StartApp.follow("BRA/ana/vidal2026");
        // the client of the sale, at its row of the client list (client 1 first)
        ActDocumento editor = orderFromMain(main, (int) number("SELECT CLIENTE FROM VENTAS_SERVIDAS") - 1);
        tab(editor, 1).findViewById(R.id.btnInsertarHistorial).performClick();
        Intent historyIntent = shadowOf(editor).getNextStartedActivity();
        Activity sales = ActCobroTest.open(historyIntent);
        RecyclerView list = sales.findViewById(R.id.lstDocHistorialContenido);
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            ActIncidenciasTest.settle();
        }
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent lineIntent = shadowOf(sales).getNextStartedActivity();
        assertTrue(lineIntent.getBooleanExtra("desde_historico", false));
        ActDocumentoLinea line = (ActDocumentoLinea) ActCobroTest.open(lineIntent);
        save(sales, lineIntent, line);
        // the history stays open for more lines (the default insert behaviour) and stores the line
        sales.onBackPressed();
        shadowOf(editor).receiveResult(historyIntent, shadowOf(sales).getResultCode(), shadowOf(sales).getResultIntent());
        ActIncidenciasTest.settle();

        String where = " FROM DOCUMENTOS_LINEAS WHERE TEMPORAL=0 AND TIPO='P' AND NUMERO=" + lineIntent.getIntExtra("documento_numero", 0);
        // the sale's article at the sale's price, marked as taken from the history
        assertEquals(1, number("SELECT ARTICULO_AUTONUM" + where + " AND PRECIO_ORIGEN='H'"), 0);
        assertEquals(12.5, number("SELECT PRECIO" + where), 0.001);
    }

    @Test
    public void theLineShowsTheArticlesStockByWarehouse() throws Exception {
        ActDocumentoLinea line = lineByCode(order(0), "CAF01");
        shadowOf(line).clickMenuItem(R.id.opc_documento_articulo_ver_stock);
        Activity stock = ActCobroTest.open(shadowOf(line).getNextStartedActivity());
        // 50 in warehouse 1 and 25 in warehouse 2
        assertEquals("75,00", ((TextView) stock.findViewById(R.id.stockActual)).getText().toString());

    }

    /** The list of a picker dialog the line screen shows, once its background load has filled it. */
    static RecyclerView pickerList(ActDocumentoLinea line, String tag, int id) throws InterruptedException {
        ActIncidenciasTest.settle();
        RecyclerView list = ((androidx.fragment.app.DialogFragment) line.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(id);
        for (int i = 0; i < 50 && list.getAdapter().getItemCount() < 2; i++) {
            ActIncidenciasTest.settle();
        }
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(400, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
        return list;
    }

    @Test
    public void aLotPickedOnTheLineIsStoredWithIt() throws Exception {
        ActDocumento editor = order(0);
        ActDocumentoLinea line = lineByCode(editor, "CAF01");
        Intent lineIntent = line.getIntent();
        line.findViewById(R.id.spnDocLineaLotesNew).performClick();
        // the blank entry, then the coffee's lot L2611 in the line's warehouse
        RecyclerView lots = pickerList(line, "dialog_lotes", R.id.lstDialogLotes);
        assertEquals(2, lots.getAdapter().getItemCount());
        lots.findViewHolderForAdapterPosition(1).itemView.performClick();
        save(editor, lineIntent, line);
        assertEquals(1, number("SELECT COUNT(*) FROM DOCUMENTOS_LINEAS WHERE TEMPORAL=0 AND LOTE_CODIGO='L2611' AND NUMERO=" + lineIntent.getIntExtra("documento_numero", 0)), 0);
    }

    @Test
    public void aWarehousePickedOnTheLineIsStoredWithIt() throws Exception {
        server = ActDocumentoResumenTest.startServer();
        Activity main = StartApp.follow("BRA/ana/vidal2026");
        // the company's warehouse per line (company data of the restore; the stand-in's company has it off, no settings page gives it)
        app.prefs.AppSettings.getInstance(RuntimeEnvironment.getApplication()).setCompanyWarehousePerLine(true);
        ActDocumento editor = orderFromMain(main, 0);
        ActDocumentoLinea line = lineByCode(editor, "MOL02");
        Intent lineIntent = line.getIntent();
        line.findViewById(R.id.spnDocLineaAlmacen).performClick();
        RecyclerView warehouses = pickerList(line, "dialog_almacenes", R.id.rvAlmacenesDialog);
        warehouses.findViewHolderForAdapterPosition(warehouses.getAdapter().getItemCount() - 1).itemView.performClick();
        ActIncidenciasTest.settle();
        assertEquals("Furgoneta 1", ((TextView) line.findViewById(R.id.tvSpinnerTextAlmacen)).getText().toString());
        save(editor, lineIntent, line);
        assertEquals(2, number("SELECT ALMACEN FROM DOCUMENTOS_LINEAS WHERE TEMPORAL=0 AND NUMERO=" + lineIntent.getIntExtra("documento_numero", 0)), 0);
    }

    @Test
    public void aScannedBarcodeOpensTheLineOnTheColourOfItsSize() throws Exception {
        // the attached reader, which the main screen finds, chosen on the application settings page
        device = reader.ReaderConnection.attachDevice();
        server = ActDocumentoResumenTest.startServer();
        Activity main = StartApp.follow("BRA/ana/vidal2026");
        app.barcode.BarcodeScannerTest.awaitReaderDetection("honeywell_75e");
        es.brasalor.mobile.home.ui.ActMainTest.pickSetting(main, R.string.OPCION_APP_CODBARRAS_TIPO_ESCANER, 0);
        ActDocumento editor = orderFromMain(main, 0);
        tab(editor, 1);
        // the lines tab's one match for the scanned code: the black shirt of size 40
        assertTrue(device.scan("84100000021"));
        ActIncidenciasTest.settle();
        Intent lineIntent = shadowOf(editor).getNextStartedActivity();
        ActDocumentoLinea line = (ActDocumentoLinea) ActCobroTest.open(lineIntent);
        // one of its size, typed into the dialog of its size's cell
        ActDocumentoResumenTest.tapRow(line.findViewById(R.id.grdDocLineaTallas), 2);
        android.app.Dialog size = shown(line, "dialog_cantidad_precio");
        ((TextView) size.findViewById(R.id.etDialogCantidad)).setText("1");
        size.findViewById(R.id.btnDialogAceptar).performClick();
        ActIncidenciasTest.settle();
        save(editor, lineIntent, line);
        String where = " WHERE TIPO='P' AND NUMERO=" + lineIntent.getIntExtra("documento_numero", 0);
        assertEquals(1, number("SELECT CANTIDAD FROM DOCUMENTOS_LINEAS" + where + " AND TEMPORAL=0 AND COLOR='NE' AND ARTICULO_TIPO='X'"), 0);
        assertEquals(1, number("SELECT CANTIDAD FROM DOCUMENTOS_LINEAS_DETALLES" + where + " AND TALLA=2"), 0);
    }

    @Test
    public void theCoffeeOfferAppliesFromItsMinimumQuantityOfThree() throws Exception {
        // the hotel (the list's second client) has no price of its own for the coffee: 12.50 of its tariff
        ActDocumento editor = order(1);
        ActDocumentoLinea line = lineByCode(editor, "CAF01");
        Intent lineIntent = line.getIntent();
        boxes(line, "2");
        assertEquals("0", ((TextView) line.findViewById(R.id.etDocLineaDto)).getText().toString());
        boxes(line, "3");
        save(editor, lineIntent, line);
        // three coffees: the offer's 10 % off, no gift line (gifts go with complex offers, which the company has off)
        String where = " FROM DOCUMENTOS_LINEAS WHERE TEMPORAL=0 AND NUMERO=" + lineIntent.getIntExtra("documento_numero", 0);
        assertEquals(1, number("SELECT COUNT(*)" + where + " AND PRECIO_ORIGEN='O' AND OFERTA_CODIGO='1' AND DTO_PORCENTAJE=10 AND OFERTA_ES_REGALO=0"), 0);
        assertEquals(33.75, number("SELECT SUM(TOTAL)" + where), 0.001);
    }

    @Test
    public void aQuantityWithMoreDecimalsThanTheCompanysIsRefused() throws Exception {
        ActDocumentoLinea line = lineByCode(order(0), "MOL02");
        line.findViewById(R.id.etDocLineaCajas).performClick();
        line.getSupportFragmentManager().executePendingTransactions();
        android.app.Dialog boxes = ((androidx.fragment.app.DialogFragment) line.getSupportFragmentManager().findFragmentByTag("dialog_cajas_cantidad_talla")).getDialog();
        // two decimals for quantities: the field takes no third, and the empty entry is refused with a message
        TextView typed = boxes.findViewById(R.id.etDialogCajas);
        typed.setText("2.555");
        assertEquals("", typed.getText().toString());
        boxes.findViewById(R.id.btnDialogAceptar).performClick();
        line.getSupportFragmentManager().executePendingTransactions();
        assertTrue(line.getSupportFragmentManager().findFragmentByTag("mensaje_dialog") != null);
        assertEquals("1", ((TextView) line.findViewById(R.id.etDocLineaCajas)).getText().toString());
    }

    @Test
    public void theOrdersSecondDiscountCascadesOnTheFirstIntoItsTotals() throws Exception {
        ActDocumento editor = order(0);
        ActDocumentoLinea grinders = lineByCode(editor, "MOL02");
        Intent lineIntent = grinders.getIntent();
        boxes(grinders, "2");
        save(editor, lineIntent, grinders);
        // the order tab's two discounts, typed into the dialogs that its discount fields open
        View order = tab(editor, 2);
        androidx.fragment.app.FragmentManager dialogs = editor.getSupportFragmentManager().findFragmentByTag("tab_pedido").getChildFragmentManager();
        order.findViewById(R.id.lytDocumentoDto1).performClick();
        amount(dialogs, "dialog_insertar_dto1", "10");
        order.findViewById(R.id.lytDocumentoDto2).performClick();
        amount(dialogs, "dialog_insertar_dto2", "5");
        // 378.00 less 10 % (37.80), less 5 % of the 340.20 left (17.01); taxes 21 % and 5.2 % on 323.19
        String document = " FROM DOCUMENTOS WHERE TIPO='P' AND NUMERO=" + lineIntent.getIntExtra("documento_numero", 0);
        assertEquals(37.8, number("SELECT DTO1_TOTAL" + document), 0.001);
        assertEquals(17.01, number("SELECT DTO2_TOTAL" + document), 0.001);
        assertEquals(323.19, number("SELECT BASE_IMPONIBLE" + document), 0.001);
        assertEquals(407.87, number("SELECT TOTAL" + document), 0.001);
    }

    @Test
    public void anArticleFoundByItsCodeInTheLinesTabOpensItsLineAndSeveralOpenTheCatalogue() throws Exception {
        ActDocumento editor = order(0);
        View lines = tab(editor, 1);
        ((TextView) lines.findViewById(R.id.etDocumentoFiltrarArticulo)).setText("mol02");
        lines.findViewById(R.id.btnBuscarArticulo).performClick();
        Intent line = shadowOf(editor).getNextStartedActivity();
        assertEquals(ActDocumentoLinea.class.getName(), line.getComponent().getClassName());
        assertEquals(4, line.getIntExtra("articulo_autonum", 0));
        ((TextView) lines.findViewById(R.id.etDocumentoFiltrarArticulo)).setText("caf");
        lines.findViewById(R.id.btnBuscarArticulo).performClick();
        Intent catalogue = shadowOf(editor).getNextStartedActivity();
        assertEquals(es.brasalor.mobile.features.catalog.ui.ActCatalogo.class.getName(), catalogue.getComponent().getClassName());
        assertEquals("caf", catalogue.getStringExtra("accion_buscar"));
    }
}

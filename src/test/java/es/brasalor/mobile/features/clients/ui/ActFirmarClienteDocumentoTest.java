/*
 * Robolectric test, using the PDF shadow named in @Config, that takes a document from the client
 * card to the sync. It starts a StubServer and follows the app start. It inserts a format of type
 * Q straight into FORMATOS, then opens the first client's card from the client list and switches
 * to its signatures tab. The sign option on the document's row opens the signature pad. A drawn
 * stroke and a typed signer name save a file, whose result is handed back to the card. The test
 * then checks the stored CLIENTES_DOCUMENTOS row and its MOVIMIENTOS entry, and that a sync from
 * the main screen sends that row and empties the queue.
 */
package es.brasalor.mobile.features.clients.ui;

import static es.brasalor.mobile.features.charges.ui.ActCobroTest.clickRow;
import static es.brasalor.mobile.features.charges.ui.ActCobroTest.dialog;
import static es.brasalor.mobile.features.charges.ui.ActCobroTest.open;
import static es.brasalor.mobile.features.charges.ui.ActCobroTest.type;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.count;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import app.database.DatabaseFacade;
import es.brasalor.mobile.R;
import es.brasalor.mobile.StartApp;
import es.brasalor.mobile.features.charges.ui.ActCobroTest;
import es.brasalor.mobile.features.docs.ui.PdfDocumentStandIn;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import es.brasalor.mobile.home.ui.ActMain;
import stubs.server.StubServer;

/** From the start, a document to sign on the signatures tab of a client opened from the list: signed on the pad, its PDF is stored with the signer and queued for the sync. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfDocumentStandIn.class)
public class ActFirmarClienteDocumentoTest {
    private StubServer server;

    @After
    public void forget() throws Exception {
        // Open screens are closed before the server stops, and the install is forgotten last so
        // the next test starts fresh.
        ActCobroTest.closeOpened();
        server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    @Test
    public void documentSignedFromTheClientCardIsStoredAndQueued() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = StubServer.start(Uri.parse(app.getString(R.string.RUTA_SERVIDOR)).getPort());
        ActMain main = (ActMain) StartApp.follow("BRA/ana/vidal2026");
        ActClienteTest.forgetFileProviderRoots();
        // The documents to sign are formats of type Q in FORMATOS, which nothing in the app downloads (README).
        DatabaseFacade db = DatabaseFacade.getInstance(app);
        // The facade is opened only around the insert. Format id 4 is the value later checked in
        // both the stored row and the sent JSON.
        db.open();
        db.getDatabase().execSQL("INSERT INTO FORMATOS (ID, TIPO, DESCRIPCION, PAG_ANCHO, PAG_ALTO) VALUES (4, 'Q', 'LOPD', 210, 297)");
        db.close();
        main.findViewById(R.id.btnMainClientes).performClick();
        Activity clients = open(shadowOf(main).getNextStartedActivity());
        clickRow(clients, R.id.lstClientes, 0);
        ActCliente card = (ActCliente) open(shadowOf(clients).getNextStartedActivity());
        TabLayout tabs = card.findViewById(R.id.tabsCliente);
        // The signatures tab is found by comparing its label with contentEquals, because getText
        // returns a CharSequence, and not by a fixed position.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (card.getString(R.string.tvDocFirmaFirmar).contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).view.performClick();
        }
        settle();
        clickRow(card, R.id.lstClienteDocsFirmar, 0);
        // The row's option list has the sign entry at position 1. Tapping it starts the pad for a
        // result, and that intent is kept so the result can be delivered back to the card later.
        assertEquals(card.getString(R.string.label_firmar), dialog().getListView().getItemAtPosition(1));
        shadowOf(dialog().getListView()).performItemClick(1);
        Intent sign = shadowOf(card).getNextStartedActivityForResult().intent;

        Activity pad = open(sign);
        // Save starts disabled and is enabled only after the pad holds a signature, here a 200×100
        // bitmap erased to black.
        assertFalse(pad.findViewById(R.id.fbGuardarFirma).isEnabled());
        Bitmap stroke = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        stroke.eraseColor(Color.BLACK);
        ((SignaturePad) pad.findViewById(R.id.signature_pad)).setSignatureBitmap(stroke);
        pad.findViewById(R.id.fbGuardarFirma).performClick();
        settle();
        // Saving asks for the signer's name. Accepting it finishes the pad with RESULT_OK and puts
        // the path of a non-empty file in firma_path.
        type(dialog().getWindow().getDecorView(), "Pepe Pérez");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        assertTrue(new File(shadowOf(pad).getResultIntent().getStringExtra("firma_path")).length() > 0);

        // Robolectric does not route activity results on its own, so the pad's result is passed to
        // the card under the same intent the card started.
        shadowOf(card).receiveResult(sign, Activity.RESULT_OK, shadowOf(pad).getResultIntent());
        settle();
        // The card stores one row for client 1 with format 4 and the signer. Its PATH ends in the
        // format description and the signer's name, and one MOVIMIENTOS entry for
        // CLIENTE_DOCUMENTO is queued.
        assertEquals(1, count("CLIENTES_DOCUMENTOS WHERE CLIENTE_AUTONUM=1 AND FORMATO_ID=4 AND FIRMA_NOMBRE='Pepe Pérez' AND PATH LIKE '%/LOPD-Pepe Pérez.pdf'"));
        assertEquals(1, count("MOVIMIENTOS WHERE TABLA='CLIENTE_DOCUMENTO'"));

        // The main screen's sync sends the signed document's row.
        java.util.List<com.google.gson.JsonObject> sent = es.brasalor.mobile.service.sync.SyncFunctionsTest.syncFromMain(main, server, "CLIENTE_DOCUMENTO");
        assertEquals(1, sent.size());
        assertEquals(4, sent.get(0).get("FORMATO_ID").getAsInt());
        // The local client autonum 1 goes out as its server link 101.
        assertEquals(101, sent.get(0).get("CLIENTE_QLINK").getAsInt());
        assertEquals("Pepe Pérez", sent.get(0).get("FIRMA_NOMBRE").getAsString());
        // Once the row has been sent, its queue entry is gone.
        assertEquals(0, count("MOVIMIENTOS WHERE TABLA='CLIENTE_DOCUMENTO'"));
    }
}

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

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import app.database.DatabaseFacade;
import app.prefs.AppSettings;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.charges.ui.ActCobroTest;
import es.brasalor.mobile.features.docs.ui.PdfDocumentStandIn;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import stubs.server.StubServer;

/** A document to sign, from the client card's signatures tab: signed on the pad, its PDF is stored with the signer and queued for the sync. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfDocumentStandIn.class)
public class ActFirmarClienteDocumentoTest {
    private StubServer server;

    @After
    public void forget() throws Exception {
        ActCobroTest.closeOpened();
        server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    @Test
    public void documentSignedFromTheClientCardIsStoredAndQueued() throws Exception {
        server = ActIncidenciasTest.restore();
        ActClienteTest.forgetFileProviderRoots();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        // Servers from version 2161 on offer documents to sign; their formats are the company's set-up, which the restore doesn't bring.
        AppSettings.getInstance(app).setQlinkVersionCode(2161);
        DatabaseFacade db = DatabaseFacade.getInstance(app);
        db.open();
        db.getDatabase().execSQL("INSERT INTO FORMATOS (ID, TIPO, DESCRIPCION, PAG_ANCHO, PAG_ALTO) VALUES (4, 'Q', 'LOPD', 210, 297)");
        db.close();
        ActCliente card = (ActCliente) open(new Intent(app, ActCliente.class).putExtra("CLIENTE", 1));
        TabLayout tabs = card.findViewById(R.id.tabsCliente);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (card.getString(R.string.tvDocFirmaFirmar).contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        settle();
        clickRow(card, R.id.lstClienteDocsFirmar, 0);
        assertEquals(card.getString(R.string.label_firmar), dialog().getListView().getItemAtPosition(1));
        dialog().getListView().performItemClick(null, 1, 1);
        Intent sign = shadowOf(card).getNextStartedActivityForResult().intent;

        Activity pad = open(sign);
        assertFalse(pad.findViewById(R.id.fbGuardarFirma).isEnabled());
        Bitmap stroke = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        stroke.eraseColor(Color.BLACK);
        ((SignaturePad) pad.findViewById(R.id.signature_pad)).setSignatureBitmap(stroke);
        pad.findViewById(R.id.fbGuardarFirma).performClick();
        settle();
        type(dialog().getWindow().getDecorView(), "Pepe Pérez");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        assertTrue(new File(shadowOf(pad).getResultIntent().getStringExtra("firma_path")).length() > 0);

        shadowOf(card).receiveResult(sign, Activity.RESULT_OK, shadowOf(pad).getResultIntent());
        settle();
        assertEquals(1, count("CLIENTES_DOCUMENTOS WHERE CLIENTE_AUTONUM=1 AND FORMATO_ID=4 AND FIRMA_NOMBRE='Pepe Pérez' AND PATH LIKE '%/LOPD-Pepe Pérez.pdf'"));
        assertEquals(1, count("MOVIMIENTOS WHERE TABLA='CLIENTE_DOCUMENTO'"));

        // The main screen's sync sends the signed document's row.
        java.util.List<com.google.gson.JsonObject> sent = es.brasalor.mobile.service.sync.SyncFunctionsTest.syncFromMain(open(new Intent(app, es.brasalor.mobile.home.ui.ActMain.class)), server, "CLIENTE_DOCUMENTO");
        assertEquals(1, sent.size());
        assertEquals(4, sent.get(0).get("FORMATO_ID").getAsInt());
        assertEquals(101, sent.get(0).get("CLIENTE_QLINK").getAsInt());
        assertEquals("Pepe Pérez", sent.get(0).get("FIRMA_NOMBRE").getAsString());
        assertEquals(0, count("MOVIMIENTOS WHERE TABLA='CLIENTE_DOCUMENTO'"));
    }
}

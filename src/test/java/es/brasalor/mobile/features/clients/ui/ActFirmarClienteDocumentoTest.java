package es.brasalor.mobile.features.clients.ui;

import static es.brasalor.mobile.features.charges.ui.ActCobroTest.dialog;
import static es.brasalor.mobile.features.charges.ui.ActCobroTest.open;
import static es.brasalor.mobile.features.charges.ui.ActCobroTest.type;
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.clients.DocumentRecord;
import app.database.DatabaseFacade;
import app.prefs.AppSettings;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import es.brasalor.mobile.R;

/** A client's document is signed on the pad, as the documents-to-sign tab opens it: the signature image and the signer come back. */
@RunWith(RobolectricTestRunner.class)
public class ActFirmarClienteDocumentoTest {

    @After
    public void forget() throws ReflectiveOperationException {
        ActIncidenciasTest.forgetInstall();
    }

    @Test
    public void signatureIsSavedAndReturnedWithTheSigner() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app's start has made its settings before any screen.
        AppSettings.getInstance(app);
        DatabaseFacade db = DatabaseFacade.getInstance(app);
        db.open();
        int id = db.insertClient(new DocumentRecord("Bar Pepe", "Pepe", "B123", "Calle 1", "", null, "36001", "Pontevedra",
                "Pontevedra", "España", "34", "986000000", "", "", "Pepe", "pepe@x.es", 0, 0, null, null, null, 0, 0.0, 0.0));
        db.close();
        Activity pad = open(new Intent(app, ActFirmarClienteDocumento.class).putExtra("autonum", id).putExtra("formato", 4).putExtra("nombre", "LOPD"));
        assertFalse(pad.findViewById(R.id.fbGuardarFirma).isEnabled());
        Bitmap stroke = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        stroke.eraseColor(Color.BLACK);
        ((SignaturePad) pad.findViewById(R.id.signature_pad)).setSignatureBitmap(stroke);
        assertTrue(pad.findViewById(R.id.fbGuardarFirma).isEnabled());
        pad.findViewById(R.id.fbGuardarFirma).performClick();
        settle();
        type(dialog().getWindow().getDecorView(), "Pepe Pérez");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        Intent result = shadowOf(pad).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        assertEquals("Pepe Pérez", result.getStringExtra("firma_nombre"));
        assertEquals(4, result.getIntExtra("formato", 0));
        assertTrue(new File(result.getStringExtra("firma_path")).length() > 0);
    }
}

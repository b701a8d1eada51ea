package es.brasalor.mobile.features.docs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.dialog.EmailDialog;
import app.util.FileTools;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import stubs.server.StubServer;

/** A restored document's summary, its PDF, e-mail, signature and printing, as the documents list opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfDocumentStandIn.class)
public class ActDocumentoResumenTest {
    private final Context CONTEXT = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void restore() {
        server = ActIncidenciasTest.restore();
    }

    @After
    public void stopServer() throws ReflectiveOperationException {
        server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    /** The extras the documents list and the document screen send. */
    Intent document(Class<?> screen, char type, int number) {
        return new Intent(CONTEXT, screen).putExtra("DOC_EJERCICIO", 2026).putExtra("DOC_NUMERO", number)
                .putExtra("DOC_CANAL", 1).putExtra("DOC_TIPO", type);
    }

    /** Lets background work finish and the main looper's delayed steps run. */
    static void run() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    static String read(File file) throws java.io.IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void summaryShowsLinesAndTotalsAndExportsThePdf() throws Exception {
        ActDocumentoResumen summary = Robolectric.buildActivity(ActDocumentoResumen.class, document(ActDocumentoResumen.class, 'P', 40)).setup().get();
        run();
        TableLayout lines = summary.findViewById(R.id.tblDocDetalles);
        assertEquals(2, lines.getChildCount());
        assertEquals("[MOL02] Molinillo de café", ((TextView) lines.getChildAt(1).findViewById(R.id.tvDocArticulo)).getText().toString());
        assertEquals("457,38 €", ((TextView) summary.findViewById(R.id.tvDocTotalNeto)).getText().toString());

        shadowOf(summary).clickMenuItem(R.id.opc_exportar);
        ActDocumentoPDF maker = Robolectric.buildActivity(ActDocumentoPDF.class, shadowOf(summary).getNextStartedActivity()).setup().get();
        run();
        assertEquals(Activity.RESULT_OK, shadowOf(maker).getResultCode());
        assertTrue(read(new File(shadowOf(maker).getResultIntent().getStringExtra("FILEPATH"))).startsWith("%PDF"));
    }

    @Test
    public void emailSendsThePdfWithLinesAndTotalsThroughTheServer() throws Exception {
        CONTEXT.getSharedPreferences(CONTEXT.getPackageName() + "_ajustes", 0).edit().putBoolean("opcion_pdf_formato_pdfdocument", true).commit();
        ActDocumentoResumen summary = Robolectric.buildActivity(ActDocumentoResumen.class, document(ActDocumentoResumen.class, 'P', 40)).setup().get();
        run();
        shadowOf(summary).clickMenuItem(R.id.opc_email);
        run();
        EmailDialog dialog = (EmailDialog) summary.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.getDialog().findViewById(R.id.btnDialogAceptar).performClick();
        run();

        Map<String, String> mail = server.received().stream().filter(r -> r.get("_path").endsWith("enviar_documento")).findFirst().get();
        assertEquals("[\"contacto102@example.com\"]", mail.get("mail_to"));
        String text = read(new File(FileTools.getDocumentsDir(CONTEXT), mail.get("nombre_archivo")));
        assertTrue(text, text.contains("Molinillo de caf") && text.contains("457,38"));
        assertTrue(ActIncidenciasTest.count("DOCUMENTOS WHERE NUMERO=40 AND EMAIL_ENVIADO=1") == 1);
    }
}

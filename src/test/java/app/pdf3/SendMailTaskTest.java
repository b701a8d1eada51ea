/*
 * Sends a small PDF from the cache directory with SendMailTask, against the stub server that
 * ActIncidenciasTest.restore() sets up. It waits for the task's message on a main-looper Handler.
 * It then checks the reported result and the last request the server received: its path,
 * recipients and attached file. After the test the server is stopped and the install state
 * forgotten, so the next test starts from a fresh install.
 */
package app.pdf3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import stubs.server.StubServer;

/** A document's PDF sent by e-mail through the login server's relay, as the document, charge and service screens send it. */
@RunWith(RobolectricTestRunner.class)
public class SendMailTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @After
    public void stopServer() throws ReflectiveOperationException {
        server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    @Test
    public void documentIsMailedThroughTheServer() throws Exception {
        server = ActIncidenciasTest.restore();
        File pdf = new File(context.getCacheDir(), "P-2026-40.pdf");
        Files.write(pdf.toPath(), new byte[] {'%', 'P', 'D', 'F'});
        Bundle[] result = new Bundle[1];
        // The callback keeps the message's data bundle; a non-null value ends the wait loop below.
        Handler handler = new Handler(Looper.getMainLooper(), message -> {
            result[0] = message.getData();
            return true;
        });
        new SendMailTask(context, handler, "ana@brasalor.es", new String[] {"compras@miramar.example"}, "Pedido 40", "",
                null, Collections.singletonList(pdf), false).execute();
        // Up to 200 rounds of ActIncidenciasTest.settle() give the task time to finish and post
        // its message.
        for (int i = 0; i < 200 && result[0] == null; i++) {
            ActIncidenciasTest.settle();
        }
        assertEquals(1, result[0].getInt("result"));
        Map<String, String> mail = server.received().get(server.received().size() - 1);
        assertTrue(mail.get("_path").endsWith("/enviar_documento"));
        // The recipient array reaches the server as a JSON array.
        assertEquals("[\"compras@miramar.example\"]", mail.get("mail_to"));
        // The stub records the file by name and size; 4 bytes is the "%PDF" header written above.
        assertEquals("P-2026-40.pdf (4 bytes)", mail.get("archivo_0"));
    }
}

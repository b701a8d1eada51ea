/*
 * Runs the restore screen ActDatosRestablecer with an action string and an optional
 * resume-from-error flag, then runs the IntentService that the screen started and reads the
 * summary label the screen shows. The service is not started by the system: it is built, created,
 * and its protected onHandleIntent is called through reflection on the test thread. Each test
 * first logs in and restores through ActIncidenciasTest.restore, sometimes against a changed copy
 * of the server's JSON data passed in through the "stub.server.data" system property, and then
 * counts rows in database tables. The server field is set by each test and stopped after it.
 */
package es.brasalor.mobile.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import stubs.server.StubServer;

/** The restore screen, opened from the settings with its choice: it starts the service, which reports back to it. */
@RunWith(RobolectricTestRunner.class)
public class ActDatosRestablecerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by every test; stopped in the After method.
     */
    private StubServer server;

    @After
    public void stopServer() throws ReflectiveOperationException {
        server.stop();
        // Called after stopping the server, so the next test reads data through a new facade.
        ActIncidenciasTest.forgetInstall();
    }

    /** Opens the screen with the choice, runs the service it started as the system would, and answers the label shown. */
    private String run(String choice) throws Exception {
        return run(choice, false);
    }

    /** The same, resuming from the step that failed, as the settings' "from the error" choice opens it. */
    private String run(String choice, boolean fromError) throws Exception {
        // The action string chooses what is restored or imported; the boolean extra asks the
        // screen to resume from the step that failed.
        Intent intent = new Intent(context, ActDatosRestablecer.class).putExtra("es.brasalor.mobile.restablecer.tipo", choice)
                .putExtra("restablecer_datos_cargar_desde_error", fromError);
        ActDatosRestablecer activity = Robolectric.buildActivity(ActDatosRestablecer.class, intent).setup().get();
        // Robolectric records startService instead of running the service, so the intent the
        // screen built is read back here.
        Intent started = shadowOf((Application) context).getNextStartedService();
        // The service class is resolved from the intent's component, then built and created but
        // never started, so none of its own start handling runs.
        IntentService service = (IntentService) Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(IntentService.class), started).create().get();
        // getDeclaredMethod finds onHandleIntent only when the concrete service class declares it
        // itself; a method declared only in a superclass would not be found.
        java.lang.reflect.Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // onHandleIntent is protected, so it is made accessible before being called. It then runs
        // synchronously on the test thread, and its reports to the screen are settled just below.
        handle.invoke(service, started);
        ActIncidenciasTest.settle();
        // a load that an earlier test class left running may still release the shared facade: read through a new one
        ActIncidenciasTest.forgetInstall();
        return ((TextView) activity.findViewById(R.id.tvRestablecerGlobalLabel)).getText().toString();
    }

    /** The stand-in's data as given (stubs/data/server.json). */
    private static String given() throws java.io.IOException {
        // The path is relative, so the tests must run with the module directory as the working
        // directory.
        return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/data/server.json")), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Logs in and restores against the stand-in serving this data in place of its own. */
    private static StubServer restoreOn(String data) throws java.io.IOException {
        // The changed data goes to a temporary file. The property is set only around the restore
        // call and cleared in finally, so later restores use the default data.
        java.nio.file.Path file = java.nio.file.Files.createTempFile("server", ".json");
        java.nio.file.Files.write(file, data.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        System.setProperty("stub.server.data", file.toString());
        try {
            return ActIncidenciasTest.restore();
        } finally {
            System.clearProperty("stub.server.data");
        }
    }

    @Test
    public void allDataIsRestoredAgain() throws Exception {
        server = ActIncidenciasTest.restore();
        assertEquals(context.getString(R.string.dialog_restablecer_datos_mensaje_ok), run("es.brasalor.mobile.service.action.restablecer"));
        assertEquals(3, ActIncidenciasTest.count("CLIENTES"));
        assertEquals(1, ActIncidenciasTest.count("CENTROS_COSTE"));
    }

    @Test
    public void aFailedRestoreNamesTheStepThatFailed() throws Exception {
        // Renames the tariffs operation in the data; the label must then end with the failing
        // step's name, ": Tarifas".
        server = restoreOn(given().replace("\"RESTABLECER_TARIFAS\"", "\"RESTABLECER_TARIFAS_RETIRADA\""));
        String shown = run("es.brasalor.mobile.service.action.restablecer");
        assertTrue(shown, shown.endsWith(": Tarifas"));
    }

    @Test
    public void aRestoreResumedAtTheWorkOrdersKeepsEachOrderOnce() throws Exception {
        // The order rows live under operaciones → RESTABLECER_ORDENES → filas in the data.
        com.google.gson.JsonObject given = com.google.gson.JsonParser.parseString(given()).getAsJsonObject();
        com.google.gson.JsonArray orders = given.getAsJsonObject("operaciones").getAsJsonObject("RESTABLECER_ORDENES").getAsJsonArray("filas");
        // a second order without its key fails the step after the first one is saved
        com.google.gson.JsonObject unreadable = orders.get(0).getAsJsonObject().deepCopy();
        unreadable.remove("AUTONUM");
        orders.add(unreadable);
        server = restoreOn(given.toString());
        String shown = run("es.brasalor.mobile.service.action.restablecer", true);
        assertTrue(shown, shown.endsWith(": Ordenes Trabajo"));
        assertEquals(1, ActIncidenciasTest.count("ORDENES_TRABAJO"));
    }

    @Test
    public void clientsAreImported() throws Exception {
        server = ActIncidenciasTest.restore();
        assertEquals(context.getString(R.string.dialog_importar_clientes_mensaje_ok), run("es.brasalor.mobile.service.action.importarcli"));
        assertEquals(3, ActIncidenciasTest.count("CLIENTES"));
        assertEquals(3, ActIncidenciasTest.count("CLIENTES_DOMICILIOS"));
    }

    @Test
    public void workOrdersWithoutAWarrantyFlagAreImported() throws Exception {
        // The replace matches only the exact text "GARANTIA": 1, so the data must be formatted
        // that way or nothing changes.
        server = restoreOn(given().replace("\"GARANTIA\": 1,", "\"GARANTIA\": null,"));
        assertEquals(context.getString(R.string.dialog_importar_ordenes_trabajo_mensaje_ok), run("es.brasalor.mobile.service.action.importarord"));
        assertEquals(1, ActIncidenciasTest.count("ORDENES_TRABAJO"));
    }

    @Test
    public void historyIsImported() throws Exception {
        server = ActIncidenciasTest.restore();
        assertEquals(context.getString(R.string.dialog_importar_historial_mensaje_ok), run("es.brasalor.mobile.service.action.importarhis"));
        assertEquals(1, ActIncidenciasTest.count("VENTAS_SERVIDAS"));
        assertEquals(1, ActIncidenciasTest.count("SERVICIOS_HISTORIAL"));
    }
}

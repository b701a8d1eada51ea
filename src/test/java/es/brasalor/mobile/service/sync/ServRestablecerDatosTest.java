/*
 * Runs ServRestablecerDatos's restore on the test thread after a real login against the
 * StubServer, then counts local rows and reads AppSettings. The static helpers startAndLogIn,
 * restore and count share CONTEXT and are also used by SyncFunctionsTest, so startAndLogIn must
 * run before either of the others. One test restores from the server's default data. The other
 * points the server at a copy of its data file with one operation removed, and checks that the
 * restore stops, records the failing step's name and leaves CLIENTES empty.
 */
package es.brasalor.mobile.service.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.DatabaseFacade;
import app.prefs.AppSettings;
import auth.AuthFunctions;
import es.brasalor.mobile.R;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The first full restore, from the app's restore service against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServRestablecerDatosTest {
    /**
     * Static and set only by startAndLogIn, so it is null until that runs.
     */
    static Context CONTEXT;
    private StubServer server;

    /** Logs in as the app does and keeps the account, as ActLogin does. */
    static StubServer startAndLogIn() {
        CONTEXT = RuntimeEnvironment.getApplication();
        StubServer server = StubServer.start(Uri.parse(CONTEXT.getString(R.string.RUTA_SERVIDOR)).getPort());
        // The login Bundle supplies the installation number and the token that the account is
        // given below.
        Bundle login = AuthFunctions.login(CONTEXT, "BRA", "ana", "vidal2026", 0, null);
        Account account = new Account("Ana Vidal", CONTEXT.getString(R.string.ACCOUNT_TYPE));
        Bundle data = new Bundle();
        // The installation number is stored in the account's data as a string under USER_NUMI.
        data.putString("USER_NUMI", Integer.toString(login.getInt("cuenta_numinstalacion")));
        AccountManager.get(CONTEXT).addAccountExplicitly(account, "vidal2026", data);
        // The login's token is stored under the "Full access" auth token type.
        AccountManager.get(CONTEXT).setAuthToken(account, "Full access", login.getString("cuenta_token"));
        return server;
    }

    static void restore() {
        Intent intent = new Intent(CONTEXT, ServRestablecerDatos.class).setAction("es.brasalor.mobile.service.action.restablecer");
        // onHandleIntent is called directly, so the whole restore runs on the caller's thread and
        // has finished when this returns.
        Robolectric.buildIntentService(ServRestablecerDatos.class, intent).create().get().onHandleIntent(intent);
    }

    static int count(String table) {
        DatabaseFacade db = DatabaseFacade.getInstance(CONTEXT);
        db.open();
        // The argument is appended after FROM, so callers can pass a join or a WHERE clause as
        // well as a table name.
        try (Cursor cursor = db.getDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            db.close();
        }
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property keeps an edited data file from reaching later tests' servers.
        System.clearProperty("stub.server.data");
    }

    @Test
    public void fullRestoreFillsTheTablesFromTheServer() {
        server = startAndLogIn();
        restore();
        assertTrue(AppSettings.getInstance(CONTEXT).isRestored());
        assertEquals(3, count("CLIENTES"));
        assertEquals(3, count("CLIENTES_DOMICILIOS"));
        assertEquals(4, count("ARTICULOS"));
        assertEquals(14, count("PRECIOSVENTA"));
        assertEquals(1, count("OFERTAS"));
        assertEquals(3, count("DOCUMENTOS"));
        assertEquals(1, count("ORDENES_TRABAJO"));
        assertEquals("Distribuciones Brasalor S.L.", AppSettings.getInstance(CONTEXT).getCompanyName());
        // Section 1 must point, through ARTICULO_MO, to the article whose ARTICULO_QUERYLINK is 4.
        assertEquals(1, count("SECCIONES S JOIN ARTICULOS A ON A.AUTONUM=S.ARTICULO_MO WHERE S.CODIGO=1 AND A.ARTICULO_QUERYLINK=4"));
        assertEquals(1, count("MONEDAS WHERE CODIGO='EUR' AND DESCRIPCION='Euro'"));
    }

    @Test
    public void aFailingStepStopsTheRestoreAndIsRemembered() throws Exception {
        // The path is relative to the working directory the tests run in.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/data/server.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        // Removing the RESTABLECER_TARIFAS operation makes that step of the restore fail.
        data.getAsJsonObject("operaciones").remove("RESTABLECER_TARIFAS");
        File broken = File.createTempFile("server", ".json");
        Files.write(broken.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The property is set before startAndLogIn starts the server and is cleared in stopServer.
        System.setProperty("stub.server.data", broken.getPath());
        server = startAndLogIn();
        restore();
        assertFalse(AppSettings.getInstance(CONTEXT).isRestored());
        // The failing step is remembered by its name, "Tarifas".
        assertEquals("Tarifas", AppSettings.getInstance(CONTEXT).getFunctionError());
        // No client rows remain after the failed restore.
        assertEquals(0, count("CLIENTES"));
    }
}

/*
 * Holds the helpers that other screen tests import, plus the incidents tests. restore() logs in
 * against the local server, stores the account and its token, and runs the restore service on the
 * calling thread. count() and number() query the app database, and settle() drives the main
 * looper. forgetInstall() waits for background app threads and then resets the process-wide
 * singletons after each test. The tests create, send, sync, filter, edit, close and reopen
 * incidents, pick clients and addresses, and check that a picked date survives the screen being
 * rebuilt.
 */
package es.brasalor.mobile.features.incidents.ui;

import static es.brasalor.mobile.features.charges.ui.ActCobroTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import auth.AuthFunctions;
import es.brasalor.mobile.features.charges.ui.ActCobroTest;
import es.brasalor.mobile.features.work.ui.ActServicioTest;
import es.brasalor.mobile.R;
import es.brasalor.mobile.service.sync.ServRestablecerDatos;
import stubs.server.StubServer;

/** Incidents from the main screen's tile, on data restored from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ActIncidenciasTest {
    /**
     * Each test starts its own server, and stopServer stops it after every test.
     */
    private StubServer server;

    /** The application of the running test (each test has its own). */
    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs in and runs the first restore, as ActLogin and ActDatosRestablecer do. */
    public static StubServer restore() {
        Context context = context();
        // The port is read from the server address resource, so the app's requests reach this
        // server.
        StubServer server = StubServer.start(Uri.parse(context.getString(R.string.RUTA_SERVIDOR)).getPort());
        // Logs in with company, user and password. The returned bundle carries the installation
        // number and the token that are stored on the account below.
        Bundle login = AuthFunctions.login(context, "BRA", "ana", "vidal2026", 0, null);
        Account account = new Account("Ana Vidal", context.getString(R.string.ACCOUNT_TYPE));
        Bundle data = new Bundle();
        // The installation number is kept as a string in the account's user data under USER_NUMI.
        data.putString("USER_NUMI", Integer.toString(login.getInt("cuenta_numinstalacion")));
        AccountManager.get(context).addAccountExplicitly(account, "vidal2026", data);
        // Stores the login token on the account under the "Full access" token type, before the
        // restore below runs.
        AccountManager.get(context).setAuthToken(account, "Full access", login.getString("cuenta_token"));
        Intent intent = new Intent(context, ServRestablecerDatos.class).setAction("es.brasalor.mobile.service.action.restablecer");
        try {
            java.lang.reflect.Method handle = ServRestablecerDatos.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            // onHandleIntent is called by reflection on a created service instance, so the restore
            // runs on this thread and has finished by the time restore() returns.
            handle.invoke(Robolectric.buildIntentService(ServRestablecerDatos.class, intent).create().get(), intent);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure is rethrown as an AssertionError, which fails the test and
            // keeps checked exceptions out of the signature.
            throw new AssertionError(e);
        }
        return server;
    }

    /** What the main screen starts for the tile, button or menu item id, as its fragments and menu hand the id to it (ActCobroTest.closeOpened() closes it). */
    public static Intent fromMain(int id) throws Exception {
        Bundle tile = new Bundle();
        // The main screen gets the pressed control's id from the "id" key of this bundle.
        tile.putInt("id", id);
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        es.brasalor.mobile.home.ui.ActMain main = (es.brasalor.mobile.home.ui.ActMain) open(new Intent(context(), es.brasalor.mobile.home.ui.ActMain.class));
        main.onFragmentInteraction(tile);
        // Returns the intent without opening the screen it names; the caller opens it.
        return org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
    }

    public static int count(String from) {
        // The argument is a table name with an optional WHERE clause. For example,
        // count("MOVIMIENTOS WHERE TABLA='INCIDENCIAS'") runs SELECT COUNT(*) FROM MOVIMIENTOS
        // WHERE TABLA='INCIDENCIAS'.
        return number("SELECT COUNT(*) FROM " + from);
    }

    /**
     * Opens the shared database facade around a single query and closes it in finally, so callers
     * never have to hold the database open.
     */
    static int number(String sql) {
        app.database.DatabaseFacade db = app.database.DatabaseFacade.getInstance(context());
        db.open();
        try (android.database.Cursor cursor = db.getDatabase().rawQuery(sql, null)) {
            // An aggregate query with no GROUP BY yields exactly one row, so the answer is in the
            // first column of the first row.
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            db.close();
        }
    }

    public static void settle() throws InterruptedException {
        // Twenty rounds of a 50 ms sleep followed by running the main looper's due tasks, about
        // one second in all. This gives background threads time to post their results back to the
        // main thread.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits (at most 10 s) until no other thread runs the app's code, so that a load that a test started can't close the next test's database. */
    static void awaitBackgroundWork() {
        // The deadline caps the wait at 10 s. Once it passes, the method returns even if app
        // threads are still busy.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            boolean busy = false;
            for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                // A thread counts as busy when any frame on its stack comes from the app's
                // sources. The current thread is left out because it is the one doing the waiting.
                busy |= thread.getKey() != Thread.currentThread() && runsAppCode(thread.getValue());
            }
            if (!busy) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and returns instead of throwing.
                return;
            }
            // Runs whatever background threads have posted to the main looper while this loop is
            // waiting.
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Caches, per source path, whether that file exists under target/src-built, so each path hits
     * the file system only once.
     */
    private static final java.util.Map<String, Boolean> APP_SOURCES = new java.util.concurrent.ConcurrentHashMap<>();

    private static boolean runsAppCode(StackTraceElement[] frames) {
        boolean app = false;
        for (StackTraceElement frame : frames) {
            String name = frame.getClassName();
            // A frame from a stubs package marks the whole thread as the test server's, so it
            // never counts, whatever else is on its stack.
            if (name.startsWith("stubs.")) return false;
            // Builds the path from the class's package and the frame's file name. For example,
            // a.b.C$D in C.java gives a/b/C.java, and a class with no package gives /C.java.
            String source = name.substring(0, Math.max(0, name.lastIndexOf('.'))).replace('.', '/') + "/" + frame.getFileName();
            // Frames without a file name are skipped. A single matching frame is enough to make
            // app true.
            app |= frame.getFileName() != null && APP_SOURCES.computeIfAbsent(source, file -> new java.io.File("target/src-built", file).exists());
        }
        return app;
    }

    /** The settings and the database are single instances of the process: the next test starts from a fresh install. */
    public static void forgetInstall() throws ReflectiveOperationException {
        // Waits for background work first, so nothing is still using a singleton while it is
        // cleared.
        awaitBackgroundWork();
        // For each of these four classes, the static field named instance is set to null.
        for (Class<?> single : new Class<?>[] {app.prefs.AppSettings.class, app.database.DatabaseFacade.class,
                es.brasalor.mobile.service.sync.RestoreFunctions.class, es.brasalor.mobile.service.sync.SyncFunctions.class}) {
            java.lang.reflect.Field instance = single.getDeclaredField("instance");
            instance.setAccessible(true);
            // Passing a null receiver is how reflection sets a static field.
            instance.set(null, null);
        }
        // Receivers that screens left registered hold the old facade: a fresh broadcast manager drops them.
        java.lang.reflect.Field broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    @After
    public void stopServer() throws Exception {
        // Opened screens are closed first, then the server is stopped, then the process state is
        // reset.
        es.brasalor.mobile.features.charges.ui.ActCobroTest.closeOpened();
        server.stop();
        forgetInstall();
    }

    /** Sends the incident from its menu's "Enviar" and confirms it, as the user does. */
    static void send(ActIncidencia incident) throws InterruptedException {
        ActServicioTest.pickOption(incident, R.id.opc_incidencia_menu, R.id.menu_incidencia_enviar);
        ActServicioTest.confirm(incident, "dialog_incidencia_enviar");
    }

    /** From the main screen's tile: the restored incident is listed; a new visit for a picked client, sent from its menu (an empty detail asked first), is listed and sent by the sync. */
    @Test
    public void newIncidentIsSentFromItsMenuListedAndSynced() throws Exception {
        Context context = context();
        server = StubServer.start(Uri.parse(context.getString(R.string.RUTA_SERVIDOR)).getPort());
        android.app.Activity main = es.brasalor.mobile.StartApp.follow("BRA/ana/vidal2026");
        main.findViewById(R.id.btnMainIncidencias).performClick();
        ActIncidencias list = (ActIncidencias) open(shadowOf(main).getNextStartedActivity());
        // The one listed incident comes from the restore.
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.lstIncidencias)).getAdapter().getItemCount());
        list.findViewById(R.id.fabIncidenciaNueva).performClick();
        settle();
        list.findViewById(R.id.btnIncidenciaTipoVisita).performClick();
        Intent created = shadowOf(list).getNextStartedActivity();
        ActIncidencia incident = (ActIncidencia) open(created);
        incident.findViewById(R.id.lytIncidenciaCliente).performClick();
        Intent picking = shadowOf(incident).getNextStartedActivity();
        android.app.Activity clients = open(picking);
        // Picks the client in the third row, position 2.
        ActCobroTest.clickRow(clients, R.id.lstClientes, 2);
        // Hands the picked client back as RESULT_OK, the way the system would.
        shadowOf(incident).receiveResult(picking, android.app.Activity.RESULT_OK, shadowOf(clients).getResultIntent());
        settle();

        send(incident);
        ((androidx.appcompat.app.AlertDialog) ((androidx.fragment.app.DialogFragment) incident.getSupportFragmentManager().findFragmentByTag("dialog_guardar_incidencia")).getDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(0, count("MOVIMIENTOS"));
        ((android.widget.EditText) incident.findViewById(R.id.etIncidenciaDetalle)).setText("Pide catálogo nuevo");
        // With a detail filled in, the second send closes the screen and queues one INCIDENCIAS
        // movement.
        send(incident);
        assertTrue(incident.isFinishing());
        assertEquals(1, count("MOVIMIENTOS WHERE TABLA='INCIDENCIAS'"));
        // Tells the list that the new incident's screen has finished, so the list reloads and
        // shows two incidents.
        shadowOf(list).receiveResult(created, android.app.Activity.RESULT_OK, null);
        settle();
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.lstIncidencias)).getAdapter().getItemCount());
        // Runs the sync directly, not through the main screen. The check below matches the prefix
        // "Pide cat", which leaves out the accented character.
        es.brasalor.mobile.service.sync.SyncFunctions.getInstance().synchronize(context);
        assertTrue(server.received().stream().anyMatch(r -> "INCIDENCIAS".equals(r.get("TABLA")) && r.get("DATOS").contains("Pide cat")));
        // Once the server has the incident, its queued movement has been removed.
        assertEquals(0, count("MOVIMIENTOS WHERE TABLA='INCIDENCIAS'"));
    }

    /** From the start: a new incident from the tile, a client picked, its address picked from the client's addresses, saved with both. */
    @Test
    public void newIncidentGetsThePickedClientsAddress() throws Exception {
        server = StubServer.start(Uri.parse(context().getString(R.string.RUTA_SERVIDOR)).getPort());
        android.app.Activity main = es.brasalor.mobile.StartApp.follow("BRA/ana/vidal2026");
        main.findViewById(R.id.btnMainIncidencias).performClick();
        ActIncidencias list = (ActIncidencias) open(org.robolectric.Shadows.shadowOf(main).getNextStartedActivity());
        list.findViewById(R.id.fabIncidenciaNueva).performClick();
        settle();
        list.findViewById(R.id.btnIncidenciaTipoVisita).performClick();
        ActIncidencia incident = (ActIncidencia) open(org.robolectric.Shadows.shadowOf(list).getNextStartedActivity());

        incident.findViewById(R.id.lytIncidenciaCliente).performClick();
        Intent pickClient = org.robolectric.Shadows.shadowOf(incident).getNextStartedActivity();
        android.app.Activity clients = open(pickClient);
        es.brasalor.mobile.features.charges.ui.ActCobroTest.clickRow(clients, R.id.lstClientes, 0);
        Intent client = org.robolectric.Shadows.shadowOf(clients).getResultIntent();
        org.robolectric.Shadows.shadowOf(incident).receiveResult(pickClient, android.app.Activity.RESULT_OK, client);
        // The picked client's id comes back in the result under CLIENTE.
        int id = client.getIntExtra("CLIENTE", 0);
        // This client has exactly one stored address, so the label shows the quantity string for
        // 1.
        assertEquals(1, count("CLIENTES_DOMICILIOS WHERE CLIENTE=" + id));
        assertEquals(incident.getResources().getQuantityString(R.plurals.format_incidencia_seleccionar_domicilio, 1, 1),
                ((android.widget.TextView) incident.findViewById(R.id.tvIncidenciaSeleccionDomicilio)).getText().toString());

        incident.findViewById(R.id.lytIncidenciaDomicilio).performClick();
        Intent pickAddress = org.robolectric.Shadows.shadowOf(incident).getNextStartedActivity();
        android.app.Activity addresses = open(pickAddress);
        android.widget.GridView rows = addresses.findViewById(R.id.lstSeleccion);
        rows.measure(1000, 1000);
        // Measuring and laying out the grid creates its child views, which getChildAt needs below.
        rows.layout(0, 0, 1000, 1000);
        // the client's own address, then its delivery address
        assertEquals(2, rows.getCount());
        // Clicks position 1, the delivery address, whose name starts with "Entrega ".
        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        org.robolectric.Shadows.shadowOf(incident).receiveResult(pickAddress, org.robolectric.Shadows.shadowOf(addresses).getResultCode(),
                org.robolectric.Shadows.shadowOf(addresses).getResultIntent());
        String description = ((android.widget.TextView) incident.findViewById(R.id.tvIncidenciaDireccionNombre)).getText().toString();
        assertTrue(description, description.startsWith("Entrega "));

        ((android.widget.EditText) incident.findViewById(R.id.etIncidenciaDetalle)).setText("Entregar en el almacén");
        org.robolectric.Shadows.shadowOf(incident).clickMenuItem(R.id.opc_incidencia_guardar);
        // Saving from the menu stores a visit (type V) with the picked client, address number 1
        // and the typed detail.
        assertEquals(1, count("INCIDENCIAS WHERE TIPO='V' AND CLIENTE=" + id + " AND DOMICILIO=1 AND DETALLE='Entregar en el almacén'"));
    }

    /** From the start: on a new incident the date and time are picked, the device turns, then the client is picked and the incident saved with the picked date. */
    @Test
    public void aDatePickedBeforeTheScreenTurnsIsTheOneSaved() throws Exception {
        server = StubServer.start(Uri.parse(context().getString(R.string.RUTA_SERVIDOR)).getPort());
        android.app.Activity main = es.brasalor.mobile.StartApp.follow("BRA/ana/vidal2026");
        main.findViewById(R.id.btnMainIncidencias).performClick();
        ActIncidencias list = (ActIncidencias) open(shadowOf(main).getNextStartedActivity());
        list.findViewById(R.id.fabIncidenciaNueva).performClick();
        settle();
        list.findViewById(R.id.btnIncidenciaTipoVisita).performClick();
        // Built with a controller rather than open(), so the test can recreate the screen later
        // and take it down at the end.
        org.robolectric.android.controller.ActivityController<ActIncidencia> screen =
                Robolectric.buildActivity(ActIncidencia.class, shadowOf(list).getNextStartedActivity()).setup();
        screen.get().findViewById(R.id.lytIncidenciaFecha).performClick();
        settle();
        android.app.Dialog date = ((androidx.fragment.app.DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("dialog_seleccionar_fecha")).getDialog();
        // The header toggle switches the date picker to text input, so the date can be typed in.
        date.findViewById(com.google.android.material.R.id.mtrl_picker_header_toggle).performClick();
        settle();
        ((com.google.android.material.textfield.TextInputLayout) date.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_date)).getEditText().setText("02/03/2026");
        date.findViewById(com.google.android.material.R.id.confirm_button).performClick();
        settle();
        // Confirming the date opens the start-time picker, which is found by its tag.
        com.google.android.material.timepicker.MaterialTimePicker time = (com.google.android.material.timepicker.MaterialTimePicker)
                screen.get().getSupportFragmentManager().findFragmentByTag("dialog_seleccionar_hora_inicio");
        time.setHour(9);
        time.setMinute(7);
        time.getDialog().findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();
        settle();
        // the device turns: the system rebuilds the screen from its saved state
        ActIncidencia incident = screen.recreate().get();
        settle();

        incident.findViewById(R.id.lytIncidenciaCliente).performClick();
        Intent picking = shadowOf(incident).getNextStartedActivity();
        android.app.Activity clients = open(picking);
        ActCobroTest.clickRow(clients, R.id.lstClientes, 2);
        shadowOf(incident).receiveResult(picking, android.app.Activity.RESULT_OK, shadowOf(clients).getResultIntent());
        settle();
        ((android.widget.EditText) incident.findViewById(R.id.etIncidenciaDetalle)).setText("Visita con fecha elegida");
        shadowOf(incident).clickMenuItem(R.id.opc_incidencia_guardar);
        // Calendar months are zero-based, hence Calendar.MARCH. FECHA is in milliseconds, and the
        // check accepts any value within the picked minute, [from, from + 60000), so the seconds
        // don't matter.
        long from = new java.util.GregorianCalendar(2026, java.util.Calendar.MARCH, 2, 9, 7).getTimeInMillis();
        assertEquals(1, count("INCIDENCIAS WHERE DETALLE='Visita con fecha elegida' AND FECHA>=" + from + " AND FECHA<" + (from + 60000)));
        // Takes the rebuilt screen through pause, stop and destroy before the teardown runs.
        screen.pause().stop().destroy();
    }

    /** The list filtered by type; a saved incident edited, sent (closed) and reopened. */
    @Test
    public void savedIncidentIsFilteredEditedClosedAndReopened() throws Exception {
        // Restores the data without opening the main screen. The returned server is the one
        // stopServer stops.
        server = restore();
        // The highest client number gives a client that exists after the restore.
        int client = number("SELECT MAX(AUTONUM) FROM CLIENTES");
        // INC_TIPO is passed as the char 'A', the same type the filter below selects.
        Intent created = new Intent(context(), ActIncidencia.class).putExtra("INC_ACCION", "incidencia_accion_nuevo")
                .putExtra("INC_TIPO", 'A').putExtra("INC_CLIENTE", client);
        ActIncidencia saved = Robolectric.buildActivity(ActIncidencia.class, created).setup().get();
        ((android.widget.EditText) saved.findViewById(R.id.etIncidenciaDetalle)).setText("Pide visita");
        // Calls the save dialog's positive handler directly, as if the user had accepted the save.
        saved.onPositive("dialog_incidencia_guardar", null);
        // Takes the highest AUTONUM among incidents with ESTADO 0; the later checks look that row
        // up by this number.
        int autonum = number("SELECT MAX(AUTONUM) FROM INCIDENCIAS WHERE ESTADO=0");
        ActIncidencias list = (ActIncidencias) open(new Intent(context(), ActIncidencias.class));
        settle();
        // Filtering by type 'A' lists the one new incident, and filtering by 'C' lists none.
        list.onSelected("dialog_filtrar_tipo", "A", "");
        settle();
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.lstIncidencias)).getAdapter().getItemCount());
        list.onSelected("dialog_filtrar_tipo", "C", "");
        settle();
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.lstIncidencias)).getAdapter().getItemCount());

        // Opens the same incident for editing by its AUTONUM, with channel 1.
        Intent restored = new Intent(context(), ActIncidencia.class).putExtra("INC_ACCION", "incidencia_accion_modificar")
                .putExtra("INC_CLIENTE", client).putExtra("INC_CANAL", 1).putExtra("INC_AUTONUM", autonum);
        ActIncidencia edited = Robolectric.buildActivity(ActIncidencia.class, restored).setup().get();
        assertEquals("Pide visita", ((android.widget.EditText) edited.findViewById(R.id.etIncidenciaDetalle)).getText().toString());
        ((android.widget.EditText) edited.findViewById(R.id.etIncidenciaDetalle)).setText("Visita el lunes");
        send(edited);
        assertTrue(edited.isFinishing());
        // Sending stores the edited detail and sets ESTADO to 2 on the same row.
        assertEquals(1, count("INCIDENCIAS WHERE DETALLE='Visita el lunes' AND ESTADO=2 AND AUTONUM=" + autonum));
        // The queued movement points to the incident through REFERENCIA3, which is compared as
        // text.
        assertEquals(1, count("MOVIMIENTOS WHERE TABLA='INCIDENCIAS' AND REFERENCIA3='" + autonum + "'"));

        // A new screen built from the same intent loads the now closed incident.
        ActIncidencia reopened = Robolectric.buildActivity(ActIncidencia.class, restored).setup().get();
        ActServicioTest.pickOption(reopened, R.id.opc_incidencia_menu, R.id.menu_incidencia_desfinalizar);
        ActServicioTest.confirm(reopened, "dialog_incidencia_nofinalizar");
        // Reopening sets ESTADO back to 0 on the same row.
        assertEquals(1, count("INCIDENCIAS WHERE ESTADO=0 AND AUTONUM=" + autonum));
    }
}

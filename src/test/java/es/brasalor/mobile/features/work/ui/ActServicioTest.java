package es.brasalor.mobile.features.work.ui;

import static org.robolectric.RuntimeEnvironment.getApplication;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.settle;
import static es.brasalor.mobile.features.work.ui.ActOrdenTest.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.dialog.MenuBottomSheet;
import es.brasalor.mobile.features.charges.ui.ActCobroTest;
import es.brasalor.mobile.util.drive.WorkerAdjuntosTest;
import stubs.drive.DriveServer;
import stubs.drive.GoogleSignInStandIn;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;

/** A service visit on a restored order: its team, its first work line, and sending it. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {es.brasalor.mobile.features.docs.ui.PdfDocumentStandIn.class})
public class ActServicioTest {

    // Set by newServiceSignedInToDrive. The cancel test sets it back to null after stopping it, so
    // that the teardown does not stop it twice.
    private DriveServer drive;

    @After
    public void stopServer() throws Exception {
        ActCobroTest.closeOpened();
        ActOrdenTest.server.stop();
        if (drive != null) drive.stop();
        ActIncidenciasTest.forgetInstall();
    }

    /** Opens the screen's bottom-sheet menu from its menu item and taps the option's button in the sheet's list, as the user does. */
    public static void pickOption(androidx.fragment.app.FragmentActivity screen, int menu, int option) throws InterruptedException {
        // clickMenuItem only fires the options item; settle lets the sheet fragment be added
        // before the fragment list is scanned.
        Shadows.shadowOf(screen).clickMenuItem(menu);
        settle();
        for (androidx.fragment.app.Fragment shown : screen.getSupportFragmentManager().getFragments()) {
            // The option is looked up inside the sheet's lstMenuDocumento list. If no
            // MenuBottomSheet is shown, nothing is clicked and the caller's assertions fail
            // instead.
            if (shown instanceof MenuBottomSheet) shown.requireView().findViewById(R.id.lstMenuDocumento).findViewById(option).performClick();
        }
        settle();
    }

    public static void confirm(androidx.fragment.app.FragmentActivity screen, String tag) throws InterruptedException {
        // If no fragment has this tag, getDialog is called on null and throws
        // NullPointerException, so a missing dialog fails the test here.
        Dialog dialog = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Settling after the click lets the dialog's positive handler finish before the caller
        // asserts.
        settle();
    }

    /** Adds a line of the first concept's article from the materials button, as is, and hands its result back to the screen. */
    static ActServicioTrabajoMaterial addMaterial(ActServicio screen) throws Exception {
        screen.findViewById(R.id.btnServMaterialesConcepto).performClick();
        // The started intent is kept so that the result can later be handed back against it.
        Intent intent = Shadows.shadowOf(screen).getNextStartedActivity();
        ActServicioTrabajoMaterial material = (ActServicioTrabajoMaterial) ActCobroTest.open(intent);
        ((android.widget.TextView) material.findViewById(R.id.etServLineaConceptoLibre)).setText("Resistencia 2000 W");
        // The price field opens a number dialog. Answering it with 12 gives the amount later
        // checked as "(12,00)" in the PDF and as IMPORTE_MATERIALES 12.0 in the sync.
        material.findViewById(R.id.etServLineaPrecio).performClick();
        settle();
        ActServicioParteTest.answer(material, "dialog_introducir_numero", "12");
        settle();
        material.findViewById(R.id.btnServLineaInsertar).performClick();
        settle();
        // Robolectric does not return results by itself. receiveResult delivers RESULT_OK with no
        // data to the service screen, as if the material screen had returned.
        Shadows.shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null);
        settle();
        return material;
    }

    /** Attaches a photo picked from storage through the attachments grid's add item and its file dialog, the media permissions allowed when the system asks, and lets WorkManager run the upload once the network is there. */
    static void attachPhoto(ActServicio screen, int order, int service) throws Exception {
        // Row 0 of the attachments grid is the add item, and row 0 of the dialog it opens is the
        // file choice.
        ActCobroTest.clickRow(screen, R.id.lstServAdjuntos, 0);
        ActCobroTest.tapDialogRow(0);
        settle();
        assertTrue(es.brasalor.mobile.StartApp.allow(screen));
        Intent pick = Shadows.shadowOf(screen).getNextStartedActivity();
        // The picked file is WorkerAdjuntosTest.sharedPhoto, returned as the result data of the
        // picker intent.
        Shadows.shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(WorkerAdjuntosTest.sharedPhoto()));
        // The upload tag joins the order and service numbers, so order 3 with service 4 gives
        // "Subida_orden_3_servicio_4".
        runWork("Subida_orden_" + order + "_servicio_" + service);
    }

    /** Runs the Drive work queued under a tag, as WorkManager does once the network is there. */
    static void runWork(String tag) throws Exception {
        // get blocks on the query future. Each work under the tag has its constraints marked met,
        // so work waiting for the network can run; if no work has the tag, only settle happens.
        for (WorkInfo work : WorkManager.getInstance(getApplication()).getWorkInfosByTag(tag).get()) {
            WorkManagerTestInitHelper.getTestDriver(getApplication()).setAllConstraintsMet(work.getId());
        }
        settle();
    }

    /** Sending is refused while the service holds no hours and no material; with a material line it is sent and its lines closed. */
    @Test
    public void newServiceTakesTheOrdersTeamAndIsSentOnceItHoldsMaterial() throws Exception {
        ActServicio screen = newServiceSignedInToDrive();
        // number returns the single integer of the query: first the local order restored with
        // server number 500, then its service.
        int order = number("SELECT AUTONUM FROM ORDENES_TRABAJO WHERE SERVER_AUTONUM=500");
        int service = number("SELECT AUTONUM FROM SERVICIOS WHERE ID_ORDEN=" + order);
        // Employee 7 of the order's team must be copied into the service, its employees and its
        // work lines' employees.
        assertEquals(7, number("SELECT EMPLEADO FROM SERVICIOS WHERE AUTONUM=" + service));
        assertEquals(7, number("SELECT EMPLEADO FROM SERVICIOS_EMPLEADOS WHERE AUTONUM=" + service));
        assertEquals(7, number("SELECT EMPLEADO FROM SERVICIOS_TRABAJOS_EMPLEADOS WHERE AUTONUM=" + service));

        // With no hours and no material, sending shows dialog_servicio instead of the save
        // confirmation, which is how the refusal is seen.
        pickOption(screen, R.id.opc_servicio_menu, R.id.menu_servicio_enviar);
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("dialog_servicio"));
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("dialog_servicio_guardar"));

        assertTrue(addMaterial(screen).isFinishing());
        // TEMPORAL=0 counts only the line kept after the insert.
        assertEquals(1, number("SELECT COUNT(*) FROM SERVICIOS_MATERIALES WHERE TEMPORAL=0 AND AUTONUM=" + service));

        pickOption(screen, R.id.opc_servicio_menu, R.id.menu_servicio_enviar);
        confirm(screen, "dialog_servicio_guardar");
        assertTrue(screen.isFinishing());
        // After the confirmed send, the work line is closed (FINALIZADO 1) and the service state
        // is 1.
        assertEquals(1, number("SELECT FINALIZADO FROM SERVICIOS_TRABAJOS WHERE AUTONUM=" + service));
        assertEquals(1, number("SELECT ESTADO FROM SERVICIOS WHERE AUTONUM=" + service));
    }

    /** The visit of the issue: a second work line finished with 2 hours, a material line and a photo sent to Drive; the report that the menu makes is signed, written as a PDF with its lines and totals, and sent on sync. */
    @Test(timeout = 180000)
    public void visitWithTwoLinesMaterialAndAPhotoGivesASignedReportSentOnSync() throws Exception {
        ActServicio screen = newServiceSignedInToDrive();
        int order = number("SELECT AUTONUM FROM ORDENES_TRABAJO WHERE SERVER_AUTONUM=500");
        int service = number("SELECT AUTONUM FROM SERVICIOS WHERE ID_ORDEN=" + order);

        screen.findViewById(R.id.btnServTrabajosNuevo).performClick();
        Intent opened = Shadows.shadowOf(screen).getNextStartedActivity();
        ActServicioTrabajo line = (ActServicioTrabajo) ActCobroTest.open(opened);
        ((android.widget.TextView) line.findViewById(R.id.etServEmpleadoTrabajoRealizadoDetalle)).setText("Cambio de resistencia");
        android.widget.ExpandableListView states = line.findViewById(R.id.lstServEmpleadoEstado);
        states.expandGroup(0);
        // Expands group 0 of the state list and taps row 2 to set the line's state.
        es.brasalor.mobile.features.docs.ui.ActDocumentoResumenTest.tapRow(states, 2);
        line.findViewById(R.id.lytServEmpleadoHoras).performClick();
        settle();
        // The 2 hours give the HORAS 2.0 later found in the sync data.
        ActServicioParteTest.answer(line, "dialog_cantidad_horas", "2");
        settle();
        // Saving through the line's menu comes before the result is handed back, so the line
        // exists when the service screen gets RESULT_OK.
        Shadows.shadowOf(line).clickMenuItem(R.id.opc_servicio_empleado_guardar);
        settle();
        Shadows.shadowOf(screen).receiveResult(opened, Activity.RESULT_OK, null);
        addMaterial(screen);
        attachPhoto(screen, order, service);
        com.google.gson.JsonObject photo = drive.list().stream().filter(f -> f.get("name").getAsString().equals("foto.jpg")).findFirst().get();
        assertEquals(4, drive.content(photo.get("id").getAsString()).length);

        pickOption(screen, R.id.opc_servicio_menu, R.id.menu_servicio_generar_parte);
        ActServicioParte report = (ActServicioParte) ActCobroTest.open(Shadows.shadowOf(screen).getNextStartedActivity());
        report.findViewById(R.id.bt_parte).performClick();
        ActServicioParteResumen summary = (ActServicioParteResumen) ActCobroTest.open(Shadows.shadowOf(report).getNextStartedActivity());
        summary.findViewById(R.id.tvFirmar).performClick();
        // The sign screen is started for a result; ActServicioParteTest.sign runs it and returns
        // its result code.
        assertEquals(Activity.RESULT_OK, ActServicioParteTest.sign(Shadows.shadowOf(summary).getNextStartedActivityForResult().intent));
        // Selects the PdfDocument output format in the app preferences, which the Config shadow
        // replaces with PdfDocumentStandIn, before the PDF menu item is used.
        ActOrdenTest.applicationPage.findPreference(getApplication().getString(R.string.OPCION_APP_FORMATO_PDFDOCUMENT)).performClick();
        Shadows.shadowOf(summary).clickMenuItem(R.id.opc_servicio_parte_pdf);
        java.io.File written = new java.io.File(app.util.FileTools.getWorkerDir(getApplication()), "parte_" + service + ".pdf");
        // The supplier gives null until the summary has started an ACTION_VIEW intent, and only
        // then the file path. This way the PDF is read only once writing has led to viewing it.
        String pdf = ActServicioParteTest.writtenPdf(() -> Shadows.shadowOf(summary).peekNextStartedActivity() == null || !Intent.ACTION_VIEW.equals(Shadows.shadowOf(summary).peekNextStartedActivity().getAction()) ? null : written.getPath());
        // The texts appear inside parentheses as PDF string literals. "75,00" is the total: 63 of
        // work plus 12 of material, written with a decimal comma.
        assertTrue(pdf, pdf.contains("(Cambio de resistencia)") && pdf.contains("(Resistencia 2000 W)") && pdf.contains("(12,00)") && pdf.contains("(75,00"));

        es.brasalor.mobile.service.sync.SyncFunctionsTest.syncFromMain(ActOrdenTest.main, ActOrdenTest.server, "WOR_SERVICIO_PARTE");
        // The sent record must carry the same 63.0 and 12.0 amounts, the 2 hours and a non-empty
        // materials array.
        assertTrue(ActOrdenTest.server.received().stream().anyMatch(sent -> "WOR_SERVICIO_PARTE".equals(sent.get("TABLA"))
                && sent.get("DATOS").contains("\"IMPORTE_TRABAJO\":63.0,\"IMPORTE_MATERIALES\":12.0") && sent.get("DATOS").contains("\"HORAS\":2.0") && sent.get("DATOS").contains("\"MATERIALES\":[{")));
    }

    /** From the start, a new service of the restored order from its screen's button, with the Drive stand-in started and the technician signed in to it. */
    private ActServicio newServiceSignedInToDrive() throws Exception {
        ActOrden order = ActOrdenTest.openOrder();
        drive = DriveServer.start(android.net.Uri.parse(getApplication().getString(R.string.RUTA_DRIVE)).getPort(), java.nio.file.Files.createTempDirectory("drive").toFile());
        GoogleSignInStandIn.signIn(getApplication(), "tecnico@example.com");
        order.findViewById(R.id.fbOrdenNuevoServicio).performClick();
        settle();
        // The new service screen is the activity that the order's button started.
        return (ActServicio) ActCobroTest.open(Shadows.shadowOf(order).getNextStartedActivity());
    }

    /** Deleting a service from its menu deletes its Drive folder, with the photo attached to it. */
    @Test
    public void deletedServiceTakesItsDriveFolderWithIt() throws Exception {
        ActServicio screen = newServiceSignedInToDrive();
        int order = number("SELECT AUTONUM FROM ORDENES_TRABAJO WHERE SERVER_AUTONUM=500");
        int service = number("SELECT AUTONUM FROM SERVICIOS WHERE ID_ORDEN=" + order);
        attachPhoto(screen, order, service);
        // The service's Drive folder is named SRV followed by the local service number.
        assertTrue(drive.list().stream().anyMatch(f -> f.get("name").getAsString().equals("SRV" + service)));

        pickOption(screen, R.id.opc_servicio_menu, R.id.menu_servicio_eliminar);
        confirm(screen, "dialog_eliminar_servicio");
        // Deletion is queued as work tagged DB-DELETE-SERVICIO, which must run before the row and
        // the folder are gone.
        runWork("DB-DELETE-SERVICIO");
        assertEquals(0, number("SELECT COUNT(*) FROM SERVICIOS WHERE AUTONUM=" + service));
        // The pattern matches either the folder name or the photo name, so neither may remain.
        assertTrue(drive.list().stream().noneMatch(f -> f.get("name").getAsString().matches("SRV" + service + "|foto.jpg")));
    }

    /** Deleting a service while its photo is still going up (Drive takes the request and has not answered yet) cancels the upload. */
    @Test
    public void deletingAServiceCancelsItsRunningUpload() throws Exception {
        ActServicio screen = newServiceSignedInToDrive();
        // PRESERVE_EXECUTORS runs work on real background threads, so the upload can stay RUNNING
        // while this thread polls it.
        WorkManagerTestInitHelper.initializeTestWorkManager(getApplication(), WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        int order = number("SELECT AUTONUM FROM ORDENES_TRABAJO WHERE SERVER_AUTONUM=500");
        int service = number("SELECT AUTONUM FROM SERVICIOS WHERE ID_ORDEN=" + order);
        String upload = "Subida_orden_" + order + "_servicio_" + service;
        java.util.concurrent.Callable<WorkInfo.State> state = () -> WorkManager.getInstance(getApplication()).getWorkInfosByTag(upload).get().get(0).getState();
        drive.stop();
        drive = null;
        try (java.net.ServerSocket slowDrive = new java.net.ServerSocket(android.net.Uri.parse(getApplication().getString(R.string.RUTA_DRIVE)).getPort())) {
            attachPhoto(screen, order, service);
            // The poll waits up to 50 rounds of 100 ms, 5 seconds in all, for the upload to start
            // running.
            for (int i = 0; i < 50 && state.call() != WorkInfo.State.RUNNING; i++) Thread.sleep(100);
            assertEquals(WorkInfo.State.RUNNING, state.call());

            pickOption(screen, R.id.opc_servicio_menu, R.id.menu_servicio_eliminar);
            confirm(screen, "dialog_eliminar_servicio");
            // The same 5-second limit applies to leaving RUNNING after the delete. The socket is
            // closed when the try block ends.
            for (int i = 0; i < 50 && state.call() == WorkInfo.State.RUNNING; i++) Thread.sleep(100);
            assertEquals(WorkInfo.State.CANCELLED, state.call());
        }
    }
}

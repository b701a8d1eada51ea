/*
 * Runs the attachment worker WorkerAdjuntos directly, with the input keys that service and client
 * screens give it, against a Drive server started on the port of R.string.RUTA_DRIVE and backed by
 * a temporary directory. One test uploads a 4-byte photo shared through FileProvider, checks its
 * content, sharing and database row, and then deletes it by the row's ID. The other links client 1
 * to an existing folder and waits for the client card's attachments tab to rename it. Each test
 * must assign both server fields; the After method stops them and resets install state.
 */
package es.brasalor.mobile.util.drive;

import static org.robolectric.RuntimeEnvironment.getApplication;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.count;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import app.database.DatabaseFacade;
import app.drive.DriveRepository;
import es.brasalor.mobile.features.charges.ui.ActCobroTest;
import es.brasalor.mobile.features.clients.ui.ActCliente;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import es.brasalor.mobile.features.work.ui.ActServicioParteTest;
import stubs.drive.DriveServer;
import stubs.drive.GoogleSignInStandIn;
import stubs.server.StubServer;

/** The attachment transfer worker with the input that ActServicio gives it, against the Drive stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WorkerAdjuntosTest {
    private StubServer server;
    private DriveServer drive;

    @After
    public void stop() throws Exception {
        ActCobroTest.closeOpened();
        server.stop();
        drive.stop();
        ActIncidenciasTest.forgetInstall();
    }

    static ListenableWorker.Result run(Data input) {
        // TestWorkerBuilder builds the worker with this input, and doWork is called on the test
        // thread; the single-thread executor becomes the worker's background executor. Each call
        // creates a new executor.
        return TestWorkerBuilder.from(getApplication(), WorkerAdjuntos.class, Executors.newSingleThreadExecutor()).setInputData(input).build().doWork();
    }

    /** A photo of 4 bytes, foto.jpg, as the app's FileProvider shares it (the picker or the camera give such a Uri). */
    public static Uri sharedPhoto() throws java.io.IOException {
        ProviderInfo provider = new ProviderInfo();
        // The authority here must equal the one passed to getUriForFile below, and the paths
        // resource must cover the files directory, or no Uri is produced.
        provider.authority = "es.brasalor.mobile.pathprovider";
        provider.grantUriPermissions = true;
        provider.metaData = new Bundle();
        provider.metaData.putInt("android.support.FILE_PROVIDER_PATHS", R.xml.file_paths);
        Robolectric.buildContentProvider(FileProvider.class).create(provider);
        File photo = new File(getApplication().getFilesDir(), "foto.jpg");
        // Four known bytes are written, so the uploaded copy can be compared byte for byte.
        Files.write(photo.toPath(), new byte[] {1, 2, 3, 4});
        return FileProvider.getUriForFile(getApplication(), "es.brasalor.mobile.pathprovider", photo);
    }

    /** A photo of a service goes up to its order's folder on Drive and is recorded; deleting it removes both. */
    @Test
    public void uploadsAServicePhotoAndDeletesIt() throws Exception {
        server = ActIncidenciasTest.restore();
        drive = DriveServer.start(Uri.parse(getApplication().getString(R.string.RUTA_DRIVE)).getPort(), Files.createTempDirectory("drive").toFile());
        // Signs in with an address whose domain part is what the uploaded file must be shared
        // with.
        GoogleSignInStandIn.signIn(getApplication(), "tecnico@example.com");
        int id = ActServicioParteTest.storeService();
        Uri uri = sharedPhoto();

        // The input names the upload action, the service's ID, the folder path built from that ID,
        // and the shared photo's Uri as a one-element array.
        assertEquals(ListenableWorker.Result.success(), run(new Data.Builder().putString("accion", "subir_archivos_servicio")
                .putInt("servicioAutonum", id).putString("drivePath", "QueryMobile/BRA/ana/Ordenes/SRV" + id)
                .putStringArray("URIS", new String[] {uri.toString()}).build()));
        // get() throws when no file named foto.jpg was stored, failing the test at this point.
        JsonObject stored = drive.list().stream().filter(f -> f.get("name").getAsString().equals("foto.jpg")).findFirst().get();
        assertArrayEquals(new byte[] {1, 2, 3, 4}, drive.content(stored.get("id").getAsString()));
        // Shared with the signed-in account's domain only, not with anyone holding the link (find 2).
        JsonObject shared = stored.getAsJsonArray("permissions").get(0).getAsJsonObject();
        // The first permission must be of type domain, for the signed-in address's domain, as
        // opposed to a permission for anyone with the link.
        assertEquals("domain", shared.get("type").getAsString());
        assertEquals("example.com", shared.get("domain").getAsString());
        assertEquals(1, count("ARCHIVOS_DRIVE WHERE REF_TABLE='SERVICIOS'"));

        DatabaseFacade db = DatabaseFacade.getInstance(getApplication());
        db.open();
        int attachment;
        // The attachment row's ID is read back, because the delete action is keyed by it rather
        // than by file name.
        try (android.database.Cursor row = db.getDatabase().rawQuery("SELECT ID FROM ARCHIVOS_DRIVE WHERE REF_TABLE='SERVICIOS'", null)) {
            row.moveToFirst();
            attachment = row.getInt(0);
        }
        // The facade is closed before the worker runs again, so the worker opens it in its own
        // way.
        db.close();
        assertEquals(ListenableWorker.Result.success(), run(new Data.Builder().putString("accion", "eliminar_archivo_servicio")
                .putInt("servicioAutonum", id).putInt("adjuntoID", attachment).build()));
        // Deleting removes both the Drive file and its database row.
        assertTrue(drive.list().stream().noneMatch(f -> f.get("name").getAsString().equals("foto.jpg")));
        assertEquals(0, count("ARCHIVOS_DRIVE WHERE REF_TABLE='SERVICIOS'"));
    }

    /** The client card's attachments tab names the client's Drive folder after the client's code, as a folder made before the code came (CLI-0). */
    @Test
    public void attachmentsTabNamesTheClientsFolderAfterItsCode() throws Exception {
        // The test WorkManager is set up before the card opens, so the work the card enqueues runs
        // under the test manager.
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(getApplication());
        server = ActIncidenciasTest.restore();
        drive = DriveServer.start(Uri.parse(getApplication().getString(R.string.RUTA_DRIVE)).getPort(), Files.createTempDirectory("drive").toFile());
        GoogleSignInStandIn.signIn(getApplication(), "tecnico@example.com");
        // The folder is created directly through the Drive service with the name CLI-0, so a
        // rename to the client's code can be seen.
        String folder = DriveRepository.createDriveService(getApplication(), GoogleSignIn.getLastSignedInAccount(getApplication()), "test").files()
                .create(new com.google.api.services.drive.model.File().setName("CLI-0").setMimeType("application/vnd.google-apps.folder")).execute().getId();
        DatabaseFacade db = DatabaseFacade.getInstance(getApplication());
        db.open();
        // Client 1 is linked to that folder before its card opens.
        db.setClientDriveFolderId(1, folder);
        db.close();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        ActCliente card = (ActCliente) ActCobroTest.open(new Intent(getApplication(), ActCliente.class).putExtra("CLIENTE", 1));
        com.google.android.material.tabs.TabLayout tabs = card.findViewById(R.id.tabsCliente);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The tab is chosen by its label; selecting it is what leads the card to act on the
            // client's folder.
            if (card.getString(R.string.label_servicio_adjuntos).contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        // The folder's name is read again from the Drive server on each call, so the loop below
        // sees a rename as soon as it happens.
        java.util.function.Supplier<String> name = () -> drive.list().stream().filter(f -> f.get("id").getAsString().equals(folder)).findFirst().get().get("name").getAsString();
        // Settles at most 20 times, stopping early once the folder is named CLI-101; the assertion
        // then fails if it never was.
        for (int i = 0; i < 20 && !name.get().equals("CLI-101"); i++) ActIncidenciasTest.settle();
        assertEquals("CLI-101", name.get());
    }
}

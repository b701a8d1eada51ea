package app.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.Task;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import es.brasalor.mobile.R;
import stubs.drive.DriveServer;
import stubs.drive.GoogleSignInStandIn;

@RunWith(RobolectricTestRunner.class)
public class DriveRepositoryTest {
    private DriveServer server;

    /**
     * Polls every 10 ms, at most 500 times (about 5 s). It then rethrows the task's failure, so a
     * failed call fails the test, or returns the task's result.
     */
    static <T> T await(Task<T> task) throws Exception {
        for (int i = 0; i < 500 && !task.isComplete(); i++) Thread.sleep(10);
        if (task.getException() != null) throw task.getException();
        return task.getResult();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Listing, renaming and deleting a folder's files on Drive, with a signed-in account. */
    @Test
    public void listsRenamesAndDeletesFilesOfAFolder() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The port comes from the Drive URL resource, so the client's requests reach the stub,
        // which keeps its files in a fresh temporary directory.
        server = DriveServer.start(Uri.parse(ctx.getString(R.string.RUTA_DRIVE)).getPort(), Files.createTempDirectory("drive").toFile());
        GoogleSignInStandIn.signIn(ctx, "tecnico@example.com");
        Drive drive = DriveRepository.createDriveService(ctx, GoogleSignIn.getLastSignedInAccount(ctx), "test");
        File folder = drive.files().create(new File().setName("Ordenes").setMimeType("application/vnd.google-apps.folder")).execute();
        File parte = drive.files().create(new File().setName("parte.pdf").setParents(Collections.singletonList(folder.getId())),
                new ByteArrayContent("application/pdf", new byte[]{1, 2, 3})).execute();
        drive.files().create(new File().setName("foto.jpg").setParents(Collections.singletonList(folder.getId())),
                new ByteArrayContent("image/jpeg", new byte[]{4, 5})).execute();
        DriveRepository repository = new DriveRepository(drive);

        List<DriveFile> listed = await(repository.listFiles(folder.getId()));
        assertEquals(2, listed.size());
        assertEquals("parte.pdf", listed.get(0).getName());
        // The size is the 3 bytes uploaded for the PDF.
        assertEquals(3, listed.get(0).getSize());
        assertEquals("parte_firmado.pdf", await(repository.renameFile("parte_firmado.pdf", parte.getId())));
        await(repository.deleteFile(parte.getId()));
        listed = await(repository.listFiles(folder.getId()));
        assertEquals(1, listed.size());
        assertEquals("foto.jpg", listed.get(0).getName());
        // With a null folder, the listing still includes the folder created above.
        assertTrue(await(repository.listFiles(null)).stream().anyMatch(f -> f.getName().equals("Ordenes")));
    }
}

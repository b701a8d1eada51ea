package app.drive;

import android.content.Context;

import app.transport.OrdersAdapter;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import app.http.HttpTransport;

import app.driveapi.DriveService;

import app.drivemodel.ChargesAdapter;
import app.drivemodel.DocumentsAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.credentials.CredentialBuilder;

import app.tasks.DriveTask;
import app.tasks.SiteQueries;

public class DriveRepository {
    private final DriveService driveService;
    /**
     * One worker thread runs every request in submission order, so a delete queued before a
     * listing finishes first.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    public DriveRepository(DriveService driveService) {
        this.driveService = driveService;
    }

    /**
     * Access is limited to the drive.file scope, which covers only files this app created or
     * opened.
     */
    public static DriveService createDriveService(
            Context context,
            GoogleSignInAccount account,
            String applicationName
    ) {
        CredentialBuilder credential = CredentialBuilder.create(
                context,
                Collections.singleton("https://www.googleapis.com/auth/drive.file")
        );
        credential.setSelectedAccount(account.S());

        return new DriveService.Builder(
                new OrdersAdapter(),
                new HttpTransport(),
                credential
        )
                .setApplicationName(applicationName)
                .build();
    }

    /**
     * A null fileId skips the request but still completes the task successfully with null.
     */
    public DriveTask<Void> deleteFile(String fileId) {
        SiteQueries result = new SiteQueries<Void>();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (fileId != null) {
                        driveService.files().delete(fileId).execute();
                    }

                    result.setResult(null);
                } catch (IOException e) {
                    result.setException(e);
                }
            }
        });
        return result.getTask();
    }

    /**
     * Lists direct children of folderId, or of "root" when it is null; only id, name and size are
     * requested.
     */
    public DriveTask<List<DriveFile>> listFiles(String folderId) {
        SiteQueries result = new SiteQueries<List<DriveFile>>();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<DriveFile> fileList = new ArrayList<>();
                String parent = folderId == null ? "root" : folderId;

                try {
                    DocumentsAdapter response = driveService.files().list()
                            .setQuery("'" + parent + "' in parents")
                            .setFields("files(id, name, size)")
                            .setSpaces("drive")
                            .execute();

                    for(int i = 0 ; i < response.getFiles().size() ; i++){
                        DriveFile driveFile = new DriveFile();
                        driveFile.setId(response.getFiles().get(i).getId());
                        driveFile.setName(response.getFiles().get(i).getName());
                        // Size may be absent from the response; the DriveFile then keeps size 0.
                        if(response.getFiles().get(i).getSize() != null)
                            driveFile.setSize(response.getFiles().get(i).getSize());
                        fileList.add(driveFile);

                    }
                    result.setResult(fileList);
                } catch (IOException e) {
                    result.setException(e);
                }
            }
        });
        return result.getTask();
    }

    /**
     * Fetches current metadata first and sends an update only when the name differs; the task
     * yields the resulting name.
     */
    public DriveTask<String> renameFile(String newName, String fileId) {
        SiteQueries result = new SiteQueries<String>();
        executor.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    // Retrieve the existing file
                    ChargesAdapter file = driveService.files().get(fileId).execute();

                    if (!file.getName().equals(newName)) {
                        // File metadata carrying only the updated name
                        ChargesAdapter updatedFile = new ChargesAdapter().setName(newName);

                        // Update the file on Google Drive
                        file = driveService.files().update(fileId, updatedFile).execute();
                    }
                    result.setResult(file.getName());
                } catch (IOException e) {
                   e.printStackTrace();
                   result.setException(e);
                }
            }
        });
        return result.getTask();
    }
}

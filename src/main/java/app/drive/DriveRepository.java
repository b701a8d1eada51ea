/*
 * Wraps a Drive client so that delete, list and rename run off the caller's thread and report back
 * through Play services Tasks. Each method creates a TaskCompletionSource, queues a Runnable that
 * makes the blocking Drive calls, and completes the task with the result or the IOException.
 * createDriveService builds the client these methods need, scoped to drive.file for the signed-in
 * account.
 */
package app.drive;

import android.content.Context;

import com.google.api.client.http.javanet.NetHttpTransport;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import com.google.api.client.json.gson.GsonFactory;

import com.google.api.services.drive.Drive;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.credentials.CredentialBuilder;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import es.brasalor.mobile.R;

public class DriveRepository {
    private final Drive driveService;
    /**
     * One worker thread, so queued operations run one at a time in submission order; a rename
     * queued after a delete runs only once the delete has finished.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    public DriveRepository(Drive driveService) {
        this.driveService = driveService;
    }

    public static Drive createDriveService(
            Context context,
            GoogleSignInAccount account,
            String applicationName
    ) {
        CredentialBuilder credential = CredentialBuilder.create(
                context,
                Collections.singleton("https://www.googleapis.com/auth/drive.file")
        );
        credential.setSelectedAccount(account.getAccount());

        // Requests go to the root URL held in the RUTA_DRIVE string resource instead of the
        // library default, under the given application name.
        return new Drive.Builder(
                new NetHttpTransport(),
                new GsonFactory(),
                credential
        )
                .setApplicationName(applicationName)
                .setRootUrl(context.getString(R.string.RUTA_DRIVE))
                .build();
    }

    public Task<Void> deleteFile(String fileId) {
        TaskCompletionSource result = new TaskCompletionSource<Void>();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null id sends no request yet still completes the task successfully, so
                    // callers see the same outcome as a real delete.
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

    public Task<List<DriveFile>> listFiles(String folderId) {
        TaskCompletionSource result = new TaskCompletionSource<List<DriveFile>>();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<DriveFile> fileList = new ArrayList<>();
                // A null folderId lists the top level of My Drive through the "root" alias.
                String parent = folderId == null ? "root" : folderId;

                try {
                    String pageToken = null;
                    // Loops until Drive returns no nextPageToken; the first request carries a null
                    // token and gets the first page. If the folder spans three pages, three
                    // requests are made and the task completes once with every entry.
                    do {
                    // The field mask must keep nextPageToken: without it the response never
                    // carries a token and paging stops after the first page.
                    FileList response = driveService.files().list()
                            .setQ("'" + parent + "' in parents")
                            .setFields("nextPageToken, files(id, name, size)")
                            .setSpaces("drive")
                            .setPageToken(pageToken)
                            .execute();

                    for(int i = 0 ; i < response.getFiles().size() ; i++){
                        DriveFile driveFile = new DriveFile();
                        driveFile.setId(response.getFiles().get(i).getId());
                        driveFile.setName(response.getFiles().get(i).getName());
                        // Size can be absent, for example on folders; the check avoids unboxing a
                        // null Long into setSize.
                        if(response.getFiles().get(i).getSize() != null)
                            driveFile.setSize(response.getFiles().get(i).getSize());
                        fileList.add(driveFile);

                    }
                    pageToken = response.getNextPageToken();
                    } while (pageToken != null);
                    result.setResult(fileList);
                } catch (IOException e) {
                    result.setException(e);
                }
            }
        });
        return result.getTask();
    }

    public Task<String> renameFile(String newName, String fileId) {
        TaskCompletionSource result = new TaskCompletionSource<String>();
        executor.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    // Retrieve the existing file
                    File file = driveService.files().get(fileId).execute();

                    // Skips the update request when the name already matches; either way the task
                    // yields the name from Drive's latest response.
                    if (!file.getName().equals(newName)) {
                        // File metadata carrying only the updated name
                        File updatedFile = new File().setName(newName);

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

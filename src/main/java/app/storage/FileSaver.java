package app.storage;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import app.drive.DriveRepository;
import app.http.NetworkUtils;
import es.brasalor.mobile.R;

/**
 * Keeps a client's Drive folder under the name it must carry ("CLI-" and the client code): the
 * folder exists already (its id is known), so the name is set on it. Nothing is done offline or
 * without a signed-in Google account; the request runs on DriveRepository's worker thread.
 */
public class FileSaver {

    public static void createFolder(String folderId, String name, Context context) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (folderId == null || account == null || !NetworkUtils.isConnected(context)) {
            return;
        }
        new DriveRepository(DriveRepository.createDriveService(context, account, context.getString(R.string.app_name)))
                .renameFile(name, folderId);
    }
}

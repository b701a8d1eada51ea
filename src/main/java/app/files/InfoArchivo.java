package app.files;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;

/**
 * Whether the file behind a Uri (file: or content:) can still be opened on the device.
 */
public class InfoArchivo {

    private final boolean exists;

    private InfoArchivo(boolean exists) {
        this.exists = exists;
    }

    /** Null when the Uri is null or its scheme is neither file nor content. */
    public static InfoArchivo fromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new InfoArchivo(new File(uri.getPath()).isFile());
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r")) {
            return new InfoArchivo(pfd != null);
        } catch (Exception e) {
            return new InfoArchivo(false);
        }
    }

    public boolean exists() {
        return exists;
    }
}

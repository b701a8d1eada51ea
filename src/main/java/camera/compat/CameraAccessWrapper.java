package camera.compat;

import android.hardware.camera2.CameraAccessException;

import androidx.annotation.NonNull;

/**
 * A camera access failure with its reason: CameraAccessException's reasons, or 10001 for the
 * Android 9 shutter-sound failure.
 */
public class CameraAccessWrapper extends Exception {

    CameraAccessWrapper(int reason, Throwable cause) {
        super("camera access failed, reason " + reason, cause);
    }

    static CameraAccessWrapper wrap(@NonNull CameraAccessException exception) {
        return new CameraAccessWrapper(exception.getReason(), exception);
    }
}

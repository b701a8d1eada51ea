/*
 * Camera manager for API 29 and later that keeps the Executor-based registration from its parent
 * but drops the shutter-sound handling.
 */
package camera.compat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.concurrent.Executor;

@RequiresApi(29) /* package */
class CameraManagerCompatApi29 extends CameraManagerCompatApi28 {

    CameraManagerCompatApi29(@NonNull Context context) {
        super(context);
    }

    @Override
    public CameraCharacteristics getCameraCharacteristics(@NonNull String cameraId)
            throws CameraAccessWrapper {
        CameraCharacteristics cameraCharacteristics;

        try {
            // Calls the platform directly instead of super, so the API 28 check is skipped and any
            // RuntimeException propagates unchanged; only CameraAccessException is wrapped.
            cameraCharacteristics = manager.getCameraCharacteristics(cameraId);
            
        }catch (CameraAccessException exception) {
            throw CameraAccessWrapper.wrap(exception);
        }

        return cameraCharacteristics;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void openCamera(@NonNull String cameraId, Executor executor,
                           CameraDevice.StateCallback callback)
            throws CameraAccessWrapper {
        try {
            // Same here: only CameraAccessException is converted, and other errors pass through as
            // they are.
            manager.openCamera(cameraId, executor, callback);

        }catch (CameraAccessException exception) {
            throw CameraAccessWrapper.wrap(exception);
        }
    }
}

/*
 * Creates a regular session from a SessionConfiguration built from the shared per-surface output
 * configurations, with state callbacks run on the DeviceCallback's executor.
 */
package camera.compat;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.params.SessionConfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import params.DeviceCallback;

/**
 * On API 28 the session configuration carries the executor, so no Handler is kept.
 */
@RequiresApi(28) /* package */
class DeviceImplApi28 extends DeviceImplApi24 {

    DeviceImplApi28(@NonNull CameraDevice device) {
        // handler stays null: registerCallback, the only method that would use it, is overridden
        // below and never passes it.
        super(device, null);
    }

    @Override
    public void registerCallback(@NonNull DeviceCallback callback) {
        try {
            device.createCaptureSession(new SessionConfiguration(SessionConfiguration.SESSION_REGULAR,
                    outputConfigurations(callback), callback.getExecutor(), callback.getStateCallback()));

        }catch (CameraAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }
}

/*
 * Builds capture sessions with createCaptureSessionByOutputConfigurations and still delivers
 * session state on the Handler kept by the base. outputConfigurations is static and
 * package-visible, so the API 28 subclass reuses the same conversion.
 */
package camera.compat;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import params.DeviceCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * From API 24 the session is opened from output configurations, one for each surface.
 */
@RequiresApi(24) /* package */
class DeviceImplApi24 extends DeviceImplApi23 {

    DeviceImplApi24(@NonNull CameraDevice device, Handler handler) {
        super(device, handler);
    }

    static DeviceImplApi24 create(@NonNull CameraDevice device, Handler handler) {
        return new DeviceImplApi24(device, handler);
    }

    /**
     * The list follows the order of callback.getOutputs(), and an empty output list gives an empty
     * list that is passed to the framework as it is.
     */
    static List<OutputConfiguration> outputConfigurations(@NonNull DeviceCallback callback) {
        List<OutputConfiguration> configurations = new ArrayList<>();

        for (Surface surface : callback.getOutputs()) {
            configurations.add(new OutputConfiguration(surface));
        }

        return configurations;
    }

    @Override
    public void registerCallback(@NonNull DeviceCallback callback) {
        try {
            device.createCaptureSessionByOutputConfigurations(outputConfigurations(callback),
                    callback.getStateCallback(), handler);

        }catch (CameraAccessException exception) {
            // registerCallback declares no checked exception, so an access failure is rethrown as
            // IllegalStateException with the original as its cause.
            throw new IllegalStateException(exception);
        }
    }
}

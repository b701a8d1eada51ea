/*
 * Base DeviceImpl for the oldest API level: it creates a capture session straight from the
 * callback's surfaces and posts state callbacks on the stored Handler. Subclasses reuse the device
 * and handler fields and override only registerCallback.
 */
package camera.compat;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.os.Handler;

import androidx.annotation.NonNull;

import params.DeviceCallback;

/* package */
class DeviceImplBase implements CameraDeviceCompat.DeviceImpl {

    final CameraDevice device;
    /**
     * May be null, which is what the API 28 subclass passes.
     */
    final Handler handler;

    DeviceImplBase(@NonNull CameraDevice device, Handler handler) {
        this.device = device;
        this.handler = handler;
    }

    static DeviceImplBase create(@NonNull CameraDevice device, Handler handler) {
        return new DeviceImplBase(device, handler);
    }

    @Override
    public void registerCallback(@NonNull DeviceCallback callback) {
        try {
            device.createCaptureSession(callback.getOutputs(), callback.getStateCallback(), handler);

        }catch (CameraAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }
}

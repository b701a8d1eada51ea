/*
 * Adds nothing to DeviceImplBase: on API 23 sessions come from the base's surface-list call, and
 * the API 24 class extends this one.
 */
package camera.compat;

import android.hardware.camera2.CameraDevice;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

@RequiresApi(23) /* package */
class DeviceImplApi23 extends DeviceImplBase {

    DeviceImplApi23(@NonNull CameraDevice device, Handler handler) {
        super(device, handler);
    }

    static DeviceImplApi23 create(@NonNull CameraDevice device, Handler handler) {
        return new DeviceImplApi23(device, handler);
    }
}

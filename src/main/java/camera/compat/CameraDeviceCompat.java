/*
 * Chooses a device implementation by Android API level once, at construction, and forwards
 * registerCallback to it. StateCallbackExecutor adapts a CameraDevice.StateCallback to the
 * Handler-based camera API by relaying each state change to the wrapped callback through an
 * Executor.
 */
package camera.compat;

import android.hardware.camera2.CameraDevice;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;

import params.DeviceCallback;

import java.util.concurrent.Executor;

public final class CameraDeviceCompat
{
    private final DeviceImpl impl;

    /**
     * Per-API strategy that registers a DeviceCallback on the wrapped device.
     */
    interface DeviceImpl {

        void registerCallback(@NonNull DeviceCallback callback);

    }

    private CameraDeviceCompat(@NonNull CameraDevice device, Handler handler) {
        // Checks run from the highest level down, so a device on API 30 takes the first branch and
        // one on API 26 the second; below 23 the base implementation is used.
        if (Build.VERSION.SDK_INT >= 28) {
            impl = new DeviceImplApi28(device);

        }else if (Build.VERSION.SDK_INT >= 24) {
            impl = DeviceImplApi24.create(device, handler);
        }else if (Build.VERSION.SDK_INT >= 23) {
            impl = DeviceImplApi23.create(device, handler);
        }else {
            impl = DeviceImplBase.create(device, handler);
        }
    }


    public static CameraDeviceCompat create(@NonNull CameraDevice device, Handler handler) {
        return new CameraDeviceCompat(device, handler);
    }

    public void registerCallback(DeviceCallback callback) {
        impl.registerCallback(callback);
    }


    /**
     * Handed to CameraManager.openCamera together with a Handler, so the platform calls it on that
     * handler's thread.
     */
    static final class StateCallbackExecutor extends CameraDevice.StateCallback {
        private final Executor executor;

        final CameraDevice.StateCallback callback;

        StateCallbackExecutor(@NonNull Executor executor, @NonNull CameraDevice.StateCallback callback) {
            this.executor = executor;
            this.callback = callback;
        }

        @Override
        public void onOpened(CameraDevice device) {
            // Posting through the executor moves delivery of each event off the platform's thread
            // onto whatever thread the executor uses.
            executor.execute(() -> StateCallbackExecutor.this.notifyOpened(device));
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            executor.execute(() -> StateCallbackExecutor.this.notifyDisconnected(device));
        }

        @Override
        public void onError(CameraDevice device, int error) {
            executor.execute(() -> StateCallbackExecutor.this.notifyError(device, error));
        }

        @Override
        public void onClosed(CameraDevice device) {
            executor.execute(() -> StateCallbackExecutor.this.notifyClosed(device));
        }

        private void notifyOpened(CameraDevice device) {
            callback.onOpened(device);
        }

        private void notifyDisconnected(CameraDevice device) {
            callback.onDisconnected(device);
        }

        private void notifyError(CameraDevice device, int error) {
            callback.onError(device, error);
        }

        private void notifyClosed(CameraDevice device) {
            callback.onClosed(device);
        }
    }
}

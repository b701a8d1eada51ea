/*
 * Groups the camera-manager operations that differ by API level behind AvailabilityCompatImpl, and
 * wraps availability callbacks so their events run on an executor the caller chooses. The wrapper
 * is what gets handed to the framework. After release(), queued and later events no longer reach
 * the wrapped callback, because each posted task checks the flag when it runs rather than when it
 * is posted.
 */
package camera.compat;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

/* package */
final class AvailabilityCompat {

    private AvailabilityCompat() {
    }

    /**
     * The getters and openCamera report access failures as CameraAccessWrapper, so callers catch
     * one checked type.
     */
    interface AvailabilityCompatImpl {

        void registerAvailabilityCallback(Executor executor, CameraManager.AvailabilityCallback callback);

        void unregisterAvailabilityCallback(CameraManager.AvailabilityCallback callback);

        CameraCharacteristics getCameraCharacteristics(@NonNull String cameraId) throws CameraAccessWrapper;

        void openCamera(@NonNull String cameraId, Executor executor, CameraDevice.StateCallback callback)
                throws CameraAccessWrapper;

        String[] getCameraIdList() throws CameraAccessWrapper;
    }

    /**
     * Re-posts the framework's availability events onto the executor; once released it passes
     * no more of them on.
     */
    static final class AvailabilityCallbackWrapper extends CameraManager.AvailabilityCallback {
        private final Executor executor;
        private final CameraManager.AvailabilityCallback callback;
        /**
         * volatile because release() and the posted tasks may run on different threads, and the
         * executor's thread must see the write.
         */
        private volatile boolean released;

        AvailabilityCallbackWrapper(@NonNull Executor executor, @NonNull CameraManager.AvailabilityCallback callback) {
            this.executor = executor;
            this.callback = callback;
        }

        void release() {
            released = true;
        }

        @Override
        public void onCameraAvailable(@NonNull String cameraId) {
            executor.execute(() -> {
                if (!released) {
                    callback.onCameraAvailable(cameraId);
                }
            });
        }

        @Override
        public void onCameraUnavailable(@NonNull String cameraId) {
            executor.execute(() -> {
                if (!released) {
                    callback.onCameraUnavailable(cameraId);
                }
            });
        }
    }
}

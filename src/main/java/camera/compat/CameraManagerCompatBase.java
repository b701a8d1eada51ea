/*
 * Camera manager for API 21 and up that offers Executor-style calls on top of the Handler-based
 * CameraManager methods. Each availability callback is mapped to one AvailabilityCallbackWrapper
 * in a CallbackRegistry, so unregistering can find the exact object that was registered.
 * openCamera wraps its callback in a StateCallbackExecutor, every platform call uses the
 * registry's Handler, and CameraAccessException is converted to CameraAccessWrapper throughout.
 */
package camera.compat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.util.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

@RequiresApi(21) /* package */
class CameraManagerCompatBase implements AvailabilityCompat.AvailabilityCompatImpl {

    final CameraManager manager;
    /**
     * Typed as Object: create always stores a CallbackRegistry, which the methods here cast to,
     * while subclasses pass null and override those methods.
     */
    final Object handlerHolder;


    static final class CallbackRegistry {
        final Handler handler;
        /**
         * Every access below synchronizes on this map.
         */
        final Map<CameraManager.AvailabilityCallback, AvailabilityCompat.AvailabilityCallbackWrapper> callbackMap = new HashMap<>();

        CallbackRegistry(Handler handler) {
            this.handler = handler;
        }
    }


    static CameraManagerCompatBase create(Context context, Handler handler) {
        return new CameraManagerCompatBase(context, new CallbackRegistry(handler));
    }


    CameraManagerCompatBase(Context context, Object handlerHolder) {
        this.manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        this.handlerHolder = handlerHolder;
    }

    @Override
    public void registerAvailabilityCallback(Executor executor, CameraManager.AvailabilityCallback callback) {
        if (executor == null) {
            throw new IllegalArgumentException("executor was null");
        }

        AvailabilityCompat.AvailabilityCallbackWrapper wrapper = null;
        CallbackRegistry registry = (CallbackRegistry) handlerHolder;

        if (callback != null) {
            synchronized (registry.callbackMap) {
                // Registering the same callback twice reuses the first wrapper and keeps the
                // executor given the first time; a later executor is ignored.
                wrapper = registry.callbackMap.get(callback);

                if (wrapper == null) {
                    wrapper = new AvailabilityCompat.AvailabilityCallbackWrapper(executor, callback);
                    registry.callbackMap.put(callback, wrapper);
                }
            }
        }

        // Called outside the lock; with a null callback the wrapper stays null and is passed on as
        // is.
        manager.registerAvailabilityCallback(wrapper, registry.handler);
    }

    @Override
    public void unregisterAvailabilityCallback(CameraManager.AvailabilityCallback callback) {
        AvailabilityCompat.AvailabilityCallbackWrapper wrapper = null;

        if (callback != null) {
            CallbackRegistry registry = (CallbackRegistry) handlerHolder;

            synchronized (registry.callbackMap) {
                // Removing the entry means a later register builds a new wrapper.
                wrapper = registry.callbackMap.remove(callback);
            }
        }

        if (wrapper != null) {
            // The wrapper is released before the platform unregister; a callback that was never
            // registered leaves wrapper null.
            wrapper.release();
        }

        manager.unregisterAvailabilityCallback(wrapper);
    }

    @Override
    public CameraCharacteristics getCameraCharacteristics(@NonNull String cameraId) throws CameraAccessWrapper {
        CameraCharacteristics cameraCharacteristics;

        try {
            cameraCharacteristics = manager.getCameraCharacteristics(cameraId);

        }catch (CameraAccessException exception) {
            throw CameraAccessWrapper.wrap(exception);
        }

        return cameraCharacteristics;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void openCamera(@NonNull String cameraId, @NonNull Executor executor,
                           @NonNull CameraDevice.StateCallback callback)
            throws CameraAccessWrapper {

        // Both throw NullPointerException before the camera is touched.
        Preconditions.checkNotNull(executor);
        Preconditions.checkNotNull(callback);

        // The platform invokes this adapter on the registry's Handler thread, and it forwards each
        // event to callback through executor.
        CameraDeviceCompat.StateCallbackExecutor wrapper = new CameraDeviceCompat.StateCallbackExecutor(executor, callback);
        CallbackRegistry registry = (CallbackRegistry) handlerHolder;

        try {
            manager.openCamera(cameraId, wrapper, registry.handler);

        }catch (CameraAccessException exception) {
            throw CameraAccessWrapper.wrap(exception);
        }
    }

    @Override
    public String[] getCameraIdList() throws CameraAccessWrapper {
        String[] cameraIdList;

        try {
            cameraIdList = manager.getCameraIdList();

        }catch (CameraAccessException exception) {
            throw CameraAccessWrapper.wrap(exception);
        }

        return cameraIdList;
    }
}

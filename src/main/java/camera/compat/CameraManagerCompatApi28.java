/*
 * Camera manager for API 28 that uses the platform's Executor overloads directly and so needs no
 * CallbackRegistry; it passes null as the holder and overrides every inherited method that reads
 * it. On API 28 only, a bare RuntimeException thrown from _enableShutterSound is turned into a
 * CameraAccessWrapper, so callers can handle it as a camera access failure.
 */
package camera.compat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.concurrent.Executor;

@RequiresApi(28) /* package */
class CameraManagerCompatApi28 extends CameraManagerCompatBase {

    CameraManagerCompatApi28(@NonNull Context context) {
        super(context, null);
    }

    static CameraManagerCompatApi28 create(@NonNull Context context) {
        return new CameraManagerCompatApi28(context);
    }

    private boolean isShutterSoundBug(@NonNull Throwable t) { // Android 9 may fail with a bare RuntimeException from _enableShutterSound
        boolean shutterSoundBugFound = true;

        if (Build.VERSION.SDK_INT != 28 || !isEnableShutterSoundError(t)) {
            shutterSoundBugFound = false;
        }

        return shutterSoundBugFound;
    }

    static private boolean isEnableShutterSoundError(@NonNull Throwable t) {
        boolean enableShutterSoundError = false;

        // Exact class match: subclasses of RuntimeException are never treated as this error.
        if (t.getClass().equals(RuntimeException.class)) {
            StackTraceElement[] stackTraceElements = t.getStackTrace();

            if (stackTraceElements != null && stackTraceElements.length >= 0) {
                // Only the top frame is checked, so the failure must come directly from
                // _enableShutterSound.
                StackTraceElement topOfStackTrace = stackTraceElements[0];
                String methodName = topOfStackTrace.getMethodName();
                enableShutterSoundError = "_enableShutterSound".equals(methodName);
            }
        }

        return enableShutterSoundError;
    }

    private void throwCameraAccess(@NonNull Throwable t) throws CameraAccessWrapper {
        // Wraps with code 10001 and keeps the original error as cause.
        throw new CameraAccessWrapper(10001, t);
    }

    @Override
    public void registerAvailabilityCallback(Executor executor, CameraManager.AvailabilityCallback callback) {
        manager.registerAvailabilityCallback(executor, callback);
    }

    @Override
    public void unregisterAvailabilityCallback(CameraManager.AvailabilityCallback callback) {
        manager.unregisterAvailabilityCallback(callback);
    }

    @Override
    public CameraCharacteristics getCameraCharacteristics(@NonNull String cameraId) throws CameraAccessWrapper {
        CameraCharacteristics cameraCharacteristics;

        try {
            cameraCharacteristics = super.getCameraCharacteristics(cameraId);

        }catch (RuntimeException exception) {
            if (isShutterSoundBug(exception)) {
                // throwCameraAccess always throws, so the rethrow below runs only when the error
                // is not the shutter-sound case.
                throwCameraAccess(exception);
            }

            throw exception;
        }

        return cameraCharacteristics;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void openCamera(@NonNull String cameraId, Executor executor,
                           CameraDevice.StateCallback callback)
            throws CameraAccessWrapper {
        try {
            // The Executor overload: the callback goes straight to the platform, with no
            // StateCallbackExecutor.
            manager.openCamera(cameraId, executor, callback);

        }catch (CameraAccessException e) {
            throw CameraAccessWrapper.wrap(e);
        } catch (IllegalArgumentException | SecurityException e) {
            // These are rethrown unchanged, before the broader RuntimeException catch, so they
            // never go through the shutter-sound check.
            throw e;
        } catch (RuntimeException e) {
            if (isShutterSoundBug(e)) {
                throwCameraAccess(e);
            }

            throw e;
        }
    }
}

/*
 * Gives a CameraCaptureSession Executor-style capture calls on top of the Handler-based platform
 * methods. Each call wraps the listener and executor in a CaptureCallbackWrapper and submits the
 * requests with the Handler stored at creation. The int returned is the platform's sequence id.
 */
package camera.compat;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.core.util.Preconditions;

import java.util.List;
import java.util.concurrent.Executor;

/* package */
class CaptureSessionCompatBase implements CaptureCompat.CaptureSessionImpl {

    final CameraCaptureSession session;
    /**
     * Holds a HandlerHolder when built by create; the API 28 subclass passes null and overrides
     * both methods that cast it.
     */
    final Object callbackHolder;


    private static class HandlerHolder {
        final Handler handler;

        HandlerHolder(Handler handler) {
            this.handler = handler;
        }
    }


    static CaptureCompat.CaptureSessionImpl create(CameraCaptureSession session, Handler handler) {
        return new CaptureSessionCompatBase(session, new HandlerHolder(handler));
    }


    CaptureSessionCompatBase(@NonNull CameraCaptureSession session, Object callbackHolder) {
        // checkNotNull throws on null and returns the session, so the field is never null.
        this.session = Preconditions.checkNotNull(session);
        this.callbackHolder = callbackHolder;
    }

    @Override
    public int setRepeatingRequest(@NonNull CaptureRequest request, Executor executor,
                                   CameraCaptureSession.CaptureCallback listener)
            throws CameraAccessException {
        int sessionId;

        // A new wrapper for each call; nothing is cached or reused between requests.
        CaptureCompat.CaptureCallbackWrapper wrapper = new CaptureCompat.CaptureCallbackWrapper(executor, listener);
        HandlerHolder holder = (HandlerHolder) callbackHolder;
        sessionId = session.setRepeatingRequest(request, wrapper, holder.handler);

        return sessionId;
    }

    @Override
    public CameraCaptureSession getCaptureSession() {
        return session;
    }

    @Override
    public int captureBurst(@NonNull List<CaptureRequest> requests, Executor executor,
                            CameraCaptureSession.CaptureCallback listener)
            throws CameraAccessException {
        int sessionId;

        // Same pattern as setRepeatingRequest, for a list of requests.
        CaptureCompat.CaptureCallbackWrapper wrapper = new CaptureCompat.CaptureCallbackWrapper(executor, listener);
        HandlerHolder holder = (HandlerHolder) callbackHolder;
        sessionId = session.captureBurst(requests, wrapper, holder.handler);

        return sessionId;
    }
}

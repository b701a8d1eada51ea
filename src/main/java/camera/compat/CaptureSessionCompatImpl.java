/*
 * Session adapter for API 28 and up that hands executor and listener straight to the platform's
 * Executor overloads, so no wrapper or Handler is needed.
 */
package camera.compat;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.List;
import java.util.concurrent.Executor;

@RequiresApi(28) /* package */
class CaptureSessionCompatImpl extends CaptureSessionCompatBase {

    /* package */
    CaptureSessionCompatImpl(@NonNull CameraCaptureSession session) {
        // The null holder is never read, since both methods that cast it are overridden here.
        super(session, null);
    }

    @Override
    public int setRepeatingRequest(@NonNull CaptureRequest request, Executor executor,
                                   CameraCaptureSession.CaptureCallback listener)
            throws CameraAccessException {
        int sessionId;

        // Returns the platform's sequence id unchanged.
        sessionId = session.setSingleRepeatingRequest(request, executor, listener);

        return sessionId;
    }

    @Override
    public int captureBurst(@NonNull List<CaptureRequest> requests, Executor executor,
                            CameraCaptureSession.CaptureCallback listener)
            throws CameraAccessException {
        int sessionId;

        // Same for the burst, again without a wrapper.
        sessionId = session.captureBurstRequests(requests, executor, listener);

        return sessionId;
    }
}

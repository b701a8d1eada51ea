/*
 * Adapts capture-session calls and capture callbacks to an Executor. CaptureSessionImpl covers
 * submitting repeating and burst requests, each returning the int from the session call, and
 * exposes the underlying CameraCaptureSession. CaptureCallbackWrapper is registered with the
 * framework in place of the caller's listener. Each of its overrides posts the same arguments,
 * unchanged, to the listener through executor.execute, so the listener runs on whatever thread the
 * executor picks and in the order the executor runs the tasks.
 */
package camera.compat;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.view.Surface;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.Executor;

/* package */
final class CaptureCompat {

    private CaptureCompat() {
    }

    /**
     * Both submit methods let CameraAccessException propagate instead of wrapping it.
     */
    interface CaptureSessionImpl {

        int setRepeatingRequest(@NonNull CaptureRequest request, Executor executor,
                                CameraCaptureSession.CaptureCallback listener) throws CameraAccessException;

        CameraCaptureSession getCaptureSession();

        int captureBurst(@NonNull List<CaptureRequest> requests, Executor executor,
                         CameraCaptureSession.CaptureCallback listener) throws CameraAccessException;
    }

    /**
     * Forwards each capture callback that the framework delivers on the Handler to the listener, on
     * the executor.
     */
    static final class CaptureCallbackWrapper extends CameraCaptureSession.CaptureCallback {
        /**
         * There is no release flag here: events keep reaching the listener for as long as the
         * framework delivers them.
         */
        private final Executor executor;
        private final CameraCaptureSession.CaptureCallback listener;

        /**
         * Both arguments are required, and a null executor fails at the first callback's execute
         * call.
         */
        CaptureCallbackWrapper(@NonNull Executor executor, @NonNull CameraCaptureSession.CaptureCallback listener) {
            this.executor = executor;
            this.listener = listener;
        }

        @Override
        public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                     long timestamp, long frameNumber) {
            // timestamp and frameNumber are primitives captured by value, so the listener sees
            // this call's values even if the task runs later.
            executor.execute(() -> listener.onCaptureStarted(session, request, timestamp, frameNumber));
        }

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                        @NonNull CaptureResult partialResult) {
            executor.execute(() -> listener.onCaptureProgressed(session, request, partialResult));
        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                       @NonNull TotalCaptureResult result) {
            executor.execute(() -> listener.onCaptureCompleted(session, request, result));
        }

        @Override
        public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                    @NonNull CaptureFailure failure) {
            executor.execute(() -> listener.onCaptureFailed(session, request, failure));
        }

        @Override
        public void onCaptureSequenceCompleted(@NonNull CameraCaptureSession session, int sequenceId, long frameNumber) {
            executor.execute(() -> listener.onCaptureSequenceCompleted(session, sequenceId, frameNumber));
        }

        @Override
        public void onCaptureSequenceAborted(@NonNull CameraCaptureSession session, int sequenceId) {
            executor.execute(() -> listener.onCaptureSequenceAborted(session, sequenceId));
        }

        @Override
        public void onCaptureBufferLost(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                        @NonNull Surface target, long frameNumber) {
            executor.execute(() -> listener.onCaptureBufferLost(session, request, target, frameNumber));
        }
    }
}

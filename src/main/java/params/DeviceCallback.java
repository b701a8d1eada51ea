package params;

import android.hardware.camera2.CameraCaptureSession;
import android.view.Surface;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * What a caller registers on a camera device: the surfaces of the capture session to open and the
 * callback told of that session's state, on the executor (API 28) or on the device's Handler.
 */
public final class DeviceCallback
{
    private final List<Surface> outputs;
    private final Executor executor;
    private final CameraCaptureSession.StateCallback stateCallback;

    public DeviceCallback(@NonNull List<Surface> outputs, @NonNull Executor executor,
                          @NonNull CameraCaptureSession.StateCallback stateCallback) {
        this.outputs = outputs;
        this.executor = executor;
        this.stateCallback = stateCallback;
    }

    public List<Surface> getOutputs() {
        return outputs;
    }

    public Executor getExecutor() {
        return executor;
    }

    public CameraCaptureSession.StateCallback getStateCallback() {
        return stateCallback;
    }
}

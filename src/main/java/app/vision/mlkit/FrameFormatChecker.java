package app.vision.mlkit;

import android.os.SystemClock;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import com.google.android.gms.common.internal.GmsLogger;
import com.google.android.gms.common.internal.Preconditions;
import com.google.mlkit.vision.common.InputImage;

/** Utility class to check general mistakes when passing an camera frame to the detector. */
public class FrameFormatChecker {

    private static final String TAG = "StreamingFormatChecker";
    private static final GmsLogger logger = new GmsLogger(TAG, "");
    private final LinkedList<Long> recentTimestamps = new LinkedList<>();
    private long lastWarningTime = -1L;

    /**
     * Checks the frame to see if it is passed to ML Kit in suboptimal format.
     *
     * <p>An instance of this class shall be used for every frame from the same camera frame stream.
     *
     * @param frame The frame to analyze.
     */
    public void checkFrame(InputImage frame) {
        // Only frames whose getFormat() is -1, the bitmap case in FrameConverter, are counted. Any other
        // frame returns here and leaves the timestamp history untouched.
        if (frame.getFormat() != InputImage.IMAGE_FORMAT_BITMAP) {
            return;
        }

        // elapsedRealtime is monotonic, so changes to the wall clock cannot shrink or stretch the
        // five-second window.
        long currentTs = SystemClock.elapsedRealtime();
        recentTimestamps.add(currentTs);

        // Keeps at most the five most recent timestamps.
        if (recentTimestamps.size() > 5) {
            recentTimestamps.removeFirst();
        }

        if (recentTimestamps.size() == 5) {
            long firstTs = Preconditions.checkNotNull(recentTimestamps.peekFirst());
            // Five bitmap frames within 5 s trigger a warning. For example, frames at 0, 1000,
            // 2000, 3000 and 4000 ms span 4000 ms.
            if (currentTs - firstTs < 5000) {
                // -1 means no warning has been logged yet. After the first one, at most one
                // warning is logged per 5 s.
                if (lastWarningTime == -1
                        || currentTs - lastWarningTime >= TimeUnit.SECONDS.toMillis(5)) {
                    lastWarningTime = currentTs;
                    logger.i(
                            TAG,
                            "ML Kit has detected that you seem to pass camera frames to the detector as a"
                                    + " Bitmap object. This is inefficient. Please use YUV_420_888 format for camera2 API"
                                    + " or NV21 format for (legacy) camera API and directly pass down the byte array to ML"
                                    + " Kit.");
                }
            }
        }
    }
}

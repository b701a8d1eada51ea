/*
 * Turns an ML Kit InputImage into a wrapped object holding its pixel data, and estimates the byte
 * size of that data, choosing by the image format. One shared instance serves all callers.
 */
package app.vision.mlkit;

import android.graphics.ImageFormat;

import com.google.android.gms.common.internal.GmsLogger;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;

public class FrameConverter {

    private static final GmsLogger logger = new GmsLogger("MLKitImageUtils", "");

    private static FrameConverter instance = new FrameConverter();

    private FrameConverter() {
    }

    public static FrameConverter getInstance() {
        return instance;
    }

    /**
     * Bitmaps wrap the bitmap, NV21 and YV12 wrap the byte buffer, YUV_420_888 wraps the media
     * image; any other format throws an invalid-argument MlKitException.
     */
    public IObjectWrapper toInputImage(InputImage frame) throws MlKitException {

        switch (frame.getFormat()) {
            // Bitmap frame
            case InputImage.IMAGE_FORMAT_BITMAP:
                return ObjectWrapper.wrap(Preconditions.checkNotNull(frame.getBitmapInternal()));

            case ImageFormat.NV21:
            case ImageFormat.YV12:
                return ObjectWrapper.wrap(Preconditions.checkNotNull(frame.getByteBuffer()));

            case ImageFormat.YUV_420_888:
                return ObjectWrapper.wrap(frame.getMediaImage());

        }

        throw new MlKitException("Unsupported image format: " + frame.getFormat(), MlKitException.INVALID_ARGUMENT);

    }

    public int getFrameByteSize(InputImage frame) {
        switch (frame.getFormat()) {
            // Bitmap frame
            case InputImage.IMAGE_FORMAT_BITMAP:
                return Preconditions.checkNotNull(frame.getBitmapInternal()).getAllocationByteCount();
            case ImageFormat.NV21:
            case ImageFormat.YV12:
                return Preconditions.checkNotNull(frame.getByteBuffer()).limit();
            case ImageFormat.YUV_420_888:
                // In YUV 4:2:0 the chroma adds half the luma size, so the first plane's limit
                // times 1.5 is used: a 307200-byte plane gives 460800.
                return Preconditions.checkNotNull(frame.getPlanes())[0].getBuffer().limit() * 3 / 2;
        }

        // Unknown formats report 0 rather than throwing.
        return 0;
    }
}

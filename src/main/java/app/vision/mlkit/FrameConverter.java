package app.vision.mlkit;

import android.graphics.ImageFormat;

import o3.j_2;
import o3.s_2;

public class FrameConverter {

    private static final j_2 logger = new j_2("MLKitImageUtils", "");

    /**
     * Created eagerly. The class keeps no per-instance state.
     */
    private static FrameConverter instance = new FrameConverter();

    private FrameConverter() {
    }

    public static FrameConverter getInstance() {
        return instance;
    }

    public y3.b_2 toInputImage(v9.a_2 frame) throws l9.a_2 {

        switch (frame.e()) {
            // Bitmap frame
            case -1:
                return y3.d_2.z1(s_2.j(frame.b()));

            case ImageFormat.NV21:
            case ImageFormat.YV12:
                return y3.d_2.z1(s_2.j(frame.c()));

            case ImageFormat.YUV_420_888:
                return y3.d_2.z1(frame.g());

        }

        // Any other format value ends here with code 3.
        throw new l9.a_2("Unsupported image format: " + frame.e(), 3);

    }

    public int getFrameByteSize(v9.a_2 frame) {
        switch (frame.e()) {
            // Bitmap frame
            case -1:
                return s_2.j(frame.b()).getAllocationByteCount();
            case ImageFormat.NV21:
            case ImageFormat.YV12:
                return s_2.j(frame.c()).limit();
            case ImageFormat.YUV_420_888:
                // The first buffer's limit plus half again, e.g. 307200 gives 460800. Multiplying
                // before dividing keeps this in integer arithmetic.
                return s_2.j(frame.h())[0].getBuffer().limit() * 3 / 2;
        }

        // Unknown formats report zero instead of throwing.
        return 0;
    }
}

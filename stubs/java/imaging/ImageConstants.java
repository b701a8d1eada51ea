package imaging;

/**
 * Stand-in for the constants of the line printer SDK that the imaging classes mirror (the printer
 * is a device, not rebuilt here): the error code kinds and the invalid-parameter error.
 */
public final class ImageConstants {
    public static final int CODE_PRIMARY = 1;
    public static final int CODE_SECONDARY = 2;
    public static final int ERROR_INVALID_PARAMETER = 0x80010001;

    private ImageConstants() {
    }
}

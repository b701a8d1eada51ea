package scan;

/**
 * A code read by the camera scanner and handed back to the screen that asked for it.
 */
public class BarcodeResult {

    private final String contents;

    public BarcodeResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}

package scan;

/** A code returned by a scan screen: its text. */
public class BarcodeResult {

    private final String contents;

    public BarcodeResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}

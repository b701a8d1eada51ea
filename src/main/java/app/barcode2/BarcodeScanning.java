package app.barcode2;

import app.common.Checks;
import app.storage.ModelStorage;

public class BarcodeScanning {
    /**
     * Null options fail at once with the message below. Otherwise the scanner is obtained through
     * the shared ModelStorage instance.
     */
    public static BarcodeScanner getClient(BarcodeScannerOptions barcodeScannerOptions) {
        Checks.checkNotNull(
                barcodeScannerOptions,
                "You must provide a valid BarcodeScannerOptions.");
        return ModelStorage.getInstance()
                .getComponent(com.google.mlkit.vision.barcode.internal.d_2.class)
                .a(barcodeScannerOptions);
    }
}

package app.barcode2;

import com.google.android.gms.common.internal.Preconditions;
import com.google.mlkit.common.sdkinternal.MlKitContext;

public class BarcodeScanning {
    /**
     * Null options fail at once with the message below. Otherwise the scanner is obtained through
     * the shared MlKitContext instance.
     */
    public static BarcodeScanner getClient(BarcodeScannerOptions barcodeScannerOptions) {
        Preconditions.checkNotNull(
                barcodeScannerOptions,
                "You must provide a valid BarcodeScannerOptions.");
        return new MlKitBarcodeScanner(MlKitContext.getInstance()
                .get(com.google.mlkit.vision.barcode.internal.zzg.class)
                .zzb(new com.google.mlkit.vision.barcode.BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(barcodeScannerOptions.getFormatFlags()).build()));
    }
}

/*
 * Wraps an ML Kit barcode detector behind the project's BarcodeScanner interface. process chains a
 * continuation on the detector's task, and each detected barcode becomes a BarcodeResult around an
 * FfBarcodeAdapter with a null second argument. getOptionalFeatures and close are passed directly
 * to the detector.
 */
package app.barcode2;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

import app.barcode.result.BarcodeResult;
import app.barcode3.FfBarcodeAdapter;

/**
 * The scanner that BarcodeScanning hands out: ML Kit's detector, its barcodes given back as the
 * project's BarcodeResult in the detector's own coordinates.
 */
final class MlKitBarcodeScanner implements BarcodeScanner {

    private final com.google.mlkit.vision.barcode.BarcodeScanner detector;

    MlKitBarcodeScanner(com.google.mlkit.vision.barcode.BarcodeScanner detector) {
        this.detector = detector;
    }

    @Override
    public Task<List<BarcodeResult>> process(InputImage image) {
        return detector.process(image).continueWith(task -> {
            List<BarcodeResult> results = new ArrayList<>();
            // If detection failed, getResult throws, so the returned task fails with that error
            // instead of giving a list.
            for (Barcode barcode : task.getResult()) {
                results.add(new BarcodeResult(new FfBarcodeAdapter(barcode), null));
            }
            return results;
        });
    }

    @Override
    public Feature[] getOptionalFeatures() {
        return detector.getOptionalFeatures();
    }

    @Override
    public void close() {
        detector.close();
    }
}

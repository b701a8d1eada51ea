/*
 * Gives a Mobile Vision barcode the same ScanResult view. Raw value, value type, corner points and
 * format are read from the barcode's public fields, and the bounding box is built from the corner
 * points.
 */
package app.barcode3;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.vision.barcode.Barcode;

import scan.result.ScanResult;

/**
 * Presents a Mobile Vision Barcode as a ScanResult by reading its public fields directly.
 */
public final class OfBarcodeAdapter implements ScanResult {
    private final Barcode barcode;

    public OfBarcodeAdapter(Barcode originalBarcode) {this.barcode = originalBarcode;}

    @Override
    public Rect getBoundingBox() {
        if (barcode.cornerPoints == null) return null;

        // Each extreme starts at the opposite integer limit so that the first point sets all four.
        // Example: points (3,9) and (7,1) give Rect(3, 1, 7, 9). With an empty array the limits
        // remain, giving left MAX_VALUE and right MIN_VALUE.
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;

        for (Point p : barcode.cornerPoints) {
            minX = Math.min(minX, p.x);
            maxX = Math.max(maxX, p.x);
            minY = Math.min(minY, p.y);
            maxY = Math.max(maxY, p.y);
        }

        return new Rect(minX, minY, maxX, maxY);
    }

    @Override public String getRawValue() {return barcode.rawValue;}
    @Override public int getValueType() {return barcode.valueType;}
    @Override public android.graphics.Point[] getCornerPoints() {return barcode.cornerPoints;}
    @Override public int getFormat() {return barcode.format;}

}

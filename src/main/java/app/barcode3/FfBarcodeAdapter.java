/*
 * Lets code that works with ScanResult read an ML Kit barcode. The raw value, value type, format
 * and corner points come straight from the wrapped barcode, while the bounding box is derived here
 * from the corner points.
 */
package app.barcode3;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.mlkit.vision.barcode.common.Barcode;

import scan.result.ScanResult;

/**
 * Presents an ML Kit Barcode as a ScanResult, delegating every getter to it.
 */
public final class FfBarcodeAdapter implements ScanResult {
    private final Barcode barcode;

    public FfBarcodeAdapter(Barcode originalBarcode) {this.barcode = originalBarcode;}

    @Override
    public Rect getBoundingBox() {
        // A null corner array gives a null box. Otherwise the box is the smallest Rect holding
        // every corner: corners (10,20), (50,18), (52,60) and (8,62) give Rect(8, 18, 52, 62). An
        // empty array keeps the starting extremes, so left ends above right.
        Point[] corners = barcode.getCornerPoints();
        if (corners == null) return null;

        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;

        for (Point p : corners) {
            minX = Math.min(minX, p.x);
            maxX = Math.max(maxX, p.x);
            minY = Math.min(minY, p.y);
            maxY = Math.max(maxY, p.y);
        }

        return new Rect(minX, minY, maxX, maxY);
    }

    @Override public String getRawValue() {return barcode.getRawValue();}
    @Override public int getValueType() {return barcode.getValueType();}
    @Override public android.graphics.Point[] getCornerPoints() {return barcode.getCornerPoints();}
    @Override public int getFormat() {return barcode.getFormat();}

}

/*
 * Wraps a scan result and, when a matrix is given, passes its bounding box and corner points
 * through ImageGeometry once at construction, so later getters only read stored values. Raw value
 * and value type are read from the wrapped result on each call.
 */
package app.barcode.result;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;

import app.vision.mlkit.ImageGeometry;
import com.google.android.gms.common.internal.Preconditions;
import scan.result.ScanResult;

public class BarcodeResult {

    private final Point[] cornerPoints;
    private final Rect boundingBox;
    private final ScanResult scanResult;

    public BarcodeResult(ScanResult scanResult, Matrix matrix) {
        // A null scan result fails here, before any geometry is touched.
        this.scanResult = Preconditions.checkNotNull(scanResult);
        Rect boundingBox = scanResult.getBoundingBox();
        // With a null matrix, or no box, the geometry is kept unmapped rather than rejected.
        if ((boundingBox != null) && (matrix != null)) {
            ImageGeometry.mapRect(boundingBox, matrix);
        }
        this.boundingBox = boundingBox;
        Point[] cornerPoints = scanResult.getCornerPoints();
        if ((cornerPoints != null) && (matrix != null)) {
            ImageGeometry.mapPoints(cornerPoints, matrix);
        }
        this.cornerPoints = cornerPoints;
    }

    public int getFormat() {
        int format = this.scanResult.getFormat();
        // Zero and values above 4096 are reported as -1
        return format > 4096 ? -1 : (format != 0) ? format : -1;
    }

    public String getRawValue() {
        return this.scanResult.getRawValue();
    }

    public int getValueType() {
        return this.scanResult.getValueType();
    }

    public Rect getBoundingBox() {
        return this.boundingBox;
    }
}

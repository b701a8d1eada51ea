/*
 * Exposes a detected item's corner points, bounding box, raw text value, and integer type and
 * format codes.
 */
package scan.result;

import android.graphics.Point;
import android.graphics.Rect;

public interface ScanResult {
    Point[] getCornerPoints();
    Rect getBoundingBox();
    String getRawValue();
    int getValueType();
    int getFormat();
}

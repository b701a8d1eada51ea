/*
 * Static helpers that map points and rectangles through an android Matrix and turn degrees into ML
 * Kit rotation indices.
 */
package app.vision.mlkit;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Provides some utility methods for image processing.
 */
public class ImageGeometry {

    /**
     * Performs mapping of the point references given the mapper.
     */
    public static void mapPoints(Point[] points, Matrix matrix) {
        // Points are packed as x0, y0, x1, y1 so Matrix.mapPoints can transform them all in place.
        float[] tempPositions = new float[points.length + points.length];

        for (int i = 0; i < points.length; i++) {
            Point p = points[i];
            tempPositions[i + i] = p.x;
            tempPositions[i + i + 1] = p.y;
        }

        matrix.mapPoints(tempPositions);

        int d = 0;
        for (int i = 0; i < points.length; i++) {
            // Casting truncates toward zero: (3, 4) scaled by 1.5 becomes (4.5, 6) and is stored
            // as (4, 6).
            points[i].set((int) tempPositions[d], (int) tempPositions[d + 1]);
            d += 2;
        }
    }

    /**
     * Convert degree value to the rotation index used by ML Kit.
     */
    public static int degreesToRotationIndex(int degrees) {
        // Only 0, 90, 180 and 270 are accepted; -90 or 360 throws.
        switch (degrees) {
            case 0:
                return 0;
            case 90:
                return 1;
            case 180:
                return 2;
            case 270:
                return 3;
            default:
                throw new IllegalArgumentException("Invalid rotation: " + degrees);
        }
    }

    public static void mapRect(Rect rect, Matrix matrix) {
        RectF tempRect = new RectF(rect);
        // The rectangle becomes the bounding box of its mapped corners, then each edge is
        // truncated to an int.
        matrix.mapRect(tempRect);
        rect.set((int) tempRect.left, (int) tempRect.top, (int) tempRect.right, (int) tempRect.bottom);
    }

}

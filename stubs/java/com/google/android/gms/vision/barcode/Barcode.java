package com.google.android.gms.vision.barcode;

import android.graphics.Point;

/**
 * Stand-in for Mobile Vision's Barcode (play-services-vision is not served): the public fields
 * that app/barcode3/OfBarcodeAdapter reads.
 */
public class Barcode {
    public String rawValue;
    public int format;
    public int valueType;
    public Point[] cornerPoints;
}

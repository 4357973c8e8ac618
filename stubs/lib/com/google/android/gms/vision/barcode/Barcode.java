/*
 * Stand-in for Google Play services vision's Barcode (no registry serves Play services): one
 * barcode found in a frame.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int QR_CODE = 256;

    /**
     * The only field in this stub; Play services' Barcode also carries rawValue, format and corner
     * points.
     */
    public String displayValue;

    Barcode(String displayValue) {
        this.displayValue = displayValue;
    }
}

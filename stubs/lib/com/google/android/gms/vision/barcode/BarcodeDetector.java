/*
 * Stand-in for Google Play services vision's BarcodeDetector (no registry serves Play services):
 * decodes the QR code in a frame's luminance plane with zxing.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;

public class BarcodeDetector extends Detector<Barcode> {

    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    @Override
    protected SparseArray<Barcode> detect(byte[] nv21, int width, int height) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        // Only QR codes are decoded, at most one per frame, in this stub; other formats, and the
        // unset default of 0 that Play services reads as all formats, find nothing.
        if ((formats & Barcode.QR_CODE) != 0) {
            try {
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                        new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false)));
                String text = new QRCodeReader().decode(bitmap,
                        Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
                barcodes.append(0, new Barcode(text));
            } catch (ReaderException e) {
                // no QR code in this frame
            }
        }
        return barcodes;
    }

    public static class Builder {
        private int formats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}

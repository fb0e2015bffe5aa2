/* Stand-in for ML Kit text recognition (com.google.mlkit.vision.text), whose on-device OCR pipeline is an
 * Android-only native library that cannot run here; recognition is handed on to the tesseract-ocr command. */
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** An image to recognise, kept as its encoded bytes (PNG, JPEG ...). */
public class InputImage {

    private final byte[] data;

    private InputImage(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    /** The bitmap is taken as upright; rotations other than 0 are turned back before encoding. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (rotationDegrees != 0) {
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.postRotate(rotationDegrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new InputImage(out.toByteArray());
    }

    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new InputImage(out.toByteArray());
        }
    }
}

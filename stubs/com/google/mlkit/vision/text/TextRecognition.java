/* Stand-in for ML Kit text recognition (com.google.mlkit.vision.text), whose on-device OCR pipeline is an
 * Android-only native library that cannot run here; recognition is handed on to the tesseract-ocr command. */
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.internal.TextRecognizerImpl;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {

    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizerImpl(options);
    }
}

/* Stand-in for ML Kit text recognition (com.google.mlkit.vision.text), whose on-device OCR pipeline is an
 * Android-only native library that cannot run here; recognition is handed on to the tesseract-ocr command. */
package com.google.mlkit.vision.text.latin;

/** Options of the Latin-script recogniser; tesseract reads with its German data ("-l deu"). */
public class TextRecognizerOptions {

    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }
}

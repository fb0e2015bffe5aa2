/* Stand-in for ML Kit text recognition (com.google.mlkit.vision.text), whose on-device OCR pipeline is an
 * Android-only native library that cannot run here; recognition is handed on to the tesseract-ocr command. */
package com.google.mlkit.vision.text;

/** The recognised text of one image, lines separated by newlines. */
public class Text {

    private final String text;

    public Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}

/* Stand-in for ML Kit text recognition (com.google.mlkit.vision.text), whose on-device OCR pipeline is an
 * Android-only native library that cannot run here; recognition is handed on to the tesseract-ocr command. */
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

public interface TextRecognizer {
    Task<Text> process(InputImage image);

    void close();
}

/* Stand-in for ML Kit text recognition (com.google.mlkit.vision.text), whose on-device OCR pipeline is an
 * Android-only native library that cannot run here; recognition is handed on to the tesseract-ocr command. */
package com.google.mlkit.vision.text.internal;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.Executor;

/**
 * The text recogniser that TextRecognition.getClient and ML Kit's registrar hand out. Each
 * image is written to a temporary file and read by "tesseract FILE - -l deu" on a worker
 * thread; the task fails if the command is missing or fails.
 */
public class TextRecognizerImpl implements TextRecognizer {

    private static final Executor WORKER = runnable -> {
        Thread thread = new Thread(runnable, "text-recognition");
        thread.setDaemon(true);
        thread.start();
    };

    /** The component ML Kit's registrar hands in; tesseract needs nothing from it. */
    public TextRecognizerImpl(Object component) {
    }

    @Override
    public Task<Text> process(InputImage image) {
        return Tasks.call(WORKER, () -> new Text(recognize(image.getData())));
    }

    @Override
    public void close() {
        // tesseract runs once per image; nothing stays open.
    }

    private static String recognize(byte[] data) throws IOException, InterruptedException {
        File file = File.createTempFile("ocr", ".img");
        try {
            Files.write(file.toPath(), data);
            Process process = new ProcessBuilder("tesseract", file.getAbsolutePath(), "-", "-l", "deu")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            if (process.waitFor() != 0) {
                throw new IOException("tesseract failed with exit code " + process.exitValue());
            }
            return out.toString("UTF-8").trim();
        } finally {
            file.delete();
        }
    }
}

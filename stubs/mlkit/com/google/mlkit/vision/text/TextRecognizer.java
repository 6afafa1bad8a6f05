// Stands in for Google's ML Kit text recognition (com.google.mlkit:text-recognition), whose
// recognizer is native phone code that can't run here: the picture goes to Debian's tesseract-ocr.
// Only the members app.alvitro.CardScan calls.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** Runs `tesseract <picture> stdout -l eng+swe` off the main thread; the Task answers with its text. */
public final class TextRecognizer {
    private static String langs;

    TextRecognizer() {}

    public Task<Text> process(InputImage image) {
        TaskCompletionSource<Text> done = new TaskCompletionSource<>();
        Thread t = new Thread(() -> {
            File f = image.file();
            try {
                done.setResult(new Text(run("tesseract", f.getPath(), "stdout", "-l", langs())));
            } catch (Exception e) {
                done.setException(e);
            } finally {
                f.delete();
            }
        }, "tesseract");
        // A recognition still running must not keep the process alive.
        t.setDaemon(true);
        t.start();
        return done.getTask();
    }

    /** eng+swe (å, ä, ö) when Swedish is installed, else eng alone. */
    private static synchronized String langs() throws IOException, InterruptedException {
        if (langs == null)
            langs = run("tesseract", "--list-langs").matches("(?s).*\\bswe\\b.*") ? "eng+swe" : "eng";
        return langs;
    }

    private static String run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IOException("tesseract timed out");
        }
        if (p.exitValue() != 0) throw new IOException("tesseract failed (" + p.exitValue() + ")");
        return out.toString(StandardCharsets.UTF_8);
    }
}

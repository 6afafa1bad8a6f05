// Stands in for Google's ML Kit text recognition (com.google.mlkit:text-recognition), whose
// recognizer is native phone code that can't run here: the picture goes to Debian's tesseract-ocr.
// Only the members app.alvitro.CardScan calls.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A picture to recognise: the Uri's bytes, copied to a file tesseract can open. */
public final class InputImage {
    private final File file;

    private InputImage(File file) {
        this.file = file;
    }

    /** Copies what the ContentResolver serves for uri into a temp file in the cache dir. */
    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        File f = File.createTempFile("mlkit", ".img", context.getCacheDir());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(f)) {
            if (in == null) throw new IOException("no stream for " + uri);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (IOException | RuntimeException e) {
            f.delete();
            throw e;
        }
        if (f.length() == 0) {
            f.delete();
            throw new IOException("empty picture: " + uri);
        }
        return new InputImage(f);
    }

    /** The copy, for TextRecognizer (same module in ML Kit, package-crossing here). */
    public File file() {
        return file;
    }
}

// Stands in for Google's ML Kit text recognition (com.google.mlkit:text-recognition), whose
// recognizer is native phone code that can't run here: the picture goes to Debian's tesseract-ocr.
// Only the members app.alvitro.CardScan calls.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

/** Entry point: a recognizer for the given options. */
public final class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer();
    }
}

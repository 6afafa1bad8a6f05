// Stands in for Google's ML Kit text recognition (com.google.mlkit:text-recognition), whose
// recognizer is native phone code that can't run here: the picture goes to Debian's tesseract-ocr.
// Only the members app.alvitro.CardScan calls.
package com.google.mlkit.vision.text.latin;

/** Latin-script recognition; tesseract's English (+ Swedish when installed) models play its part. */
public final class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {}
}

// Stands in for Google's ML Kit text recognition (com.google.mlkit:text-recognition), whose
// recognizer is native phone code that can't run here: the picture goes to Debian's tesseract-ocr.
// Only the members app.alvitro.CardScan calls.
package com.google.mlkit.vision.text;

/** The recognised text of a picture, lines separated by "\n". */
public final class Text {
    private final String text;

    Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}

package app.alvitro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

/** Business card scan: a photo or a gallery picture, its text recognised, then CardParser. */
final class CardScan {

    // request codes handled in MainActivity.onActivityResult
    static final int REQ_CAMERA = 51;
    static final int REQ_GALLERY = 52;

    /** The FileProvider of the manifest; res/xml/file_paths shares the cache dir. */
    static final String FILES = "app.alvitro.files";

    private CardScan() {}

    /** Camera or gallery; the parsed card goes to then. */
    static void start(MainActivity a, Consumer<CardParser.Card> then) {
        Dialogs.menu(a, a.getString(R.string.scan_card),
                new String[]{a.getString(R.string.scan_camera), a.getString(R.string.scan_gallery)},
                which -> {
                    if (which == 0) camera(a, then);
                    else gallery(a, then);
                });
    }

    private static void camera(MainActivity a, Consumer<CardParser.Card> then) {
        File f = new File(a.getCacheDir(), "card.jpg");
        // A photo left from an earlier scan must not be read if the camera writes nothing.
        f.delete();
        // The camera app writes through our provider, so it needs the grant for this one Uri.
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(a, FILES, f))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        launch(a, then, f, i, REQ_CAMERA, R.string.no_camera);
    }

    private static void gallery(MainActivity a, Consumer<CardParser.Card> then) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        launch(a, then, null, i, REQ_GALLERY, R.string.no_gallery);
    }

    private static void launch(MainActivity a, Consumer<CardParser.Card> then, File f, Intent i,
                               int req, int noApp) {
        // Set before launching so they are in place when the result arrives; cleared if nothing
        // could take the intent, as Actions.pickContact does.
        a.cardFile = f;
        a.cardCallback = then;
        try {
            a.startActivityForResult(i, req);
        } catch (ActivityNotFoundException | SecurityException e) {
            a.cardFile = null;
            a.cardCallback = null;
            Toast.makeText(a, noApp, Toast.LENGTH_LONG).show();
        }
    }

    /** Requests 51 (camera) and 52 (gallery). */
    static void onResult(MainActivity a, int req, int res, Intent data) {
        // Like pickCallback, the callback is not kept across recreation: then the scan is dropped.
        Consumer<CardParser.Card> then = a.cardCallback;
        File f = a.cardFile;
        a.cardCallback = null;
        a.cardFile = null;
        if (then == null || res != Activity.RESULT_OK) {
            if (f != null) f.delete();
            return;
        }
        Uri uri = req == REQ_CAMERA ? (f == null ? null : FileProvider.getUriForFile(a, FILES, f))
                : data == null ? null : data.getData();
        if (uri == null) { toast(a, R.string.scan_failed); return; }
        toast(a, R.string.scan_reading);
        InputImage image;
        try {
            image = InputImage.fromFilePath(a, uri);
        } catch (IOException | RuntimeException e) {
            toast(a, R.string.scan_failed);
            return;
        } finally {
            // The photo was copied for reading; a card photo is not kept in the cache.
            if (f != null) f.delete();
        }
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).process(image)
                .addOnSuccessListener(text -> {
                    // The answer comes on the main thread, possibly after the activity is gone.
                    if (a.isDestroyed()) return;
                    CardParser.Card card = CardParser.parse(text.getText());
                    if (card.lines.isEmpty()) { toast(a, R.string.scan_nothing); return; }
                    then.accept(card);
                    toast(a, R.string.scan_done);
                })
                .addOnFailureListener(e -> {
                    if (!a.isDestroyed()) toast(a, R.string.scan_failed);
                });
    }

    private static void toast(Activity a, int res) {
        Toast.makeText(a, res, Toast.LENGTH_LONG).show();
    }
}

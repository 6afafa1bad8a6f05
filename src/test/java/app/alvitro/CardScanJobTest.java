/*
 * Draws card text into real images with java.awt and writes them through FileProvider Uris. It
 * then hands them to MainActivity as the camera's or gallery's result, so CardScan runs tesseract
 * on an actual picture. After the "reading" toast gives way to a final one, the tests read the
 * editor's fields by hint to see which line landed where. The tests also cover the camera writing
 * nothing and no app being able to take the camera or gallery intent.
 */
package app.alvitro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import javax.imageio.ImageIO;

/** Scan a business card (camera or gallery) into the editor; tesseract reads the picture. */
@RunWith(RobolectricTestRunner.class)
public class CardScanJobTest {
    /**
     * Eight lines that, read back, fill each editor field; the camera test checks every one.
     */
    static final String[] CARD = {"Berg Bygg AB", "Anna Berg", "Carpenter", "Mobile 070-123 45 67",
            "Work: 08-555 12 34", "Storgatan 1", "111 22 Stockholm", "www.bergbygg.se"};

    /** FileProvider keeps its roots in a static cache, but each test has a new cache dir. */
    @Before public void forgetFileProviderRoots() throws Exception {
        // The cache is private, so it is cleared by reflection. Otherwise a root resolved in an
        // earlier test would point at that test's cache dir, and the Uris here would map to the
        // wrong files.
        Field f = FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    @Test public void cameraPhotoFillsTheEditor() throws Exception {
        MainActivity a = Screens.start();
        Screens.click(a.getWindow().getDecorView(), a.getString(R.string.add));
        View ed = Screens.dialog();
        // Opens the scan menu from the editor dialog and picks the camera.
        IntentForResult r = choose(a, ed, R.string.scan_camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
        assertEquals(CardScan.REQ_CAMERA, r.requestCode);
        // The camera app needs write permission on the EXTRA_OUTPUT Uri to store its photo there.
        assertTrue((r.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // The camera app writes its photo where EXTRA_OUTPUT points.
        draw(a, r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), CARD);
        // A camera result carries no data Intent; the photo is read from the file the Uri points
        // to.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        assertEquals(a.getString(R.string.scan_done), awaitScan(a));
        assertEquals("070-123 45 67", ContactsJobTest.field(ed, a, R.string.ed_number));
        assertEquals("Berg Bygg AB", ContactsJobTest.field(ed, a, R.string.ed_name));
        assertEquals("Anna Berg", ContactsJobTest.field(ed, a, R.string.ed_people));
        assertEquals("Work: 08-555 12 34", ContactsJobTest.field(ed, a, R.string.ed_numbers));
        assertEquals("Storgatan 1, 111 22 Stockholm", ContactsJobTest.field(ed, a, R.string.ed_addresses));
        assertEquals("https://www.bergbygg.se", ContactsJobTest.field(ed, a, R.string.ed_link));
        assertEquals("Carpenter", ContactsJobTest.field(ed, a, R.string.ed_details));
        // No temporary card.jpg remains in the cache dir after the scan.
        assertFalse(new File(a.getCacheDir(), "card.jpg").exists());
    }

    @Test public void galleryPictureFromTheEmptyStateOpensTheEditor() throws Exception {
        MainActivity a = Screens.start();
        // Starts from the main window's empty state rather than from the editor.
        IntentForResult r = choose(a, a.getWindow().getDecorView(), R.string.scan_gallery);
        assertEquals(Intent.ACTION_GET_CONTENT, r.intent.getAction());
        assertEquals("image/*", r.intent.getType());
        assertEquals(CardScan.REQ_GALLERY, r.requestCode);
        // The gallery answers with its picture's Uri; a blank picture holds no text.
        Uri blank = picture(a, "blank.png");
        draw(a, blank);
        // The gallery's answer carries the picture's Uri as its data.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(blank));
        assertEquals(a.getString(R.string.scan_nothing), awaitScan(a));
        // A picture with no text leads to no editor dialog.
        assertNull(Screens.dialog());

        r = choose(a, a.getWindow().getDecorView(), R.string.scan_gallery);
        Uri card = picture(a, "card.png");
        // Two lines are enough for the parser to fill both the number and the name.
        draw(a, card, "Anna Berg", "070-123 45 67");
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(card));
        assertEquals(a.getString(R.string.scan_done), awaitScan(a));
        assertEquals("070-123 45 67", ContactsJobTest.field(Screens.dialog(), a, R.string.ed_number));
        assertEquals("Anna Berg", ContactsJobTest.field(Screens.dialog(), a, R.string.ed_name));
    }

    @Test public void noAppOrUnreadablePictureSaysSo() {
        MainActivity a = Screens.start();
        IntentForResult r = choose(a, a.getWindow().getDecorView(), R.string.scan_camera);
        // The camera said OK but wrote no photo.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        assertEquals(a.getString(R.string.scan_failed), Screens.toast());

        // From here Robolectric resolves started intents against installed activities. None
        // handles the camera or gallery intent, so the app reports that instead of starting one.
        shadowOf(a.getApplication()).checkActivities(true);
        choose(a, a.getWindow().getDecorView(), R.string.scan_camera);
        assertEquals(a.getString(R.string.no_camera), Screens.toast());
        choose(a, a.getWindow().getDecorView(), R.string.scan_gallery);
        assertEquals(a.getString(R.string.no_gallery), Screens.toast());
        // After the refusals, no card callback is left pending on the activity.
        assertNull(a.cardCallback);
    }

    /** Scan card, then camera or gallery in the menu; what the app started, if anything. */
    private static IntentForResult choose(MainActivity a, View from, int which) {
        Screens.click(from, a.getString(R.string.scan_card));
        Screens.click(Screens.dialog(), a.getString(which));
        // Returns null when the app started nothing, as in the no-app cases.
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** The toast after "reading", once tesseract has answered (bounded wait). */
    private static String awaitScan(MainActivity a) throws InterruptedException {
        // The first toast must be the "reading" one, which proves the scan started.
        assertEquals(a.getString(R.string.scan_reading), Screens.toast());
        // Polls up to 300 times at 100 ms, about thirty seconds for tesseract, while the toast
        // still says "reading".
        for (int i = 0; i < 300 && a.getString(R.string.scan_reading).equals(Screens.toast()); i++) {
            Thread.sleep(100);
            Screens.idle();
        }
        return Screens.toast();
    }

    private static Uri picture(MainActivity a, String name) {
        // A content Uri under CardScan.FILES for a file in this test's cache dir. This works only
        // because the provider's roots were reset for this cache dir.
        return FileProvider.getUriForFile(a, CardScan.FILES, new File(a.getCacheDir(), name));
    }

    /** A card: large dark text on white, one line each. */
    private static void draw(MainActivity a, Uri to, String... lines) throws Exception {
        // Height is 120 + 90 per line, with at least two lines' worth. For the eight-line card
        // that gives 840 and a last baseline at 120 + 90 * 7 = 750. A blank picture still gets 300
        // pixels.
        BufferedImage img = new BufferedImage(1400, 120 + 90 * Math.max(lines.length, 2), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(new Color(0x202020));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 56));
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 80, 120 + 90 * i);
        g.dispose();
        // Writes through the content resolver, so the PNG lands wherever the Uri maps, as an
        // outside app's write would.
        try (OutputStream out = a.getContentResolver().openOutputStream(to)) {
            ImageIO.write(img, "png", out);
        }
    }
}

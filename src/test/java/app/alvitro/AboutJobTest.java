/*
 * Drives MainActivity under Robolectric through the settings and About dialogs, then runs
 * UpdateCheck against a local UpdateFeed server whose address is put into Cfg through setForTest.
 * UpdateCheck fetches on a daemon thread and posts its answer back to the main looper, so the
 * update tests poll with await until the dialog or toast shows up. tearDown resets Cfg and stops
 * any running server, so one test's feed address, payment numbers or open socket don't carry into
 * the next. The last test calls Pay's number, message and link helpers directly, with no activity
 * involved.
 */
package app.alvitro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubs.UpdateFeed;

/** About, the terms of use, the update check, and Pay's rules behind About's gift rows. */
@RunWith(RobolectricTestRunner.class)
public class AboutJobTest {
    /**
     * The feed's url in most update tests. It is https, so whether a Download button appears
     * depends only on whether its host is among Cfg.ownHosts().
     */
    static final String APK = "https://127.0.0.1/alvitro.apk";
    /**
     * The server that is running, or null when there is none; serve replaces it and tearDown stops
     * it.
     */
    UpdateFeed feed;

    @After public void tearDown() {
        // Passes nulls to undo whatever a test set through Cfg.setForTest, so the next test starts
        // from Cfg's own values.
        Cfg.setForTest(null, null, null, null, null);
        if (feed != null) feed.stop();
    }

    static View settings(MainActivity a) {
        // Later clicks search from the decor view, so the returned root reaches every button the
        // settings screen adds to the window.
        View root = a.getWindow().getDecorView();
        Screens.click(root, a.getString(R.string.settings));
        return root;
    }

    /**
     * With Cfg's own values, About shows the app name, the tagline and version 1.0 on consecutive
     * lines, and three gift rows but not the phone-number one.
     */
    @Test public void aboutShowsWhatAndWhoWithGiftsOnlyWhenSet() {
        MainActivity a = Screens.start();
        View s = settings(a);
        Screens.click(s, a.getString(R.string.about));
        String shown = Screens.texts(Screens.dialog());
        assertTrue(shown, shown.contains(a.getString(R.string.app_name) + "\n"
                + a.getString(R.string.about_tagline) + "\n1.0\n"));
        assertTrue(shown.contains("Revolut\nPayPal\nWise\n"));
        assertFalse(shown.contains("Swish"));
        assertTrue(shown.contains(a.getString(R.string.contact_email) + " to purchase"));
        Screens.click(Screens.dialog(), "📄  View documentation");
        // The documentation button starts an activity; only the host of its data Uri is checked.
        assertEquals("docs.google.com", shadowOf(a).getNextStartedActivity().getData().getHost());

        // The second and third values are phone numbers in forms Pay accepts (see
        // payNumbersAndLinks). They add two rows ahead of the three shown before.
        Cfg.setForTest(null, "070-123 45 67", "070 123 45 67", null, null);
        Screens.click(s, a.getString(R.string.about));
        assertTrue(Screens.texts(Screens.dialog()).contains("Swish\nVipps\nRevolut"));
    }

    @Test public void termsFromSettingsAndAbout() {
        MainActivity a = Screens.start();
        View s = settings(a);
        // The expected text is the English terms with the contact address filled in. The same text
        // must be reachable from settings and from About's full-text link.
        String terms = String.format(About.TERMS_EN, a.getString(R.string.contact_email));
        Screens.click(s, a.getString(R.string.terms));
        assertEquals(a.getString(R.string.terms), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNotNull(Screens.find(Screens.dialog(), terms));
        Screens.click(s, a.getString(R.string.about));
        Screens.click(Screens.dialog(), "Terms of use (full text)");
        assertNotNull(Screens.find(Screens.dialog(), terms));
    }

    /** The stand-in feed on this machine; our own hosts stay Cfg's hidden value. */
    void serve(long code, String name, String url) throws Exception {
        // Stops the old server first, so only one runs and hits() counts requests to the new one
        // alone.
        if (feed != null) feed.stop();
        feed = UpdateFeed.start(0, code, name, url);
        // The new address becomes Cfg.feed(), so the next status or auto call asks this server.
        Cfg.setForTest(feed.address(), null, null, null, null);
    }

    @Test public void updateButtonSaysWhatTheFeedHolds() throws Exception {
        MainActivity a = Screens.start();
        View s = settings(a);
        // The label followed by versionLine: versionName 1.0 and versionCode 1 of the app under
        // test.
        String button = "Check for updates · 1.0 (1)";
        Screens.click(s, button);
        // Checked without waiting. This fits status when no feed address is set: it toasts at once
        // and starts no thread.
        assertEquals("Could not check for updates.", Screens.toast());

        // No host of ours matches in this build, so no download link is offered.
        serve(2, "1.1", APK);
        // The feed's code 2 is above the installed 1, so show builds the dialog. ownLink returns
        // "", so the message carries no link and no Download button is added.
        Screens.click(s, button);
        AlertDialog d = newer();
        assertEquals("Version 1.1 is available.", shadowOf(d).getMessage());
        assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        d.dismiss();

        // Code 1 equals the installed code, so f.code <= have holds. Because the About button
        // always reports, the toast says the app is up to date.
        serve(1, "1.0", APK);
        Screens.click(s, a.getString(R.string.about));
        Screens.click(Screens.dialog(), "Check for updates");
        await(() -> "You have the latest version.".equals(Screens.toast()));
    }

    @Test public void startChecksAtMostOnceADay() throws Exception {
        // The feed is set before the first start, so the start's automatic check finds a newer
        // version and opens the dialog.
        serve(2, "1.1", APK);
        MainActivity a = Screens.start();
        newer().dismiss();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The sleep and idle give any check the second start might have begun time to reach the
        // server, so a hit count of one proves the day rule skipped it.
        Thread.sleep(300);
        Screens.idle();
        assertEquals(1, feed.hits());
        // The dismissed dialog is still the latest one, so a non-showing latest dialog means the
        // second start opened none.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Moves the stored time back 25 hours, so now - last exceeds DAY and the next start checks
        // again. commit writes synchronously, before the activity is built.
        a.getSharedPreferences(UpdateCheck.PREFS, 0).edit()
                .putLong(UpdateCheck.LAST, System.currentTimeMillis() - 25 * 3600_000L).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        newer();
        assertEquals(2, feed.hits());
    }

    /**
     * Each case serves a different feed, then checks which dialog or toast follows.
     */
    @Test public void updateOutcomes() throws Exception {
        MainActivity a = Screens.start();
        // a link off our own hosts, or not over https, is not offered
        for (String url : new String[]{"https://example.net/x.apk", "http://127.0.0.1/x.apk"}) {
            // An empty versionName makes show fall back to the code, which gives "Version 3 is
            // available." The first url has a host outside ownHosts and the second is not https,
            // so both fail ownLink.
            serve(3, "", url);
            UpdateCheck.status(a);
            AlertDialog d = newer();
            assertEquals("Version 3 is available.", shadowOf(d).getMessage());
            assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
            d.dismiss();
        }
        // up to date: the automatic check says nothing
        serve(1, "1.0", APK);
        UpdateCheck.auto(a);
        // Waiting on the hit count proves the request was made. The sleep and idle let the posted
        // show run before the test checks that it stayed silent, since auto passes always=false.
        await(() -> feed.hits() == 1);
        Thread.sleep(200);
        Screens.idle();
        assertNull(Screens.toast());
        // a wrong address, then a feed that is down: could not check
        String at = feed.address();
        // First a path the server does not answer with 200, so read returns null. Then, after
        // feed.stop at the end of the first round, the real path with no server behind it, so the
        // connection fails and read returns null.
        for (String address : new String[]{at.replace("/feed", "/nothing"), at}) {
            Cfg.setForTest(address, null, null, null, null);
            // Clears earlier toasts, so await only succeeds on a toast from this round.
            ShadowToast.reset();
            UpdateCheck.status(a);
            await(() -> "Could not check for updates.".equals(Screens.toast()));
            feed.stop();
        }
        // Already stopped in the loop, so tearDown must not stop it again.
        feed = null;
    }

    @Test public void payNumbersAndLinks() {
        // Each local and international form normalises to the same digits with the country code
        // and no plus sign.
        for (String n : new String[]{"070-123 45 67", "+46 70 123 45 67", "0046701234567"})
            assertEquals("46701234567", Pay.swishNumber(n));
        // A number with another country code, a number too short, and null all give "".
        assertEquals("", Pay.swishNumber("+47 912 34 567"));
        assertEquals("", Pay.swishNumber("070-12"));
        assertEquals("", Pay.swishNumber(null));
        assertEquals("+46701234567", Pay.vippsNumber("070 123 45 67"));
        assertEquals("", Pay.vippsNumber("12"));
        // The angle brackets and quotes are removed and the text is trimmed. The next line shows
        // the result is cut to 50 characters.
        assertEquals("Tack 3 hej", Pay.cleanMessage(" Tack <3 \"hej\" "));
        assertEquals(50, Pay.cleanMessage("a".repeat(60)).length());
        // The comma and space in the message are percent-encoded. The next case shows that a
        // message left empty after cleaning drops the msg parameter.
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567&msg=Tack%2C%20AlviTro!",
                Pay.swishUrl("0701234567", "Tack, AlviTro!"));
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567", Pay.swishUrl("0701234567", "<>"));
        assertEquals("", Pay.swishUrl("", "Tack"));
        String data = Pay.swishDataUrl("0701234567", "Tack");
        // The data parameter holds JSON with the payee and the message, both not editable. A
        // number that won't normalise gives "".
        assertEquals("{\"version\":1,\"payee\":{\"value\":\"46701234567\",\"editable\":false},"
                + "\"message\":{\"value\":\"Tack\",\"editable\":false}}",
                Uri.parse(data).getQueryParameter("data"));
        assertEquals("", Pay.swishDataUrl("1", "Tack"));
    }

    /** The update dialog, once the check off the main thread has answered. */
    static AlertDialog newer() throws InterruptedException {
        // Waits for a showing dialog titled with the English "Update available", so an About or
        // terms dialog still open cannot satisfy it.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Update available".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds. Each round idles the main looper so
        // runOnUiThread posts run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            Screens.idle();
        }
        // Fails the test if the condition never held within the bound.
        assertTrue(done.getAsBoolean());
    }
}

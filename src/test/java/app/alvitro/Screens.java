package app.alvitro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Test helpers: start the app as a user would, find views by what they show, click them. */
final class Screens {
    private Screens() {}

    /** A fresh start of MainActivity with an empty book and no sync server. */
    static MainActivity start() {
        Store.resetForTest();
        SyncRunner.forTest(RuntimeEnvironment.getApplication(),
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "sync-test.json"));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** As start(), but hands back the controller, for recreation and configuration changes. */
    static org.robolectric.android.controller.ActivityController<MainActivity> launch() {
        Store.resetForTest();
        SyncRunner.forTest(RuntimeEnvironment.getApplication(),
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "sync-test.json"));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The first shown view whose text or description is exactly s, or null. */
    static View find(View v, String s) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return v;
        if (v.getContentDescription() != null && s.equals(v.getContentDescription().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), s);
                if (f != null) return f;
            }
        return null;
    }

    /** Clicks what shows s (or its clickable parent, as a finger would); fails when absent. */
    static void click(View root, String s) {
        View v = find(root, s);
        if (v == null) throw new AssertionError("not shown: " + s + "\n" + texts(root));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static void longClick(View root, String s) {
        View v = find(root, s);
        ViewParent p = v.getParent();
        while (!v.isLongClickable() && p instanceof View) { v = (View) p; p = v.getParent(); }
        v.performLongClick();
        idle();
    }

    /** All shown texts, one a line. */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
    }

    /** The content of the newest dialog that is still showing. */
    static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
    }

    /** Puts the entry in the book and shows the list again, as after a save. */
    static Entry add(MainActivity a, Entry e) {
        Store.add(a, e);
        a.entries.refresh();
        idle();
        return e;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown text field with this hint (editor and search fields have no label of their own). */
    static EditText field(View v, String hint) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText f = field(((ViewGroup) v).getChildAt(i), hint);
            if (f != null) return f;
        }
        return null;
    }
}

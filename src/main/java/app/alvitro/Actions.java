package app.alvitro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.function.Consumer;

/** Turning an entry into a call, an SMS, a route, a page to open or a saved contact.
 *  Nothing is sent here: the app only HANDS THE NUMBER OFF to the phone's own dialler / Messages,
 *  so the user presses send. */
final class Actions {

    // request codes for the contacts flow handled in MainActivity
    static final int REQ_CONTACT = 41;   // "Save to contacts"
    static final int REQ_PICK = 42;      // contact pick for import

    private Actions() {}

    /** Dial the entry's primary number. */
    static Intent dial(Entry e) { return dial(e.number); }

    /** Dial an arbitrary number. The number is handed to the phone's dialler — nothing is sent.
     *  Used to ring a specific number of a multi-number entry. */
    static Intent dial(String number) {
        // ACTION_DIAL only opens the dialler with the number filled in. It places no call and
        // needs no call permission.
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Tools.digits(number)));
    }

    /** Open the messaging app to the primary number with the body prefilled. The user sends it. */
    static Intent sms(Entry e, String body) { return sms(e.number, body); }

    /** Open the messaging app to an arbitrary number with the body prefilled. Nothing is sent. */
    static Intent sms(String number, String body) {
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Tools.digits(number)));
        // The body goes into both extras, so a messaging app that reads either one finds it.
        i.putExtra("sms_body", body);
        i.putExtra(Intent.EXTRA_TEXT, body);
        return i;
    }

    /** Google Maps package; {@link #route(String)} targets it so the address opens as driving
     *  directions in Maps. */
    static final String MAPS_PACKAGE = "com.google.android.apps.maps";

    static Intent route(String address) {
        Intent i = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.google.com/maps/dir/?api=1&travelmode=driving&destination="
                        + Uri.encode(address)));
        // The intent is pinned to Maps. route(Context, Entry, String) clears the package if Maps
        // cannot take it.
        i.setPackage(MAPS_PACKAGE);
        return i;
    }

    /** Show the address on a map (browsing, not routing) via the platform's geo: handler. */
    static Intent map(String address) {
        // geo:0,0 with q= asks the handler to search for the query instead of showing fixed
        // coordinates.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
    }

    /** Build an insert intent that saves the entry as a new contact. [namesWithPeople] is passed on
     *  to how the contact's name is built. */
    static Intent addContact(Entry e, boolean namesWithPeople) {
        Intent i = new Intent(Intent.ACTION_INSERT);
        i.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        i.putExtra(ContactsContract.Intents.Insert.NAME, Tools.contactName(e, namesWithPeople));
        i.putExtra(ContactsContract.Intents.Insert.PHONE, Tools.digits(e.number));
        // The primary number is always saved with the mobile type.
        i.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        String note = Tools.contactNote(e);
        // An empty note is left out, so the contact gets no blank note.
        if (!note.isEmpty()) i.putExtra(ContactsContract.Intents.Insert.NOTES, note);
        // Nickname, website, further numbers and addresses go in as extra data rows.
        ArrayList<ContentValues> data = new ArrayList<>();
        if (!e.people.isEmpty()) {
            ContentValues nick = new ContentValues();
            nick.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
            nick.put(ContactsContract.CommonDataKinds.Nickname.NAME, e.people);
            data.add(nick);
        }
        if (!e.url.isEmpty()) {
            ContentValues web = new ContentValues();
            web.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
            web.put(ContactsContract.CommonDataKinds.Website.URL, e.url);
            data.add(web);
        }
        // Secondary numbers keep their labels as custom phone types.
        for (Item n : e.numbers) {
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, Tools.digits(n.value));
            // TYPE_CUSTOM needs a LABEL. An unlabelled number gets TYPE_OTHER and no label.
            // Addresses below follow the same rule.
            phone.put(ContactsContract.CommonDataKinds.Phone.TYPE, n.label.isEmpty()
                    ? ContactsContract.CommonDataKinds.Phone.TYPE_OTHER
                    : ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
            if (!n.label.isEmpty()) phone.put(ContactsContract.CommonDataKinds.Phone.LABEL, n.label);
            data.add(phone);
        }
        // Every secondary address becomes its own postal address of the contact.
        for (Item addr : e.addresses) {
            ContentValues a = new ContentValues();
            a.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
            a.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, addr.value);
            a.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, addr.label.isEmpty()
                    ? ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER
                    : ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM);
            if (!addr.label.isEmpty()) {
                a.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, addr.label);
            }
            data.add(a);
        }
        // The DATA extra is attached only when at least one extra row was built.
        if (!data.isEmpty()) i.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        // Return to the app once the contact is saved.
        i.putExtra("finishActivityOnSaveCompleted", true);
        return i;
    }

    // --- guarded launches ---------------------------------------------

    /** Call the entry's primary number. */
    static void call(Context c, Entry e) {
        // Usage is recorded only when the launch succeeded. A failure shows the toast and leaves
        // the usage untouched.
        if (launch(c, dial(e)))
            Store.used(c, e.id);
    }

    static void message(Context c, Entry e, String body) {
        if (launch(c, sms(e, body)))
            Store.used(c, e.id);
    }

    static void openLink(Context c, String url) {
        launch(c, link(url));
    }

    static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** Dial/message the PICKED number of a multi-number entry. */
    static void callNumber(Context c, Entry e, String number) {
        if (launch(c, dial(number)))
            Store.used(c, e.id);
    }

    static void messageNumber(Context c, Entry e, String number, String body) {
        if (launch(c, sms(number, body)))
            Store.used(c, e.id);
    }

    /** Navigate to an address with Google Maps driving directions. If Maps can't take it, retry
     *  WITHOUT the package so any handler of the link may, and only toast "no app" if nothing can. */
    static void route(Context c, Entry e, String address) {
        Intent i = route(address);                       // package=Maps, driving
        // The first attempt is silent, so no "no app" toast appears while another app may still
        // take the link.
        if (!tryLaunch(c, i)) {
            // The same intent object is reused, so a NEW_TASK flag added by the first attempt
            // stays on it.
            i.setPackage(null);                          // Maps absent/disabled: let any app handle
            // If both attempts fail, the entry is not recorded as used.
            if (!launch(c, i)) return;
        }
        Store.used(c, e.id);
    }

    static void showOnMap(Context c, Entry e, String address) {
        if (launch(c, map(address)))
            Store.used(c, e.id);
    }

    /** Try to start an activity without any UI; true on success, false if nothing could take it.
     *  The toast lives in {@link #launch}. */
    private static boolean tryLaunch(Context c, Intent i) {
        try {
            // Starting an activity from a non-Activity context requires NEW_TASK. The flag is
            // added to the caller's own intent.
            if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    /** Start an activity without crashing; "no app installed" and a refused call both reach the
     *  user as one friendly toast. */
    static boolean launch(Context c, Intent i) {
        try {
            if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(c, R.string.no_app, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /** Pick a contact; the result goes to [then] via the activity's pick callback. */
    static void pickContact(MainActivity a, Consumer<Importer.Result> then) {
        try {
            // The callback is set before launching so it is in place when the result arrives. It
            // is cleared below, so a failed launch leaves no stale callback.
            a.pickCallback = then;
            a.startActivityForResult(new Intent(Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI), REQ_PICK);
        } catch (ActivityNotFoundException | SecurityException e) {
            a.pickCallback = null;
            Toast.makeText(a, R.string.no_app, Toast.LENGTH_LONG).show();
        }
    }

    /** Hand the entry off to the system contacts screen to insert a new contact and remember
     *  which entry waits for the result. */
    static void contact(MainActivity a, Entry e) {
        try {
            // The entry id is recorded before launching, for the same reason as pickCallback, and
            // cleared if the launch fails.
            a.pendingContact = e.id;
            a.startActivityForResult(addContact(e, Store.namesInContacts(a)), REQ_CONTACT);
            // The entry counts as used as soon as the contacts screen opens, whether or not the
            // user saves the contact.
            Store.used(a, e.id);
        } catch (ActivityNotFoundException | SecurityException ex) {
            a.pendingContact = null;
            Toast.makeText(a, R.string.no_app, Toast.LENGTH_LONG).show();
        }
    }

    /** Put a value on the clipboard, with a short confirmation. */
    static void copy(Context c, String label, String text, int doneRes) {
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService may return null. In that case nothing is copied.
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText(label, text));
        Toast.makeText(c, doneRes, Toast.LENGTH_SHORT).show();
    }
}

package app.alvitro;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.List;

/** Reads a picked contact into an entry: name, nickname, numbers, addresses, website, note. */
final class Importer {

    private Importer() {}

    /** The entry read from the contact; partial when some of its rows could not be read. */
    static final class Result {
        Entry entry;
        boolean partial;
    }

    // DATA1..3 hold value, type and label for phones, addresses and websites alike.
    private static final String[] DATA_COLUMNS = {Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3};

    /** Null when the contact itself can't be read. */
    static Result read(Context c, Uri contactUri) {
        ContentResolver cr = c.getContentResolver();
        String id, display;
        // The pick grants access to this one contact; without a row there is nothing to import.
        try (Cursor k = cr.query(contactUri, new String[]{Contacts._ID, Contacts.DISPLAY_NAME},
                null, null, null)) {
            if (k == null || !k.moveToFirst()) return null;
            id = k.getString(0);
            display = trim(k.getString(1));
        } catch (RuntimeException e) {
            return null;
        }
        if (id == null) return null;

        Result r = new Result();
        Entry e = new Entry();
        r.entry = e;
        List<String> numbers = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        Resources res = c.getResources();
        // The data rows need READ_CONTACTS; what was read before a refusal is kept.
        try (Cursor d = cr.query(Data.CONTENT_URI, DATA_COLUMNS, Data.CONTACT_ID + "=?",
                new String[]{id}, Data.IS_SUPER_PRIMARY + " DESC, " + Data.IS_PRIMARY + " DESC, " + Data._ID)) {
            if (d == null) r.partial = true;
            while (d != null && d.moveToNext()) {
                String mime = d.getString(0), value = trim(d.getString(1));
                if (value.isEmpty() || mime == null) continue;
                switch (mime) {
                    case StructuredName.CONTENT_ITEM_TYPE:
                        if (e.name.isEmpty()) e.name = value;
                        break;
                    case Nickname.CONTENT_ITEM_TYPE:
                        if (e.people.isEmpty()) e.people = value;
                        break;
                    case Phone.CONTENT_ITEM_TYPE:
                        if (e.number.isEmpty()) e.number = value;
                        else if (!numbers.contains(Tools.key(value))) {
                            e.numbers.add(new Item(label(d, res, false), value));
                        }
                        numbers.add(Tools.key(value));
                        break;
                    case StructuredPostal.CONTENT_ITEM_TYPE:
                        // Multi-line addresses become one line, as the editor keeps one a line.
                        e.addresses.add(new Item(label(d, res, true), value.replaceAll("\\s*\\n\\s*", ", ")));
                        break;
                    case Website.CONTENT_ITEM_TYPE:
                        if (e.url.isEmpty()) e.url = Tools.url(value);
                        break;
                    case Note.CONTENT_ITEM_TYPE:
                        notes.add(value);
                        break;
                    default:
                        break;
                }
            }
        } catch (RuntimeException ex) {
            r.partial = true;
        }
        // The first note is the note, any further ones go to the details.
        if (!notes.isEmpty()) e.note = notes.remove(0);
        e.details = String.join("\n", notes);
        if (e.name.isEmpty() && !display.equals(e.people) && Tools.findNumber(display).isEmpty()) {
            e.name = display;
        }
        return r;
    }

    /** The row's own label, else the type's name; unlabelled "other" rows (as Actions saves them) get none. */
    private static String label(Cursor d, Resources res, boolean postal) {
        String own = trim(d.getString(3));
        if (!own.isEmpty()) return own;
        if (d.isNull(2)) return "";
        int type = d.getInt(2);
        if (type == Phone.TYPE_CUSTOM || type == (postal ? StructuredPostal.TYPE_OTHER : Phone.TYPE_OTHER)) return "";
        return String.valueOf(postal ? StructuredPostal.getTypeLabel(res, type, "")
                : Phone.getTypeLabel(res, type, ""));
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}

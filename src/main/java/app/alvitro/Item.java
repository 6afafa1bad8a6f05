package app.alvitro;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A labelled value of an entry: an extra number or an address. */
final class Item {
    final String label;
    final String value;

    Item(String label, String value) {
        this.label = label == null ? "" : label.trim();
        this.value = value == null ? "" : value.trim();
    }

    /** "label: value", or the value alone; Tools.parseItems reads it back. */
    String line() {
        return label.isEmpty() ? value : label + ": " + value;
    }

    @Override public boolean equals(Object o) {
        return o instanceof Item && ((Item) o).label.equals(label) && ((Item) o).value.equals(value);
    }

    @Override public int hashCode() {
        return label.hashCode() * 31 + value.hashCode();
    }

    /** {label,value} objects; a missing array reads as no items. */
    static List<Item> fromJson(JSONArray a) {
        List<Item> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) out.add(new Item(o.optString("label", ""), o.optString("value", "")));
        }
        return out;
    }

    static JSONArray toJson(List<Item> items) throws JSONException {
        JSONArray a = new JSONArray();
        for (Item i : items) a.put(new JSONObject().put("label", i.label).put("value", i.value));
        return a;
    }
}

/*
 * Persists up to five EPG URLs in a private SharedPreferences file, one key per slot, suffixed
 * with the index 0 to 4. getUrls always returns five trimmed entries, with "" for unset slots.
 * setUrls writes the first five list entries and removes the key for any blank, null or missing
 * one.
 */
package at.mylist.player.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

final class EpgStore {
    private static final String PREFS = "mylist_mobile_epg";
    private static final String KEY_PREFIX = "epg_url_";

    private final SharedPreferences prefs;

    EpgStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    List<String> getUrls() {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            urls.add(prefs.getString(KEY_PREFIX + i, "").trim());
        }
        return urls;
    }

    void setUrls(List<String> urls) {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < 5; i++) {
            String value = urls != null && i < urls.size() && urls.get(i) != null ? urls.get(i).trim() : "";
            if (value.isEmpty()) {
                editor.remove(KEY_PREFIX + i);
            } else {
                editor.putString(KEY_PREFIX + i, value);
            }
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getUrls call right after already sees the new values.
        editor.apply();
    }

    int count() {
        int count = 0;
        for (String url : getUrls()) {
            if (!url.isEmpty()) {
                count++;
            }
        }
        return count;
    }
}

/*
 * Records which playlist ids are pinned, as one string set in a private SharedPreferences file.
 * Both methods ignore null or blank ids.
 */
package at.mylist.player.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class PlaylistPinStore {
    private static final String PREFS = "playlist_pins_v1";
    private static final String KEY = "pinned_ids";

    private final SharedPreferences prefs;

    PlaylistPinStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    synchronized boolean isPinned(String playlistId) {
        if (playlistId == null || playlistId.trim().isEmpty()) return false;
        // A missing key yields the empty default, so an id never pinned reports false.
        Set<String> ids = prefs.getStringSet(KEY, Collections.emptySet());
        return ids != null && ids.contains(playlistId);
    }

    synchronized void setPinned(String playlistId, boolean pinned) {
        if (playlistId == null || playlistId.trim().isEmpty()) return;
        // The set from getStringSet must not be modified, so changes go into a new HashSet that is
        // then stored whole.
        Set<String> current = prefs.getStringSet(KEY, Collections.emptySet());
        Set<String> updated = new HashSet<>();
        if (current != null) updated.addAll(current);
        if (pinned) {
            updated.add(playlistId);
        } else {
            updated.remove(playlistId);
        }
        prefs.edit().putStringSet(KEY, updated).apply();
    }
}

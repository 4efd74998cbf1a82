/*
 * Keeps programme lists for at most 20 channel ids in one static map ordered by access, each valid
 * for 15 minutes after it was stored. Every method is synchronized on the class. Lists are copied
 * on put and on get, so the stored list itself is never handed out.
 */
package at.mylist.player.mobile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Small process-local EPG cache. */
final class EpgMemoryCache {
    private static final long TTL_MS = 15L * 60L * 1000L;
    private static final int MAX_CHANNELS = 20;

    private static final class Entry {
        final List<Models.Program> programs;
        final long loadedAt;

        Entry(List<Models.Program> programs, long loadedAt) {
            this.programs = programs;
            this.loadedAt = loadedAt;
        }
    }

    /**
     * The argument true selects access order, so get also moves an entry to the end. The capacity
     * of 21 allows for the limit plus the entry about to be evicted.
     */
    private static final LinkedHashMap<String, Entry> CACHE = new LinkedHashMap<>(MAX_CHANNELS + 1, 0.75f, true);

    private EpgMemoryCache() {}

    /**
     * Returns null for a null or empty id, a miss or an expired entry.
     */
    static synchronized List<Models.Program> get(String channelId) {
        if (channelId == null || channelId.isEmpty()) return null;
        Entry entry = CACHE.get(channelId);
        if (entry == null) return null;
        // Expiry is checked lazily: a stale entry stays in the map until it is read or evicted.
        if (System.currentTimeMillis() - entry.loadedAt > TTL_MS) {
            CACHE.remove(channelId);
            return null;
        }
        return new ArrayList<>(entry.programs);
    }

    static synchronized void put(String channelId, List<Models.Program> programs) {
        if (channelId == null || channelId.isEmpty() || programs == null) return;
        CACHE.put(channelId, new Entry(new ArrayList<>(programs), System.currentTimeMillis()));
        // Access-ordered map: the first entry is the least recently used one.
        while (CACHE.size() > MAX_CHANNELS) {
            Map.Entry<String, Entry> eldest = CACHE.entrySet().iterator().next();
            CACHE.remove(eldest.getKey());
        }
    }

    static synchronized void remove(String channelId) {
        if (channelId != null) CACHE.remove(channelId);
    }

    static synchronized void clear() {
        CACHE.clear();
    }
}

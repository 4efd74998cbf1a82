/*
 * Remembers per-movie playback positions so a movie can be resumed, stored as one JSON array under
 * its own key in the shared Videoteka preferences file. save drops positions too early to matter
 * and removes entries that are near the end. Otherwise it replaces any entry with the same id,
 * stamps the new one with the current time and keeps at most 30. list rereads and filters the
 * array on every call and sorts it newest first; getPosition and remove both start from list.
 */
package at.mylist.player.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class VideotekaProgressStore {
    static final String PREFS = "mylist_mobile_videoteka";
    private static final String KEY = "continue_movies_v1";
    private static final int MAX_ITEMS = 30;
    /**
     * Positions under 3 s are neither saved nor returned, so getPosition reports 0 for them.
     */
    static final long MIN_RESUME_MS = 3000L;

    /**
     * One resume record; durationMs 0 means the length was unknown, and updatedAt is the
     * wall-clock save time that list sorts by.
     */
    static final class Entry {
        final VideotekaClient.Movie movie;
        final long positionMs;
        final long durationMs;
        final long updatedAt;

        Entry(VideotekaClient.Movie movie, long positionMs, long durationMs, long updatedAt) {
            this.movie = movie;
            this.positionMs = positionMs;
            this.durationMs = durationMs;
            this.updatedAt = updatedAt;
        }
    }

    private VideotekaProgressStore() {}

    /**
     * Negative stored positions become 0 and therefore fall below MIN_RESUME_MS and are dropped.
     */
    static List<Entry> list(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = prefs.getString(KEY, "[]");
        List<Entry> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(raw == null ? "[]" : raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                String id = item.optString("id", "");
                if (id.isEmpty()) continue;
                VideotekaClient.Movie movie = new VideotekaClient.Movie(
                        id,
                        item.optString("title", I18n.tr("Без названия")),
                        item.optString("year", ""),
                        item.optString("country", ""),
                        item.optString("genre", ""),
                        item.optString("category", ""),
                        item.optString("rating", ""),
                        item.optString("poster", ""),
                        item.optInt("views", 0)
                );
                long position = Math.max(0L, item.optLong("position_ms", 0L));
                long duration = Math.max(0L, item.optLong("duration_ms", 0L));
                // A missing timestamp reads as 0, which places the entry last after sorting.
                long updated = item.optLong("updated_at", 0L);
                if (position >= MIN_RESUME_MS) {
                    result.add(new Entry(movie, position, duration, updated));
                }
            }
        } catch (Exception ignored) {
        }
        // Newest first; Collections.sort is stable, so entries with equal timestamps keep their
        // stored order.
        Collections.sort(result, new Comparator<Entry>() {
            @Override
            public int compare(Entry left, Entry right) {
                return Long.compare(right.updatedAt, left.updatedAt);
            }
        });
        return result;
    }

    /**
     * Rereads and parses the whole stored list on every call; returns 0 for an empty id or when no
     * entry exists.
     */
    static long getPosition(Context context, String movieId) {
        if (movieId == null || movieId.isEmpty()) return 0L;
        for (Entry entry : list(context)) {
            if (movieId.equals(entry.movie.id)) {
                return entry.positionMs;
            }
        }
        return 0L;
    }

    /**
     * With a 100-minute duration (6,000,000 ms) the 95% mark is 5,700,000 and the 2-minute mark is
     * 5,880,000, so any position from 5,700,000 on is removed; for 20 minutes (1,200,000) the
     * 2-minute rule wins at 1,080,000.
     */
    static void save(Context context, VideotekaClient.Movie movie, long positionMs, long durationMs) {
        if (movie == null || movie.id == null || movie.id.isEmpty()) return;
        if (positionMs < MIN_RESUME_MS) return;
        // Near the end counts as watched: drop the resume entry instead of saving it.
        if (durationMs > 0L && (positionMs >= durationMs * 0.95 || durationMs - positionMs <= 120000L)) {
            remove(context, movie.id);
            return;
        }
        List<Entry> current = list(context);
        for (int i = current.size() - 1; i >= 0; i--) {
            if (movie.id.equals(current.get(i).movie.id)) {
                current.remove(i);
            }
        }
        // The new entry goes to the front with the current time, so it sorts first on the next
        // list call.
        current.add(0, new Entry(movie, positionMs, durationMs, System.currentTimeMillis()));
        while (current.size() > MAX_ITEMS) {
            current.remove(current.size() - 1);
        }
        write(context, current);
    }

    /**
     * Always rewrites the stored array, even when no entry matched, which also drops entries that
     * list filtered out.
     */
    static void remove(Context context, String movieId) {
        if (movieId == null || movieId.isEmpty()) return;
        List<Entry> current = list(context);
        for (int i = current.size() - 1; i >= 0; i--) {
            if (movieId.equals(current.get(i).movie.id)) {
                current.remove(i);
            }
        }
        write(context, current);
    }

    /**
     * Writes every Movie field plus position, duration and timestamp; an exception stops the loop
     * and the entries added so far are still stored.
     */
    private static void write(Context context, List<Entry> entries) {
        JSONArray array = new JSONArray();
        try {
            for (Entry entry : entries) {
                VideotekaClient.Movie movie = entry.movie;
                JSONObject item = new JSONObject();
                item.put("id", movie.id);
                item.put("title", movie.title);
                item.put("year", movie.year);
                item.put("country", movie.country);
                item.put("genre", movie.genre);
                item.put("category", movie.category);
                item.put("rating", movie.rating);
                item.put("poster", movie.poster);
                item.put("views", movie.views);
                item.put("position_ms", entry.positionMs);
                item.put("duration_ms", entry.durationMs);
                item.put("updated_at", entry.updatedAt);
                array.put(item);
            }
        } catch (Exception ignored) {
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY, array.toString())
                .apply();
    }
}

/*
 * Keeps a short list of recently opened movies as one JSON array string in SharedPreferences,
 * newest first. add reads the stored list through list, removes any entry with the same id, puts
 * the movie in front, trims to the cap and writes the whole array back. It uses the same
 * preferences file as the progress store but its own key.
 */
package at.mylist.player.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class VideotekaHistoryStore {
    /**
     * Same file name as VideotekaProgressStore.PREFS; the two stores stay apart only by their
     * keys.
     */
    private static final String PREFS = "mylist_mobile_videoteka";
    private static final String KEY = "recent_movies_v1";
    private static final int MAX_ITEMS = 10;

    private VideotekaHistoryStore() {}

    /**
     * Returns entries in stored order; unparsable JSON yields an empty list, and entries that are
     * not objects or have no id are skipped.
     */
    static List<VideotekaClient.Movie> list(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = prefs.getString(KEY, "[]");
        List<VideotekaClient.Movie> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(raw == null ? "[]" : raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String id = item.optString("id", "");
                if (id.isEmpty()) {
                    continue;
                }
                result.add(new VideotekaClient.Movie(
                        id,
                        item.optString("title", I18n.tr("Без названия")),
                        item.optString("year", ""),
                        item.optString("country", ""),
                        item.optString("genre", ""),
                        item.optString("category", ""),
                        item.optString("rating", ""),
                        item.optString("poster", ""),
                        item.optInt("views", 0)
                ));
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Example: stored [A, B, C], adding B removes the old B and gives [B, A, C]; an eleventh
     * distinct movie pushes out the last one.
     */
    static void add(Context context, VideotekaClient.Movie movie) {
        if (movie == null || movie.id == null || movie.id.isEmpty()) {
            return;
        }
        List<VideotekaClient.Movie> current = list(context);
        // Walks backwards so removing an element does not shift the indices still to be checked.
        for (int i = current.size() - 1; i >= 0; i--) {
            if (movie.id.equals(current.get(i).id)) {
                current.remove(i);
            }
        }
        current.add(0, movie);
        while (current.size() > MAX_ITEMS) {
            current.remove(current.size() - 1);
        }
        write(context, current);
    }

    /**
     * An exception while building the array stops serialization, and whatever entries were added
     * so far are still stored; apply writes the preferences asynchronously.
     */
    private static void write(Context context, List<VideotekaClient.Movie> movies) {
        JSONArray array = new JSONArray();
        try {
            for (VideotekaClient.Movie movie : movies) {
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

/*
 * Recognises one fixed built-in playlist source by its URL or label, keeps a flag for whether it
 * is switched on, and can search that source's M3U text for a single live stream. The flag lives
 * in its own private SharedPreferences file under one boolean key and defaults to on. matches
 * compares a playlist's URL with URL exactly, ignoring case and surrounding spaces, while
 * matchesUrl also accepts either base address followed by any query string. findUniqueLiveUrl
 * downloads URL and pairs each #EXTINF line with the next non-comment line after it.
 */
package at.mylist.player.mobile;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Built-in playlist row; both the php and the m3u route are recognised. */
final class BuiltInPlaylist {
    static final String LABEL = "StreamHub Smart";

    private static final String PREFS = "mylist_builtin_playlist_v1";
    private static final String KEY_ENABLED = "enabled";
    // Each address is a setting (a system property) with the given address as default.
    private static final String BASE_PHP = System.getProperty("mylist.builtin.php", "https://www.streamhub.example/smart_playlist/playlist.php");
    private static final String BASE_M3U = System.getProperty("mylist.builtin.m3u", "https://www.streamhub.example/smart_playlist/playlist.m3u");
    static final String URL = BASE_M3U + "?token=YOUR_PLAYLIST_TOKEN";

    private BuiltInPlaylist() {
    }

    /**
     * A null context reports enabled, which is the same answer as the default when nothing has
     * been stored yet.
     */
    static boolean isEnabled(Context context) {
        if (context == null) return true;
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_ENABLED, true);
    }

    /**
     * A null context makes this a no-op, and the write goes through apply(), so it is not
     * committed synchronously.
     */
    static void setEnabled(Context context, boolean enabled) {
        if (context == null) return;
        context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    static boolean matches(Models.CabinetPlaylist playlist) {
        return playlist != null && matchesSystemUrl(playlist.url);
    }

    private static boolean matchesSystemUrl(String url) {
        return url != null && URL.equalsIgnoreCase(url.trim());
    }

    /**
     * Example: the base m3u address with any ?token=... suffix drops the query and equals
     * BASE_M3U, but any other path on the same host does not match.
     */
    static boolean matchesUrl(String url) {
        if (url == null) return false;
        String normalized = url.trim();
        if (URL.equalsIgnoreCase(normalized)) return true;
        int query = normalized.indexOf('?');
        String withoutQuery = query >= 0 ? normalized.substring(0, query) : normalized;
        return BASE_PHP.equalsIgnoreCase(withoutQuery)
                || BASE_M3U.equalsIgnoreCase(withoutQuery);
    }

    static boolean matchesLabel(String label) {
        return label != null && LABEL.equalsIgnoreCase(label.trim());
    }

    /** Resolves the single live URL whose EXTINF name and group-title match; null if none or several. */
    static String findUniqueLiveUrl(String name, String category) {
        if (name == null || name.isEmpty() || category == null || category.isEmpty()) return null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(URL).openConnection();
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(15_000);
            conn.setRequestProperty("Accept", "audio/x-mpegurl,application/vnd.apple.mpegurl,*/*");
            if (conn.getResponseCode() != 200) return null;
            // group-title must start the line or follow whitespace, so an attribute such as
            // xgroup-title is not picked up.
            Pattern group = Pattern.compile("(?:^|\\s)group-title=\"([^\"]*)\"");
            String found = null;
            int count = 0;
            long bytes = 0;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                // pending is set only by an #EXTINF line whose text after the last comma and whose
                // group-title both equal the arguments exactly. The next non-comment line is then
                // taken as that entry's URL.
                String line; boolean pending = false;
                while ((line = reader.readLine()) != null) {
                    bytes += line.length();
                    // Reading stops with null once the running total of line lengths passes
                    // 8,000,000 characters.
                    if (bytes > 8_000_000) return null;
                    if (line.startsWith("#EXTINF:")) {
                        Matcher matcher = group.matcher(line);
                        String lineCategory = matcher.find() ? matcher.group(1) : "";
                        int comma = line.lastIndexOf(',');
                        String lineName = comma >= 0 ? line.substring(comma + 1).trim() : "";
                        pending = name.equals(lineName) && category.equals(lineCategory);
                    } else if (!line.isEmpty() && line.charAt(0) != '#' && pending) {
                        line = line.trim();
                        // A candidate that is not a single http or https URL without spaces or '|'
                        // fails the whole search. A second match also fails it: with two matching
                        // entries count reaches 2 and null is returned.
                        if (!line.matches("(?i)^https?://[^\\s|]+$") || ++count > 1) return null;
                        found = line;
                        pending = false;
                    }
                }
            }
            return count == 1 ? found : null;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

}

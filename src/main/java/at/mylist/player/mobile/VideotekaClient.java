/*
 * Queries the Videoteka JSON API for pages of movies and builds playback links for single movies.
 * list assembles the query string and hands it to getJson, which performs one GET, checks the
 * status and parses the body that read collects. It then turns the items array into Movie objects
 * and wraps them in a Page with the server's paging counters. The class keeps no mutable state,
 * and each request opens and closes its own connection.
 */
package at.mylist.player.mobile;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class VideotekaClient {
    // Each address is a setting (a system property) with the given address as default.
    static final String API = System.getProperty("mylist.videoteka.api", "https://www.player-site.example/videoteka/app/api.php");
    static final String WATCH = System.getProperty("mylist.videoteka.watch", "https://www.player-site.example/videoteka/app/watch.php?id=");
    private static final String UA = "MyListPlayer-AndroidMobile/0.3.22";

    /**
     * Immutable movie record filled from API or stored JSON; every field except views is kept as a
     * string, and the history and progress stores rebuild and serialize it under the same keys.
     */
    static final class Movie {
        final String id;
        final String title;
        final String year;
        final String country;
        final String genre;
        final String category;
        final String rating;
        final String poster;
        final int views;

        Movie(String id, String title, String year, String country, String genre,
              String category, String rating, String poster, int views) {
            this.id = id;
            this.title = title;
            this.year = year;
            this.country = country;
            this.genre = genre;
            this.category = category;
            this.rating = rating;
            this.poster = poster;
            this.views = views;
        }
    }

    /**
     * One result page together with the server-reported page number, page count and total item
     * count.
     */
    static final class Page {
        final List<Movie> items;
        final int page;
        final int pages;
        final int total;

        Page(List<Movie> items, int page, int pages, int total) {
            this.items = items;
            this.page = page;
            this.pages = pages;
            this.total = total;
        }
    }

    /**
     * Null or empty category, sort and search are left out of the query rather than sent as empty
     * parameters; every added value is URL-encoded first.
     */
    Page list(String category, String sort, String search, int page, int limit) throws Exception {
        String url = API + "?action=list";
        if (category != null && !category.isEmpty()) {
            url += "&category=" + enc(category);
        }
        if (sort != null && !sort.isEmpty()) {
            url += "&sort=" + enc(sort);
        }
        if (search != null && !search.isEmpty()) {
            url += "&q=" + enc(search);
        }
        // page is raised to at least 1 and limit is clamped into 12..60, so limit 100 becomes 60,
        // limit 5 becomes 12 and page 0 becomes 1.
        url += "&page=" + Math.max(1, page) + "&limit=" + Math.max(12, Math.min(60, limit));

        JSONObject root = getJson(url);
        // A missing "ok" flag counts as failure; the server's "error" text is preferred over the
        // built-in message.
        if (!root.optBoolean("ok", false)) {
            throw new Exception(I18n.dynamic(root.optString("error", I18n.tr("Видеотека не загрузилась."))));
        }

        List<Movie> items = new ArrayList<>();
        JSONArray array = root.optJSONArray("items");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    String id = item.optString("id", "");
                    // Items without an id are dropped, since the id is what watchUrl, and the
                    // stores' de-duplication, rely on.
                    if (!id.isEmpty()) {
                        items.add(new Movie(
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
                }
            }
        }
        // Missing counters fall back to the caller's page argument, a single page, and the number
        // of parsed items as the total.
        return new Page(
                items,
                root.optInt("page", page),
                root.optInt("pages", 1),
                root.optInt("total", items.size())
        );
    }

    /**
     * If encoding throws for any reason, the id is appended unencoded instead of failing.
     */
    static String watchUrl(String movieId) {
        try {
            return WATCH + URLEncoder.encode(movieId, "UTF-8");
        } catch (Exception ignored) {
            return WATCH + movieId;
        }
    }

    /**
     * Uses a 15 s connect and 30 s read timeout; a status outside 2xx throws with the code only
     * after the body has been read.
     */
    private JSONObject getJson(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", UA);
        int code = conn.getResponseCode();
        // For 4xx/5xx the body comes from the error stream, which can be null; read returns an
        // empty string in that case.
        String body = read(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
        conn.disconnect();
        if (code < 200 || code >= 300) {
            throw new Exception(I18n.dynamic("Сервер Видеотеки вернул HTTP " + code + "."));
        }
        // Throws when the body is not a JSON object, for example an empty error body.
        return new JSONObject(body);
    }

    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Joins lines with '\n', so CRLF becomes LF and a trailing newline is always added to
     * non-empty input.
     */
    private static String read(InputStream input) throws Exception {
        if (input == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
        }
        return out.toString();
    }
}

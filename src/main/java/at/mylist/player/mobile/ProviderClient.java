/*
 * Loads a provider account into channels. An M3U account's server is an http(s) link; each
 * #EXTINF entry's tvg-id, tvg-name, tvg-logo, group-title and catchup-days attributes are read,
 * and the header's url-tvg / x-tvg-url becomes each channel's EPG source. An Xtream account is
 * read through player_api.php: the user check, the live categories and the live streams, whose
 * ids get the "xtream:" prefix and whose address is server/live/user/password/id.ts.
 */
package at.mylist.player.mobile;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProviderClient {
    private static final String UA = "MyListPlayer-AndroidMobile/0.3.22";
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern XTREAM_URL = Pattern.compile("^(https?://.+?)/live/([^/]+)/([^/]+)/(\\d+)\\.[^/?]+", Pattern.CASE_INSENSITIVE);

    List<Models.Channel> load(ProviderStore.Account account) throws Exception {
        if ("XTREAM".equals(account.type)) return loadXtream(account);
        String source = account.server == null ? "" : account.server.trim();
        if (!source.matches("(?i)^https?://.*")) throw new Exception(I18n.tr("URL должен начинаться с http:// или https://"));
        String text;
        try {
            text = fetch(source);
        } catch (IOException e) {
            throw new Exception(I18n.tr("Не удалось загрузить плейлист."));
        }
        List<Models.Channel> channels = parseM3u(text);
        if (channels.isEmpty()) throw new Exception(I18n.tr("В плейлисте нет каналов."));
        return channels;
    }

    static List<Models.Channel> parseM3u(String text) {
        List<Models.Channel> out = new ArrayList<>();
        String epg = "";
        Map<String, String> info = null;
        String name = "";
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("#EXTM3U")) {
                Map<String, String> header = attributes(line);
                epg = header.containsKey("url-tvg") ? header.get("url-tvg") : header.getOrDefault("x-tvg-url", "");
            } else if (line.startsWith("#EXTINF")) {
                info = attributes(line);
                int comma = line.lastIndexOf(',');
                name = comma < 0 ? "" : line.substring(comma + 1).trim();
            } else if (!line.isEmpty() && !line.startsWith("#") && info != null) {
                String title = name.isEmpty() ? info.getOrDefault("tvg-name", line) : name;
                int days = 0;
                try { days = Integer.parseInt(info.getOrDefault("catchup-days", "0").trim()); } catch (NumberFormatException ignored) {}
                out.add(new Models.Channel(line, title, info.getOrDefault("group-title", ""), info.getOrDefault("tvg-logo", ""),
                        days, line, info.getOrDefault("tvg-id", ""), info.getOrDefault("tvg-name", ""), epg));
                info = null;
            }
        }
        return out;
    }

    private static Map<String, String> attributes(String line) {
        Map<String, String> out = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(line);
        while (matcher.find()) out.put(matcher.group(1).toLowerCase(Locale.ROOT), matcher.group(2).trim());
        return out;
    }

    private List<Models.Channel> loadXtream(ProviderStore.Account account) throws Exception {
        String api = playerApi(account.server, account.user, account.password);
        JSONObject user;
        try {
            user = new JSONObject(fetch(api)).getJSONObject("user_info");
        } catch (JSONException e) {
            throw new Exception(I18n.tr("Поддерживается только Xtream Codes."));
        }
        if (user.optInt("auth", 0) != 1) throw new Exception(I18n.tr("Xtream: неверный логин, пароль или аккаунт не активен."));
        Map<String, String> groups = new HashMap<>();
        JSONArray categories = new JSONArray(fetch(api + "&action=get_live_categories"));
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            groups.put(c.optString("category_id"), c.optString("category_name"));
        }
        String base = server(account.server) + "/live/" + URLEncoder.encode(account.user, "UTF-8") + "/" + URLEncoder.encode(account.password, "UTF-8") + "/";
        String epg = xtreamEpgUrl(account);
        List<Models.Channel> out = new ArrayList<>();
        JSONArray streams = new JSONArray(fetch(api + "&action=get_live_streams"));
        for (int i = 0; i < streams.length(); i++) {
            JSONObject s = streams.getJSONObject(i);
            String id = s.optString("stream_id");
            int days = s.optInt("tv_archive", 0) == 1 ? s.optInt("tv_archive_duration", 0) : 0;
            out.add(new Models.Channel("xtream:" + id, s.optString("name"), groups.getOrDefault(s.optString("category_id"), ""),
                    s.optString("stream_icon"), days, base + id + ".ts", s.optString("epg_channel_id"), s.optString("name"), epg));
        }
        return out;
    }

    String xtreamEpgUrl(ProviderStore.Account account) throws Exception {
        return server(account.server) + "/xmltv.php?username=" + URLEncoder.encode(account.user, "UTF-8")
                + "&password=" + URLEncoder.encode(account.password, "UTF-8");
    }

    /**
     * The short EPG of one Xtream channel; the account comes from the channel's own address.
     * Titles arrive Base64-encoded, as the Xtream API sends them.
     */
    List<Models.Program> loadXtreamEpg(Models.Channel channel) throws Exception {
        Matcher m = XTREAM_URL.matcher(channel.directUrl);
        if (!m.find()) throw new Exception(I18n.tr("EPG не загрузился."));
        String api = playerApi(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"), URLDecoder.decode(m.group(3), "UTF-8"));
        JSONArray listings = new JSONObject(fetch(api + "&action=get_short_epg&stream_id=" + m.group(4))).optJSONArray("epg_listings");
        List<Models.Program> out = new ArrayList<>();
        for (int i = 0; listings != null && i < listings.length(); i++) {
            JSONObject item = listings.getJSONObject(i);
            String title = item.optString("title");
            try { title = new String(Base64.decode(title, Base64.DEFAULT), StandardCharsets.UTF_8); } catch (IllegalArgumentException ignored) {}
            out.add(new Models.Program(item.optLong("start_timestamp"), item.optLong("stop_timestamp"), title));
        }
        return out;
    }

    Models.NowNext loadXtreamNowNext(Models.Channel channel) throws Exception {
        return nowNext(loadXtreamEpg(channel));
    }

    /** The programme running now and the earliest one after it; null where there is none. */
    static Models.NowNext nowNext(List<Models.Program> programs) {
        long now = System.currentTimeMillis() / 1000L;
        Models.Program current = null;
        Models.Program next = null;
        for (Models.Program program : programs == null ? new ArrayList<Models.Program>() : programs) {
            if (program.start <= now && program.stop > now) current = program;
            else if (program.start > now && (next == null || program.start < next.start)) next = program;
        }
        return new Models.NowNext(current, next);
    }

    private static String server(String server) {
        String value = server == null ? "" : server.trim();
        if (!value.matches("(?i)^https?://.*")) value = "http://" + value;
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
    }

    private static String playerApi(String server, String user, String password) throws Exception {
        return server(server) + "/player_api.php?username=" + URLEncoder.encode(user, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8");
    }

    static String fetch(String url) throws Exception {
        URLConnection conn = new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("User-Agent", UA);
        if (conn instanceof HttpURLConnection && ((HttpURLConnection) conn).getResponseCode() >= 400) {
            throw new Exception(I18n.dynamic("Сервер вернул HTTP " + ((HttpURLConnection) conn).getResponseCode() + "."));
        }
        return read(conn.getInputStream());
    }

    /** The whole stream as UTF-8 text; a null stream reads as "". */
    static String read(InputStream input) throws Exception {
        if (input == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = input) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}

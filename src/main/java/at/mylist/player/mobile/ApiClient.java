/*
 * Client of the app's own account server. Every call is one form POST to BASE + "/" + action that
 * carries the device id and, once signed in, the session cookie as "sid"; the answer is a JSON
 * object whose "ok" flag is true, or false with the server's "error" text, which is thrown.
 * Sign-in answers carry the cookie, the playlist label and the channel list as AuthResult.
 */
package at.mylist.player.mobile;

import android.text.TextUtils;
import android.util.Base64;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ApiClient {
    // The server's address is a setting (a system property) with the given address as default.
    static final String BASE = System.getProperty("mylist.api", "https://www.player-site.example/account");
    private static final String UA = "MyListPlayer-AndroidMobile/0.3.22";
    private static volatile String deviceId = "";

    /**
     * A live channel's address with its media type ("hls", "dash", "progressive" or "auto") and
     * the request headers that the player sends with it.
     */
    static final class LiveStream {
        final String url;
        final String type;
        final Map<String, String> headers;

        LiveStream(String url, String type, Map<String, String> headers) {
            this.url = url;
            this.type = type;
            this.headers = headers;
        }
    }

    static void setDeviceId(String id) { deviceId = id == null ? "" : id; }

    Models.AuthResult loginAndLoad(String token) throws Exception { return auth(post("login", "", "token", token)); }

    Models.AuthResult loginRustvAndLoad(String token) throws Exception { return auth(post("login_rustv", "", "token", token)); }

    Models.AuthResult loginSiteAndLoad(String login, String password) throws Exception {
        return auth(post("login_site", "", "login", login, "password", password));
    }

    Models.AuthResult registerSiteAndLoad(String name, String login, String password) throws Exception {
        return auth(post("register", "", "name", name, "login", login, "password", password));
    }

    Models.AuthResult restoreSession(String cookie) throws Exception { return auth(post("session", cookie)); }

    Models.AuthResult loadChannels(String cookie) throws Exception { return auth(post("channels", cookie)); }

    Models.AuthResult openPlaylist(String cookie, String id) throws Exception { return auth(post("open_playlist", cookie, "id", id)); }

    Models.CabinetStatus cabinetStatus(String cookie) throws Exception {
        JSONObject root = post("cabinet", cookie);
        List<Models.CabinetPlaylist> playlists = new ArrayList<>();
        JSONArray array = root.optJSONArray("playlists");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject p = array.getJSONObject(i);
            playlists.add(new Models.CabinetPlaylist(p.optString("id"), p.optString("label"), p.optString("url"),
                    p.optInt("channels"), p.optBoolean("current"), p.optString("type", "M3U"), p.optBoolean("local"),
                    p.optLong("added_at"), p.optString("source_token"), p.optString("managed_by"),
                    p.optString("subscription_start"), p.optString("subscription_end")));
        }
        return new Models.CabinetStatus(root.optBoolean("created"), root.optInt("limit", 20), root.optString("login"),
                root.optBoolean("has_password"), root.optString("current_id"), root.optString("current_label"),
                root.optBoolean("current_saved"), playlists);
    }

    void createCabinet(String cookie) throws Exception { post("create_cabinet", cookie); }

    void saveCurrent(String cookie) throws Exception { post("save_current", cookie); }

    void addPlaylist(String cookie, String label, String url) throws Exception { post("add_playlist", cookie, "label", label, "url", url); }

    void addPlaylistToken(String cookie, String label, String token) throws Exception {
        post("add_playlist_token", cookie, "label", label, "token", token);
    }

    void uploadPlaylistFile(String cookie, String label, String fileName, byte[] bytes) throws Exception {
        post("upload_playlist", cookie, "label", label, "file_name", fileName, "content", Base64.encodeToString(bytes, Base64.NO_WRAP));
    }

    void renamePlaylist(String cookie, String id, String name) throws Exception { post("rename_playlist", cookie, "id", id, "name", name); }

    void removePlaylist(String cookie, String id) throws Exception { post("remove_playlist", cookie, "id", id); }

    void setCredentials(String cookie, String login, String password) throws Exception {
        post("set_credentials", cookie, "login", login, "password", password);
    }

    Models.TokenInfo tokenInfo(String token) throws Exception {
        JSONObject root = post("token_info", "", "token", token);
        return new Models.TokenInfo(root.optString("token", token), root.optString("managed_by"),
                root.optString("subscription_start"), root.optString("subscription_end"));
    }

    List<Models.Program> loadEpg(String cookie, Models.Channel channel, List<String> urls) throws Exception {
        JSONArray array = post("epg", cookie, epgQuery(channel, urls)).optJSONArray("programs");
        List<Models.Program> programs = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) programs.add(program(array.getJSONObject(i)));
        return programs;
    }

    Models.NowNext loadNowNext(String cookie, Models.Channel channel, List<String> urls) throws Exception {
        JSONObject root = post("now_next", cookie, epgQuery(channel, urls));
        return new Models.NowNext(program(root.optJSONObject("now")), program(root.optJSONObject("next")));
    }

    void registerEpgSources(String cookie, List<String> urls) throws Exception { post("epg_sources", cookie, "urls", join(urls)); }

    void requestEpgRefresh(String cookie, List<String> urls) throws Exception { post("epg_refresh", cookie, "urls", join(urls)); }

    LiveStream resolveLiveStream(String cookie, String channelId, String profile) throws Exception {
        JSONObject root = post("live_stream", cookie, "channel", channelId, "profile", profile);
        Map<String, String> headers = new HashMap<>();
        JSONObject h = root.optJSONObject("headers");
        if (h != null) {
            for (Iterator<String> keys = h.keys(); keys.hasNext(); ) {
                String key = keys.next();
                headers.put(key, h.optString(key));
            }
        }
        return new LiveStream(root.getString("url"), root.optString("type", "auto"), Collections.unmodifiableMap(headers));
    }

    String resolveStreamUrl(String cookie, String channelId, long start, long stop, String profile) throws Exception {
        return post("stream", cookie, "channel", channelId, "start", String.valueOf(start),
                "stop", String.valueOf(stop), "profile", profile).getString("url");
    }

    private static String[] epgQuery(Models.Channel channel, List<String> urls) {
        return new String[] {"channel", channel.id, "tvg_id", channel.tvgId, "tvg_name", channel.tvgName,
                "epg", channel.epgSource, "urls", join(urls)};
    }

    private static String join(List<String> urls) { return urls == null ? "" : TextUtils.join("\n", urls); }

    private static Models.Program program(JSONObject item) {
        return item == null ? null : new Models.Program(item.optLong("start"), item.optLong("stop"), item.optString("title"));
    }

    private static Models.AuthResult auth(JSONObject root) throws Exception {
        List<Models.Channel> channels = new ArrayList<>();
        JSONArray array = root.optJSONArray("channels");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject c = array.getJSONObject(i);
            channels.add(new Models.Channel(c.optString("id"), c.optString("name"), c.optString("group"), c.optString("logo"),
                    c.optInt("rec_days"), c.optString("url"), c.optString("tvg_id"), c.optString("tvg_name"), c.optString("epg")));
        }
        return new Models.AuthResult(root.getString("cookie"), root.optString("label"), channels);
    }

    private static JSONObject post(String action, String cookie, String... pairs) throws Exception {
        StringBuilder form = new StringBuilder("device=").append(URLEncoder.encode(deviceId, "UTF-8"))
                .append("&sid=").append(URLEncoder.encode(cookie == null ? "" : cookie, "UTF-8"));
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            form.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE + "/" + action).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        conn.setRequestProperty("User-Agent", UA);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = conn.getResponseCode();
        String body = ProviderClient.read(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
        conn.disconnect();
        JSONObject root;
        try {
            root = new JSONObject(body);
        } catch (Exception e) {
            throw new Exception(code < 400 ? I18n.tr("Сервер вернул неверный ответ.") : I18n.dynamic("Сервер вернул HTTP " + code + "."));
        }
        if (!root.optBoolean("ok", false)) throw new Exception(root.optString("error", "HTTP " + code));
        return root;
    }
}

/*
 * Keeps each Xtream account's full XMLTV guide (xmltv.php) on disk and in memory, keyed by the
 * channels' tvg-id (the streams' epg_channel_id), and the last now/next snapshot per account as a
 * JSON file, so a restart shows the rows' programme line before the network answers. A guide is
 * downloaded again when it is older than GUIDE_MAX_AGE_MS or after invalidate().
 */
package at.mylist.player.mobile;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

final class XtreamEpgCache {
    private static final long GUIDE_MAX_AGE_MS = 6L * 60L * 60L * 1000L;

    private final File dir;
    private final ProviderClient client = new ProviderClient();
    private final Map<String, Map<String, List<Models.Program>>> guides = new HashMap<>();

    XtreamEpgCache(Context context) {
        dir = new File(context.getCacheDir(), "mylist_xtream_epg_v1");
    }

    /** The channel's programmes from the account's guide; empty when the guide has none for it. */
    List<Models.Program> loadPrograms(ProviderStore.Account account, Models.Channel channel) throws Exception {
        List<Models.Program> programs = guide(account).get(channel.tvgId);
        return programs == null ? new ArrayList<>() : programs;
    }

    /**
     * Now/next for a batch of rows: from the guide when it is already loaded, else from each
     * channel's short EPG, which is one small request instead of the whole guide.
     */
    Map<String, Models.NowNext> loadNowNextFast(ProviderStore.Account account, List<Models.Channel> channels) throws Exception {
        Map<String, List<Models.Program>> loaded;
        synchronized (guides) {
            loaded = guides.get(account.id);
        }
        Map<String, Models.NowNext> out = new HashMap<>();
        for (Models.Channel channel : channels) {
            out.put(channel.id, loaded != null ? ProviderClient.nowNext(loaded.get(channel.tvgId)) : client.loadXtreamNowNext(channel));
        }
        return out;
    }

    /** The snapshot that warmNowNext saved last for this account; empty when there is none. */
    Map<String, Models.NowNext> loadSavedNowNext(ProviderStore.Account account) {
        Map<String, Models.NowNext> out = new HashMap<>();
        try {
            JSONObject root = new JSONObject(ProviderClient.read(new FileInputStream(file(account, ".now.json"))));
            for (Iterator<String> keys = root.keys(); keys.hasNext(); ) {
                String id = keys.next();
                JSONObject pair = root.getJSONObject(id);
                out.put(id, new Models.NowNext(program(pair.optJSONObject("now")), program(pair.optJSONObject("next"))));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Loads the guide, works out now/next for every channel and saves that snapshot. */
    Map<String, Models.NowNext> warmNowNext(ProviderStore.Account account, List<Models.Channel> channels) throws Exception {
        Map<String, List<Models.Program>> guide = guide(account);
        Map<String, Models.NowNext> out = new HashMap<>();
        JSONObject saved = new JSONObject();
        for (Models.Channel channel : channels) {
            Models.NowNext value = ProviderClient.nowNext(guide.get(channel.tvgId));
            out.put(channel.id, value);
            saved.put(channel.id, new JSONObject().putOpt("now", json(value.now)).putOpt("next", json(value.next)));
        }
        try (FileOutputStream stream = new FileOutputStream(file(account, ".now.json"))) {
            stream.write(saved.toString().getBytes(StandardCharsets.UTF_8));
        }
        return out;
    }

    void invalidate(ProviderStore.Account account) {
        synchronized (guides) {
            guides.remove(account.id);
        }
        file(account, ".xml").delete();
        file(account, ".now.json").delete();
    }

    private Map<String, List<Models.Program>> guide(ProviderStore.Account account) throws Exception {
        File xml = file(account, ".xml");
        boolean fresh = System.currentTimeMillis() - xml.lastModified() < GUIDE_MAX_AGE_MS;
        synchronized (guides) {
            Map<String, List<Models.Program>> loaded = guides.get(account.id);
            if (loaded != null && fresh) return loaded;
        }
        if (!fresh) {
            String text = ProviderClient.fetch(client.xtreamEpgUrl(account));
            try (FileOutputStream stream = new FileOutputStream(xml)) {
                stream.write(text.getBytes(StandardCharsets.UTF_8));
            }
        }
        Map<String, List<Models.Program>> parsed = parseXmltv(ProviderClient.read(new FileInputStream(xml)));
        synchronized (guides) {
            guides.put(account.id, parsed);
        }
        return parsed;
    }

    /** Programmes by channel id; a programme without a readable start or stop is skipped. */
    static Map<String, List<Models.Program>> parseXmltv(String text) throws Exception {
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        Map<String, List<Models.Program>> out = new HashMap<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(text));
        String channel = null;
        long start = 0, stop = 0;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) continue;
            if ("programme".equals(parser.getName())) {
                channel = parser.getAttributeValue(null, "channel");
                try {
                    start = time.parse(parser.getAttributeValue(null, "start").trim()).getTime() / 1000L;
                    stop = time.parse(parser.getAttributeValue(null, "stop").trim()).getTime() / 1000L;
                } catch (Exception e) {
                    channel = null;
                }
            } else if ("title".equals(parser.getName()) && channel != null) {
                List<Models.Program> programs = out.get(channel);
                if (programs == null) out.put(channel, programs = new ArrayList<>());
                programs.add(new Models.Program(start, stop, parser.nextText().trim()));
                channel = null;
            }
        }
        return out;
    }

    private File file(ProviderStore.Account account, String suffix) {
        dir.mkdirs();
        return new File(dir, account.id.replaceAll("[^A-Za-z0-9_-]", "_") + suffix);
    }

    private static JSONObject json(Models.Program program) throws Exception {
        return program == null ? null : new JSONObject().put("start", program.start).put("stop", program.stop).put("title", program.title);
    }

    private static Models.Program program(JSONObject item) {
        return item == null ? null : new Models.Program(item.optLong("start"), item.optLong("stop"), item.optString("title"));
    }
}

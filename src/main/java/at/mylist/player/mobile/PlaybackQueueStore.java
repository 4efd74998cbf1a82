/*
 * Holds static, process-wide playback queue state: a channel list, now/next programs keyed by
 * channel id, and a source label. Every method synchronizes on the class. getChannels returns a
 * copy, so callers can iterate while another thread calls set.
 */
package at.mylist.player.mobile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PlaybackQueueStore {
    private static final List<Models.Channel> channels = new ArrayList<>();
    private static final Map<String, Models.NowNext> nowNext = new LinkedHashMap<>();
    private static String sourceLabel = "Все";

    private PlaybackQueueStore() {}

    static synchronized void set(List<Models.Channel> source, String label, Map<String, Models.NowNext> programs) {
        channels.clear();
        if (source != null) channels.addAll(source);
        nowNext.clear();
        if (programs != null) nowNext.putAll(programs);
        // A null or blank label falls back to the default label; any other label is stored
        // trimmed.
        PlaybackQueueStore.sourceLabel = label == null || label.trim().isEmpty() ? "Все" : label.trim();
    }

    static synchronized List<Models.Channel> getChannels() {
        return new ArrayList<>(channels);
    }

    static synchronized Models.NowNext getNowNext(String channelId) {
        return channelId == null ? null : nowNext.get(channelId);
    }

    static synchronized void putNowNext(String channelId, Models.NowNext value) {
        if (channelId != null && !channelId.isEmpty() && value != null) {
            nowNext.put(channelId, value);
        }
    }

    static synchronized String getSourceLabel() {
        // Two reserved labels map to fixed translated names; any other label goes through
        // CategoryTranslator.
        if ("__favorites__".equals(sourceLabel)) return I18n.tr("Избранное");
        if ("__recent__".equals(sourceLabel)) return I18n.tr("Последние");
        return CategoryTranslator.display(sourceLabel);
    }
}

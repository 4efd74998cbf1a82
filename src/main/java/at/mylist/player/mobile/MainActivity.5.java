/*
 * Drives the main screen's channel, guide and account-cabinet logic: it refreshes EPG data,
 * decides whether a tap plays live TV, an archive recording or a library movie, and syncs the
 * server-side playlist cabinet. Network calls run on the single-threaded io executor, and their
 * results come back through the main-looper handler. Work that runs later compares values captured
 * at submit time (selected channel, cookie, label, active provider id) with the current fields and
 * drops stale results. onPause cancels pending prefetch and progress callbacks and empties the EPG
 * queue, and onResume reschedules them only while page 0 is shown.
 */
package at.mylist.player.mobile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public final class MainActivity extends LocalizedActivity {
    private final ApiClient api = new ApiClient();
    private final ProviderClient providerClient = new ProviderClient();
    /**
     * Being single-threaded, requests run strictly in submission order, so an EPG refresh queued
     * before a cabinet load finishes first.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Created as a fixed pool and cast so that onPause can reach getQueue() and discard tasks not
     * yet started.
     */
    private final ThreadPoolExecutor epgNowIo = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    private final Handler main = new Handler(Looper.getMainLooper());
    private SessionStore session;
    private ProviderStore providerStore;
    private EpgStore epgStore;
    private UpdateManager updateManager;
    /**
     * An empty cookie means a guest session; every server-calling method here checks it before
     * doing anything.
     */
    private String cookie = "";
    private String playlistLabel = "";
    private int currentPage = 0;
    private boolean activityResumed = false;
    private boolean returningFromPlayer = false;
    /**
     * Once set, shouldAutoOpenBuiltIn returns false, so a failed or empty auto-open is attempted
     * at most once per activity instance.
     */
    private boolean builtInAutoOpenAttempted = false;

    private final List<Models.Channel> allChannels = new ArrayList<>();
    private final List<Models.Channel> visibleChannels = new ArrayList<>();
    private String selectedGroup = "Все";

    private ListView channelList;
    private TextView guideStatus;
    private TextView cabinetStatusText;
    private Button cabinetRefreshPlaylist;
    private Models.Channel selectedChannel;
    /**
     * Reset to empty before every forced reload here, together with the memory-cache removal, so
     * loadEpg does not treat the channel as already loaded.
     */
    private String epgForChannelId = "";
    /**
     * Keyed by channel id in insertion order; passed to the playback queue and read for the now_*
     * extras when a live channel opens.
     */
    private final Map<String, Models.NowNext> nowNextPrograms = new LinkedHashMap<>();
    /**
     * Reads the pending window fields when it runs, not when it is posted, so rescheduling always
     * prefetches the latest visible range.
     */
    private final Runnable nowPrefetchRunnable = () ->
            prefetchVisiblePrograms(pendingNowFirst, pendingNowCount);

    /**
     * Captures the channel and cookie on the main thread before queueing the request, because both
     * fields may change while it runs.
     */
    private void refreshSelectedEpg() {
        if (selectedChannel == null || cookie == null || cookie.isEmpty()) return;
        final Models.Channel ch = selectedChannel;
        final String sid = cookie;
        final List<String> urls = epgStore.getUrls();
        guideStatus.setText(I18n.tr("Обновляю Universal EPG…"));
        io.execute(() -> {
            try { api.requestEpgRefresh(sid, urls); } catch (Exception ignored) {}
            // The reload runs even if the refresh request threw, since the exception is swallowed
            // first; it is skipped only if the activity is finishing or another channel object is
            // now selected.
            main.postDelayed(() -> {
                if (isFinishing() || ch != selectedChannel) return;
                epgForChannelId = "";
                EpgMemoryCache.remove(ch.id);
                loadEpg(ch, true);
            }, 900L);
        });
    }

    private void showEpgSettings() {
        // Saving sources invalidates every channel's guide, so the whole memory cache is cleared
        // before the selected channel is refreshed.
        EpgSettingsDialog.show(this, epgStore, urls -> {
            guideStatus.setText(I18n.tr("EPG источники сохранены. Обновляю…"));
            epgForChannelId = "";
            EpgMemoryCache.clear();
            refreshSelectedEpg();
        });
    }

    /**
     * Fire-and-forget: errors are ignored and nothing is posted back to the UI.
     */
    private void registerEpgSourcesAsync() {
        if (cookie == null || cookie.isEmpty()) return;
        final String sid = cookie;
        final List<String> urls = epgStore.getUrls();
        io.execute(() -> { try { api.registerEpgSources(sid, urls); } catch (Exception ignored) {} });
    }

    private void openLive(Models.Channel ch) { openPlayer(ch, null); }

    /**
     * Times are in epoch seconds. Example: recDays=3 and now=1000000 means the archive window
     * starts at 1000000-259200=740800, so a finished programme that started at or after 740800
     * opens as archive. A programme currently airing opens live, and anything else only shows a
     * toast.
     */
    private void openProgram(Models.Program p) {
        if (selectedChannel == null || p == null) return;
        Models.Channel ch = selectedChannel;
        long now = System.currentTimeMillis() / 1000L;
        if (p.start <= now && p.stop > now) { openPlayer(ch, null); return; }
        if (p.stop <= now && ch.recDays > 0 && p.start >= now - ch.recDays * 86400L) {
            openPlayer(ch, p);
            return;
        }
        Toast.makeText(this, I18n.tr(p.start > now ? "Передача ещё не началась." : "Архив для этой передачи недоступен."), Toast.LENGTH_SHORT).show();
    }

    /**
     * Only live opens (archive == null) may be diverted to the video library player.
     * returningFromPlayer is set just before startActivity and cleared in the next onResume.
     */
    private void openPlayer(Models.Channel ch, Models.Program archive) {
        if (archive == null && openVideotekaPlaylistMovie(ch)) return;
        rememberRecentChannel(ch);
        pauseNowPrefetchForPlayback();
        // Hands the visible list, group and now/next data to the player so it can switch channels
        // without reloading the list.
        PlaybackQueueStore.set(visibleChannels, selectedGroup, nowNextPrograms);
        Intent in = new Intent(this, PlayerActivity.class);
        in.putExtra("cookie", cookie);
        in.putExtra("channel_id", ch.id);
        in.putExtra("channel_name", ch.name);
        in.putExtra("group", ch.group);
        in.putExtra("logo", ch.logo);
        in.putExtra("rec_days", ch.recDays);
        in.putExtra("direct_url", ch.directUrl);
        in.putExtra("builtin_playlist", BuiltInPlaylist.isEnabled(this) && BuiltInPlaylist.matchesLabel(playlistLabel));
        in.putExtra("tvg_id", ch.tvgId);
        in.putExtra("tvg_name", ch.tvgName);
        in.putExtra("epg_source", ch.epgSource);
        if (archive != null) {
            in.putExtra("archive_start", archive.start);
            in.putExtra("archive_stop", archive.stop);
            in.putExtra("program_title", archive.title);
        } else {
            // Current-programme extras are attached only when now/next data has already been
            // prefetched for this channel.
            Models.NowNext nn = nowNextPrograms.get(ch.id);
            if (nn != null && nn.now != null) {
                in.putExtra("now_title", nn.now.title);
                in.putExtra("now_start", nn.now.start);
                in.putExtra("now_stop", nn.now.stop);
            }
        }
        returningFromPlayer = true;
        startActivity(in);
    }

    // Playlist entries whose tvg-id is "vod-<id>" open in the video library player.
    private boolean openVideotekaPlaylistMovie(Models.Channel ch) {
        if (ch == null) return false;
        String tvg = ch.tvgId == null ? "" : ch.tvgId.trim();
        // Example: "vod-123" gives movie id "123". A bare "vod-" fails the length check, and "vod-
        // " fails because the id is empty after trimming.
        if (!tvg.startsWith("vod-") || tvg.length() <= 4) return false;
        String movieId = tvg.substring(4).trim();
        if (movieId.isEmpty()) return false;
        String title = ch.name == null ? I18n.tr("Без названия") : ch.name.trim();
        String year = "";
        // A trailing "(YYYY)" in the name is split off as the release year.
        int open = title.lastIndexOf('(');
        int close = title.lastIndexOf(')');
        // Example: "Film (1999)" becomes title "Film" and year "1999". "Film (HD)" stays unchanged
        // because the content is not four digits, and so does "Film (1999) HD" because ')' is not
        // the last character.
        if (close == title.length() - 1 && open >= 0 && open < close) {
            String maybeYear = title.substring(open + 1, close).trim();
            if (maybeYear.matches("\\d{4}")) {
                year = maybeYear;
                title = title.substring(0, open).trim();
            }
        }
        // Prefetch is paused on this path too, because the method returns before openPlayer would
        // pause it.
        pauseNowPrefetchForPlayback();
        Intent in = new Intent(this, VideotekaPlayerActivity.class);
        in.putExtra("movie_id", movieId);
        in.putExtra("movie_title", title.isEmpty() ? I18n.tr("Без названия") : title);
        in.putExtra("movie_year", year);
        in.putExtra("movie_country", "");
        in.putExtra("movie_genre", "");
        in.putExtra("movie_category", ch.group == null ? "" : ch.group);
        in.putExtra("movie_rating", "");
        in.putExtra("movie_poster", ch.logo == null ? "" : ch.logo);
        in.putExtra("movie_views", 0);
        returningFromPlayer = true;
        startActivity(in);
        return true;
    }

    @Override protected void onResume() {
        super.onResume();
        activityResumed = true;
        if (updateManager != null) updateManager.onResume();
        if (returningFromPlayer) returningFromPlayer = false;
        // Removing the callback before posting it keeps at most one progress tick pending, however
        // often onResume runs.
        main.removeCallbacks(epgProgressTick);
        if (currentPage == 0) main.postDelayed(epgProgressTick, 60000L);
        if (currentPage == 0 && !cookie.isEmpty()) {
            main.postDelayed(() -> {
                if (activityResumed && currentPage == 0) {
                    // Rechecks resumed state and page after the 250 ms delay because the user may
                    // have left. The count is at least 1, so a list with no laid-out rows still
                    // requests its first row.
                    scheduleNowPrefetch(channelList.getFirstVisiblePosition(), Math.max(1, channelList.getChildCount()), 80L);
                }
            }, 250L);
        }
    }

    @Override protected void onPause() {
        activityResumed = false;
        main.removeCallbacks(nowPrefetchRunnable);
        main.removeCallbacks(epgProgressTick);
        // Only queued tasks are dropped; a task that has already started keeps running.
        epgNowIo.getQueue().clear();
        super.onPause();
    }

    private void loadCabinet() {
        // A guest gets a local placeholder status with limit 20 and no server call.
        if (cookie.isEmpty()) {
            renderCabinet(new Models.CabinetStatus(true, 20, "", false, "", "", false, new ArrayList<>()));
            cabinetStatusText.setText(getString(R.string.login_guest_note));
            return;
        }
        cabinetStatusText.setText(I18n.tr("Загрузка кабинета…"));
        // Each step re-reads the cabinet status after changing it, so later checks (limit,
        // built-in presence, current id) see the updated server state.
        io.execute(() -> {
            try {
                Models.CabinetStatus st = api.cabinetStatus(cookie);
                if (!st.created) {
                    api.createCabinet(cookie);
                    st = api.cabinetStatus(cookie);
                }
                String saveMessage = "";
                if (shouldAutoSaveOpenPlaylist(st)) {
                    int count = st.playlists == null ? 0 : st.playlists.size();
                    // Example: with limit 20 and 20 saved playlists, the open playlist is not
                    // saved and a message is queued instead.
                    if (count >= st.limit) {
                        saveMessage = I18n.tr("Открытый плейлист не добавлен автоматически: достигнут лимит 20 плейлистов.");
                    } else {
                        try {
                            api.saveCurrent(cookie);
                            st = api.cabinetStatus(cookie);
                        } catch (Exception e) {
                            saveMessage = I18n.dynamic("Автоматическое добавление плейлиста не завершено: ") + cleanError(e);
                        }
                    }
                }
                // The built-in playlist is added only when the cabinet exists and no entry matches
                // it. A failure here is appended to the message list and does not stop the later
                // steps.
                if (st.created && findBuiltInPlaylist(st) == null) {
                    try {
                        api.addPlaylist(cookie, "MyList Smart", "https://playlists.example/smart_playlist/playlist.m3u?token=YOUR_PLAYLIST_TOKEN");
                        st = api.cabinetStatus(cookie);
                    } catch (Exception e) {
                        String message = I18n.dynamic("MyList Smart пока не добавился: ") + cleanError(e);
                        saveMessage = saveMessage.isEmpty() ? message : saveMessage + "\n" + message;
                    }
                }
                Models.CabinetPlaylist builtIn = findBuiltInPlaylist(st);
                Models.AuthResult openedBuiltIn = null;
                if (shouldAutoOpenBuiltIn(st, builtIn)) {
                    builtInAutoOpenAttempted = true;
                    try {
                        openedBuiltIn = api.openPlaylist(cookie, builtIn.id);
                        // A response with no channels counts as a failure, so applyAuth is not
                        // called; the attempt flag is already set, so it is not retried.
                        if (openedBuiltIn.channels == null || openedBuiltIn.channels.isEmpty()) {
                            openedBuiltIn = null;
                            String message = I18n.dynamic("MyList Smart добавлен, но пока не вернул каналы.");
                            saveMessage = saveMessage.isEmpty() ? message : saveMessage + "\n" + message;
                        }
                        st = api.cabinetStatus(cookie);
                    } catch (Exception e) {
                        String message = I18n.dynamic("MyList Smart пока не загрузился: ") + cleanError(e);
                        saveMessage = saveMessage.isEmpty() ? message : saveMessage + "\n" + message;
                    }
                }
                // A token lookup is made only for personal-token sessions. A failed lookup leaves
                // tokenInfo null and still renders the cabinet.
                String personalToken = session.personalTokenAuth() ? session.personalToken() : "";
                Models.TokenInfo tokenInfo = null;
                if (personalToken != null && !personalToken.trim().isEmpty()) {
                    try { tokenInfo = api.tokenInfo(personalToken); } catch (Exception ignored) {}
                }
                final Models.CabinetStatus finalSt = decorateTokenPlaylists(st, personalToken, tokenInfo);
                final Models.AuthResult finalBuiltIn = openedBuiltIn;
                final String finalSaveMessage = saveMessage;
                main.post(() -> {
                    if (finalBuiltIn != null) {
                        // The active provider is cleared before applying the server playlist, so
                        // later code treats the server playlist as the current source.
                        providerStore.setActive("");
                        applyAuth(finalBuiltIn);
                    }
                    renderCabinet(finalSt);
                    if (!finalSaveMessage.isEmpty()) Toast.makeText(this, finalSaveMessage, Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) { main.post(() -> cabinetStatusText.setText(cleanError(e))); }
        });
    }

    /**
     * Reloads from the active provider account when there is one, otherwise from the server
     * session. The button is re-enabled on every outcome, but results are discarded if the
     * provider, cookie or label changed while loading.
     */
    private void refreshActivePlaylist() {
        String activeId = providerStore.activeId();
        String sid = cookie;
        String label = playlistLabel;
        if (activeId.isEmpty() && (sid.isEmpty() || label.isEmpty())) {
            Toast.makeText(this, R.string.playlist_refresh_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        cabinetRefreshPlaylist.setEnabled(false);
        cabinetStatusText.setText(R.string.playlist_refresh_loading);
        io.execute(() -> {
            try {
                if (!activeId.isEmpty()) {
                    ProviderStore.Account acc = providerStore.get(activeId);
                    if (acc == null) throw new Exception(getString(R.string.playlist_refresh_missing));
                    List<Models.Channel> loaded = providerClient.load(acc);
                    // An empty list is turned into an error, so the current channels are never
                    // replaced with nothing.
                    if (loaded == null || loaded.isEmpty()) throw new Exception(getString(R.string.playlist_refresh_empty));
                    main.post(() -> {
                        cabinetRefreshPlaylist.setEnabled(true);
                        if (!activeId.equals(providerStore.activeId()) || !sid.equals(cookie) || !label.equals(playlistLabel)) return;
                        applyProvider(acc, loaded);
                        showPage(2);
                        loadCabinet();
                        Toast.makeText(this, getString(R.string.playlist_refresh_success, allChannels.size()), Toast.LENGTH_SHORT).show();
                    });
                    return;
                }
                Models.CabinetStatus current = null;
                try { current = api.cabinetStatus(sid); } catch (Exception ignored) {}
                String currentId = current == null ? "" : current.currentId;
                String currentLabel = current == null ? "" : current.currentLabel;
                final Models.AuthResult result;
                // Reopens the server's current playlist by id only when its label still matches
                // the one shown; otherwise the session's channels are loaded generically.
                if (currentId != null && !currentId.isEmpty() && label.equals(currentLabel)) {
                    result = api.openPlaylist(sid, currentId);
                } else {
                    result = api.loadChannels(sid);
                }
                if (result.channels == null || result.channels.isEmpty()) throw new Exception(getString(R.string.playlist_refresh_empty));
                main.post(() -> {
                    cabinetRefreshPlaylist.setEnabled(true);
                    if (!activeId.equals(providerStore.activeId()) || !sid.equals(cookie) || !label.equals(playlistLabel)) return;
                    applyServerPlaylistStateSilently(result);
                    loadCabinet();
                    Toast.makeText(this, getString(R.string.playlist_refresh_success, allChannels.size()), Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                main.post(() -> {
                    cabinetRefreshPlaylist.setEnabled(true);
                    cabinetStatusText.setText(getString(R.string.playlist_refresh_failed, cleanError(e)));
                });
            }
        });
    }

    /**
     * Auto-save applies only to a server playlist that is open and has loaded channels, with no
     * provider account active, and only when the cabinet exists but has not yet saved it.
     */
    private boolean shouldAutoSaveOpenPlaylist(Models.CabinetStatus st) {
        return st != null
                && st.created
                && !st.currentSaved
                && providerStore.activeId().isEmpty()
                && !cookie.isEmpty()
                && playlistLabel != null
                && !playlistLabel.trim().isEmpty()
                && !allChannels.isEmpty();
    }

    private Models.CabinetPlaylist findBuiltInPlaylist(Models.CabinetStatus st) {
        if (st == null || st.playlists == null) return null;
        // Returns the first matching entry; any later duplicates are ignored.
        for (Models.CabinetPlaylist p : st.playlists) if (BuiltInPlaylist.matches(p)) return p;
        return null;
    }

    /**
     * Example: currentId "" returns true. currentId "42" with built-in id "7" not flagged current
     * returns false, so a playlist the user chose is not overridden. Any loaded channels or an
     * active provider also block the open.
     */
    private boolean shouldAutoOpenBuiltIn(Models.CabinetStatus st, Models.CabinetPlaylist builtIn) {
        if (builtInAutoOpenAttempted) return false;
        if (st == null || builtIn == null || !BuiltInPlaylist.isEnabled(this)) return false;
        if (!providerStore.activeId().isEmpty()) return false;
        if (!allChannels.isEmpty()) return false;
        String currentId = st.currentId == null ? "" : st.currentId.trim();
        boolean builtInIsCurrent = builtIn.current || builtIn.id.equals(currentId);
        return currentId.isEmpty() || builtInIsCurrent;
    }

}

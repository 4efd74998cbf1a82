/*
 * Runs the main screen's playlist handling. It merges server cabinet playlists with locally stored
 * provider accounts into one status for display, switches the channel list to a chosen provider
 * account, and keeps now/next programme data warm for XTREAM-type accounts. New playlists come
 * from a link or token form or from a picked M3U file, and EPG addresses found in that file's
 * header are merged into the EPG store. Network and file work runs on two single-thread executors,
 * and results are posted back through the main-thread handler before they touch views or the
 * now/next maps. A generation counter ties each background EPG result to the run that started it,
 * so stale results are dropped.
 */
package at.mylist.player.mobile;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MainActivity extends LocalizedActivity {
    private final ApiClient api = new ApiClient();

    private final ProviderClient providerClient = new ProviderClient();

    /**
     * Serial executor for cabinet requests and file uploads, so these run one at a time in the
     * order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * Kept separate from io so EPG warm-ups and refreshes never wait behind uploads or cabinet
     * calls, and uploads never wait behind them.
     */
    private final ExecutorService xtreamEpgIo = Executors.newSingleThreadExecutor();

    /**
     * Returns background results to the UI thread and holds the delayed periodic EPG refresh.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private SessionStore session;

    private ProviderStore providerStore;

    private EpgStore epgStore;

    private XtreamEpgCache xtreamEpgCache;

    /**
     * Set only while the applied account has type XTREAM, otherwise null; background callbacks
     * compare it by reference to notice an account switch.
     */
    private ProviderStore.Account activeXtreamAccount;

    /**
     * Raised on every warm-up start and every stop; callbacks that captured an older value discard
     * their results.
     */
    private int xtreamEpgGeneration = 0;

    /**
     * True while a warm-up or refresh fetch is in flight; cleared when it finishes, fails or is
     * stopped.
     */
    private boolean xtreamEpgWarmupRunning = false;

    /**
     * The one queued delayed refresh, kept so it can be removed before another is posted.
     */
    private Runnable xtreamEpgRefreshRunnable;

    private View loginOverlay;

    private ListView channelList;

    private TextView topSubtitle;

    private TextView liveBadge;

    private TextView cabinetStatusText;

    private TextView cabinetVersionText;

    private Button cabinetCheckUpdate;

    private TextView cabinetTokenState;

    private Button cabinetTokenReveal;

    private Button cabinetCopyToken;

    /**
     * Empty means no signed-in session; addTextPlaylist then connects link playlists locally and
     * refuses tokens.
     */
    private String cookie = "";

    private String playlistLabel = "";

    private boolean cabinetTokenVisible = false;

    private ChannelAdapter channelAdapter;

    private final List<Models.Channel> allChannels = new ArrayList<>();

    private Models.Channel selectedChannel;

    private String selectedGroup = "Все";

    /**
     * Name typed in the file dialog, held across the document-picker round trip and read by the
     * upload in onActivityResult.
     */
    private String pendingFileLabel = "Плейлист";

    /**
     * Now/next data per channel key from the EPG results, with nowNextLoadedAt holding when each
     * entry was stored and nowProgramMissing holding keys with no data; fresh data removes a key
     * from the missing set.
     */
    private final Map<String, Models.NowNext> nowNextPrograms = new LinkedHashMap<>();

    private final Map<String, Long> nowNextLoadedAt = new LinkedHashMap<>();

    private final Set<String> nowProgramMissing = new HashSet<>();

    /**
     * Server playlists come first in the merged list, then every local provider account. A
     * non-empty active provider id overrides the server's current flags. A built-in playlist that
     * the server marks current but that is not chosen locally is shown as not current and blanks
     * the current id, label and saved flag.
     */
    private Models.CabinetStatus mergeProviderAccounts(Models.CabinetStatus status) {
        List<Models.CabinetPlaylist> merged = new ArrayList<>();
        String activeId = providerStore.activeId();
        boolean activeIsProvider = !activeId.isEmpty();
        boolean builtInChosen = BuiltInPlaylist.isEnabled(this);

        boolean hasServerBuiltIn = false;
        if (status.playlists != null) {
            for (Models.CabinetPlaylist playlist : status.playlists) {
                boolean isBuiltIn = BuiltInPlaylist.matches(playlist);
                // Example: the server marks the built-in entry current, builtInChosen is false and
                // no provider is active, so current is false, serverBuiltInActive is true, and
                // later the current id and label both become empty.
                boolean current = playlist.current && !activeIsProvider && (!isBuiltIn || builtInChosen);

                boolean serverBuiltInActive = isBuiltIn && playlist.current && !builtInChosen;
                if (serverBuiltInActive) {
                    hasServerBuiltIn = true;
                }

                // Built-in entries get a fixed label and the built-in type tag; others keep the
                // server label and are tagged M3U. Server entries pass false for the seventh
                // argument, while provider accounts below pass true.
                String label = isBuiltIn ? "MyList Smart"
                        : playlist.label;
                String managedBy = playlist.managedBy;
                merged.add(new Models.CabinetPlaylist(
                        playlist.id,
                        label,
                        playlist.url,
                        playlist.channelsCount,
                        current,
                        isBuiltIn ? I18n.tr("Встроенный") : "M3U",
                        false,
                        playlist.addedAt,
                        playlist.sourceToken,
                        managedBy,
                        playlist.subscriptionStart,
                        playlist.subscriptionEnd));
            }
        }
        // A provider account is marked current only when its id equals the active provider id.
        for (ProviderStore.Account account : providerStore.all()) {
            merged.add(new Models.CabinetPlaylist(
                    account.id,
                    account.label,
                    account.server,
                    account.channelsCount,
                    account.id.equals(activeId),
                    account.type,
                    true,
                    account.addedAt));
        }
        // Priority for the current id: the active provider id, then empty if an unchosen server
        // built-in is current, then the server's own id.
        String currentId = activeIsProvider ? activeId : (hasServerBuiltIn ? "" : status.currentId);
        String currentLabel = hasServerBuiltIn ? ""
                : status.currentLabel;
        // If the active id has no stored account, the label stays as chosen above.
        if (activeIsProvider) {
            ProviderStore.Account active = providerStore.get(activeId);
            if (active != null) currentLabel = active.label;
        }
        // currentSaved is kept only when no provider is active and no unchosen server built-in is
        // current.
        return new Models.CabinetStatus(
                status.created,
                20,
                status.login,
                status.hasPassword,
                currentId,
                currentLabel,
                status.currentSaved && !activeIsProvider && !hasServerBuiltIn,
                merged);
    }

    /**
     * Stops earlier EPG work first, so its pending results fail the generation check. Selection
     * and now/next data are reset before categories are rebuilt, so entries from the previous list
     * are not shown against the new one.
     */
    private void applyProvider(ProviderStore.Account account, List<Models.Channel> channels) {
        stopXtreamEpgWarmup();
        activeXtreamAccount = "XTREAM".equals(account.type) ? account : null;
        playlistLabel = account.label;
        allChannels.clear();
        allChannels.addAll(channels);
        selectedGroup = "Все";
        selectedChannel = null;
        resetNowPrograms();
        buildCategories();
        applyChannelFilter("Все");
        loginOverlay.setVisibility(View.GONE);
        topSubtitle.setText((account.label + " · ")
                + I18n.dynamic(channels.size() + " каналов"));
        // With an empty list the live badge is hidden and the TV home is not shown.
        liveBadge.setVisibility(channels.isEmpty() ? View.GONE : View.VISIBLE);
        if (!channels.isEmpty()) {
            showTvHome();
        }
        // Xtream accounts use the provider's own XMLTV address as the EPG source.
        if ("XTREAM".equals(account.type)) {
            // If the EPG address cannot be built, the store keeps its previous URLs and the
            // warm-up below still starts.
            try {
                java.util.List<String> epg = new java.util.ArrayList<String>();
                epg.add(providerClient.xtreamEpgUrl(account));
                epgStore.setUrls(epg);
            } catch (Exception ignored) {
            }
            startXtreamEpgWarmup(account, new java.util.ArrayList<Models.Channel>(channels));
        }
    }

    /**
     * Returns without raising the generation when the cache is not ready or there are no channels.
     * Otherwise it applies the saved now/next snapshot first, then the network warm-up result,
     * then starts prefetching visible rows and the periodic refresh loop.
     */
    private void startXtreamEpgWarmup(final ProviderStore.Account account, final List<Models.Channel> channels) {
        if (account == null || xtreamEpgCache == null || channels == null || channels.isEmpty()) {
            return;
        }
        final int generation = ++xtreamEpgGeneration;
        xtreamEpgWarmupRunning = true;
        if (xtreamEpgRefreshRunnable != null) {
            main.removeCallbacks(xtreamEpgRefreshRunnable);
        }
        // Copied so later changes to the caller's list cannot affect the background pass.
        final List<Models.Channel> snapshot = new ArrayList<>(channels);
        xtreamEpgIo.execute(() -> {
            Map<String, Models.NowNext> saved = xtreamEpgCache.loadSavedNowNext(account);
            if (!saved.isEmpty()) {
                // The saved snapshot is posted with authoritative false; applyXtreamNowSnapshot
                // checks the generation itself.
                main.post(() -> applyXtreamNowSnapshot(generation, saved, false));
            }
            try {
                Map<String, Models.NowNext> result = xtreamEpgCache.warmNowNext(account, snapshot);
                main.post(() -> {
                    // Both checks are needed: the generation catches stop and restart, and the
                    // reference check catches a change of active account.
                    if (generation != xtreamEpgGeneration || activeXtreamAccount != account) {
                        return;
                    }
                    applyXtreamNowSnapshot(generation, result, true);
                    xtreamEpgWarmupRunning = false;
                    // Prefetch starts at the first visible row and covers at least seven rows;
                    // with four rows on screen, Math.max(7, 4) gives 7.
                    scheduleNowPrefetch(channelList.getFirstVisiblePosition(), Math.max(7, channelList.getChildCount()), 60);
                    scheduleXtreamEpgRefresh(account, snapshot, generation);
                });
            } catch (Exception ignored) {
                // After a failed warm-up no periodic refresh is scheduled, so this account's EPG
                // is not refreshed again until a new warm-up starts.
                main.post(() -> {
                    if (generation != xtreamEpgGeneration || activeXtreamAccount != account) {
                        return;
                    }
                    xtreamEpgWarmupRunning = false;
                    scheduleNowPrefetch(channelList.getFirstVisiblePosition(), Math.max(7, channelList.getChildCount()), 80);
                });
            }
        });
    }

    /**
     * Replaces any queued refresh, then after 240000 ms runs the warm-up again on the EPG executor
     * and reschedules itself after both success and failure. The loop ends when the generation or
     * account changes, the activity is finishing, or stopXtreamEpgWarmup removes the runnable.
     */
    private void scheduleXtreamEpgRefresh(final ProviderStore.Account account, final List<Models.Channel> channels, final int generation) {
        if (xtreamEpgRefreshRunnable != null) {
            main.removeCallbacks(xtreamEpgRefreshRunnable);
        }
        xtreamEpgRefreshRunnable = () -> {
            if (generation != xtreamEpgGeneration || activeXtreamAccount != account || isFinishing()) {
                return;
            }
            xtreamEpgWarmupRunning = true;
            xtreamEpgIo.execute(() -> {
                try {
                    Map<String, Models.NowNext> refreshed = xtreamEpgCache.warmNowNext(account, channels);
                    main.post(() -> {
                        if (generation != xtreamEpgGeneration || activeXtreamAccount != account) {
                            return;
                        }
                        applyXtreamNowSnapshot(generation, refreshed, true);
                        xtreamEpgWarmupRunning = false;
                        // Rescheduling only after the fetch completes makes the four minutes count
                        // from the end of each fetch, so fetches never overlap.
                        scheduleXtreamEpgRefresh(account, channels, generation);
                    });
                } catch (Exception ignored) {
                    main.post(() -> {
                        if (generation == xtreamEpgGeneration && activeXtreamAccount == account) {
                            xtreamEpgWarmupRunning = false;
                            scheduleXtreamEpgRefresh(account, channels, generation);
                        }
                    });
                }
            });
        };
        // Refresh every four minutes.
        main.postDelayed(xtreamEpgRefreshRunnable, 240000L);
    }

    /**
     * Merges entries into the maps without clearing keys that are absent from the result; a null
     * or empty result, or an older generation, leaves the maps untouched. Entries with a null key
     * or value are skipped, and all stored entries share one timestamp.
     */
    private void applyXtreamNowSnapshot(int generation, Map<String, Models.NowNext> result, boolean authoritative) {
        if (generation != xtreamEpgGeneration || result == null || result.isEmpty()) {
            return;
        }
        long loadedAt = System.currentTimeMillis();
        for (Map.Entry<String, Models.NowNext> entry : result.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            nowNextPrograms.put(entry.getKey(), entry.getValue());
            nowNextLoadedAt.put(entry.getKey(), loadedAt);
            nowProgramMissing.remove(entry.getKey());
        }
        if (channelAdapter != null) {
            channelAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Raising the generation invalidates in-flight tasks; their background work is not
     * interrupted, only its results are dropped.
     */
    private void stopXtreamEpgWarmup() {
        xtreamEpgGeneration++;
        xtreamEpgWarmupRunning = false;
        if (xtreamEpgRefreshRunnable != null) {
            main.removeCallbacks(xtreamEpgRefreshRunnable);
            xtreamEpgRefreshRunnable = null;
        }
    }

    // ----- Plus -----
    private void showAddTextPlaylist(boolean token) {
        // Field values are read when the add action runs, not when the form is built.
        LinearLayout form = dialogForm();
        EditText name = dialogInput(I18n.tr("Название"), InputType.TYPE_CLASS_TEXT);
        EditText source = dialogInput(token
                ? I18n.tr("MyList токен")
                : "https://…/playlist.m3u8", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        form.addView(name);
        form.addView(source);
        Runnable add = () -> addTextPlaylist(name.getText().toString(), source.getText().toString(), token);
        if (token) {
            showTokenPlaylistForm(form, add);
        } else {
            showDarkForm(I18n.tr("Добавить по ссылке"), form, I18n.tr("Добавить"), add);
        }
    }

    /**
     * Gets the button container through the "form" tag inside the dialog's decor view and appends,
     * in order, the add action, a hint, a link action and cancel. Every action dismisses the
     * dialog before running its work.
     */
    private void showTokenPlaylistForm(LinearLayout form, Runnable add) {
        final android.app.Dialog dialog = darkFormDialog(I18n.tr("Добавить по токену"), form);
        LinearLayout buttons = (LinearLayout) dialog.getWindow().getDecorView().findViewWithTag("form");
        darkAction(buttons, I18n.tr("Добавить"), true, () -> {
            dialog.dismiss();
            add.run();
        });
        TextView hint = new TextView(this);
        hint.setText(I18n.tr("Нет токена? На MyList.at можно создать MyList-токен из вашей M3U/M3U8-ссылки."));
        hint.setTextSize(14);
        hint.setTextColor(getColor(R.color.muted));
        hint.setGravity(Gravity.CENTER_HORIZONTAL);
        hint.setPadding(dp(8), dp(12), dp(8), dp(2));
        buttons.addView(hint, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        darkAction(buttons, "playlist-tools.example", false, () -> {
            dialog.dismiss();
            openMyListTokenPage();
        });
        darkAction(buttons, I18n.tr("Отмена"), false, dialog::dismiss);
        showPlaylistDialog(dialog);
    }

    private void openMyListTokenPage() {
        // The language code is URL-encoded into the query; if no activity can handle the view
        // intent, a toast is shown instead.
        String url = "https://www.playlist-tools.example/?lang=" + Uri.encode(LanguageManager.get(this)) + "#tools";
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception error) {
            Toast.makeText(this, I18n.tr("Не удалось открыть MyList.at"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks run in order: capacity, empty source, a link matching the built-in playlist, then
     * session; the cabinet request runs only when all of them pass.
     */
    private void addTextPlaylist(String name, String source, boolean token) {
        if (!ensurePlaylistCapacity()) {
            return;
        }
        // Example: a name of "  Sports " becomes "Sports", and a blank name falls back to the
        // default playlist label.
        final String label = name == null || name.trim().isEmpty()
                ? I18n.tr("Плейлист") : name.trim();
        final String value = source == null ? "" : source.trim();
        if (value.isEmpty()) {
            return;
        }
        // Only link mode rejects the built-in address; a token is never compared against it.
        if (!token && BuiltInPlaylist.matchesUrl(value)) {
            Toast.makeText(this, I18n.tr("MyList Smart уже встроен в приложение."), Toast.LENGTH_LONG).show();
            return;
        }
        if (cookie.isEmpty()) {
            if (!token) {
                connectLocalM3u(label, value);
            } else {
                Toast.makeText(this, R.string.login_guest_note, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        cabinetStatusText.setText(I18n.tr("Добавление…"));
        // Adds the playlist and then rereads the cabinet status on the same io thread, so the
        // render shows the server's state after the add.
        io.execute(() -> {
            try {
                if (token) api.addPlaylistToken(cookie, label, value);
                else api.addPlaylist(cookie, label, value);
                Models.CabinetStatus status = api.cabinetStatus(cookie);
                main.post(() -> {
                    renderCabinet(status);
                    showPage(2);
                    openCabinetPlaylistsPage();
                });
            } catch (Exception error) {
                main.post(() -> Toast.makeText(this, cleanError(error), Toast.LENGTH_LONG).show());
            }
        });
    }

    private void choosePlaylistFile() {
        // Capacity is checked here and again in onActivityResult, because the picker round trip
        // can take a while.
        if (!ensurePlaylistCapacity()) {
            return;
        }
        final EditText name = dialogInput(I18n.tr("Название плейлиста"), InputType.TYPE_CLASS_TEXT);
        LinearLayout form = dialogForm();
        form.addView(name);
        showDarkForm(I18n.tr("Загрузка файла"), form, I18n.tr("Выбрать файл"), () -> {
            pendingFileLabel = name.getText().toString().trim();
            if (pendingFileLabel.isEmpty()) pendingFileLabel = I18n.tr("Плейлист");
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // Request code 7001 is the one onActivityResult accepts.
            startActivityForResult(intent, 7001);
        });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other requests, a cancelled picker and a result with no URI.
        if (request != 7001 || result != RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        if (!ensurePlaylistCapacity()) {
            return;
        }
        Uri uri = data.getData();
        String fileName = displayName(uri);
        // The extension check uses the display name, lowercased, so ".M3U8" is accepted too.
        String lower = fileName.toLowerCase();
        if (!lower.endsWith(".m3u") && !lower.endsWith(".m3u8")) {
            Toast.makeText(this, I18n.tr("Нужен файл .m3u или .m3u8"), Toast.LENGTH_LONG).show();
            return;
        }
        cabinetStatusText.setText(I18n.dynamic("Загрузка ") + fileName + "…");
        io.execute(() -> {
            try {
                byte[] bytes = readFile(uri, 26 * 1024 * 1024);
                // Collect EPG addresses from the playlist header before uploading it.
                List<String> playlistEpgUrls = extractPlaylistEpgUrls(bytes);
                api.uploadPlaylistFile(cookie, pendingFileLabel, fileName, bytes);
                mergePlaylistEpgUrls(playlistEpgUrls);
                Models.CabinetStatus status = api.cabinetStatus(cookie);
                main.post(() -> {
                    renderCabinet(status);
                    showPage(2);
                    openCabinetPlaylistsPage();
                });
            } catch (Exception error) {
                main.post(() -> Toast.makeText(this, cleanError(error), Toast.LENGTH_LONG).show());
            }
        });
    }

    // Some M3U files contain their public XMLTV address in the #EXTM3U header:
    // url-tvg="https://..." or x-tvg-url="https://...". Read only a small
    // prefix to retain this address without copying the playlist body.
    private List<String> extractPlaylistEpgUrls(byte[] bytes) {
        List<String> out = new ArrayList<>();
        if (bytes == null || bytes.length == 0) return out;
        try {
            // At most the first 32768 bytes are decoded; a multi-byte character cut at that
            // boundary affects only the end of the prefix.
            int len = Math.min(bytes.length, 32768);
            String prefix = new String(bytes, 0, len, StandardCharsets.UTF_8);
            // Matches either attribute name in any letter case, with single or double quotes, and
            // takes the value up to the next quote of either kind.
            Matcher matcher = Pattern.compile("(?i)(?:url-tvg|x-tvg-url)\\s*=\\s*[\"\']([^\"\']+)[\"\']").matcher(prefix);
            while (matcher.find()) {
                String raw = matcher.group(1) == null ? "" : matcher.group(1).trim();
                if (raw.isEmpty()) {
                    continue;
                }
                // A value holding two http(s) addresses and one ftp address, separated by a comma
                // and a semicolon, yields the two http(s) addresses in their original order.
                String[] parts = raw.split("[,;]");
                for (String part : parts) {
                    String url = part == null ? "" : part.trim();
                    if ((url.startsWith("http://") || url.startsWith("https://")) && !out.contains(url)) {
                        out.add(url);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Existing URLs are trimmed, blanks are dropped and duplicates removed, and they keep their
     * order ahead of new ones. New addresses are appended only while the list holds fewer than
     * five. Example: with four stored and three new, only the first new address is added; six
     * stored stay six, but the list is still written back cleaned.
     */
    private void mergePlaylistEpgUrls(List<String> playlistUrls) {
        if (epgStore == null || playlistUrls == null || playlistUrls.isEmpty()) {
            return;
        }
        List<String> result = new ArrayList<>();
        for (String url : epgStore.getUrls()) {
            String clean = url == null ? "" : url.trim();
            if (!clean.isEmpty() && !result.contains(clean)) {
                result.add(clean);
            }
        }
        for (String url : playlistUrls) {
            if (result.size() >= 5) {
                break;
            }
            String clean = url == null ? "" : url.trim();
            if ((clean.startsWith("http://") || clean.startsWith("https://")) && !result.contains(clean)) {
                result.add(clean);
            }
        }
        epgStore.setUrls(result);
    }

    // ----- Кабинет -----
    private void refreshCabinetIdentityInfo() {
        // A fallback version name is used unless the installed package reports a non-blank version
        // name.
        String app = "0.3.53";
        try {
            String value = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (value != null && !value.trim().isEmpty()) {
                app = value.trim();
            }
        } catch (Exception ignored) {
            // Keep the built-in version name.
        }
        if (cabinetCheckUpdate != null) {
            cabinetCheckUpdate.setText(getString(R.string.ui_065) + "  ·  " + app);
        }
        if (cabinetVersionText != null) {
            // The version is shown on the update button instead.
            cabinetVersionText.setVisibility(View.GONE);
        }

        // A missing session or a null token counts as no token, and losing the token resets the
        // reveal state so a later token starts hidden.
        String rawToken = session == null ? "" : session.personalToken();
        String token = rawToken == null ? "" : rawToken.trim();
        boolean hasToken = !token.isEmpty();
        if (!hasToken) {
            cabinetTokenVisible = false;
        }
        if (cabinetTokenState != null) {
            if (!hasToken) {
                cabinetTokenState.setText(getString(R.string.cabinet_token_missing));
                cabinetTokenState.setTextColor(getColor(R.color.muted));
            } else if (cabinetTokenVisible) {
                cabinetTokenState.setText(token);
                cabinetTokenState.setTextColor(getColor(R.color.text));
            } else {
                cabinetTokenState.setText(getString(R.string.cabinet_token_hidden));
                cabinetTokenState.setTextColor(getColor(R.color.text));
            }
        }
        // Reveal and copy are disabled whenever there is no token.
        if (cabinetTokenReveal != null) {
            cabinetTokenReveal.setEnabled(hasToken);
            cabinetTokenReveal.setText(cabinetTokenVisible
                    ? getString(R.string.cabinet_token_hide)
                    : getString(R.string.cabinet_token_show));
        }
        if (cabinetCopyToken != null) {
            cabinetCopyToken.setEnabled(hasToken);
        }
    }

}

/*
 * Wires the channel list, program guide and cabinet screens to their handlers, and keeps a
 * per-channel cache of the current and next program shown in each channel row. Scrolling the
 * channel list schedules a delayed prefetch on the main handler. When it fires, it either sends
 * one batch through the Xtream EPG cache for the active Xtream account, or queues one now/next
 * request per channel around the visible rows. All loads run on one background thread and post
 * their results back to the main handler, where a generation counter drops results that arrive
 * after a reset or a playback pause. The channel adapter reads this state through a provider
 * callback.
 */
package at.mylist.player.mobile;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public final class MainActivity extends LocalizedActivity {
    private final ApiClient api = new ApiClient();
    private final ProviderClient providerClient = new ProviderClient();
    /**
     * One worker thread runs now/next loads one after another; the cast exposes getQueue() so
     * loads not yet started can be dropped when the visible window changes.
     */
    private final ThreadPoolExecutor epgNowIo = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    private final Handler main = new Handler(Looper.getMainLooper());
    private XtreamEpgCache xtreamEpgCache;
    private ProviderStore.Account activeXtreamAccount;
    private EpgStore epgStore;
    /**
     * An empty cookie blocks all prefetching; each per-channel request captures the cookie and
     * discards its result if the cookie has changed since.
     */
    private String cookie = "";
    private ChannelAdapter channelAdapter;
    private ListView channelList;
    private ProgramAdapter programAdapter;
    private ListView guideList;
    private ListView tabletEpgList;
    private Button guideRefresh;
    private Button guideSettings;

    private int currentPage = 0;
    private Models.Channel selectedChannel;
    private final List<Models.Channel> visibleChannels = new ArrayList<>();
    /**
     * Now/next results keyed by channel id, written in callbacks posted to the main handler and
     * read by the channel adapter's provider.
     */
    private final Map<String, Models.NowNext> nowNextPrograms = new LinkedHashMap<>();
    /**
     * Wall-clock milliseconds at which each channel's result was stored, checked by the ten-minute
     * throttle in requestNowNext.
     */
    private final Map<String, Long> nowNextLoadedAt = new LinkedHashMap<>();
    /**
     * Ids whose last load returned neither a current nor a next program, so the adapter can show
     * them as having no data.
     */
    private final Set<String> nowProgramMissing = new HashSet<>();
    /**
     * Ids with a load in flight; add returning false is what stops a second request for the same
     * channel.
     */
    private final Set<String> nowProgramLoading = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Bumped by resetNowPrograms and pauseNowPrefetchForPlayback; each request captures it, and
     * its posted result is ignored once the value has moved on.
     */
    private int nowGeneration = 0;
    /**
     * Window recorded by scheduleNowPrefetch and read only when the runnable fires, so only the
     * latest scroll position is used.
     */
    private int pendingNowFirst = 0;
    private int pendingNowCount = 7;
    /**
     * A single runnable instance lets removeCallbacks cancel the previous posting, so rapid scroll
     * events collapse into one prefetch.
     */
    private final Runnable nowPrefetchRunnable = () -> prefetchVisiblePrograms(pendingNowFirst, pendingNowCount);
    private Button navTv;
    private Button navFavorite;
    private Button navRecent;
    private Button navVideoteka;
    private Button navCabinet;

    private Button loginTokenTab;
    private Button loginAccountTab;
    private Button loginButton;
    private Button getTokenButton;
    private Button forgotTokenButton;

    private Button cabinetRefresh;
    private Button cabinetRefreshPlaylist;
    private Button cabinetCheckUpdate;
    private Button cabinetAdd;
    private Button cabinetCredentials;
    private Button cabinetEpg;
    private Button cabinetLogout;
    private Button cabinetCopyToken;
    private Button cabinetTokenReveal;
    private UpdateManager updateManager;

    private View topAddPlaylist;

    private ListView cabinetList;
    private CabinetAdapter cabinetAdapter;

    private Button cabinetLanguage;
    private Button cabinetSort;
    private Button cabinetAllPlaylists;
    private View cabinetPlaylistsAdd;
    private Button cabinetPlaylistsBack;
    private TextView cabinetPlaylistsEmpty;
    private View topSettings;

    /**
     * Builds the adapters and attaches every click handler. A tap on a channel row starts live
     * playback, while a long press or the adapter's own callback opens the guide page and loads
     * that channel's EPG.
     */
    private void setupUi() {
        channelAdapter = new ChannelAdapter(this, channel -> {
            selectedChannel = channel;
            showPage(1);
            loadEpg(channel, true);
        }, channel -> toggleFavoriteChannel(channel), new ChannelAdapter.ProgramProvider() {
            @Override
            public Models.NowNext getNowNext(Models.Channel channel) {
                // The provider answers from this activity's maps, returning null or false for a
                // null channel instead of failing.
                return channel == null ? null : nowNextPrograms.get(channel.id);
            }

            @Override
            public boolean isProgramLoading(Models.Channel channel) {
                return channel != null && nowProgramLoading.contains(channel.id);
            }

            @Override
            public boolean isProgramMissing(Models.Channel channel) {
                return channel != null && nowProgramMissing.contains(channel.id);
            }

            @Override
            public boolean isFavorite(Models.Channel channel) {
                return isFavoriteChannel(channel);
            }
        });
        channelList.setAdapter(channelAdapter);
        // onScroll keeps pushing the prefetch 180 ms into the future while the list moves, and
        // reaching the idle state shortens the wait to 80 ms. For example, a fling that settles
        // runs one prefetch shortly after it stops.
        channelList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // getChildCount can be zero before layout, so at least one row is requested.
                    scheduleNowPrefetch(view.getFirstVisiblePosition(), Math.max(1, view.getChildCount()), 80L);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (visibleItemCount > 0) scheduleNowPrefetch(firstVisibleItem, visibleItemCount, 180L);
            }
        });
        programAdapter = new ProgramAdapter(this);
        guideList.setAdapter(programAdapter);
        // The tablet EPG list shares the same adapter, so both lists always show the same program
        // data.
        if (tabletEpgList != null) tabletEpgList.setAdapter(programAdapter);
        cabinetAdapter = new CabinetAdapter(this, this::showPlaylistActions);
        cabinetList.setAdapter(cabinetAdapter);
        if (cabinetPlaylistsEmpty != null) cabinetList.setEmptyView(cabinetPlaylistsEmpty);

        loginTokenTab.setText(R.string.login_telegram);
        loginTokenTab.setOnClickListener(view -> setLoginMode(true));
        loginAccountTab.setOnClickListener(view -> setLoginMode(false));
        // setLoginMode covers kinds 0 and 1 only; this tab selects kind 2 directly.
        findViewById(R.id.loginRustvTab).setOnClickListener(view -> setLoginKind(2));
        findViewById(R.id.loginGuest).setOnClickListener(view -> enterGuest(true));
        findViewById(R.id.loginRegister).setOnClickListener(view -> showRegistrationForm());
        findViewById(R.id.cabinetRegister).setOnClickListener(view -> showRegistrationForm());
        findViewById(R.id.cabinetLogoutQuick).setOnClickListener(view -> confirmLogout());
        loginButton.setOnClickListener(view -> performLogin());
        getTokenButton.setOnClickListener(view -> openTokenBot("get"));
        forgotTokenButton.setOnClickListener(view -> openTokenBot("forgot"));

        navTv.setOnClickListener(view -> showTvHome());
        // Favorites and recent use reserved list keys rather than a real group name.
        navFavorite.setOnClickListener(view -> showSpecialChannelList("__favorites__"));
        navRecent.setOnClickListener(view -> showSpecialChannelList("__recent__"));
        navVideoteka.setOnClickListener(view -> startActivity(new Intent(this, VideotekaActivity.class)));
        // The cabinet button opens page 2 at section 0, while the top settings button opens the
        // same page at section 2; both reload the cabinet.
        navCabinet.setOnClickListener(view -> {
            showPage(2);
            showCabinetSection(0);
            loadCabinet();
        });

        guideRefresh.setOnClickListener(view -> refreshSelectedEpg());
        guideSettings.setOnClickListener(view -> showEpgSettings());

        channelList.setOnItemClickListener((parent, view, position, id) -> {
            selectedChannel = channelAdapter.getChannel(position);
            openLive(selectedChannel);
        });
        channelList.setOnItemLongClickListener((parent, view, position, id) -> {
            selectedChannel = channelAdapter.getChannel(position);
            showPage(1);
            loadEpg(selectedChannel, true);
            return true;
        });
        guideList.setOnItemClickListener((parent, view, position, id) -> openProgram(programAdapter.getProgram(position)));
        if (tabletEpgList != null) tabletEpgList.setOnItemClickListener((parent, view, position, id) -> openProgram(programAdapter.getProgram(position)));

        cabinetRefresh.setOnClickListener(view -> loadCabinet());
        cabinetRefreshPlaylist.setOnClickListener(view -> refreshActivePlaylist());
        findViewById(R.id.cabinetHomeRefresh).setOnClickListener(view -> refreshActivePlaylist());
        cabinetCheckUpdate.setOnClickListener(view -> {
            if (updateManager != null) updateManager.checkForUpdates(true);
        });
        cabinetAdd.setOnClickListener(view -> openQuickAddPlaylist());
        topAddPlaylist.setOnClickListener(view -> openQuickAddPlaylist());
        cabinetPlaylistsAdd.setOnClickListener(view -> openQuickAddPlaylist());
        topSettings.setOnClickListener(view -> {
            showPage(2);
            showCabinetSection(2);
            loadCabinet();
        });
        findViewById(R.id.cabinetQuickAccount).setOnClickListener(view -> showCabinetSection(1));
        findViewById(R.id.cabinetQuickSettings).setOnClickListener(view -> showCabinetSection(2));
        findViewById(R.id.cabinetAccountBack).setOnClickListener(view -> showCabinetSection(0));
        findViewById(R.id.cabinetSettingsBack).setOnClickListener(view -> showCabinetSection(0));
        cabinetEpg.setOnClickListener(view -> showEpgSettings());
        cabinetCredentials.setOnClickListener(view -> showCredentialsDialog());
        cabinetLogout.setOnClickListener(view -> confirmLogout());
        cabinetCopyToken.setOnClickListener(view -> copyPersonalToken());
        cabinetTokenReveal.setOnClickListener(view -> togglePersonalTokenVisibility());
        cabinetLanguage.setOnClickListener(view -> showLanguageDialog(false));
        cabinetSort.setOnClickListener(view -> showChannelSortDialog());
        cabinetAllPlaylists.setOnClickListener(view -> openCabinetPlaylistsPage());
        cabinetPlaylistsBack.setOnClickListener(view -> closeCabinetPlaylistsPage());
        refreshCabinetIdentityInfo();
        cabinetList.setOnItemClickListener((parent, view, position, id) -> openCabinetPlaylist(cabinetAdapter.getPlaylist(position)));
        cabinetList.setOnItemLongClickListener((parent, view, position, id) -> {
            showPlaylistActions(cabinetAdapter.getPlaylist(position));
            return true;
        });

        // Starts in token login mode on page 0, the channel list.
        setLoginMode(true);
        showPage(0);
    }

    /**
     * While true and an Xtream account is active, requestNowNext skips Xtream channel ids.
     */
    private boolean xtreamEpgWarmupRunning = false;

    private void updateLanguageButton() {
        if (cabinetLanguage == null) return;
        cabinetLanguage.setText(getString(R.string.language_current, LanguageManager.displayName(this)));
    }

    /**
     * On first launch the dialog cannot be cancelled, by touch or back, and the cancel button is
     * hidden, so the user must save a choice.
     */
    private void showLanguageDialog(boolean firstLaunch) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_language);
        dialog.setCanceledOnTouchOutside(!firstLaunch);
        dialog.setCancelable(!firstLaunch);
        // A fully transparent window background lets the dialog layout draw its own shape.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        RadioGroup group = dialog.findViewById(R.id.languageGroup);
        RadioButton ru = dialog.findViewById(R.id.languageRu);
        RadioButton de = dialog.findViewById(R.id.languageDe);
        RadioButton tr = dialog.findViewById(R.id.languageTr);
        Button cancel = dialog.findViewById(R.id.languageCancel);
        Button save = dialog.findViewById(R.id.languageSave);

        String current = LanguageManager.get(this);
        // Any stored language other than "de" or "tr" preselects Russian.
        if ("de".equals(current)) de.setChecked(true);
        else if ("tr".equals(current)) tr.setChecked(true);
        else ru.setChecked(true);

        cancel.setVisibility(firstLaunch ? View.GONE : View.VISIBLE);
        cancel.setOnClickListener(view -> dialog.dismiss());
        save.setOnClickListener(view -> {
            int checked = group.getCheckedRadioButtonId();
            String language;
            if (checked == R.id.languageDe) language = "de";
            else if (checked == R.id.languageTr) language = "tr";
            else language = "ru";
            // The choice is stored first and the activity is then recreated so every screen
            // reloads its strings in the new language.
            LanguageManager.set(this, language);
            dialog.dismiss();
            recreate();
        });
        showPlaylistDialog(dialog);
    }

    /**
     * Pads the root view by the status and navigation bar insets and returns the insets unconsumed
     * so child views still receive them; requestApplyInsets triggers a pass right away.
     */
    private void applySystemInsets() {
        View root = findViewById(R.id.root);
        if (root == null) return;
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            @SuppressWarnings("deprecation")
            int top = insets.getSystemWindowInsetTop();
            @SuppressWarnings("deprecation")
            int bottom = insets.getSystemWindowInsetBottom();
            view.setPadding(0, top, 0, bottom);
            return insets;
        });
        root.requestApplyInsets();
    }

    private void updateNavButton(Button button, boolean active) {
        if (button == null) return;
        // Text and the compound drawable tint use the same color, so the icon and label of the
        // active tab both take the accent color.
        int color = getColor(active ? R.color.accent : R.color.nav_text);
        button.setTextColor(color);
        button.setCompoundDrawableTintList(ColorStateList.valueOf(color));
        button.setBackgroundResource(active ? R.drawable.bg_nav_active : R.drawable.bg_nav_idle);
    }

    /**
     * Incrementing the generation first makes every in-flight callback ignore its result. Clearing
     * the queue drops loads that have not started, and the one already running finishes but is
     * ignored.
     */
    private void resetNowPrograms() {
        nowGeneration++;
        main.removeCallbacks(nowPrefetchRunnable);
        epgNowIo.getQueue().clear();
        nowProgramLoading.clear();
        nowProgramMissing.clear();
        nowNextPrograms.clear();
        nowNextLoadedAt.clear();
        EpgMemoryCache.clear();
        if (channelAdapter != null) channelAdapter.notifyDataSetChanged();
    }

    /**
     * Runs only while the channel list is visible on page 0 with a session and channels; the
     * window is clamped to start at 0 and hold at least one row.
     */
    private void scheduleNowPrefetch(int firstVisible, int visibleCount, long delayMs) {
        if (channelList.getVisibility() != View.VISIBLE) return;
        if (currentPage != 0 || cookie.isEmpty() || visibleChannels.isEmpty()) return;
        pendingNowFirst = Math.max(0, firstVisible);
        pendingNowCount = Math.max(1, visibleCount);
        main.removeCallbacks(nowPrefetchRunnable);
        main.postDelayed(nowPrefetchRunnable, Math.max(0L, delayMs));
    }

    /**
     * Rechecks the page, cookie and channel conditions because they may have changed during the
     * delay before the runnable fired.
     */
    private void prefetchVisiblePrograms(int firstVisible, int visibleCount) {
        if (currentPage != 0 || cookie.isEmpty() || visibleChannels.isEmpty()) return;
        if (activeXtreamAccount != null && xtreamEpgCache != null) {
            requestXtreamListBatch(firstVisible, visibleCount);
            return;
        }
        // Drops queued requests for rows that were visible earlier, so the single worker serves
        // the current window first.
        epgNowIo.getQueue().clear();
        // The window covers one row above and two below the visible rows. For example, first 10
        // with 7 visible gives rows 9 to 18, capped at the last index.
        int start = Math.max(0, firstVisible - 1);
        int end = Math.min(visibleChannels.size() - 1, firstVisible + Math.max(1, visibleCount) + 1);
        for (int index = start; index <= end; index++) {
            requestNowNext(visibleChannels.get(index));
        }
    }

    /**
     * Batches Xtream now/next loads into a single background call through the EPG cache, instead
     * of the one request per channel used by requestNowNext.
     */
    private void requestXtreamListBatch(int firstVisible, int visibleCount) {
        if (activeXtreamAccount == null || xtreamEpgCache == null || visibleChannels.isEmpty()) return;
        long now = System.currentTimeMillis() / 1000L;
        int start = 0;
        int end = visibleChannels.size() - 1;
        // Small lists are loaded whole, large ones only around the visible window
        if (visibleChannels.size() > 250) {
            start = Math.max(0, firstVisible - 2);
            end = Math.min(visibleChannels.size() - 1, firstVisible + Math.max(1, visibleCount) + 8);
        }
        List<Models.Channel> batch = new ArrayList<>();
        for (int index = start; index <= end; index++) {
            Models.Channel channel = visibleChannels.get(index);
            // Only live Xtream ids are batched; ids under the "xtream:vod:" prefix and non-Xtream
            // ids are skipped.
            if (channel == null || channel.id == null || !channel.id.startsWith("xtream:") || channel.id.startsWith("xtream:vod:")) continue;
            Models.NowNext cached = nowNextPrograms.get(channel.id);
            // A cached program that is still airing needs no reload.
            if (cached != null && cached.now != null && cached.now.start <= now && cached.now.stop > now) continue;
            // Marking the id as loading here keeps an overlapping prefetch from batching it again.
            if (!nowProgramLoading.add(channel.id)) continue;
            nowProgramMissing.remove(channel.id);
            batch.add(channel);
        }
        if (batch.isEmpty()) return;
        epgNowIo.getQueue().clear();
        int generation = nowGeneration;
        // Captures the account so results are dropped if the user switches account while the batch
        // loads.
        ProviderStore.Account account = activeXtreamAccount;
        List<Models.Channel> loadChannels = new ArrayList<>(batch);
        epgNowIo.execute(() -> {
            try {
                Map<String, Models.NowNext> loaded = xtreamEpgCache.loadNowNextFast(account, loadChannels);
                main.post(() -> {
                    if (generation != nowGeneration || account != activeXtreamAccount) return;
                    long loadedAt = System.currentTimeMillis();
                    for (Models.Channel channel : loadChannels) {
                        nowProgramLoading.remove(channel.id);
                        Models.NowNext value = loaded.get(channel.id);
                        // Only a result with at least one program is stored; otherwise the id is
                        // marked missing.
                        if (value != null && (value.now != null || value.next != null)) {
                            nowNextPrograms.put(channel.id, value);
                            nowNextLoadedAt.put(channel.id, loadedAt);
                            nowProgramMissing.remove(channel.id);
                        } else {
                            nowProgramMissing.add(channel.id);
                        }
                    }
                    channelAdapter.notifyDataSetChanged();
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    if (generation != nowGeneration || account != activeXtreamAccount) return;
                    for (Models.Channel channel : loadChannels) nowProgramLoading.remove(channel.id);
                    channelAdapter.notifyDataSetChanged();
                });
            }
        });
    }

    /**
     * Cancels the pending prefetch and invalidates in-flight loads, but keeps the cached now/next
     * data so the list still shows it after playback.
     */
    private void pauseNowPrefetchForPlayback() {
        main.removeCallbacks(nowPrefetchRunnable);
        nowGeneration++;
        epgNowIo.getQueue().clear();
        nowProgramLoading.clear();
    }

    /**
     * Loads now/next for one channel on the worker thread unless a cached result is still usable
     * or a load is already running.
     */
    private void requestNowNext(Models.Channel channel) {
        if (channel == null || channel.id == null || channel.id.isEmpty() || cookie.isEmpty()) return;
        if (channel.id.startsWith("xtream:") && activeXtreamAccount != null && xtreamEpgWarmupRunning) return;
        long nowMs = System.currentTimeMillis();
        Models.NowNext cachedNowNext = nowNextPrograms.get(channel.id);
        Long loadedAt = nowNextLoadedAt.get(channel.id);
        long nowSec = nowMs / 1000L;
        // A cached current program that spans the present second needs no request.
        if (cachedNowNext != null && cachedNowNext.now != null && cachedNowNext.now.start <= nowSec && cachedNowNext.now.stop > nowSec) return;
        // A still valid or missing result loaded less than ten minutes ago is not requested again
        if ((cachedNowNext == null || (cachedNowNext.now == null || cachedNowNext.now.stop > nowSec) && (cachedNowNext.next == null || cachedNowNext.next.start > nowSec)) && loadedAt != null && nowMs - loadedAt < 10 * 60_000L) return;
        if (!nowProgramLoading.add(channel.id)) return;
        final String id = channel.id;
        final String myCookie = cookie;
        final int generation = nowGeneration;
        // The EPG URL list is read on the main thread before handing work to the worker.
        List<String> urls = epgStore == null ? new ArrayList<>() : epgStore.getUrls();
        epgNowIo.execute(() -> {
            try {
                // Xtream ids load through the provider client; all others go through the API with
                // the session cookie and the configured EPG URLs.
                Models.NowNext value = id.startsWith("xtream:")
                        ? providerClient.loadXtreamNowNext(channel)
                        : api.loadNowNext(myCookie, channel, urls);
                main.post(() -> {
                    // The loading flag is cleared before the staleness check, so even a discarded
                    // result frees the id for a later request.
                    nowProgramLoading.remove(id);
                    if (generation != nowGeneration || !myCookie.equals(cookie)) return;
                    // The time is stored for empty results too, so a channel with no data is not
                    // re-requested for ten minutes.
                    nowNextLoadedAt.put(id, System.currentTimeMillis());
                    if (value != null && (value.now != null || value.next != null)) {
                        nowNextPrograms.put(id, value);
                        nowProgramMissing.remove(id);
                    } else {
                        nowNextPrograms.remove(id);
                        nowProgramMissing.add(id);
                    }
                    channelAdapter.notifyDataSetChanged();
                });
            } catch (Exception ignored) {
                // A failed load stores no timestamp, so the channel may be requested again on the
                // next prefetch.
                main.post(() -> {
                    nowProgramLoading.remove(id);
                    if (generation != nowGeneration || !myCookie.equals(cookie)) return;
                    channelAdapter.notifyDataSetChanged();
                });
            }
        });
    }

    /**
     * Derives now/next from a full program list. The current program is a program spanning the
     * present second; if several do, the last one wins. The next program is the earliest one that
     * starts later. For example, at 1000 with programs 900–1100, 1100–1200 and 1300–1400, the
     * current program is 900–1100 and the next is 1100–1200. Programs that already ended are
     * ignored.
     */
    private void cacheNowNextFromPrograms(Models.Channel channel, List<Models.Program> programs) {
        if (channel == null || programs == null) return;
        long nowSec = System.currentTimeMillis() / 1000L;
        Models.Program current = null;
        Models.Program next = null;
        for (Models.Program program : programs) {
            if (program.start <= nowSec && program.stop > nowSec) {
                current = program;
            } else if (program.start > nowSec && (next == null || program.start < next.start)) {
                next = program;
            }
        }
        // The timestamp is stored before the result so the ten-minute throttle applies to missing
        // channels as well.
        nowNextLoadedAt.put(channel.id, System.currentTimeMillis());
        if (current == null && next == null) {
            nowNextPrograms.remove(channel.id);
            nowProgramMissing.add(channel.id);
        } else {
            nowNextPrograms.put(channel.id, new Models.NowNext(current, next));
            nowProgramMissing.remove(channel.id);
        }
        nowProgramLoading.remove(channel.id);
        channelAdapter.notifyDataSetChanged();
    }

    /**
     * Token mode maps to login kind 0 and account mode to kind 1.
     */
    private void setLoginMode(boolean tokenMode) {
        setLoginKind(tokenMode ? 0 : 1);
    }

}

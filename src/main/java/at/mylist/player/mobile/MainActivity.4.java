/*
 * Drives the main screen's channel catalogue, programme guide and cabinet pages, switching their
 * visibility through showPage and keeping the bottom navigation and window bars in step.
 * applyChannelFilter builds visibleChannels from allChannels using the in-memory favourites set,
 * the recent ids stored in preferences, a group match, an optional sort and the search box text,
 * then hands the result to the channel adapter. Guide loads run on a single-thread executor and
 * post back to the main thread, where the request serial and the cookie captured at request time
 * decide whether the result still applies. Sort mode, favourites and recent channels are written
 * to SharedPreferences, so prefs must be assigned before any of those paths run.
 */
package at.mylist.player.mobile;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public final class MainActivity extends LocalizedActivity {
    private static final int PAGE_TV = 0;
    private static final int PAGE_GUIDE = 1;
    private static final int PAGE_CABINET = 2;

    private static final int CABINET_HOME = 0;
    private static final int CABINET_ACCOUNT = 1;
    /**
     * Sentinel group keys: applyChannelFilter and updateBottomNavigation compare selectedGroup
     * against these to take the favourites or recent path instead of matching channel.group.
     */
    private static final String FAVORITES_GROUP = "__favorites__";
    private static final String RECENT_GROUP = "__recent__";
    /**
     * Default value of selectedGroup and the reset value in showTvHome; in the regular filter
     * branch it matches every channel regardless of its group.
     */
    private static final String ALL_GROUP = "Все";

    /**
     * Values stored under "channel_sort_v1"; SORT_PLAYLIST leaves channels in allChannels order,
     * the other two sort by name.
     */
    private static final int SORT_PLAYLIST = 0;
    private static final int SORT_ASCENDING = 1;
    private static final int SORT_DESCENDING = 2;

    private ProviderStore.Account activeXtreamAccount;
    private View bottomNavigation;
    private LinearLayout cabinetAccountPanel;
    private LinearLayout cabinetHome;
    private LinearLayout cabinetPage;
    private LinearLayout cabinetSettingsPanel;
    private Button cabinetSort;
    private View categoryBar;
    private ChannelAdapter channelAdapter;
    private TextView channelHeader;
    private ListView channelList;
    private TextView emptyText;
    private EpgStore epgStore;
    private ListView guideList;
    private LinearLayout guidePage;
    private TextView guideStatus;
    private TextView guideTitle;
    private View mainHeader;
    private Button navCabinet;
    private Button navFavorite;
    private Button navRecent;
    private Button navTv;
    private Button navVideoteka;
    private LinearLayout playlistsPage;
    private ProgramAdapter programAdapter;
    private ListView tabletEpgList;
    private TextView tabletEpgTitle;
    private View topAddPlaylist;
    private View topSettings;
    private LinearLayout tvPage;
    private XtreamEpgCache xtreamEpgCache;

    private final ApiClient api = new ApiClient();
    private final ProviderClient providerClient = new ProviderClient();
    /**
     * Each executor has a single thread, so guide and now-programme work runs one task at a time;
     * clearing a queue drops waiting tasks but not the one already running.
     */
    private final ThreadPoolExecutor epgGuideIo = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    private final ThreadPoolExecutor epgNowIo = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    private final Handler main = new Handler(Looper.getMainLooper());

    private SharedPreferences prefs;
    private String cookie = "";
    private String playlistLabel = "";
    /**
     * Incremented by every loadEpg call; posted results compare their captured id against it so
     * only the newest request may update the guide.
     */
    private int epgSerial = 0;
    private int currentPage = PAGE_TV;
    private boolean activityResumed = false;

    private final List<Models.Channel> allChannels = new ArrayList<>();
    private final List<Models.Channel> visibleChannels = new ArrayList<>();

    private String selectedGroup = ALL_GROUP;
    private int channelSort = SORT_PLAYLIST;
    private Models.Channel selectedChannel;
    private String epgForChannelId = "";
    /**
     * Emptied together with the now-programme queue on every filter change, and nowGeneration is
     * bumped at the same moment, so bookkeeping from the previous list does not carry over.
     */
    private final Set<String> nowProgramLoading = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> favoriteChannelIds = new HashSet<>();
    private int nowGeneration = 0;
    private final List<Button> categoryButtons = new ArrayList<>();

    /**
     * Resets to ALL_GROUP and shows the category bar instead of the channel list, hiding the list
     * heading and search shell; the toggle button shows the playlist label, or a prompt when no
     * label is set.
     */
    private void showTvHome() {
        selectedGroup = ALL_GROUP;
        showPage(PAGE_TV);
        buildCategories();
        categoryBar.setVisibility(View.VISIBLE);
        channelList.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        findViewById(R.id.catalogListHeading).setVisibility(View.GONE);
        findViewById(R.id.catalogSearchShell).setVisibility(View.GONE);
        ((Button) findViewById(R.id.categoryToggle)).setText((playlistLabel.isEmpty() ? I18n.tr("Выбрать плейлист") : (I18n.dynamic("Плейлист: ") + playlistLabel)) + "  ▾");
    }

    private void showSpecialChannelList(String group) {
        // Filtering runs before showPage so selectedGroup is already updated when showPage
        // refreshes the bottom navigation highlight.
        applyChannelFilter(group);
        showPage(PAGE_TV);
    }

    private void applyChannelFilter(String group) {
        selectedGroup = group == null ? ALL_GROUP : group;
        // Invalidates now-programme work queued for the previous list before the list is rebuilt.
        nowGeneration++;
        epgNowIo.getQueue().clear();
        nowProgramLoading.clear();
        visibleChannels.clear();

        if (FAVORITES_GROUP.equals(selectedGroup)) {
            // Favourites keep allChannels order, not the order ids were added; ids with no
            // matching channel are simply not shown.
            Set<String> favorites = getFavoriteChannelIds();
            for (Models.Channel channel : allChannels) {
                if (favorites.contains(channel.id)) {
                    visibleChannels.add(channel);
                }
            }
            channelHeader.setText(I18n.tr("Избранное") + " · " + visibleChannels.size());
        } else if (RECENT_GROUP.equals(selectedGroup)) {
            // Recent ids are stored most recent first, so the list keeps that order; ids missing
            // from allChannels are skipped.
            for (String id : getRecentChannelIds()) {
                Models.Channel channel = findChannelById(id);
                if (channel != null) {
                    visibleChannels.add(channel);
                }
            }
            channelHeader.setText(I18n.tr("Последние") + " · " + visibleChannels.size());
        } else {
            for (Models.Channel channel : allChannels) {
                if (ALL_GROUP.equals(selectedGroup) || selectedGroup.equals(channel.group)) {
                    visibleChannels.add(channel);
                }
            }
            // Sorting happens only in this branch, so favourites and recent lists never follow the
            // sort setting.
            sortChannelsInCategory();
            channelHeader.setText(CategoryTranslator.display(selectedGroup) + " · " + visibleChannels.size());
        }

        // View switching is skipped when categoryBar has not been bound yet.
        if (categoryBar != null) {
            categoryBar.setVisibility(View.GONE);
            channelList.setVisibility(View.VISIBLE);
            findViewById(R.id.catalogListHeading).setVisibility(View.VISIBLE);
            findViewById(R.id.catalogSearchShell).setVisibility(View.VISIBLE);
        }
        // Search is applied after group filtering and sorting, lower-casing both sides with
        // Locale.ROOT; with the query "news" in favourites, only favourites whose name contains
        // "news" remain, and channels with a null name are dropped whenever a query is present.
        String query = ((EditText) findViewById(R.id.catalogSearch)).getText().toString().trim().toLowerCase(Locale.ROOT);
        if (!query.isEmpty()) {
            visibleChannels.removeIf(channel -> channel.name == null || !channel.name.toLowerCase(Locale.ROOT).contains(query));
            channelHeader.setText(getString(R.string.search_results) + " · " + visibleChannels.size());
        }
        channelAdapter.submit(visibleChannels, cookie);
        // Empty message priority: an active search wins, then favourites, then recent, then the
        // generic no-channels text.
        emptyText.setText(!query.isEmpty()
                ? getString(R.string.search_nothing_found)
                : FAVORITES_GROUP.equals(selectedGroup)
                ? I18n.tr("Избранное пока пустое")
                : I18n.tr(RECENT_GROUP.equals(selectedGroup) ? "Последних каналов пока нет" : "Нет каналов"));
        emptyText.setVisibility(visibleChannels.isEmpty() ? View.VISIBLE : View.GONE);
        // A category button is marked selected only when its tag equals selectedGroup.
        for (Button button : categoryButtons) {
            button.setSelected(selectedGroup.equals(button.getTag()));
        }

        ChannelLogoLoader.get().prefetchPriority(this, visibleChannels, cookie);

        // The list jumps to the top, and the prefetch is posted so getChildCount reflects the
        // re-laid-out list, covering at least 7 rows from position 0.
        channelList.setSelection(0);
        channelList.post(() -> scheduleNowPrefetch(0, Math.max(7, channelList.getChildCount()), 120L));
    }


    private void showChannelSortDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_channel_sort);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        RadioGroup sortGroup = dialog.findViewById(R.id.sortGroup);
        // Preselects the radio button matching the current mode; SORT_PLAYLIST is the fallback.
        sortGroup.check(channelSort == SORT_ASCENDING
                ? R.id.sortAscending
                : channelSort == SORT_DESCENDING ? R.id.sortDescending : R.id.sortPlaylist);

        ((Button) dialog.findViewById(R.id.sortCancel)).setOnClickListener(view -> dialog.dismiss());
        ((Button) dialog.findViewById(R.id.sortSave)).setOnClickListener(view -> {
            int checked = sortGroup.getCheckedRadioButtonId();
            // Any checked id other than the two named ones, including none (-1), maps to
            // SORT_PLAYLIST.
            channelSort = checked == R.id.sortAscending
                    ? SORT_ASCENDING
                    : checked == R.id.sortDescending ? SORT_DESCENDING : SORT_PLAYLIST;
            prefs.edit().putInt("channel_sort_v1", channelSort).apply();
            updateSortButton();
            dialog.dismiss();
            // Re-filters only when a regular group's channel list is on screen: a visible category
            // bar means no list is shown, and favourites and recent lists are never sorted.
            if (currentPage == PAGE_TV
                    && categoryBar.getVisibility() != View.VISIBLE
                    && !FAVORITES_GROUP.equals(selectedGroup)
                    && !RECENT_GROUP.equals(selectedGroup)) {
                applyChannelFilter(selectedGroup);
            }
        });
        showPlaylistDialog(dialog);
    }

    private void updateSortButton() {
        if (cabinetSort == null) {
            return;
        }
        String mode = channelSort == SORT_ASCENDING
                ? getString(R.string.sort_option_ascending)
                : channelSort == SORT_DESCENDING
                ? getString(R.string.sort_option_descending)
                : getString(R.string.sort_value_playlist);
        cabinetSort.setText(getString(R.string.channel_sort_current, mode));
    }

    /**
     * Collator strength PRIMARY ignores case and accents, so "abc" and "ÀBC" compare equal; null
     * names count as empty strings, putting them first in ascending order and last in descending.
     * List.sort is stable, so channels with equal names keep playlist order.
     */
    private void sortChannelsInCategory() {
        if (channelSort == SORT_PLAYLIST) {
            return;
        }
        Collator collator = Collator.getInstance(Locale.forLanguageTag(LanguageManager.get(this)));
        collator.setStrength(Collator.PRIMARY);
        Comparator<Models.Channel> byName = (first, second) -> collator.compare(
                first.name == null ? "" : first.name.trim(),
                second.name == null ? "" : second.name.trim());
        visibleChannels.sort(channelSort == SORT_DESCENDING ? byName.reversed() : byName);
    }

    private void showPage(int page) {
        // Clamps the page to the PAGE_TV..PAGE_CABINET range, so 5 becomes PAGE_CABINET and -1
        // becomes PAGE_TV.
        currentPage = Math.max(PAGE_TV, Math.min(PAGE_CABINET, page));
        tvPage.setVisibility(currentPage == PAGE_TV ? View.VISIBLE : View.GONE);
        guidePage.setVisibility(currentPage == PAGE_GUIDE ? View.VISIBLE : View.GONE);
        cabinetPage.setVisibility(currentPage == PAGE_CABINET ? View.VISIBLE : View.GONE);
        if (playlistsPage != null) {
            playlistsPage.setVisibility(View.GONE);
        }
        if (topAddPlaylist != null) {
            topAddPlaylist.setVisibility(View.VISIBLE);
        }
        if (topSettings != null) {
            topSettings.setVisibility(View.VISIBLE);
        }

        updateBottomNavigation();
        applyUnifiedChrome(currentPage == PAGE_CABINET);
        // Any pending tick is removed before reposting, so repeated page switches do not stack
        // ticks; the tick is only scheduled while the TV page is shown and the activity is
        // resumed.
        main.removeCallbacks(epgProgressTick);
        if (currentPage == PAGE_TV && activityResumed) {
            main.postDelayed(epgProgressTick, 60_000L);
        }
        if (currentPage == PAGE_TV) {
            // Posted so the first visible position and child count are read after the page has
            // been laid out.
            channelList.post(() -> scheduleNowPrefetch(channelList.getFirstVisiblePosition(), Math.max(7, channelList.getChildCount()), 100L));
        }
    }

    /**
     * Section 2 shows the settings panel; values outside 0 to 2 hide all three panels. The scroll
     * container is reset to the top on every switch.
     */
    private void showCabinetSection(int section) {
        if (cabinetHome == null) {
            return;
        }
        cabinetHome.setVisibility(section == CABINET_HOME ? View.VISIBLE : View.GONE);
        cabinetAccountPanel.setVisibility(section == CABINET_ACCOUNT ? View.VISIBLE : View.GONE);
        cabinetSettingsPanel.setVisibility(section == 2 ? View.VISIBLE : View.GONE);
        View scroll = findViewById(R.id.cabinetScroll);
        if (scroll != null) {
            scroll.scrollTo(0, 0);
        }
    }

    /**
     * Applies the same dark header, bottom bar, action button and window bar styling, then
     * refreshes the navigation highlight.
     */
    private void applyUnifiedChrome(boolean cabinet) {
        if (mainHeader != null) mainHeader.setBackgroundResource(android.R.color.transparent);
        if (bottomNavigation != null) bottomNavigation.setBackgroundResource(R.drawable.bg_bottom_nav);

        if (topAddPlaylist != null) {
            topAddPlaylist.setBackgroundResource(R.drawable.bg_cabinet_action_dark);
            ((TextView) topAddPlaylist).setTextColor(getColor(R.color.text));
        }
        if (topSettings != null) {
            topSettings.setBackgroundResource(R.drawable.bg_cabinet_action_dark);
            ((TextView) topSettings).setTextColor(getColor(R.color.text));
        }
        ((TextView) findViewById(R.id.topTitle)).setTextColor(getColor(R.color.text));
        ((TextView) findViewById(R.id.topSubtitle)).setTextColor(getColor(R.color.muted));

        getWindow().setStatusBarColor(getColor(R.color.bg));
        getWindow().setNavigationBarColor(getColor(R.color.bg));
        // Dark bars: clear the light status/navigation bar flags.
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        getWindow().getDecorView().setSystemUiVisibility(flags);
        updateBottomNavigation();
    }

    private void updateBottomNavigation() {
        // The TV button is lit only for the TV page with a regular group, while the favourites and
        // recent buttons light up for their sentinel groups.
        boolean library = currentPage == PAGE_TV;
        updateNavButton(navTv, library && !FAVORITES_GROUP.equals(selectedGroup) && !RECENT_GROUP.equals(selectedGroup));
        updateNavButton(navFavorite, library && FAVORITES_GROUP.equals(selectedGroup));
        updateNavButton(navRecent, library && RECENT_GROUP.equals(selectedGroup));
        updateNavButton(navVideoteka, false);
        updateNavButton(navCabinet, currentPage == PAGE_CABINET);
    }

    private Set<String> getFavoriteChannelIds() {
        // Returns a copy so callers cannot change the in-memory favourites.
        return new HashSet<>(favoriteChannelIds);
    }

    private boolean isFavoriteChannel(Models.Channel channel) {
        return channel != null && favoriteChannelIds.contains(channel.id);
    }

    private void toggleFavoriteChannel(Models.Channel channel) {
        if (channel == null || channel.id == null || channel.id.isEmpty()) {
            return;
        }
        boolean added;
        // remove reports whether the id was present, which decides between removing and adding in
        // one lookup.
        if (favoriteChannelIds.remove(channel.id)) {
            added = false;
        } else {
            favoriteChannelIds.add(channel.id);
            added = true;
        }
        // A fresh copy is stored because SharedPreferences must not be handed a set that is
        // modified afterwards.
        prefs.edit().putStringSet("favorite_channel_ids_v1", new HashSet<>(favoriteChannelIds)).apply();
        // In the favourites view the list is rebuilt so the toggled channel appears or disappears;
        // elsewhere only the rows are redrawn.
        if (FAVORITES_GROUP.equals(selectedGroup)) {
            applyChannelFilter(FAVORITES_GROUP);
        } else {
            channelAdapter.notifyDataSetChanged();
        }
        Toast.makeText(this, I18n.tr(added ? "Добавлено в Избранное" : "Убрано из Избранного"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Parses the newline-separated stored value, trimming each id and keeping only its first
     * occurrence; a missing or blank value yields an empty list.
     */
    private List<String> getRecentChannelIds() {
        String saved = prefs.getString("recent_channel_ids_v1", "");
        List<String> ids = new ArrayList<>();
        if (saved == null || saved.trim().isEmpty()) {
            return ids;
        }
        for (String id : saved.split("\n")) {
            String clean = id == null ? "" : id.trim();
            if (!clean.isEmpty() && !ids.contains(clean)) {
                ids.add(clean);
            }
        }
        return ids;
    }

    private void rememberRecentChannel(Models.Channel channel) {
        if (channel == null || channel.id == null || channel.id.isEmpty()) {
            return;
        }
        // Moves the channel to the front and trims to 20 entries; with stored ids a, b, c,
        // selecting b yields b, a, c.
        List<String> ids = getRecentChannelIds();
        ids.remove(channel.id);
        ids.add(0, channel.id);
        while (ids.size() > 20) {
            ids.remove(ids.size() - 1);
        }
        StringBuilder savedValue = new StringBuilder();
        for (String id : ids) {
            if (savedValue.length() > 0) {
                savedValue.append('\n');
            }
            savedValue.append(id);
        }
        prefs.edit().putString("recent_channel_ids_v1", savedValue.toString()).apply();
        // Keeps an open recent list in step with the new order.
        if (RECENT_GROUP.equals(selectedGroup)) {
            applyChannelFilter(RECENT_GROUP);
        }
    }

    /**
     * Linear scan returning the first channel whose id matches; null or empty ids return null
     * without scanning.
     */
    private Models.Channel findChannelById(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (Models.Channel channel : allChannels) {
            if (id.equals(channel.id)) {
                return channel;
            }
        }
        return null;
    }

    private void ensureGuideLoaded() {
        // Defaults to the first channel when none is selected yet.
        if (selectedChannel == null && !allChannels.isEmpty()) {
            selectedChannel = allChannels.get(0);
        }
        if (selectedChannel == null) {
            guideStatus.setText(I18n.tr("Нет каналов."));
            return;
        }
        // Reloads when the guide shows another channel or the adapter is empty, such as after a
        // failed load.
        if (!selectedChannel.id.equals(epgForChannelId) || programAdapter.getCount() == 0) {
            loadEpg(selectedChannel, true);
        }
    }

    private void loadEpg(Models.Channel channel, boolean showStatus) {
        // Nothing is loaded without a session cookie, and no status is shown in that case.
        if (channel == null || cookie.isEmpty()) {
            return;
        }
        // The serial is bumped before the memory cache check, so even a cache hit invalidates an
        // older request still running.
        final int requestId = ++epgSerial;
        epgForChannelId = channel.id;
        String title = "EPG · " + channel.name;
        guideTitle.setText(title);
        if (tabletEpgTitle != null) {
            tabletEpgTitle.setText(title);
        }

        List<Models.Program> cached = EpgMemoryCache.get(channel.id);
        if (cached != null) {
            applyGuidePrograms(channel, cached);
            return;
        }

        if (showStatus) {
            guideStatus.setText(I18n.tr("Загрузка программы…"));
        }

        // Cookie and EPG URLs are captured on the main thread so the background task works with
        // request-time values.
        final String currentCookie = cookie;
        final List<String> epgUrls = epgStore.getUrls();
        // Drops guide loads still waiting, so only the running one and this new one remain.
        epgGuideIo.getQueue().clear();
        epgGuideIo.execute(() -> {
            try {
                List<Models.Program> programs;
                // Xtream channels take their guide from the provider; all others go through the API.
                ProviderStore.Account account;
                XtreamEpgCache epgCache;
                // Both fields are read once into locals, so the branch and the call use the same
                // account and cache; an empty cache result falls back to the provider request.
                if (channel.id.startsWith("xtream:")
                        && (account = activeXtreamAccount) != null && (epgCache = xtreamEpgCache) != null) {
                    programs = epgCache.loadPrograms(account, channel);
                    if (programs.isEmpty()) {
                        programs = providerClient.loadXtreamEpg(channel);
                    }
                } else if (channel.id.startsWith("xtream:")) {
                    programs = providerClient.loadXtreamEpg(channel);
                } else {
                    programs = api.loadEpg(currentCookie, channel, epgUrls);
                }
                List<Models.Program> result = programs;
                // Results are cached even if the checks below later discard them, and empty lists
                // are cached too.
                EpgMemoryCache.put(channel.id, result);
                main.post(() -> {
                    // Discarded when a newer request started or the cookie changed meanwhile.
                    if (requestId != epgSerial || !currentCookie.equals(cookie)) {
                        return;
                    }
                    // Also discarded if the user has since selected another channel.
                    if (selectedChannel == null || !channel.id.equals(selectedChannel.id)) {
                        return;
                    }
                    applyGuidePrograms(channel, result);
                });
            } catch (Exception err) {
                main.post(() -> {
                    // The error path checks only the serial and cookie, then clears the guide and
                    // shows the cleaned error text.
                    if (requestId != epgSerial || !currentCookie.equals(cookie)) {
                        return;
                    }
                    programAdapter.submit(new ArrayList<>(), channel.recDays);
                    guideStatus.setText(cleanError(err));
                });
            }
        });
    }

    private void applyGuidePrograms(Models.Channel channel, List<Models.Program> programs) {
        if (channel == null || programs == null) {
            return;
        }
        // Now/next values are cached from the same list before scrolling, so the guide and the
        // channel rows share one source.
        programAdapter.submit(programs, channel.recDays);
        cacheNowNextFromPrograms(channel, programs);
        scrollGuideToCurrent(programs);
        // The empty-guide message mentions the archive length when the channel has recorded days.
        if (programs.isEmpty()) {
            guideStatus.setText(
                    channel.recDays > 0
                            ? I18n.dynamic("Архив есть " + channel.recDays + " дн., но EPG не найден. Проверьте EPG источник.")
                            : I18n.tr("EPG для канала не найден."));
        } else {
            String archive = channel.recDays > 0 ? I18n.dynamic(" · архив " + channel.recDays + " дн.") : "";
            guideStatus.setText(I18n.dynamic(programs.size() + " передач") + archive);
        }
    }

    private void scrollGuideToCurrent(List<Models.Program> programs) {
        if (programs == null || programs.isEmpty()) {
            return;
        }
        // Programme start and stop are compared in epoch seconds.
        long now = System.currentTimeMillis() / 1000L;
        int currentIndex = 0;
        // Picks the airing programme; in a gap it takes the one before the first future programme,
        // and if all are past, the last. With programmes 100-200, 200-300, 300-400 and now = 250,
        // the index is 1 and the selected position 0.
        for (int i = 0; i < programs.size(); i++) {
            Models.Program program = programs.get(i);
            if (program.start <= now && program.stop > now) {
                currentIndex = i;
                break;
            }
            if (program.start > now) {
                currentIndex = Math.max(0, i - 1);
                break;
            }
            currentIndex = i;
        }
        // Keep one earlier programme visible above the current one.
        final int position = Math.max(0, currentIndex - 1);
        // Posted so the selection applies after the adapter has refreshed the list.
        guideList.post(() -> guideList.setSelection(position));
        if (tabletEpgList != null) {
            tabletEpgList.post(() -> tabletEpgList.setSelection(position));
        }
    }

}

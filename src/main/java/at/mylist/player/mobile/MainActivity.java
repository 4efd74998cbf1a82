/*
 * Main screen of the mobile player. It holds the channel list, category and search filtering,
 * favorites, recent channels, now/next EPG caches, the account ("cabinet") pages and the login
 * overlay. onCreate restores the saved sort mode and favorite IDs from SharedPreferences, creates
 * the stores, binds views and wires the UI. It then either asks for a language and stops there, or
 * checks for updates and restores the session. Background work goes to single-thread executors,
 * and results return to the UI thread through the main-looper Handler.
 */
package at.mylist.player.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MainActivity extends LocalizedActivity {
    /**
     * Reserved group keys for the favorites and recent pseudo-categories; the underscores keep
     * them apart from ordinary playlist group names.
     *
     * Sentinel group keys: applyChannelFilter and updateBottomNavigation compare selectedGroup
     * against these to take the favourites or recent path instead of matching channel.group.
     */
    private static final String FAVORITES_GROUP = "__favorites__";
    private static final String RECENT_GROUP = "__recent__";
    /**
     * SharedPreferences keys for the sort mode and the favorite and recent channel ID sets, all
     * stored in the PREFS file.
     */
    private static final String PREF_CHANNEL_SORT = "channel_sort_v1";
    private static final String PREF_FAVORITE_CHANNELS = "favorite_channel_ids_v1";
    private static final String PREF_RECENT_CHANNELS = "recent_channel_ids_v1";
    private static final int MAX_RECENT_CHANNELS = 20;
    private static final int MAX_CABINET_PLAYLISTS = 20;
    /**
     * Sort modes stored under PREF_CHANNEL_SORT; onCreate resets any value outside 0..2 to
     * SORT_PLAYLIST.
     *
     * Values stored under "channel_sort_v1"; SORT_PLAYLIST leaves channels in allChannels order,
     * the other two sort by name.
     */
    private static final int SORT_PLAYLIST = 0;
    private static final int SORT_ASCENDING = 1;
    private static final int SORT_DESCENDING = 2;
    private static final String PREFS = "mylist_player_mobile";
    /**
     * Request code that tags the result of the playlist file picker.
     */
    private static final int REQ_PLAYLIST_FILE = 7001;

    private final ApiClient api = new ApiClient();
    private final ProviderClient providerClient = new ProviderClient();
    /**
     * Each executor here runs on one thread, so tasks queued on the same executor run one at a
     * time in submission order, while the separate executors can run alongside each other.
     *
     * One worker thread, so background jobs (restore, login, provider loads) run one at a time in
     * the order they were queued.
     *
     * Being single-threaded, requests run strictly in submission order, so an EPG refresh queued
     * before a cabinet load finishes first.
     *
     * Single thread, so network tasks run one at a time in the order they were submitted, off the
     * UI thread.
     *
     * Serial executor for cabinet requests and file uploads, so these run one at a time in the
     * order they were submitted.
     *
     * One worker thread runs submitted tasks one at a time in submission order, so a credentials
     * update and a playlist switch from this screen never overlap.
     *
     * A single thread, so cabinet changes and playlist removals run one at a time, in the order
     * they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Executors.newFixedThreadPool returns a ThreadPoolExecutor, so the cast succeeds and exposes
     * ThreadPoolExecutor methods such as its task queue.
     *
     * Each executor has a single thread, so guide and now-programme work runs one task at a time;
     * clearing a queue drops waiting tasks but not the one already running.
     *
     * The cast holds because newFixedThreadPool returns a ThreadPoolExecutor, which exposes queue
     * and pool controls that the plain ExecutorService interface lacks.
     */
    private final ThreadPoolExecutor epgGuideIo = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    /**
     * One worker thread runs now/next loads one after another; the cast exposes getQueue() so
     * loads not yet started can be dropped when the visible window changes.
     *
     * Created as a fixed pool and cast so that onPause can reach getQueue() and discard tasks not
     * yet started.
     */
    private final ThreadPoolExecutor epgNowIo = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    /**
     * Kept separate from io so EPG warm-ups and refreshes never wait behind uploads or cabinet
     * calls, and uploads never wait behind them.
     */
    private final ExecutorService xtreamEpgIo = Executors.newSingleThreadExecutor();
    /**
     * Posts results from background threads back onto the UI thread; epgProgressTick also uses it
     * for its one-minute timer.
     *
     * Results from io are posted through this handler before any view or session update.
     *
     * Background tasks post through this handler so that view updates happen on the main thread.
     *
     * Returns background results to the UI thread and holds the delayed periodic EPG refresh.
     *
     * Background tasks post their results here because Android views may only be changed on the main
     * thread.
     *
     * Every UI update coming from background work is posted through this handler onto the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private SessionStore session;
    private ProviderStore providerStore;
    private PlaylistPinStore playlistPinStore;
    private EpgStore epgStore;
    private UpdateManager updateManager;
    private SharedPreferences prefs;
    /**
     * Stays null until an Xtream account is chosen; nothing in onCreate assigns it.
     *
     * Set only while the applied account has type XTREAM, otherwise null; background callbacks
     * compare it by reference to notice an account switch.
     *
     * Cleared on logout and whenever server playlist state is applied, always after the EPG warmup
     * has been stopped.
     */
    private ProviderStore.Account activeXtreamAccount;

    private XtreamEpgCache xtreamEpgCache;
    /**
     * The one queued delayed refresh, kept so it can be removed before another is posted.
     */
    private Runnable xtreamEpgRefreshRunnable;
    /**
     * Generation counter for Xtream EPG work, paired with the warm-up flag below.
     *
     * Raised on every warm-up start and every stop; callbacks that captured an older value discard
     * their results.
     */
    private int xtreamEpgGeneration = 0;
    /**
     * While true and an Xtream account is active, requestNowNext skips Xtream channel ids.
     *
     * True while a warm-up or refresh fetch is in flight; cleared when it finishes, fails or is
     * stopped.
     */
    private boolean xtreamEpgWarmupRunning = false;

    /**
     * An empty cookie blocks all prefetching; each per-channel request captures the cookie and
     * discards its result if the cookie has changed since.
     *
     * Cookie from the last applyAuth; enterGuest resets it to empty.
     *
     * An empty cookie means a guest session; every server-calling method here checks it before
     * doing anything.
     *
     * The token option in the M3U chooser is offered only when this is non-empty.
     *
     * Empty means no signed-in session; addTextPlaylist then connects link playlists locally and
     * refuses tokens.
     *
     * Every api call in this code passes this value, which starts empty.
     *
     * An empty cookie means logged out; in that state cabinet status is built locally instead of
     * being fetched.
     */
    private String cookie = "";
    /**
     * Third fallback for the current playlist title in the summary card.
     */
    private String playlistLabel = "";
    /**
     * Starts in token login mode rather than account login mode.
     *
     * Derived by setLoginKind: true for kinds 0 and 2, false for kind 1, so the dealer token
     * shares the token input.
     */
    private boolean tokenMode = true;
    private int loginKind = 0;
    private Models.Channel selectedChannel;

    private View loginOverlay;
    private LinearLayout playlistsPage;
    private LinearLayout cabinetPage;
    private LinearLayout cabinetHome;
    private LinearLayout cabinetAccountPanel;
    private LinearLayout cabinetSettingsPanel;
    private LinearLayout tvPage;
    private LinearLayout guidePage;
    private View tabletEpgPanel;
    private View mainHeader;
    private View bottomNavigation;
    private TextView topSubtitle;
    private TextView liveBadge;
    private TextView channelHeader;
    private TextView emptyText;
    private TextView guideTitle;
    private TextView guideStatus;
    private TextView tabletEpgTitle;
    private TextView cabinetStatusText;
    private TextView cabinetTokenState;
    private TextView cabinetVersionText;
    private TextView cabinetPlaylistsCount;
    private TextView cabinetCurrentPlaylistName;
    private TextView cabinetCurrentPlaylistMeta;
    private TextView cabinetCurrentPlaylistActive;
    private TextView cabinetPlaylistsSubtitle;
    private TextView cabinetPlaylistsEmpty;
    private TextView loginStatus;
    private ListView channelList;
    private ListView guideList;
    private ListView tabletEpgList;
    private ListView cabinetList;
    private CabinetAdapter cabinetAdapter;
    private ChannelAdapter channelAdapter;
    private ProgramAdapter programAdapter;
    /**
     * Last status rendered, after merging. Null until the first render.
     *
     * Last status consulted by removePlaylistAndSync to tell whether a server playlist is the
     * current one; cleared on logout.
     */
    private Models.CabinetStatus cabinetStatus;
    private EditText tokenInput;
    private EditText loginInput;
    private EditText passwordInput;
    private Button loginTokenTab;
    private Button loginAccountTab;
    private Button loginButton;
    private Button getTokenButton;
    private Button forgotTokenButton;
    private Button navTv;
    private Button navFavorite;
    private Button navRecent;
    private Button navVideoteka;
    private Button navCabinet;
    private Button guideRefresh;
    private Button guideSettings;
    private Button cabinetRefresh;
    private Button cabinetRefreshPlaylist;
    private Button cabinetCheckUpdate;
    private Button cabinetAdd;
    private Button cabinetEpg;
    private Button cabinetCredentials;
    private Button cabinetLogout;
    private Button cabinetPlaylistsBack;
    private Button cabinetAllPlaylists;
    private Button cabinetCopyToken;
    private Button cabinetTokenReveal;
    private Button cabinetLanguage;
    private Button cabinetSort;
    private View cabinetPlaylistsAdd;
    private View topAddPlaylist;
    private View topSettings;

    private LinearLayout tokenSection;

    private LinearLayout accountSection;

    private LinearLayout categoryContainer;
    private View categoryBar;
    private boolean activityResumed = false;
    private boolean returningFromPlayer = false;
    /**
     * Once set, shouldAutoOpenBuiltIn returns false, so a failed or empty auto-open is attempted
     * at most once per activity instance.
     */
    private boolean builtInAutoOpenAttempted = false;
    /**
     * This flag changes only when a non-empty token is stored; refreshCabinetIdentityInfo is called
     * after each change.
     */
    private boolean cabinetTokenVisible = false;
    /**
     * Set when a switch starts and cleared in each posted success and failure callback;
     * openCabinetPlaylist returns early while it is true.
     */
    private boolean switchingPlaylist = false;
    /**
     * Set when a quick add must wait for the cabinet to load; only a render of a created cabinet
     * clears it.
     */
    private boolean pendingQuickAdd = false;

    /**
     * The initial group name shared by lastTvGroup and selectedGroup below, which start equal.
     *
     * Last ordinary category opened; selectCategory does not store the favorites and recent keys
     * here.
     */
    private String lastTvGroup = ALL_GROUP;

    /**
     * Page index; epgProgressTick runs only while this is 0, and the category toggle switches to
     * page 2 before loading the cabinet.
     *
     * Both cabinet views set index 2, the same index passed to showPage for the cabinet.
     */
    private int currentPage = PAGE_TV;

    /**
     * When non-empty, this list's size replaces server channel counts and fills in the summary
     * meta text.
     *
     * Cleared and refilled together with the visible list whenever the playlist state changes or
     * the user logs out.
     */
    private final List<Models.Channel> allChannels = new ArrayList<>();
    /**
     * Filtered subset of allChannels; both lists are cleared together in enterGuest.
     */
    private final List<Models.Channel> visibleChannels = new ArrayList<>();
    private final List<Button> categoryButtons = new ArrayList<>();
    /**
     * Default group label, restored when the built-in playlist is disabled while loaded.
     */
    private String selectedGroup = ALL_GROUP;
    /**
     * Incremented by every loadEpg call; posted results compare their captured id against it so
     * only the newest request may update the guide.
     */
    private int epgSerial = 0;

    /**
     * Fallback label for a playlist loaded from a file when no other name is given.
     *
     * Name typed in the file dialog, held across the document-picker round trip and read by the
     * upload in onActivityResult.
     */
    private String pendingFileLabel = "Плейлист";
    /**
     * Cleared in applyAuth so program data is reloaded for the new channel list.
     *
     * Reset to empty before every forced reload here, together with the memory-cache removal, so
     * loadEpg does not treat the channel as already loaded.
     *
     * An empty value means no channel's guide is currently loaded.
     */
    private String epgForChannelId = "";

    private int channelSort = SORT_PLAYLIST;

    /**
     * Now/next programs keyed by channel, with their load times kept in nowNextLoadedAt;
     * LinkedHashMap keeps insertion order.
     *
     * Now/next results keyed by channel id, written in callbacks posted to the main handler and
     * read by the channel adapter's provider.
     *
     * Keyed by channel id in insertion order; passed to the playback queue and read for the now_*
     * extras when a live channel opens.
     *
     * Now/next data per channel key from the EPG results, with nowNextLoadedAt holding when each
     * entry was stored and nowProgramMissing holding keys with no data; fresh data removes a key
     * from the missing set.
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
     * Wrapped in a synchronized set so it can be updated from more than one thread without
     * corrupting the set.
     *
     * Ids with a load in flight; add returning false is what stops a second request for the same
     * channel.
     *
     * Emptied together with the now-programme queue on every filter change, and nowGeneration is
     * bumped at the same moment, so bookkeeping from the previous list does not carry over.
     */
    private final Set<String> nowProgramLoading = Collections.synchronizedSet(new HashSet<>());
    /**
     * Lifetime of a now/next entry: 10 × 60 × 1000 = 600000 ms, which is ten minutes.
     */
    private static final long NOW_EPG_TTL_MS = 10 * 60 * 1000L;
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
    /**
     * Default prefetch window of 7 rows starting at position 0.
     */
    private int pendingNowCount = 7;
    /**
     * The lambda reads pendingNowFirst and pendingNowCount when it runs, not when it is created,
     * so values set just before posting it are the ones used.
     *
     * A single runnable instance lets removeCallbacks cancel the previous posting, so rapid scroll
     * events collapse into one prefetch.
     *
     * Reads the pending window fields when it runs, not when it is posted, so rescheduling always
     * prefetches the latest visible range.
     *
     * Kept in a field so that onDestroy can remove this same instance from the handler.
     */
    private final Runnable nowPrefetchRunnable = () -> prefetchVisiblePrograms(pendingNowFirst, pendingNowCount);

    /**
     * Remembers which token kind last used tokenInput, so a switch between kinds 0 and 2 clears
     * the typed token.
     */
    private int lastTokenKind = 0;

    private final Set<String> favoriteChannelIds = new HashSet<>();

    // Refreshes the channel list once a minute so the EPG progress stays current.
    private final Runnable epgProgressTick = new Runnable() {
        @Override
        public void run() {
            // If the activity is not resumed, the tick returns without rescheduling itself, so the
            // chain stops and must be posted again to restart.
            if (!activityResumed) return;
            // The tick reschedules only on page 0, so switching pages also ends the chain.
            if (currentPage == PAGE_TV) {
                // Redraws only when the adapter and list exist and the list is visible, which
                // avoids work while it is hidden.
                if (channelAdapter != null && channelList != null && channelList.getVisibility() == View.VISIBLE) {
                    channelAdapter.notifyDataSetChanged();
                }
                // 60000 ms, one minute between redraws.
                main.postDelayed(this, 60000);
            }
        }
    };
    private static final int PAGE_TV = 0;
    private static final int PAGE_GUIDE = 1;
    private static final int PAGE_CABINET = 2;

    private static final int CABINET_HOME = 0;
    private static final int CABINET_ACCOUNT = 1;
    /**
     * Default value of selectedGroup and the reset value in showTvHome; in the regular filter
     * branch it matches every channel regardless of its group.
     */
    private static final String ALL_GROUP = "Все";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language check runs before any UI setup; its result decides at the end whether
        // startup continues.
        boolean hasLanguage = LanguageManager.hasSelection(this);
        setContentView(R.layout.activity_main);
        applySystemInsets();
        session = new SessionStore(this);
        providerStore = new ProviderStore(this);
        playlistPinStore = new PlaylistPinStore(this);
        // The device ID is set on ApiClient statically, right after the session store exists, so
        // later API requests can include it.
        ApiClient.setDeviceId(session.deviceId());
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // A stored value outside the range is replaced, e.g. a saved 5 falls back to SORT_PLAYLIST
        // (0).
        channelSort = prefs.getInt(PREF_CHANNEL_SORT, SORT_PLAYLIST);
        if (channelSort < SORT_PLAYLIST || channelSort > SORT_DESCENDING) {
            channelSort = SORT_PLAYLIST;
        }
        // Favorites are copied into this activity's own set. Android requires that the set
        // returned by getStringSet not be modified, so the copy can be changed freely.
        favoriteChannelIds.clear();
        Set<String> savedFavorites = prefs.getStringSet(PREF_FAVORITE_CHANNELS, Collections.emptySet());
        if (savedFavorites != null) {
            favoriteChannelIds.addAll(savedFavorites);
        }
        epgStore = new EpgStore(this);
        xtreamEpgCache = new XtreamEpgCache(this);
        // Views must be bound before setupUi and the button-label updates, because those work on
        // the bound fields.
        bindViews();
        setupUi();
        updateLanguageButton();
        updateSortButton();
        // On first launch with no language chosen, the dialog is shown and onCreate returns early.
        // In that case updateManager stays null and no session restore happens here.
        if (!hasLanguage) {
            showLanguageDialog(true);
            return;
        }
        updateManager = new UpdateManager(this);
        // Passes false to checkForUpdates before the saved session is restored.
        updateManager.checkForUpdates(false);
        tryRestoreSession();
    }

    private void bindViews() {
        topSubtitle = findViewById(R.id.topSubtitle);
        topAddPlaylist = findViewById(R.id.topAddPlaylist);
        topSettings = findViewById(R.id.topSettings);
        cabinetPlaylistsAdd = findViewById(R.id.cabinetPlaylistsAdd);
        liveBadge = findViewById(R.id.liveBadge);
        channelHeader = findViewById(R.id.channelHeader);
        emptyText = findViewById(R.id.emptyText);
        guideTitle = findViewById(R.id.guideTitle);
        guideStatus = findViewById(R.id.guideStatus);
        tabletEpgTitle = findViewById(R.id.tabletEpgTitle);
        cabinetStatusText = findViewById(R.id.cabinetStatusText);
        cabinetTokenState = findViewById(R.id.cabinetTokenState);
        cabinetVersionText = findViewById(R.id.cabinetVersionText);
        cabinetPlaylistsCount = findViewById(R.id.cabinetPlaylistsCount);
        cabinetCurrentPlaylistName = findViewById(R.id.cabinetCurrentPlaylistName);
        cabinetCurrentPlaylistMeta = findViewById(R.id.cabinetCurrentPlaylistMeta);
        cabinetCurrentPlaylistActive = findViewById(R.id.cabinetCurrentPlaylistActive);
        cabinetPlaylistsSubtitle = findViewById(R.id.cabinetPlaylistsSubtitle);
        cabinetPlaylistsEmpty = findViewById(R.id.cabinetPlaylistsEmpty);
        loginStatus = findViewById(R.id.loginStatus);
        tvPage = findViewById(R.id.tvPage);
        guidePage = findViewById(R.id.guidePage);
        cabinetPage = findViewById(R.id.cabinetPage);
        cabinetHome = findViewById(R.id.cabinetHome);
        cabinetAccountPanel = findViewById(R.id.cabinetAccountPanel);
        cabinetSettingsPanel = findViewById(R.id.cabinetSettingsPanel);
        mainHeader = findViewById(R.id.mainHeader);
        bottomNavigation = findViewById(R.id.bottomNavigation);
        playlistsPage = findViewById(R.id.playlistsPage);
        categoryContainer = findViewById(R.id.categoryContainer);
        categoryBar = findViewById(R.id.categoryBar);
        // The category toggle is null-checked, unlike most views here. A tap opens the cabinet
        // page, loads it and then opens its playlist list.
        View categoryToggle = findViewById(R.id.categoryToggle);
        if (categoryToggle != null) {
            categoryToggle.setOnClickListener(v -> {
                showPage(PAGE_CABINET);
                loadCabinet();
                openCabinetPlaylistsPage();
            });
        }
        // catalogBack is used without a null check, so the layout must contain it.
        findViewById(R.id.catalogBack).setOnClickListener(v -> showTvHome());
        EditText catalogSearch = findViewById(R.id.catalogSearch);
        View catalogSearchShell = findViewById(R.id.catalogSearchShell);
        TextView catalogSearchClear = findViewById(R.id.catalogSearchClear);
        catalogSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Filters again on every text change and shows the clear button only while the field
            // has text.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                catalogSearchClear.setVisibility(s != null && s.length() > 0 ? View.VISIBLE : View.GONE);
                applyChannelFilter(selectedGroup);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // Swaps the search field background between focused and unfocused drawables.
        catalogSearch.setOnFocusChangeListener((v, hasFocus) -> catalogSearchShell.setBackgroundResource(hasFocus ? R.drawable.bg_search_field_focused : R.drawable.bg_search_field));
        // Setting empty text fires the watcher above, which hides the clear button and filters
        // again without a query; focus returns to the field for new input.
        catalogSearchClear.setOnClickListener(v -> {
            catalogSearch.setText("");
            catalogSearch.requestFocus();
        });
        // event is null for pure IME actions, so the Enter check tests for null first. Only the
        // key-down Enter counts, so a key-up Enter falls through and returns false.
        catalogSearch.setOnEditorActionListener((v, actionId, event) -> {
            boolean enterPressed = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enterPressed) {
                // After filtering, the keyboard is hidden and focus cleared; returning true
                // consumes the action so the IME does not handle it again.
                applyChannelFilter(selectedGroup);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(catalogSearch.getWindowToken(), 0);
                catalogSearch.clearFocus();
                return true;
            }
            // Other actions return false so the default editor handling still runs.
            return false;
        });

        // The token and account login sections are bound here; the loginKind and tokenMode fields
        // track which mode is selected.
        tokenSection = findViewById(R.id.tokenSection);

        accountSection = findViewById(R.id.accountSection);

        loginOverlay = findViewById(R.id.loginOverlay);
        tabletEpgPanel = findViewById(R.id.tabletEpgPanel);
        // List views for channels, the guide, the tablet EPG panel and the cabinet playlists.
        // Their adapters are fields that are not assigned in bindViews.
        channelList = findViewById(R.id.channelList);
        guideList = findViewById(R.id.guideList);
        tabletEpgList = findViewById(R.id.tabletEpgList);
        cabinetList = findViewById(R.id.cabinetList);
        tokenInput = findViewById(R.id.tokenInput);
        loginInput = findViewById(R.id.loginInput);
        passwordInput = findViewById(R.id.passwordInput);
        loginTokenTab = findViewById(R.id.loginTokenTab);
        loginAccountTab = findViewById(R.id.loginAccountTab);
        loginButton = findViewById(R.id.loginButton);
        getTokenButton = findViewById(R.id.getTokenButton);
        forgotTokenButton = findViewById(R.id.forgotTokenButton);
        navTv = findViewById(R.id.navTv);
        navFavorite = findViewById(R.id.navFavorite);
        navRecent = findViewById(R.id.navRecent);
        navVideoteka = findViewById(R.id.navVideoteka);
        navCabinet = findViewById(R.id.navCabinet);
        guideRefresh = findViewById(R.id.guideRefresh);
        guideSettings = findViewById(R.id.guideSettings);
        cabinetRefresh = findViewById(R.id.cabinetRefresh);
        cabinetRefreshPlaylist = findViewById(R.id.cabinetRefreshPlaylist);
        cabinetCheckUpdate = findViewById(R.id.cabinetCheckUpdate);
        cabinetAdd = findViewById(R.id.cabinetAdd);
        cabinetEpg = findViewById(R.id.cabinetEpg);
        cabinetCredentials = findViewById(R.id.cabinetCredentials);
        cabinetLogout = findViewById(R.id.cabinetLogout);
        cabinetCopyToken = findViewById(R.id.cabinetCopyToken);
        cabinetTokenReveal = findViewById(R.id.cabinetTokenReveal);
        cabinetLanguage = findViewById(R.id.cabinetLanguage);
        cabinetSort = findViewById(R.id.cabinetSort);
        cabinetAllPlaylists = findViewById(R.id.cabinetAllPlaylists);
        cabinetPlaylistsBack = findViewById(R.id.cabinetPlaylistsBack);

    }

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

    /**
     * Builds the adapters and attaches every click handler. A tap on a channel row starts live
     * playback, while a long press or the adapter's own callback opens the guide page and loads
     * that channel's EPG.
     */
    private void setupUi() {
        channelAdapter = new ChannelAdapter(this, channel -> {
            selectedChannel = channel;
            showPage(PAGE_GUIDE);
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
        navFavorite.setOnClickListener(view -> showSpecialChannelList(FAVORITES_GROUP));
        navRecent.setOnClickListener(view -> showSpecialChannelList(RECENT_GROUP));
        navVideoteka.setOnClickListener(view -> startActivity(new Intent(this, VideotekaActivity.class)));
        // The cabinet button opens page 2 at section 0, while the top settings button opens the
        // same page at section 2; both reload the cabinet.
        navCabinet.setOnClickListener(view -> {
            showPage(PAGE_CABINET);
            showCabinetSection(CABINET_HOME);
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
            showPage(PAGE_GUIDE);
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
            showPage(PAGE_CABINET);
            showCabinetSection(2);
            loadCabinet();
        });
        findViewById(R.id.cabinetQuickAccount).setOnClickListener(view -> showCabinetSection(CABINET_ACCOUNT));
        findViewById(R.id.cabinetQuickSettings).setOnClickListener(view -> showCabinetSection(2));
        findViewById(R.id.cabinetAccountBack).setOnClickListener(view -> showCabinetSection(CABINET_HOME));
        findViewById(R.id.cabinetSettingsBack).setOnClickListener(view -> showCabinetSection(CABINET_HOME));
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
        showPage(PAGE_TV);
    }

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
        if (LanguageManager.DE.equals(current)) de.setChecked(true);
        else if (LanguageManager.TR.equals(current)) tr.setChecked(true);
        else ru.setChecked(true);

        cancel.setVisibility(firstLaunch ? View.GONE : View.VISIBLE);
        cancel.setOnClickListener(view -> dialog.dismiss());
        save.setOnClickListener(view -> {
            int checked = group.getCheckedRadioButtonId();
            String language;
            if (checked == R.id.languageDe) language = LanguageManager.DE;
            else if (checked == R.id.languageTr) language = LanguageManager.TR;
            else language = LanguageManager.RU;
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
        if (currentPage != PAGE_TV || cookie.isEmpty() || visibleChannels.isEmpty()) return;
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
        if (currentPage != PAGE_TV || cookie.isEmpty() || visibleChannels.isEmpty()) return;
        if (activeXtreamAccount != null && xtreamEpgCache != null) {
            requestXtreamListBatch(firstVisible, visibleCount);
            return;
        }
        // Drops queued requests for rows that were visible earlier, so the single worker serves
        // the current window first; their rows are no longer loading, so they can be asked again.
        if (!epgNowIo.getQueue().isEmpty()) nowProgramLoading.clear();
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
        // A batch still queued is dropped below, so its channels are no longer loading and join this one.
        if (!epgNowIo.getQueue().isEmpty()) nowProgramLoading.clear();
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
        if ((cachedNowNext == null || (cachedNowNext.now == null || cachedNowNext.now.stop > nowSec) && (cachedNowNext.next == null || cachedNowNext.next.start > nowSec)) && loadedAt != null && nowMs - loadedAt < NOW_EPG_TTL_MS) return;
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

    /*
     * Handles the mobile player's sign-in screen and its channel catalog. The sign-in paths are a bot
     * token, a login and password, a dealer token, registration, guest mode and session restore. Each
     * one runs its network call on the single-thread io executor, then posts the result through the
     * main-thread handler, where SessionStore is written and applyAuth or enterGuest resets the shared
     * channel lists. applyAuth stores the cookie, refills allChannels, rebuilds the category buttons
     * and opens a category, then reloads any active provider account on io. selectCategory clears the
     * search, filters the catalog and switches to the channel page.
     */

    // kind: 0 — токен из бота, 1 — логин и пароль, 2 — дилерский токен
    private void setLoginKind(int kind) {
        // Out-of-range kinds return at once and leave the previous tab, inputs and status
        // unchanged.
        if (kind < 0 || kind > 2) return;
        loginKind = kind;
        tokenMode = kind != 1;

        tokenSection.setVisibility(tokenMode ? View.VISIBLE : View.GONE);
        accountSection.setVisibility(tokenMode ? View.GONE : View.VISIBLE);
        if (tokenMode) {
            // Example: going from kind 0 to kind 2 clears the field. Going 2 → 1 → 2 keeps it,
            // because lastTokenKind is not touched while kind 1 is shown.
            if (kind != lastTokenKind) tokenInput.setText("");
            lastTokenKind = kind;
        }
        tokenInput.setHint(kind == 2 ? R.string.login_dealer_placeholder : R.string.login_telegram_placeholder);
        ((TextView)findViewById(R.id.loginTokenHint)).setText(kind == 2 ? R.string.login_dealer_help : R.string.ui_084);
        findViewById(R.id.loginTelegramActions).setVisibility(kind == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.loginTelegramInfo).setVisibility(kind == 0 ? View.VISIBLE : View.GONE);
        int active = getColor(R.color.accent);
        int idle = getColor(R.color.muted);
        // Only the token and account tabs get text colors; the dealer tab below only switches its
        // background.
        loginTokenTab.setTextColor(kind == 0 ? active : idle);
        loginAccountTab.setTextColor(kind == 1 ? active : idle);
        loginTokenTab.setBackgroundResource(kind == 0 ? R.drawable.bg_login_tab_active : R.drawable.bg_login_tab_idle);
        loginAccountTab.setBackgroundResource(kind == 1 ? R.drawable.bg_login_tab_active : R.drawable.bg_login_tab_idle);

        findViewById(R.id.loginRustvTab).setBackgroundResource(kind == 2 ? R.drawable.bg_login_tab_active : R.drawable.bg_login_tab_idle);
        // Any old error text is cleared on every valid tab switch.
        loginStatus.setText("");
    }

    /**
     * Chooses the start-up path from the saved auth mode: guest, a cookie restore with token
     * fallback, a direct token restore, or the bare login overlay.
     */
    private void tryRestoreSession() {
        String mode = session.authMode();
        if ("guest".equals(mode)) {
            enterGuest(false);
            return;
        }
        if ("account".equals(mode)) {
            loginInput.setText(session.login());
            setLoginMode(false);
        } else if ("rustv".equals(mode)) {
            setLoginKind(2);
        } else {
            setLoginMode(true);
        }
        // A token session without the personal-token flag is wiped and the user is asked for a
        // personal token; no network call is made.
        if ("token".equals(mode) && !session.personalTokenAuth()) {
            session.clear();
            setLoginMode(true);
            loginOverlay.setVisibility(View.VISIBLE);
            loginStatus.setText(I18n.tr("Теперь для входа нужен личный токен из @MyList_Token_bot."));
            return;
        }
        String saved = session.cookie();
        String token = session.personalToken() == null ? "" : session.personalToken().trim();
        // Example: mode "token", personal flag set, token " abc " gives "abc" and true. Account
        // mode is always false, so account users fall back only to the overlay.
        boolean canRestoreToken = ("token".equals(mode) || "rustv".equals(mode)) && session.personalTokenAuth() && !token.isEmpty();
        // Dealer-token sessions with a token skip the cookie restore and sign in again with the
        // token.
        if ("rustv".equals(mode) && canRestoreToken) {
            restoreBySavedPersonalToken(token);
            return;
        }
        // Without a saved cookie, the token is used if possible; otherwise the overlay waits for
        // input.
        if (saved.isEmpty()) {
            if (canRestoreToken) {
                restoreBySavedPersonalToken(token);
            } else {
                loginOverlay.setVisibility(View.VISIBLE);
            }
            return;
        }
        loginOverlay.setVisibility(View.VISIBLE);
        loginStatus.setText(I18n.tr("Восстановление сессии…"));
        // Disabled until the background attempt posts back, so a manual login cannot be queued on
        // top of it.
        loginButton.setEnabled(false);
        io.execute(() -> {
            try {
                Models.AuthResult result = api.restoreSession(saved);
                main.post(() -> { loginButton.setEnabled(true); applyAuth(result); });
            } catch (Exception e) {
                // Сессия не восстановилась — пробуем войти заново по сохранённому токену
                if (canRestoreToken) {
                    try {
                        // mode and token were captured when the method started, so the retry uses
                        // the same login kind as the failed restore.
                        Models.AuthResult result = "rustv".equals(mode) ? api.loginRustvAndLoad(token) : api.loginAndLoad(token);
                        main.post(() -> {
                            loginButton.setEnabled(true);
                            // The token is saved again with the fresh cookie, so the next start
                            // can restore from the cookie.
                            if ("rustv".equals(mode)) session.saveRustvAuth(token, result.cookie); else session.saveTokenAuth(token, result.cookie);
                            applyAuth(result);
                        });
                        return;
                    } catch (Exception retryError) {
                        main.post(() -> { loginButton.setEnabled(true); loginStatus.setText(I18n.dynamic("Не удалось автоматически восстановить вход. ") + cleanError(retryError)); });
                        return;
                    }
                }
                // The dead cookie is cleared, so the next start does not retry it.
                main.post(() -> { loginButton.setEnabled(true); session.saveSession(""); loginStatus.setText(I18n.tr("Сессия закончилась. Войдите снова.")); });
            }
        });
    }

    /**
     * Восстановление входа по сохраненному личному токену.
     */
    private void restoreBySavedPersonalToken(String token) {
        loginOverlay.setVisibility(View.VISIBLE);
        loginStatus.setText(I18n.tr("Восстановление входа…"));
        loginButton.setEnabled(false);
        // The network call runs on io; the result is then posted to main, so views and the session
        // are updated on the main thread.
        io.execute(() -> {
            try {
                // The auth mode is read here on io and read again at save time on the main thread.
                Models.AuthResult result = "rustv".equals(session.authMode()) ? api.loginRustvAndLoad(token) : api.loginAndLoad(token);
                main.post(() -> {
                    loginButton.setEnabled(true);
                    if ("rustv".equals(session.authMode())) session.saveRustvAuth(token, result.cookie);
                    else session.saveTokenAuth(token, result.cookie);
                    applyAuth(result);
                });
            } catch (Exception e) {
                main.post(() -> {
                    loginButton.setEnabled(true);
                    // The exact message "rustv_subscription_expired" marks an expired
                    // subscription. The app switches to guest with clearSession false and shows
                    // the expiry notice.
                    if ("rustv_subscription_expired".equals(e.getMessage())) {
                        enterGuest(false);
                        Toast.makeText(this, R.string.login_expired, Toast.LENGTH_LONG).show();
                    } else if ("rustv".equals(session.authMode())) {
                        enterGuest(false);
                        Toast.makeText(this, cleanError(e), Toast.LENGTH_LONG).show();
                    } else {
                        loginStatus.setText(I18n.dynamic("Не удалось автоматически восстановить вход. ") + cleanError(e));
                    }
                });
            }
        });
    }

    private void openTokenBot(String command) {
        // Every command except "forgot" maps to "get".
        String start = "forgot".equals(command) ? "forgot" : "get";
        Uri uri = Uri.parse("https://t.me/SampleAuthHelper?start=" + start);
        // startActivity throws when no app can open the link; the catch turns that into a short
        // toast.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            Toast.makeText(this, I18n.tr("Не удалось открыть @MyList_Token_bot"), Toast.LENGTH_SHORT).show();
        }
    }

    private void performLogin() {
        String token = tokenInput.getText().toString().trim();
        String login = loginInput.getText().toString().trim();
        // The password is taken as typed and not trimmed, unlike the token and login.
        String password = passwordInput.getText().toString();

        // Kinds 0 and 2 both need a token; kind 1 needs both fields. Failing input returns before
        // any network call.
        if (tokenMode && token.isEmpty()) {
            loginStatus.setText(I18n.tr("Введите токен.")); return;
        }
        if (!tokenMode && (login.isEmpty() || password.isEmpty())) {
            loginStatus.setText(I18n.tr("Введите логин и пароль.")); return;
        }

        loginStatus.setText(I18n.tr("Подключение…"));
        loginButton.setEnabled(false);
        // The kind is read when the button is pressed, as the fields were checked for it. The
        // call and the save branch below then match, even if the user changes tabs meanwhile.
        int kind = this.loginKind;
        io.execute(() -> {
            try {
                Models.AuthResult result;
                if (kind == 2) {
                    result = api.loginRustvAndLoad(token);
                } else if (kind == 0) {
                    result = api.loginAndLoad(token);
                } else {
                    result = api.loginSiteAndLoad(login, password);
                }
                main.post(() -> {
                    // The session records how the user signed in before applyAuth also stores the
                    // cookie with saveSession.
                    if (kind == 2) session.saveRustvAuth(token, result.cookie);
                    else if (kind == 0) session.saveTokenAuth(token, result.cookie);
                    else session.saveAccountAuth(login, result.cookie);
                    loginButton.setEnabled(true);
                    applyAuth(result);
                });
            } catch (Exception e) {
                main.post(() -> {
                    loginButton.setEnabled(true);
                    // The expiry marker message becomes the localized notice; other errors go
                    // through cleanError.
                    loginStatus.setText("rustv_subscription_expired".equals(e.getMessage()) ? getString(R.string.login_expired) : cleanError(e));
                });
            }
        });
    }

    private void showRegistrationForm() {
        LinearLayout form = dialogForm();
        // Four inputs; only the two password fields use the password input type.
        EditText name = dialogInput(getString(R.string.login_name), InputType.TYPE_CLASS_TEXT);
        EditText login = dialogInput(getString(R.string.login_user), InputType.TYPE_CLASS_TEXT);
        EditText password = dialogInput(getString(R.string.login_password), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText repeat = dialogInput(getString(R.string.login_repeat), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(name); form.addView(login); form.addView(password); form.addView(repeat);
        showDarkForm(getString(R.string.login_register), form, getString(R.string.login_register), () -> {
            String enteredName = name.getText().toString().trim();
            String user = login.getText().toString().trim();
            String pass = password.getText().toString();
            // Passwords must have at least 8 characters and both entries must match; the name and
            // login are not checked here.
            if (pass.length() < 8) { Toast.makeText(this, R.string.login_password_short, Toast.LENGTH_LONG).show(); return; }
            if (!pass.equals(repeat.getText().toString())) { Toast.makeText(this, R.string.login_password_mismatch, Toast.LENGTH_LONG).show(); return; }
            io.execute(() -> {
                try {
                    Models.AuthResult r = api.registerSiteAndLoad(enteredName, user, pass);
                    // A new registration is saved as an account login under the entered user name,
                    // and then shown like a normal sign-in.
                    main.post(() -> { session.saveAccountAuth(user, r.cookie); applyAuth(r); });
                } catch (Exception e) { main.post(() -> Toast.makeText(this, cleanError(e), Toast.LENGTH_LONG).show()); }
            });
        });
    }

    private void enterGuest(boolean clearSession) {
        // The session is switched to guest only when clearSession is true; the restore paths pass
        // false.
        if (clearSession) session.saveGuest();
        cookie = "";
        playlistLabel = "";
        // Every piece of channel state is dropped, so nothing from the previous login stays
        // visible.
        allChannels.clear(); visibleChannels.clear(); selectedChannel=null; resetNowPrograms();
        channelAdapter.submit(new ArrayList<>(), "");
        categoryContainer.removeAllViews();
        topSubtitle.setText(getString(R.string.login_guest_note));
        liveBadge.setVisibility(View.GONE);
        loginOverlay.setVisibility(View.GONE);
        // Guest mode opens the same page that applyAuth uses when no channels are loaded.
        showPage(PAGE_CABINET);
        loadCabinet();
        // An empty id means no provider account is active, so no load is started.
        String active = providerStore.activeId();
        if (!active.isEmpty()) {
            io.execute(() -> {
                try {
                    ProviderStore.Account account = providerStore.get(active);
                    if (account != null) {
                        // The provider playlist is loaded on io; applyProvider then runs on the
                        // main thread.
                        List<Models.Channel> loaded = providerClient.load(account);
                        main.post(() -> applyProvider(account, loaded));
                    }
                } catch (Exception e) {
                    main.post(() -> Toast.makeText(this, cleanError(e), Toast.LENGTH_LONG).show());
                }
            });
        }
    }

    private void connectLocalM3u(String name, String url) {
        io.execute(() -> {
            try {
                // A temporary account with id "check" is loaded first. A bad URL throws before
                // anything is added to providerStore.
                ProviderStore.Account check = new ProviderStore.Account();
                check.type = "M3U"; check.server = url; check.id = "check";
                List<Models.Channel> loaded = providerClient.load(check);
                // The new account is stored with the channel count found by the check load.
                ProviderStore.Account account = providerStore.add("M3U", name, url, "", "", loaded.size());
                List<Models.Channel> channels = providerClient.load(account);
                // The account is made active only after the second load succeeds; then the cabinet
                // list is refreshed.
                main.post(() -> { providerStore.setActive(account.id); applyProvider(account, channels); loadCabinet(); });
            } catch (Exception e) {
                main.post(() -> Toast.makeText(this, cleanError(e), Toast.LENGTH_LONG).show());
            }
        });
    }

    private void applyAuth(Models.AuthResult result) {
        // A null cookie becomes "" and a null label becomes the translated default playlist name.
        cookie = result.cookie == null ? "" : result.cookie;
        playlistLabel = result.label == null ? I18n.tr("Плейлист") : result.label;
        session.saveSession(cookie);
        refreshCabinetIdentityInfo();
        // Xtream state from any earlier provider is cleared before the new channel list is built.
        stopXtreamEpgWarmup();
        activeXtreamAccount = null;
        allChannels.clear();
        // Каналы встроенного плейлиста скрываются, если он выключен.
        boolean builtIn = !BuiltInPlaylist.isEnabled(this) && BuiltInPlaylist.matchesLabel(playlistLabel);
        if (!builtIn) allChannels.addAll(result.channels);
        if (builtIn) playlistLabel = "";
        resetNowPrograms();
        // The first channel becomes the selection, or none when the list is empty.
        selectedChannel = allChannels.isEmpty() ? null : allChannels.get(0);
        epgForChannelId = "";
        programAdapter.submit(new ArrayList<>(), 0);
        // Example: label "Home" with 120 channels gives "Home · 120 каналов", passed through
        // I18n.dynamic.
        topSubtitle.setText(playlistLabel + " · " + I18n.dynamic(allChannels.size() + " каналов"));
        liveBadge.setVisibility(allChannels.isEmpty() ? View.GONE : View.VISIBLE);
        buildCategories();
        // A category is opened only when there are channels; otherwise the page chosen below is
        // used.
        if (!allChannels.isEmpty()) selectCategory(ALL_GROUP);
        loginStatus.setText(I18n.tr(""));
        loginOverlay.setVisibility(View.GONE);
        registerEpgSourcesAsync();
        // With no channels the user lands on the same page as guest mode; in both cases the
        // cabinet is reloaded.
        if (allChannels.isEmpty()) { showPage(PAGE_CABINET); loadCabinet(); } else { showTvHome(); loadCabinet(); }
        String active = providerStore.activeId();
        // An active provider is reloaded after every auth; a failure only shows a toast.
        if (!active.isEmpty()) {
            io.execute(() -> {
                try {
                    ProviderStore.Account account = providerStore.get(active);
                    if (account != null) {
                        List<Models.Channel> loaded = providerClient.load(account);
                        main.post(() -> applyProvider(account, loaded));
                    }
                } catch (Exception e) {
                    main.post(() -> Toast.makeText(this, I18n.tr("Не удалось восстановить подключение: ") + cleanError(e), Toast.LENGTH_LONG).show());
                }
            });
        }
    }

    private void buildCategories() {
        categoryContainer.removeAllViews();
        categoryButtons.clear();
        // Insertion order sets the button order: all channels, recent and favorites come first,
        // then groups in the order they first appear.
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        counts.put(ALL_GROUP, allChannels.size());
        counts.put(RECENT_GROUP, getRecentChannelIds().size());
        counts.put(FAVORITES_GROUP, getFavoriteChannelIds().size());
        for (Models.Channel channel : allChannels) {
            // Groups are trimmed and blank or null groups are merged. Example: "News", " News "
            // and null give News 2 and "Без категории" 1.
            String key = channel.group == null || channel.group.trim().isEmpty() ? "Без категории" : channel.group.trim();
            counts.put(key, counts.getOrDefault(key, 0)+1);
        }
        // The container's orientation chooses between full-width rows with counts and a horizontal
        // strip of buttons.
        boolean vertical = categoryContainer.getOrientation() == LinearLayout.VERTICAL;
        for (Map.Entry<String,Integer> entry : counts.entrySet()) {
            Button button = new Button(this);
            button.setText(ALL_GROUP.equals(entry.getKey()) ? I18n.tr("Все каналы") : RECENT_GROUP.equals(entry.getKey()) ? I18n.tr("Недавно просмотренные") : FAVORITES_GROUP.equals(entry.getKey()) ? I18n.tr("Избранное") : CategoryTranslator.display(entry.getKey()));
            button.setTextSize(18); button.setTextColor(getColor(R.color.text)); button.setAllCaps(false);
            button.setGravity(vertical ? Gravity.CENTER_VERTICAL | Gravity.START : Gravity.CENTER);
            button.setPadding(dp(16),dp(8),dp(16),dp(8));
            button.setMaxLines(2);

            button.setBackgroundResource(R.drawable.bg_catalog_row);

            // The tag keeps the raw key, so clicks pass the internal key and not the translated
            // label.
            button.setTag(entry.getKey());
            button.setOnClickListener(v -> selectCategory((String) v.getTag()));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(vertical ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, dp(60));

            // In a vertical list the button fills the row's width beside a count label; both open
            // the same category.
            if (vertical) {
                // Строка списка: название категории и количество каналов справа
                LinearLayout row = new LinearLayout(this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setBackgroundResource(R.drawable.bg_catalog_row);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64));
                rowParams.bottomMargin = dp(1);
                row.setLayoutParams(rowParams);
                row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
                TextView count = new TextView(this);
                count.setText(entry.getValue() + "   ›");
                count.setTextSize(16);
                count.setTextColor(getColor(R.color.muted));
                count.setPadding(dp(12),0,dp(20),0);
                row.addView(count);
                count.setOnClickListener(v -> selectCategory(entry.getKey()));
                categoryContainer.addView(row);
            } else {
                // In the horizontal strip the buttons wrap their text at 60dp height with an 8dp
                // end gap, and no count is shown.
                params.setMarginEnd(dp(8)); button.setLayoutParams(params); categoryContainer.addView(button);
            }
            // Buttons are kept in counts order in both layouts.
            categoryButtons.add(button);
        }
    }

    private void selectCategory(String category) {
        ((EditText) findViewById(R.id.catalogSearch)).setText(I18n.tr(""));
        // A null category falls back to "Все", the all-channels key.
        String safeCategory = category == null ? ALL_GROUP : category;
        if (!FAVORITES_GROUP.equals(safeCategory) && !RECENT_GROUP.equals(safeCategory)) lastTvGroup = safeCategory;
        applyChannelFilter(safeCategory);
        // Page 0 is shown after filtering, whatever page was open before.
        showPage(PAGE_TV);
    }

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
            prefs.edit().putInt(PREF_CHANNEL_SORT, channelSort).apply();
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
        prefs.edit().putStringSet(PREF_FAVORITE_CHANNELS, new HashSet<>(favoriteChannelIds)).apply();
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
        String saved = prefs.getString(PREF_RECENT_CHANNELS, "");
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
        while (ids.size() > MAX_RECENT_CHANNELS) {
            ids.remove(ids.size() - 1);
        }
        StringBuilder savedValue = new StringBuilder();
        for (String id : ids) {
            if (savedValue.length() > 0) {
                savedValue.append('\n');
            }
            savedValue.append(id);
        }
        prefs.edit().putString(PREF_RECENT_CHANNELS, savedValue.toString()).apply();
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

    /*
     * Drives the main screen's channel, guide and account-cabinet logic: it refreshes EPG data,
     * decides whether a tap plays live TV, an archive recording or a library movie, and syncs the
     * server-side playlist cabinet. Network calls run on the single-threaded io executor, and their
     * results come back through the main-looper handler. Work that runs later compares values captured
     * at submit time (selected channel, cookie, label, active provider id) with the current fields and
     * drops stale results. onPause cancels pending prefetch and progress callbacks and empties the EPG
     * queue, and onResume reschedules them only while page 0 is shown.
     */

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
        in.putExtra(PlayerActivity.EXTRA_COOKIE, cookie);
        in.putExtra(PlayerActivity.EXTRA_CHANNEL_ID, ch.id);
        in.putExtra(PlayerActivity.EXTRA_CHANNEL_NAME, ch.name);
        in.putExtra(PlayerActivity.EXTRA_GROUP, ch.group);
        in.putExtra(PlayerActivity.EXTRA_LOGO, ch.logo);
        in.putExtra(PlayerActivity.EXTRA_REC_DAYS, ch.recDays);
        in.putExtra(PlayerActivity.EXTRA_DIRECT_URL, ch.directUrl);
        in.putExtra(PlayerActivity.EXTRA_BUILTIN_PLAYLIST, BuiltInPlaylist.isEnabled(this) && BuiltInPlaylist.matchesLabel(playlistLabel));
        in.putExtra(PlayerActivity.EXTRA_TVG_ID, ch.tvgId);
        in.putExtra(PlayerActivity.EXTRA_TVG_NAME, ch.tvgName);
        in.putExtra(PlayerActivity.EXTRA_EPG_SOURCE, ch.epgSource);
        if (archive != null) {
            in.putExtra(PlayerActivity.EXTRA_ARCHIVE_START, archive.start);
            in.putExtra(PlayerActivity.EXTRA_ARCHIVE_STOP, archive.stop);
            in.putExtra(PlayerActivity.EXTRA_PROGRAM_TITLE, archive.title);
        } else {
            // Current-programme extras are attached only when now/next data has already been
            // prefetched for this channel.
            Models.NowNext nn = nowNextPrograms.get(ch.id);
            if (nn != null && nn.now != null) {
                in.putExtra(PlayerActivity.EXTRA_NOW_TITLE, nn.now.title);
                in.putExtra(PlayerActivity.EXTRA_NOW_START, nn.now.start);
                in.putExtra(PlayerActivity.EXTRA_NOW_STOP, nn.now.stop);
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
        if (currentPage == PAGE_TV) main.postDelayed(epgProgressTick, 60000L);
        if (currentPage == PAGE_TV && !cookie.isEmpty()) {
            main.postDelayed(() -> {
                if (activityResumed && currentPage == PAGE_TV) {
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
        // Only queued tasks are dropped; a task that has already started keeps running. The
        // dropped rows are no longer loading, so onResume's prefetch asks for them again.
        if (!epgNowIo.getQueue().isEmpty()) nowProgramLoading.clear();
        epgNowIo.getQueue().clear();
        super.onPause();
    }

    private void loadCabinet() {
        // A guest gets a local placeholder status with limit 20 and no server call.
        if (cookie.isEmpty()) {
            renderCabinet(new Models.CabinetStatus(true, MAX_CABINET_PLAYLISTS, "", false, "", "", false, new ArrayList<>()));
            cabinetStatusText.setText(getString(R.string.login_guest_note));
            return;
        }
        cabinetStatusText.setText(I18n.tr("Загрузка кабинета…"));
        // The session is read here, so the steps below all use it, and a result is dropped when
        // the user has logged out or switched session meanwhile.
        String sid = cookie;
        // Each step re-reads the cabinet status after changing it, so later checks (limit,
        // built-in presence, current id) see the updated server state.
        io.execute(() -> {
            try {
                Models.CabinetStatus st = api.cabinetStatus(sid);
                if (!st.created) {
                    api.createCabinet(sid);
                    st = api.cabinetStatus(sid);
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
                            api.saveCurrent(sid);
                            st = api.cabinetStatus(sid);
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
                        api.addPlaylist(sid, BuiltInPlaylist.LABEL, BuiltInPlaylist.URL);
                        st = api.cabinetStatus(sid);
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
                        openedBuiltIn = api.openPlaylist(sid, builtIn.id);
                        // A response with no channels counts as a failure, so applyAuth is not
                        // called; the attempt flag is already set, so it is not retried.
                        if (openedBuiltIn.channels == null || openedBuiltIn.channels.isEmpty()) {
                            openedBuiltIn = null;
                            String message = I18n.dynamic("MyList Smart добавлен, но пока не вернул каналы.");
                            saveMessage = saveMessage.isEmpty() ? message : saveMessage + "\n" + message;
                        }
                        st = api.cabinetStatus(sid);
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
                    if (!sid.equals(cookie)) return;
                    if (finalBuiltIn != null) {
                        // The active provider is cleared before applying the server playlist, so
                        // later code treats the server playlist as the current source.
                        providerStore.setActive("");
                        applyAuth(finalBuiltIn);
                    }
                    renderCabinet(finalSt);
                    if (!finalSaveMessage.isEmpty()) Toast.makeText(this, finalSaveMessage, Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) { main.post(() -> { if (sid.equals(cookie)) cabinetStatusText.setText(cleanError(e)); }); }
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
                        showPage(PAGE_CABINET);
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

    /*
     * Renders the cabinet status and its saved playlists, switches between the cabinet summary and the
     * full playlist list, and drives adding a playlist through chooser dialogs. Incoming status goes
     * through mergeProviderAccounts in renderCabinet, is stored in cabinetStatus, and is then read by
     * the capacity check and the chooser guards. A quick add requested before any cabinet is loaded
     * sets pendingQuickAdd and starts loadCabinet; the next successful renderCabinet clears the flag
     * and opens the chooser. Xtream connection work runs on the io executor and posts its results back
     * through the main handler.
     */

    /**
     * Builds a new status whose playlists have trimmed, upper-cased tokens and token-based details
     * filled in; a null status or null playlist list is returned unchanged.
     */
    private Models.CabinetStatus decorateTokenPlaylists(Models.CabinetStatus status, String fallbackToken, Models.TokenInfo tokenInfo) {
        if (status == null || status.playlists == null) return status;
        String fallback = fallbackToken == null ? "" : fallbackToken.trim().toUpperCase(Locale.ROOT);
        List<Models.CabinetPlaylist> updated = new ArrayList<>();
        for (Models.CabinetPlaylist playlist : status.playlists) {
            // Null entries are dropped, so the rebuilt list can be shorter than the input.
            if (playlist == null) continue;
            String sourceToken = playlist.sourceToken == null ? "" : playlist.sourceToken.trim().toUpperCase(Locale.ROOT);
            String managedBy = playlist.managedBy;
            String subscriptionStart = playlist.subscriptionStart;
            String subscriptionEnd = playlist.subscriptionEnd;
            // The current playlist without its own token is attributed to the fallback token
            if (sourceToken.isEmpty() && playlist.current && !fallback.isEmpty() && !BuiltInPlaylist.matches(playlist)) {
                sourceToken = fallback;
            }
            // Token match ignores case, so stored "ABC" matches tokenInfo "abc". managedBy is
            // always taken from tokenInfo, but empty subscription dates keep the playlist's own
            // values.
            if (tokenInfo != null && !sourceToken.isEmpty() && sourceToken.equalsIgnoreCase(tokenInfo.token)) {
                managedBy = tokenInfo.managedBy;
                if (!tokenInfo.subscriptionStart.isEmpty()) subscriptionStart = tokenInfo.subscriptionStart;
                if (!tokenInfo.subscriptionEnd.isEmpty()) subscriptionEnd = tokenInfo.subscriptionEnd;
            }
            int channelsCount = playlist.channelsCount;
            String serverCurrentId = status.currentId == null ? "" : status.currentId.trim();
            // With no provider account active, the current playlist (by its flag or by server
            // currentId) shows the locally loaded count; e.g. server 0 and 350 loaded gives 350.
            // An empty local list never overrides the count.
            if (providerStore.activeId().isEmpty() && (playlist.current || (!serverCurrentId.isEmpty() && serverCurrentId.equals(playlist.id))) && !allChannels.isEmpty()) {
                channelsCount = allChannels.size();
            }
            updated.add(new Models.CabinetPlaylist(playlist.id, playlist.label, playlist.url, channelsCount, playlist.current, playlist.type, playlist.local, playlist.addedAt, sourceToken, managedBy, subscriptionStart, subscriptionEnd));
        }
        // All status fields except the playlists are copied unchanged.
        return new Models.CabinetStatus(status.created, status.limit, status.login, status.hasPassword, status.currentId, status.currentLabel, status.currentSaved, updated);
    }

    /**
     * An uncreated cabinet shows the "0 of limit" empty state, clears the list and disables the
     * all-playlists button. It returns early, so a pending quick add stays pending.
     */
    private void renderCabinet(Models.CabinetStatus incomingStatus) {
        // The merged result is dereferenced right away, so it must not be null.
        Models.CabinetStatus status = mergeProviderAccounts(incomingStatus);
        cabinetStatus = status;
        if (!status.created) {
            cabinetStatusText.setText(I18n.tr("Кабинет пока недоступен. Нажмите «Обновить данные кабинета»."));
            cabinetAdapter.submit(new ArrayList<>());
            if (cabinetPlaylistsCount != null) cabinetPlaylistsCount.setText(I18n.dynamic("0 из " + status.limit));
            if (cabinetCurrentPlaylistName != null) cabinetCurrentPlaylistName.setText(I18n.tr("Плейлистов пока нет"));
            if (cabinetCurrentPlaylistMeta != null) cabinetCurrentPlaylistMeta.setText(I18n.tr("Добавьте первый плейлист"));
            if (cabinetCurrentPlaylistActive != null) cabinetCurrentPlaylistActive.setVisibility(View.GONE);
            if (cabinetPlaylistsSubtitle != null) cabinetPlaylistsSubtitle.setText(I18n.dynamic("0 из " + status.limit + " · список пуст"));
            if (cabinetAllPlaylists != null) cabinetAllPlaylists.setEnabled(false);
            return;
        }
        String line2 = status.hasPassword ? I18n.dynamic("Вход по логину настроен: ") + status.login : I18n.tr("Логин и пароль пока не настроены");
        cabinetStatusText.setText(I18n.dynamic("Плейлистов: " + status.playlists.size() + " из " + status.limit) + "\n" + line2);
        cabinetAdapter.submit(status.playlists);
        // Register button and hint are hidden only in "account" mode; quick logout shows in any
        // mode except "guest".
        findViewById(R.id.cabinetRegister).setVisibility("account".equals(session.authMode()) ? View.GONE : View.VISIBLE);
        findViewById(R.id.cabinetRegisterHint).setVisibility("account".equals(session.authMode()) ? View.GONE : View.VISIBLE);
        findViewById(R.id.cabinetLogoutQuick).setVisibility(!"guest".equals(session.authMode()) ? View.VISIBLE : View.GONE);
        renderCabinetPlaylistSummary(status);
        // The deferred chooser opens here, after cabinetStatus is set, so the chooser's guard
        // passes. The flag is cleared first so a later render does not reopen it.
        if (pendingQuickAdd) {
            pendingQuickAdd = false;
            showAddPlaylistChooser();
        }
    }

    /**
     * Works with a null status: count and limit become 0 and the all-playlists button is disabled.
     */
    private void renderCabinetPlaylistSummary(Models.CabinetStatus status) {
        int savedCount = status == null || status.playlists == null ? 0 : status.playlists.size();
        int limit = status == null ? 0 : status.limit;
        if (cabinetPlaylistsCount != null) cabinetPlaylistsCount.setText(I18n.dynamic(savedCount + " из " + limit));
        if (cabinetPlaylistsSubtitle != null) cabinetPlaylistsSubtitle.setText(I18n.dynamic(savedCount + " из " + limit));
        if (cabinetAllPlaylists != null) cabinetAllPlaylists.setEnabled(status != null && status.created);

        // The first playlist flagged current wins; later flagged ones are ignored.
        Models.CabinetPlaylist current = null;
        if (status != null && status.playlists != null) {
            Iterator<Models.CabinetPlaylist> iterator = status.playlists.iterator();
            while (iterator.hasNext()) {
                Models.CabinetPlaylist playlist = iterator.next();
                if (playlist != null && playlist.current) {
                    current = playlist;
                    break;
                }
            }
        }

        // Title falls back from the server label to the current playlist's label, then to
        // playlistLabel, then to a placeholder; whitespace-only counts as empty at each step.
        String currentTitle = status == null ? "" : status.currentLabel;
        if ((currentTitle == null || currentTitle.trim().isEmpty()) && current != null) currentTitle = current.label;
        // A null playlistLabel leaves the blank title in place, so the placeholder step takes
        // over.
        if (currentTitle == null || currentTitle.trim().isEmpty()) currentTitle = playlistLabel == null ? currentTitle : playlistLabel;
        if (currentTitle == null || currentTitle.trim().isEmpty()) currentTitle = I18n.tr(savedCount > 0 ? "Выберите плейлист" : "Плейлистов пока нет");
        if (cabinetCurrentPlaylistName != null) cabinetCurrentPlaylistName.setText(currentTitle);
        if (cabinetCurrentPlaylistActive != null) cabinetCurrentPlaylistActive.setVisibility(current != null ? View.VISIBLE : View.GONE);

        String currentMeta;
        // The meta text prefers the current playlist's stored count, then the size of the open
        // local channel list, then a hint that depends on whether anything is saved.
        if (current != null) currentMeta = I18n.dynamic(current.channelsCount + " каналов · сейчас активен");
        else if (!allChannels.isEmpty()) currentMeta = I18n.dynamic(allChannels.size() + " каналов · сейчас открыт");
        else currentMeta = I18n.tr(savedCount > 0 ? "Откройте список, чтобы выбрать плейлист" : "Добавьте первый плейлист");
        if (cabinetCurrentPlaylistMeta != null) cabinetCurrentPlaylistMeta.setText(currentMeta);
    }

    /**
     * Does nothing if either page view is missing. It hides the top actions while the list is open
     * and scrolls the list back to its top.
     */
    private void openCabinetPlaylistsPage() {
        if (playlistsPage == null || cabinetPage == null) return;
        cabinetPage.setVisibility(View.GONE);
        playlistsPage.setVisibility(View.VISIBLE);
        if (topAddPlaylist != null) topAddPlaylist.setVisibility(View.GONE);
        if (topSettings != null) topSettings.setVisibility(View.GONE);
        currentPage = PAGE_CABINET;
        updateBottomNavigation();
        if (cabinetList != null) cabinetList.setSelection(0);
    }

    /**
     * Reverses openCabinetPlaylistsPage and also reapplies the unified chrome before refreshing
     * the navigation.
     */
    private void closeCabinetPlaylistsPage() {
        if (playlistsPage == null || cabinetPage == null) return;
        playlistsPage.setVisibility(View.GONE);
        cabinetPage.setVisibility(View.VISIBLE);
        if (topAddPlaylist != null) topAddPlaylist.setVisibility(View.VISIBLE);
        if (topSettings != null) topSettings.setVisibility(View.VISIBLE);
        currentPage = PAGE_CABINET;
        applyUnifiedChrome(true);
        updateBottomNavigation();
    }

    /**
     * The cap of 20 is fixed here and does not use status.limit: 19 saved returns true, 20 shows a
     * toast and returns false. A null status counts as 0.
     */
    private boolean ensurePlaylistCapacity() {
        int currentCount = cabinetStatus == null || cabinetStatus.playlists == null ? 0 : cabinetStatus.playlists.size();
        if (currentCount < MAX_CABINET_PLAYLISTS) return true;
        Toast.makeText(this, I18n.tr("Достигнут лимит: максимум 20 плейлистов."), Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Without a created cabinet, switches to the cabinet page and loads it; renderCabinet then
     * opens the chooser.
     */
    private void openQuickAddPlaylist() {
        if (cabinetStatus == null || !cabinetStatus.created) {
            // The chooser opens once the cabinet has been loaded
            pendingQuickAdd = true;
            showPage(PAGE_CABINET);
            loadCabinet();
            return;
        }
        pendingQuickAdd = false;
        showAddPlaylistChooser();
    }

    /**
     * Guarded again because the M3U chooser's Back button also returns here.
     */
    private void showAddPlaylistChooser() {
        if (cabinetStatus == null || !cabinetStatus.created) {
            Toast.makeText(this, I18n.tr("Сначала создайте кабинет."), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!ensurePlaylistCapacity()) return;
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_connection_method);
        dialog.setCanceledOnTouchOutside(true);
        // A transparent window background lets the layout draw its own shape.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button m3u = dialog.findViewById(R.id.connectionM3u);
        Button xtream = dialog.findViewById(R.id.connectionXtream);
        Button cancel = dialog.findViewById(R.id.connectionCancel);
        m3u.setOnClickListener(v -> { dialog.dismiss(); showM3uChooser(); });
        xtream.setOnClickListener(v -> { dialog.dismiss(); showXtreamForm(); });
        cancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
        // Layout is set after show() so it applies to the created window: full width with 20dp
        // side padding.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().getDecorView().setPadding(dp(20), 0, dp(20), 0);
        }
    }

    private void showM3uChooser() {
        Dialog dialog = darkFormDialog("M3U / M3U8", null);
        // Relies on darkFormDialog having placed a container tagged "form" in the dialog.
        LinearLayout form = dialog.getWindow().getDecorView().findViewWithTag("form");
        darkAction(form, I18n.tr("По ссылке"), true, () -> { dialog.dismiss(); showAddTextPlaylist(false); });
        if (!cookie.isEmpty()) darkAction(form, I18n.tr("По токену MyList"), false, () -> { dialog.dismiss(); showAddTextPlaylist(true); });
        darkAction(form, I18n.tr("Загрузить файл"), false, () -> { dialog.dismiss(); choosePlaylistFile(); });
        darkAction(form, I18n.tr("Назад"), false, () -> { dialog.dismiss(); showAddPlaylistChooser(); });
        showPlaylistDialog(dialog);
    }

    private void showXtreamForm() {
        LinearLayout form = dialogForm();
        EditText title = dialogInput(I18n.tr("Название"), InputType.TYPE_CLASS_TEXT);
        EditText server = dialogInput(I18n.tr("Сервер / Portal URL"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText user = dialogInput(I18n.tr("Логин"), InputType.TYPE_CLASS_TEXT);
        EditText password = dialogInput(I18n.tr("Пароль"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(title); form.addView(server); form.addView(user); form.addView(password);
        // Field text is read when the connect action runs, not when the form is built.
        showDarkForm("Xtream Codes", form, I18n.tr("Подключить"), () -> connectXtream(title.getText().toString(), server.getText().toString(), user.getText().toString(), password.getText().toString()));
    }

    /**
     * Checks capacity again, since the count may have changed since the chooser opened. Server and
     * login are trimmed but the password is not, so its spaces are kept; any empty required field
     * stops here with no network call.
     */
    private void connectXtream(String typedTitle, String typedServer, String typedUser, String typedPassword) {
        if (!ensurePlaylistCapacity()) return;
        String title = typedTitle == null || typedTitle.trim().isEmpty() ? "Xtream Codes" : typedTitle.trim();
        String server = typedServer == null ? "" : typedServer.trim();
        String user = typedUser == null ? "" : typedUser.trim();
        String password = typedPassword == null ? "" : typedPassword;
        if (server.isEmpty() || user.isEmpty() || password.isEmpty()) { Toast.makeText(this, I18n.tr("Проверьте обязательные поля и формат данных."), Toast.LENGTH_LONG).show(); return; }
        cabinetStatusText.setText(I18n.tr("Проверка подключения…"));
        io.execute(() -> {
            try {
                ProviderStore.Account account = new ProviderStore.Account();
                account.type = "XTREAM";
                account.label = title;
                account.server = server;
                account.user = user;
                account.password = password;
                // Loading the channels verifies the connection before the account is saved
                List<Models.Channel> loaded = providerClient.load(account);
                // The saved channel count is the size of the list just loaded.
                providerStore.add("XTREAM", title, server, user, password, loaded.size());
                // Page switches, cabinet reload and toast must run on the main thread, so they are
                // posted there.
                main.post(() -> {
                    showPage(PAGE_CABINET);
                    openCabinetPlaylistsPage();
                    loadCabinet();
                    Toast.makeText(this, I18n.dynamic("Добавлено: ") + title, Toast.LENGTH_SHORT).show();
                });
            } catch (Exception error) {
                // Any failure from load or save replaces the "checking" status line with the
                // cleaned error text.
                main.post(() -> cabinetStatusText.setText(cleanError(error)));
            }
        });
    }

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
                MAX_CABINET_PLAYLISTS,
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
        selectedGroup = ALL_GROUP;
        selectedChannel = null;
        resetNowPrograms();
        buildCategories();
        applyChannelFilter(ALL_GROUP);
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
        LinearLayout buttons = dialog.getWindow().getDecorView().findViewWithTag("form");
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
                    showPage(PAGE_CABINET);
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
            startActivityForResult(intent, REQ_PLAYLIST_FILE);
        });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other requests, a cancelled picker and a result with no URI.
        if (request != REQ_PLAYLIST_FILE || result != RESULT_OK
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
                    showPage(PAGE_CABINET);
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

    /*
     * Handles the cabinet part of the main screen: it shows and copies the stored personal token,
     * edits the cabinet login and password, and opens, pins, renames or disables playlists from a
     * per-playlist action dialog. Network and provider calls run on a single background executor.
     * Their results are posted back through the main-thread handler before any view or field is
     * touched. The switchingPlaylist flag blocks a second playlist switch while one is running. The
     * playlist-opening and disabling paths share the loaded channel lists, playlistLabel and
     * selectedGroup.
     */

  /**
   * A null, empty or whitespace-only token counts as missing. In that case visibility is forced
   * off and a hint is shown, so the flag can never stay on with nothing to reveal.
   */
  private void togglePersonalTokenVisibility() {
    String token = session == null ? "" : session.personalToken();
    if (token == null) token = "";
    token = token.trim();
    if (token.isEmpty()) {
      cabinetTokenVisible = false;
      refreshCabinetIdentityInfo();
      Toast.makeText(this, I18n.tr("Токен пока не сохранён на этом устройстве. Один раз войдите в Player именно по главному токену."), Toast.LENGTH_LONG).show();
      return;
    }
    cabinetTokenVisible = !cabinetTokenVisible;
    refreshCabinetIdentityInfo();
  }

  /**
   * Uses the same missing-token rule as the visibility toggle, then places the trimmed token on
   * the clipboard.
   */
  private void copyPersonalToken() {
    String token = session == null ? "" : session.personalToken();
    if (token == null) token = "";
    token = token.trim();
    if (token.isEmpty()) {
      Toast.makeText(this, I18n.tr("Токен пока не сохранён на этом устройстве. Один раз войдите в Player именно по главному токену."), Toast.LENGTH_LONG).show();
      return;
    }
    ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    // getSystemService can return null, so the copy is abandoned with a toast instead of throwing.
    if (manager == null) {
      Toast.makeText(this, I18n.tr("Не удалось открыть буфер обмена."), Toast.LENGTH_SHORT).show();
      return;
    }
    ClipData clip = ClipData.newPlainText("MyList главный токен", token);
    // Mark the clip as sensitive so the system hides its preview.
    if (Build.VERSION.SDK_INT >= 33) {
      PersistableBundle extras = new PersistableBundle();
      extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
      clip.getDescription().setExtras(extras);
    }
    manager.setPrimaryClip(clip);
    Toast.makeText(this, I18n.tr("Главный токен скопирован."), Toast.LENGTH_SHORT).show();
  }

  /**
   * Needs a created cabinet. The dialog is prefilled with the current login and an empty password.
   * Save checks the input before dismissing, so an invalid entry leaves the dialog open. The
   * password is never trimmed, but a login of only spaces is rejected.
   */
  private void showCredentialsDialog() {
    if (cabinetStatus == null || !cabinetStatus.created) {
      Toast.makeText(this, I18n.tr("Сначала создайте кабинет."), Toast.LENGTH_SHORT).show();
      return;
    }
    Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_credentials);
    dialog.setCanceledOnTouchOutside(true);
    if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

    EditText login = dialog.findViewById(R.id.credentialsLogin);
    login.setText(cabinetStatus.login);
    EditText password = dialog.findViewById(R.id.credentialsPassword);
    Button save = dialog.findViewById(R.id.credentialsSave);
    Button cancel = dialog.findViewById(R.id.credentialsCancel);
    save.setOnClickListener(v -> {
      String newLogin = login.getText().toString();
      String newPassword = password.getText().toString();
      if (newLogin.trim().isEmpty() || newPassword.isEmpty()) {
        Toast.makeText(this, I18n.tr("Введите логин и пароль."), Toast.LENGTH_SHORT).show();
        return;
      }
      dialog.dismiss();
      setCredentials(newLogin, newPassword);
    });
    cancel.setOnClickListener(v -> dialog.dismiss());
    // Shown through the shared helper so this dialog gets the same full-width window and side
    // padding as the playlist dialogs.
    showPlaylistDialog(dialog);
  }

  /**
   * Repeats the input check so any other caller follows the same rule. The login is trimmed here
   * before it is sent.
   */
  private void setCredentials(String login, String password) {
    if (login.trim().isEmpty() || password.isEmpty()) {
      Toast.makeText(this, I18n.tr("Введите логин и пароль."), Toast.LENGTH_SHORT).show();
      return;
    }
    io.execute(() -> {
      try {
        api.setCredentials(cookie, login.trim(), password);
        // Status is fetched again after the update, so the rendered cabinet shows what the server
        // now holds, not the typed values.
        Models.CabinetStatus status = api.cabinetStatus(cookie);
        main.post(() -> renderCabinet(status));
      } catch (Exception error) {
        // Failures are shown in the cabinet status line, not as a toast.
        main.post(() -> cabinetStatusText.setText(cleanError(error)));
      }
    });
  }

  /**
   * If the entry is already current and channels are loaded, it only returns to the TV home
   * screen. The built-in playlist qualifies only while it is enabled, so a current but disabled
   * built-in entry is reloaded and enabled again. Other entries load off the main thread: local
   * ones through providerClient from the stored account, remote ones through api.openPlaylist.
   */
  private void openCabinetPlaylist(Models.CabinetPlaylist entry) {
    if (entry == null) return;
    if (switchingPlaylist) return;
    boolean builtIn = BuiltInPlaylist.matches(entry);
    if (entry.current && !allChannels.isEmpty() && (!builtIn || BuiltInPlaylist.isEnabled(this))) {
      showTvHome();
      return;
    }
    // Set before the task is queued, so a second tap during the load is ignored.
    switchingPlaylist = true;
    Toast.makeText(this, I18n.dynamic("Открываем: ") + entry.label, Toast.LENGTH_SHORT).show();
    io.execute(() -> {
      try {
        if (entry.local) {
          ProviderStore.Account account = providerStore.get(entry.id);
          // A missing account becomes an exception, so it takes the same failure path: a toast and
          // the flag cleared.
          if (account == null) throw new Exception(I18n.tr("Подключение не найдено."));
          List<Models.Channel> playlist = providerClient.load(account);
          main.post(() -> {
            switchingPlaylist = false;
            // The active provider changes only after a successful load, so a failed load keeps the
            // previous one.
            providerStore.setActive(entry.id);
            applyProvider(account, playlist);
            loadCabinet();
            Toast.makeText(this, I18n.dynamic("Основной плейлист: ") + entry.label, Toast.LENGTH_SHORT).show();
          });
          return;
        }
        Models.AuthResult auth = api.openPlaylist(cookie, entry.id);
        main.post(() -> {
          switchingPlaylist = false;
          // The built-in flag is set again only after the server has opened the playlist.
          if (builtIn) BuiltInPlaylist.setEnabled(this, true);
          // An empty id clears the local active provider, because a server playlist is now the
          // main one.
          providerStore.setActive("");
          applyAuth(auth);
          Toast.makeText(this, I18n.dynamic("Основной плейлист: ") + entry.label, Toast.LENGTH_SHORT).show();
        });
      } catch (Exception error) {
        main.post(() -> {
          switchingPlaylist = false;
          Toast.makeText(this, I18n.dynamic("Не удалось открыть плейлист: ") + cleanError(error), Toast.LENGTH_LONG).show();
        });
      }
    });
  }

  /**
   * Builds the action dialog for one playlist. The built-in entry reuses the rename button as a
   * disable button and hides delete. Its activate label reads as enable while it is off, and
   * activate is hidden only when it is both current and enabled. Refresh and EPG appear only for
   * the current entry.
   */
  private void showPlaylistActions(Models.CabinetPlaylist entry) {
    if (entry == null) return;
    Dialog dialog = createPlaylistDialog();
    TextView title = dialog.findViewById(R.id.playlistDialogTitle);
    TextView subtitle = dialog.findViewById(R.id.playlistDialogName);
    TextView message = dialog.findViewById(R.id.playlistDialogMessage);
    Button activate = dialog.findViewById(R.id.playlistDialogActivate);
    Button pin = dialog.findViewById(R.id.playlistDialogPin);
    Button rename = dialog.findViewById(R.id.playlistDialogRename);
    Button delete = dialog.findViewById(R.id.playlistDialogDelete);
    Button cancel = dialog.findViewById(R.id.playlistDialogCancel);
    Button refresh = dialog.findViewById(R.id.playlistDialogRefresh);
    Button epg = dialog.findViewById(R.id.playlistDialogEpg);

    title.setText(I18n.tr("Управление плейлистом"));
    subtitle.setText(entry.label);

    boolean pinned = playlistPinStore != null && playlistPinStore.isPinned(entry.id);
    pin.setText("★ " + I18n.tr(pinned ? "Открепить" : "Закрепить"));
    pin.setOnClickListener(v -> {
      dialog.dismiss();
      // pinned was captured when the dialog was built, so the click always flips the state the
      // dialog showed.
      boolean nextPinned = !pinned;
      if (playlistPinStore != null) playlistPinStore.setPinned(entry.id, nextPinned);
      // Resubmitting the same playlist list makes the adapter redraw it with the new pin state.
      if (cabinetStatus != null) cabinetAdapter.submit(cabinetStatus.playlists);
      Toast.makeText(this, I18n.tr(nextPinned ? "Плейлист закреплён" : "Плейлист откреплён"), Toast.LENGTH_SHORT).show();
    });

    if (BuiltInPlaylist.matches(entry)) {
      boolean active = BuiltInPlaylist.isEnabled(this);
      message.setText(active
          ? I18n.tr(entry.current ? "Встроенный самообновляемый плейлист сейчас активен" : "Встроенный самообновляемый плейлист. Удалить его нельзя.")
          : I18n.tr("MyList Smart отключён, но остаётся в приложении."));
      activate.setText(I18n.tr(active ? "Активировать" : "Включить"));
      activate.setVisibility(entry.current && active ? View.GONE : View.VISIBLE);
      activate.setOnClickListener(v -> {
        dialog.dismiss();
        openCabinetPlaylist(entry);
      });
      rename.setText(I18n.tr("Отключить"));
      rename.setVisibility(active ? View.VISIBLE : View.GONE);
      rename.setOnClickListener(v -> {
        dialog.dismiss();
        disableBuiltInPlaylist(entry);
      });
      delete.setVisibility(View.GONE);
    } else {
      message.setText(I18n.tr(entry.current ? "Этот плейлист сейчас активен" : "Выберите действие"));
      activate.setText(I18n.tr("Активировать"));
      activate.setVisibility(entry.current ? View.GONE : View.VISIBLE);
      activate.setOnClickListener(v -> {
        dialog.dismiss();
        openCabinetPlaylist(entry);
      });
      rename.setVisibility(View.VISIBLE);
      rename.setText(I18n.tr("Переименовать"));
      rename.setOnClickListener(v -> {
        dialog.dismiss();
        showRenamePlaylist(entry);
      });
      delete.setVisibility(View.VISIBLE);
      delete.setOnClickListener(v -> {
        dialog.dismiss();
        confirmRemovePlaylist(entry);
      });
    }
    refresh.setVisibility(entry.current ? View.VISIBLE : View.GONE);
    refresh.setOnClickListener(v -> {
      dialog.dismiss();
      refreshActivePlaylist();
    });
    epg.setVisibility(entry.current ? View.VISIBLE : View.GONE);
    epg.setOnClickListener(v -> {
      dialog.dismiss();
      showEpgSettings();
    });
    cancel.setOnClickListener(v -> dialog.dismiss());
    showPlaylistDialog(dialog);
  }

  /**
   * Transparent window background and 20dp side padding.
   */
  private Dialog createPlaylistDialog() {
    Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_playlist_actions);
    dialog.setCanceledOnTouchOutside(true);
    if (dialog.getWindow() != null) {
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
      dialog.getWindow().getDecorView().setPadding(dp(20), 0, dp(20), 0);
    }
    return dialog;
  }

  /**
   * Padding is set again after show(). This covers dialogs not built by createPlaylistDialog, such
   * as the credentials dialog.
   */
  private void showPlaylistDialog(Dialog dialog) {
    dialog.show();
    if (dialog.getWindow() != null) {
      dialog.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
      dialog.getWindow().getDecorView().setPadding(dp(20), 0, dp(20), 0);
    }
  }

  /**
   * Always turns the built-in flag off. Loaded channels, the selected channel and group, and the
   * now-playing data are cleared only if the entry is current or the loaded label matches the
   * built-in playlist. The cabinet is reloaded in both cases.
   */
  private void disableBuiltInPlaylist(Models.CabinetPlaylist entry) {
    BuiltInPlaylist.setEnabled(this, false);
    if (entry != null && (entry.current || BuiltInPlaylist.matchesLabel(playlistLabel))) {
      playlistLabel = "";
      allChannels.clear();
      visibleChannels.clear();
      selectedChannel = null;
      selectedGroup = ALL_GROUP;
      resetNowPrograms();
      buildCategories();
      applyChannelFilter(ALL_GROUP);
      topSubtitle.setText(I18n.tr("MyList Smart отключён"));
      liveBadge.setVisibility(View.GONE);
      showPage(PAGE_CABINET);
    }
    loadCabinet();
    Toast.makeText(this, I18n.tr("MyList Smart отключён. Удалён он не будет."), Toast.LENGTH_SHORT).show();
  }

  /**
   * The built-in entry cannot be renamed. Other entries are renamed in the local provider store or
   * on the server, depending on entry.local.
   */
  private void showRenamePlaylist(Models.CabinetPlaylist entry) {
    if (BuiltInPlaylist.matches(entry)) {
      Toast.makeText(this, I18n.tr("Встроенный MyList Smart нельзя переименовать."), Toast.LENGTH_SHORT).show();
      return;
    }
    EditText name = dialogInput(I18n.tr("Новое название"), InputType.TYPE_CLASS_TEXT);
    name.setText(entry.label);
    LinearLayout box = dialogForm();
    box.addView(name);
    new AlertDialog.Builder(this)
        .setTitle(I18n.tr("Переименовать"))
        .setView(box)
        .setPositiveButton(I18n.tr("Сохранить"), (dialog, which) -> cabinetMutation(() -> {
          if (entry.local) {
            providerStore.rename(entry.id, name.getText().toString().trim());
          } else {
            api.renamePlaylist(cookie, entry.id, name.getText().toString().trim());
          }
        }))
        .setNegativeButton(I18n.tr("Отмена"), null)
        .show();
  }

    /*
     * Runs a phone player screen with a TV page, a cabinet page, a playlists page and a login overlay,
     * and keeps the channel list in step with the account's active playlist. Store and network work
     * (removing playlists, cabinet changes, fetching status and channels) runs on the single-thread io
     * executor, and every result is posted back through the main-looper handler so that views and
     * channel lists are only touched on the UI thread. The cookie is shared by both sides: background
     * tasks read it and main-thread code replaces it. Helpers also build dark form dialogs, read
     * picked files with a size cap and turn raw network errors into readable messages.
     */
    /**
     * Lets store or API work that may throw be handed to cabinetMutation, where any exception ends
     * up in the cabinet status text.
     */
    private interface ThrowingAction { void run() throws Exception; }

    /**
     * The built-in playlist stops here with a toast; any other playlist gets a dialog whose
     * positive button calls removePlaylistAndSync.
     */
    private void confirmRemovePlaylist(Models.CabinetPlaylist playlist) {
        if (BuiltInPlaylist.matches(playlist)) {
            Toast.makeText(this, I18n.tr("Встроенный MyList Smart нельзя удалить. Его можно только отключить."), Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(I18n.tr("Удалить плейлист?"))
                .setMessage(playlist.label)
                .setPositiveButton(I18n.tr("Удалить"), (d, w) -> removePlaylistAndSync(playlist))
                .setNegativeButton(I18n.tr("Отмена"), null)
                .show();
    }

    private void removePlaylistAndSync(Models.CabinetPlaylist playlist) {
        if (playlist == null) return;
        // Whether the playlist is active is worked out on the main thread before the task starts,
        // because the task later clears the active id. A local playlist is active when its id
        // equals the store's active id; a server playlist is active when it is flagged current or
        // matches currentId of the last status.
        boolean wasActiveLocal = playlist.local && playlist.id.equals(providerStore.activeId());
        boolean wasActiveServer = !playlist.local && (
                playlist.current || cabinetStatus != null && playlist.id.equals(cabinetStatus.currentId)
        );
        boolean wasActive = wasActiveLocal || wasActiveServer;
        // Captured now, so that once the async work finishes the user lands back on the page they
        // were on.
        boolean stayOnPlaylistsPage = playlistsPage != null && playlistsPage.getVisibility() == View.VISIBLE;
        cabinetStatusText.setText(I18n.tr("Сохранение…"));
        // Read here, so the task uses this session and its result is dropped after a logout.
        String sid = cookie;
        io.execute(() -> {
            try {
                if (playlist.local) providerStore.remove(playlist.id);
                else api.removePlaylist(sid, playlist.id);
                // The pin is cleared for local and server playlists alike, so a removed id does
                // not stay pinned.
                if (playlistPinStore != null) playlistPinStore.setPinned(playlist.id, false);
                // Without a cookie there is no server to ask, so a default status is built with
                // the same arguments cabinetMutation uses.
                Models.CabinetStatus status = sid.isEmpty()
                        ? new Models.CabinetStatus(true, MAX_CABINET_PLAYLISTS, "", false, "", "", false, new ArrayList<>())
                        : api.cabinetStatus(sid);
                Models.AuthResult result = null;
                String channelsError = "";
                // A replacement channel list is needed only when the removed playlist was active;
                // otherwise result stays null and the main thread skips the apply step.
                if (wasActive) {
                    boolean hasReplacement = !(status.currentId == null || status.currentId.trim().isEmpty());
                    // The replacement counts as built-in only when the built-in playlist is
                    // disabled and the label matches it. For example, currentId "7" with an
                    // ordinary label loads channels, while a blank currentId or a hidden built-in
                    // label gives an empty result.
                    boolean replacementIsBuiltIn = !BuiltInPlaylist.isEnabled(this)
                            && BuiltInPlaylist.matchesLabel(status.currentLabel);
                    if (hasReplacement && !replacementIsBuiltIn) {
                        try { result = api.loadChannels(sid); }
                        catch (Exception channelsFailure) {
                            result = new Models.AuthResult(sid, status.currentLabel != null ? status.currentLabel : "", new ArrayList<>());
                            channelsError = cleanError(channelsFailure);
                        }
                    } else result = new Models.AuthResult(sid, "", new ArrayList<>());
                }
                Models.AuthResult finalResult = result;
                String finalChannelsError = channelsError;
                main.post(() -> {
                    if (!sid.equals(cookie)) return;
                    if (wasActive) {
                        // The local active id is cleared even when a server playlist was removed,
                        // so the server's state decides the channel list.
                        providerStore.setActive("");
                        applyServerPlaylistStateSilently(finalResult);
                    }
                    renderCabinet(status);
                    if (stayOnPlaylistsPage) openCabinetPlaylistsPage();
                    else showPage(PAGE_CABINET);
                    if (!finalChannelsError.isEmpty())
                        Toast.makeText(this, I18n.tr("Новый активный плейлист пока не загрузился: ") + finalChannelsError, Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) {
                // A failure in the removal or the status fetch changes no state on the main
                // thread; only the cleaned message is shown.
                main.post(() -> cabinetStatusText.setText(cleanError(e)));
            }
        });
    }

    /**
     * Replaces all channel, group and program state from an auth result without asking the user; a
     * null result means an empty list under the current cookie, and a null cookie in the result
     * keeps the existing one.
     */
    private void applyServerPlaylistStateSilently(Models.AuthResult result) {
        if (result == null) result = new Models.AuthResult(cookie, "", new ArrayList<>());
        cookie = result.cookie == null ? cookie : result.cookie;
        session.saveSession(cookie);
        refreshCabinetIdentityInfo();
        stopXtreamEpgWarmup();
        activeXtreamAccount = null;
        playlistLabel = result.label == null ? "" : result.label;
        allChannels.clear();
        // When the built-in playlist is disabled but the label matches it, its channels are
        // dropped and the label is blanked, so the header reads as not connected.
        boolean hideBuiltInIntegration = !BuiltInPlaylist.isEnabled(this)
                && BuiltInPlaylist.matchesLabel(playlistLabel);
        if (!hideBuiltInIntegration && result.channels != null) allChannels.addAll(result.channels);
        if (hideBuiltInIntegration) playlistLabel = "";
        visibleChannels.clear();
        selectedGroup = ALL_GROUP;
        lastTvGroup = ALL_GROUP;
        // The first channel is selected, or null if there are none, and the channel whose guide
        // was loaded is forgotten.
        selectedChannel = allChannels.isEmpty() ? null : allChannels.get(0);
        epgForChannelId = "";
        resetNowPrograms();
        programAdapter.submit(new ArrayList<>(), 0);
        channelAdapter.submit(new ArrayList<>(), cookie);
        buildCategories();
        // For example, label "Home" with 120 channels shows "Home · " followed by the translated
        // channel count.
        topSubtitle.setText(playlistLabel.isEmpty() ? I18n.tr("Не подключено") : playlistLabel + " · " + I18n.dynamic(allChannels.size() + " каналов"));
        liveBadge.setVisibility(allChannels.isEmpty() ? View.GONE : View.VISIBLE);
        loginOverlay.setVisibility(View.GONE);
        // EPG source registration starts last, once the new channel list is in place.
        registerEpgSourcesAsync();
    }

    /**
     * Runs the action on io, then fetches the status (or builds the local default) and renders it,
     * so the render always reflects the change; if either step throws, only the error text is
     * shown.
     */
    private void cabinetMutation(ThrowingAction action) {
        cabinetStatusText.setText(I18n.tr("Сохранение…"));
        io.execute(() -> {
            try {
                action.run();
                Models.CabinetStatus status = cookie.isEmpty()
                        ? new Models.CabinetStatus(true, MAX_CABINET_PLAYLISTS, "", false, "", "", false, new ArrayList<>())
                        : api.cabinetStatus(cookie);
                main.post(() -> renderCabinet(status));
            } catch (Exception e) {
                main.post(() -> cabinetStatusText.setText(cleanError(e)));
            }
        });
    }

    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle(I18n.tr("Выйти из MyList Player?"))
                .setPositiveButton(I18n.tr("Выйти"), (d, w) -> logout())
                .setNegativeButton(I18n.tr("Отмена"), null)
                .show();
    }

    /**
     * Stops the EPG warmup before dropping the account, then clears the session, lists, adapters
     * and page state and shows the login overlay; unlike the apply path it leaves the provider
     * store's active id alone.
     */
    private void logout() {
        stopXtreamEpgWarmup();
        activeXtreamAccount = null;
        session.clear();
        refreshCabinetIdentityInfo();
        cookie = "";
        playlistLabel = "";
        allChannels.clear();
        visibleChannels.clear();
        resetNowPrograms();
        categoryContainer.removeAllViews();
        channelAdapter.submit(new ArrayList<>(), "");
        programAdapter.submit(new ArrayList<>(), 0);
        cabinetAdapter.submit(new ArrayList<>());
        if (playlistsPage != null) playlistsPage.setVisibility(View.GONE);
        selectedChannel = null;
        cabinetStatus = null;
        topSubtitle.setText(I18n.tr("Не подключено"));
        liveBadge.setVisibility(View.GONE);
        passwordInput.setText(I18n.tr(""));
        loginStatus.setText(I18n.tr(""));
        loginOverlay.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: the TV page with its category bar hidden returns to
        // TV home, an open playlists page closes, and a cabinet subsection returns to section 0;
        // only then is the default behaviour used.
        if (tvPage.getVisibility() == View.VISIBLE && categoryBar.getVisibility() != View.VISIBLE) { showTvHome(); return; }
        if (playlistsPage != null && playlistsPage.getVisibility() == View.VISIBLE) { closeCabinetPlaylistsPage(); return; }
        if (cabinetPage != null && cabinetPage.getVisibility() == View.VISIBLE && cabinetHome != null && cabinetHome.getVisibility() != View.VISIBLE) { showCabinetSection(CABINET_HOME); return; }
        super.onBackPressed();
    }

    /**
     * A vertical container with 18dp side padding and 6dp top padding for dialog fields.
     */
    private LinearLayout dialogForm() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(18);
        l.setPadding(pad, dp(6), pad, 0);
        return l;
    }

    /**
     * Тёмный диалог с заголовком и формой полей; корневой контейнер помечен тегом "form".
     */
    private Dialog darkFormDialog(String title, LinearLayout form) {
        Dialog dialog = new Dialog(this);
        // Must be requested before setContentView, as Android requires for window features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(this);
        // The tag lets showDarkForm find this container again and append its buttons.
        root.setTag("form");
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(22);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundResource(R.drawable.bg_playlist_dialog);

        TextView heading = new TextView(this);
        heading.setText(title);
        heading.setTextSize(23f);
        heading.setTextColor(Color.WHITE);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setPadding(0, 0, 0, dp(18));
        root.addView(heading);

        if (form != null) {
            form.setPadding(0, 0, 0, dp(8));
            root.addView(form);
        }

        // The root sits in a ScrollView so that tall forms can still scroll when the keyboard
        // resizes the window (see the soft input mode below).
        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(false);
        scroller.addView(root);
        dialog.setContentView(scroller);

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded dialog drawable show without a
            // default frame behind it.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return dialog;
    }

    /**
     * Appends a full-width (-1 is MATCH_PARENT), 56dp-tall button with a 10dp top margin; primary
     * buttons use black text on the primary drawable.
     */
    private void darkAction(LinearLayout root, String text, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(17f);
        button.setTextColor(primary ? Color.BLACK : Color.WHITE);
        button.setBackgroundResource(primary ? R.drawable.bg_playlist_dialog_primary : R.drawable.bg_playlist_dialog_secondary);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(56));
        params.topMargin = dp(10);
        root.addView(button, params);
        button.setOnClickListener(view -> action.run());
    }

    private void showDarkForm(String title, LinearLayout form, String actionText, Runnable action) {
        Dialog dialog = darkFormDialog(title, form);
        // The lookup relies on the "form" tag set in darkFormDialog.
        LinearLayout root = dialog.getWindow().getDecorView().findViewWithTag("form");
        // The dialog is dismissed before the action runs, so the action is free to open another
        // dialog.
        darkAction(root, actionText, true, () -> { dialog.dismiss(); action.run(); });
        darkAction(root, I18n.tr("Отмена"), false, dialog::dismiss);
        showPlaylistDialog(dialog);
    }

    /**
     * A single-line field of the given input type, 54dp tall with an 8dp bottom margin, styled for
     * the dark dialogs.
     */
    private EditText dialogInput(String hint, int inputType) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setInputType(inputType);
        e.setTextColor(Color.WHITE);
        e.setHintTextColor(getColor(R.color.muted));
        e.setTextSize(16f);
        e.setPadding(dp(14), dp(8), dp(14), dp(8));
        e.setBackgroundResource(R.drawable.bg_playlist_dialog_input);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(54));
        p.bottomMargin = dp(8);
        e.setLayoutParams(p);
        return e;
    }

    /**
     * Falls back to the default name when the query throws, returns no row, lacks the column or
     * yields a blank name; exceptions are swallowed.
     */
    private String displayName(Uri uri) {
        String name = "playlist.m3u8";
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (i >= 0) name = c.getString(i);
            }
        } catch (Exception ignored) {}
        return name == null || name.trim().isEmpty() ? "playlist.m3u8" : name;
    }

    /**
     * Reads in 8 KB chunks and keeps a running total, throwing as soon as it passes the limit.
     * With a limit of 10000, the first chunk of 8192 is written, and the second brings the total
     * to 16384 and throws before it is written. A null stream also throws, and both streams are
     * closed by try-with-resources.
     */
    private byte[] readFile(Uri uri, int limit) throws Exception {
        try (InputStream is = getContentResolver().openInputStream(uri); ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            if (is == null) throw new Exception(I18n.tr("Не удалось открыть файл."));
            byte[] b = new byte[8192];
            int n, t = 0;
            while ((n = is.read(b)) > 0) {
                t += n;
                if (t > limit) throw new Exception(I18n.tr("Файл больше 25 MB."));
                os.write(b, 0, n);
            }
            return os.toByteArray();
        }
    }

    /**
     * A null error gives a fixed message; otherwise the message is mapped by
     * friendlyConnectionError and then passed through I18n.dynamic.
     */
    private String cleanError(Exception error) {
        String message = error == null ? "Ошибка." : error.getMessage();
        return I18n.dynamic(friendlyConnectionError(message));
    }

    /**
     * The message is lowercased with Locale.ROOT so matching does not depend on the device locale.
     * Checks run in order (host lookup, dropped connection, timeout, refused) and the first match
     * wins. For example, "connect timed out" gives the timeout text; an unmatched message is
     * returned trimmed, and an empty one gives a generic text.
     */
    private String friendlyConnectionError(String raw) {
        String source = raw == null ? "" : raw.trim();
        String value = source.toLowerCase(Locale.ROOT);
        if (value.contains("unable to resolve host") ||
                value.contains("unknownhost") ||
                value.contains("no address associated with hostname")) {
            return I18n.tr("Сервер не найден. Проверьте адрес и подключение к интернету.");
        }
        if (value.contains("software caused connection abort") ||
                value.contains("connection reset") ||
                value.contains("broken pipe")) {
            return I18n.tr("Соединение с сервером было прервано. Проверьте интернет и доступность сервера.");
        }
        if (value.contains("connect timed out") ||
                value.contains("connection timed out") ||
                value.contains("timeout")) {
            return I18n.tr("Сервер не ответил вовремя. Проверьте его адрес и доступность.");
        }
        if (value.contains("failed to connect") || value.contains("connection refused")) {
            return I18n.tr("Не удалось подключиться. Сервер недоступен или указан неверный порт.");
        }
        return source.isEmpty() ? I18n.tr("Не удалось выполнить подключение.") : source;
    }

    /**
     * Rounds to the nearest pixel: at a density of 2.75, dp(18) is 49.5, which rounds to 50.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Removes the pending main-thread callbacks and stops all four executors with shutdownNow,
     * which interrupts running tasks and drops queued ones.
     */
    @Override protected void onDestroy() {
        if (updateManager != null) updateManager.destroy();
        super.onDestroy(); main.removeCallbacks(nowPrefetchRunnable);
        main.removeCallbacks(epgProgressTick);
        epgNowIo.shutdownNow(); epgGuideIo.shutdownNow(); xtreamEpgIo.shutdownNow(); io.shutdownNow();
    }

}

/*
 * Main screen of the mobile player. It holds the channel list, category and search filtering,
 * favorites, recent channels, now/next EPG caches, the account ("cabinet") pages and the login
 * overlay. onCreate restores the saved sort mode and favorite IDs from SharedPreferences, creates
 * the stores, binds views and wires the UI. It then either asks for a language and stops there, or
 * checks for updates and restores the session. Background work goes to single-thread executors,
 * and results return to the UI thread through the main-looper Handler.
 */
package at.mylist.player.mobile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public final class MainActivity extends LocalizedActivity {
    /**
     * Reserved group keys for the favorites and recent pseudo-categories; the underscores keep
     * them apart from ordinary playlist group names.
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
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Executors.newFixedThreadPool returns a ThreadPoolExecutor, so the cast succeeds and exposes
     * ThreadPoolExecutor methods such as its task queue.
     */
    private final ThreadPoolExecutor epgGuideIo = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    private final ThreadPoolExecutor epgNowIo = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    private final ExecutorService xtreamEpgIo = Executors.newSingleThreadExecutor();
    /**
     * Posts results from background threads back onto the UI thread; epgProgressTick also uses it
     * for its one-minute timer.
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
     */
    private ProviderStore.Account activeXtreamAccount;

    private XtreamEpgCache xtreamEpgCache;
    private Runnable xtreamEpgRefreshRunnable;
    /**
     * Generation counter for Xtream EPG work, paired with the warm-up flag below.
     */
    private int xtreamEpgGeneration = 0;
    private boolean xtreamEpgWarmupRunning = false;

    private String cookie = "";
    private String playlistLabel = "";
    /**
     * Starts in token login mode rather than account login mode.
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
    private boolean builtInAutoOpenAttempted = false;
    private boolean cabinetTokenVisible = false;
    private boolean switchingPlaylist = false;
    private boolean pendingQuickAdd = false;

    /**
     * The initial group name shared by lastTvGroup and selectedGroup below, which start equal.
     */
    private String lastTvGroup = "Все";

    /**
     * Page index; epgProgressTick runs only while this is 0, and the category toggle switches to
     * page 2 before loading the cabinet.
     */
    private int currentPage = 0;

    private final List<Models.Channel> allChannels = new ArrayList<>();
    private final List<Models.Channel> visibleChannels = new ArrayList<>();
    private final List<Button> categoryButtons = new ArrayList<>();
    private String selectedGroup = "Все";
    private int epgSerial = 0;

    /**
     * Fallback label for a playlist loaded from a file when no other name is given.
     */
    private String pendingFileLabel = "Плейлист";
    private String epgForChannelId = "";

    private int channelSort = SORT_PLAYLIST;

    /**
     * Now/next programs keyed by channel, with their load times kept in nowNextLoadedAt;
     * LinkedHashMap keeps insertion order.
     */
    private final Map<String, Models.NowNext> nowNextPrograms = new LinkedHashMap<>();
    private final Map<String, Long> nowNextLoadedAt = new LinkedHashMap<>();
    private final Set<String> nowProgramMissing = new HashSet<>();
    /**
     * Wrapped in a synchronized set so it can be updated from more than one thread without
     * corrupting the set.
     */
    private final Set<String> nowProgramLoading = Collections.synchronizedSet(new HashSet<>());
    /**
     * Lifetime of a now/next entry: 10 × 60 × 1000 = 600000 ms, which is ten minutes.
     */
    private static final long NOW_EPG_TTL_MS = 10 * 60 * 1000L;
    private int nowGeneration = 0;
    private int pendingNowFirst = 0;
    /**
     * Default prefetch window of 7 rows starting at position 0.
     */
    private int pendingNowCount = 7;
    /**
     * The lambda reads pendingNowFirst and pendingNowCount when it runs, not when it is created,
     * so values set just before posting it are the ones used.
     */
    private final Runnable nowPrefetchRunnable = () -> prefetchVisiblePrograms(pendingNowFirst, pendingNowCount);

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
            if (currentPage == 0) {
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
                showPage(2);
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

}

/*
 * Plays a live channel, an archived programme or an on-demand video. Media3 ExoPlayer is the main
 * engine, and LibVLC and the platform MediaPlayer act as live fallbacks. onCreate reads the intent
 * extras and rebuilds the watch layout. resolveAndPlay then asks ApiClient for a URL on the io
 * pool, and startDirectMedia hands that URL to ExoPlayer on the main thread. Player errors pass
 * through an ordered chain of fallbacks, each limited by flags or counters that resolveAndPlay
 * resets. The counters requestSerial, epgRequestSerial, mediaGeneration and liveSelection are
 * captured by background and delayed callbacks, so results that belong to a superseded request are
 * dropped. EPG programmes feed the header line, the inline guide and the EPG dialog.
 */
package at.mylist.player.mobile;

import static androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES;
import static androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Background loads run on the two-thread io pool and post their results back through main. Before
 * a result touches the UI or the player, a captured request counter is compared with the current
 * one.
 */
public final class PlayerActivity extends LocalizedActivity {
    /**
     * Intent extra keys read by readExtras. The now and archive start/stop values are compared
     * with System.currentTimeMillis()/1000, so they are epoch seconds.
     */
    static final String EXTRA_CHANNEL_ID = "channel_id";
    static final String EXTRA_CHANNEL_NAME = "channel_name";
    static final String EXTRA_GROUP = "group";
    static final String EXTRA_LOGO = "logo";
    static final String EXTRA_PROGRAM_TITLE = "program_title";
    static final String EXTRA_DIRECT_URL = "direct_url";
    static final String EXTRA_BUILTIN_PLAYLIST = "builtin_playlist";
    static final String EXTRA_TVG_ID = "tvg_id";
    static final String EXTRA_TVG_NAME = "tvg_name";
    static final String EXTRA_EPG_SOURCE = "epg_source";
    static final String EXTRA_REC_DAYS = "rec_days";
    static final String EXTRA_NOW_TITLE = "now_title";
    static final String EXTRA_NOW_START = "now_start";
    static final String EXTRA_NOW_STOP = "now_stop";
    static final String EXTRA_ARCHIVE_START = "archive_start";
    static final String EXTRA_ARCHIVE_STOP = "archive_stop";
    static final String EXTRA_COOKIE = "cookie";

    /**
     * Log tag shared by setViewingWindowAwake and onWindowFocusChanged, so keep-screen-on state
     * can be followed across lifecycle changes.
     */
    private static final String SCREEN_DIAGNOSTIC_TAG = "MyListScreen";

    private final ApiClient api = new ApiClient();
    private final ProviderClient providerClient = new ProviderClient();
    /**
     * Two worker threads for stream resolution and EPG loads. onDestroy calls shutdownNow on it,
     * which interrupts work still running.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    /**
     * Every delayed runnable in this activity is posted here. onDestroy cancels all of them at
     * once with removeCallbacksAndMessages(null).
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Programmes for the current channel only. A channel switch clears it.
     * scrollEpgDialogToCurrent and the archive tab's reversal read it as sorted by ascending
     * start.
     */
    private final List<Models.Program> epgPrograms = new ArrayList<>();
    /**
     * Channel queue used for previous/next and the channels dialog. loadPlaybackQueue seeds it
     * with the current channel when the store has nothing.
     */
    private final List<Models.Channel> playbackChannels = new ArrayList<>();
    private final SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * Created on the first VLC fallback and reused for later ones. It is released only in
     * onDestroy.
     */
    private LibVLC libVlc;
    private org.videolan.libvlc.MediaPlayer vlcLivePlayer;
    private MediaPlayer platformLivePlayer;
    /**
     * Each fallback engine is tried at most once per resolveAndPlay. These flags are set when an
     * attempt starts and are cleared only by resolveAndPlay.
     */
    private boolean platformLiveAttempted;
    private boolean vlcLiveAttempted;
    private boolean vlcVideoSeen;
    /**
     * Incremented by every resolveAndPlay. Fallback listeners and watchdogs capture it and stop
     * acting once a newer selection has started.
     */
    private int liveSelection;

    private SurfaceView videoSurface;
    private ExoPlayer player;

    private TextView playerChannel;
    private TextView playerProgram;
    private TextView playerMode;
    private ImageView playerLogo;
    private View archiveBar;
    private View playerInfo;
    private View playerControls;
    private LinearLayout liveTimeline;
    private TextView liveTime;
    private ProgressBar liveProgress;
    private FrameLayout watchRoot;
    private LinearLayout watchShell;
    private LinearLayout inlineGuide;
    private FrameLayout videoFrame;
    private Button inlineLive;
    private Button inlineArchive;
    private TextView inlineStatus;
    private ListView inlinePrograms;
    private ProgramAdapter inlineAdapter;
    private TextView archiveTitle;
    private TextView archiveElapsed;
    private SeekBar archiveSeek;
    private Button archiveBack;
    private Button archivePlayPause;
    private Button archiveForward;
    private Button playerPlayPause;
    private Button playerBack;
    private Button playerGuide;
    private Button playerRotate;
    private Button playerPreviousChannel;
    private Button playerChannels;
    private Button playerNextChannel;

    private Dialog channelsDialog;
    private ListView channelsDialogList;
    private PlayerChannelAdapter channelsDialogAdapter;

    private Dialog epgDialog;
    private TextView epgDialogStatus;
    private ListView epgDialogList;
    private ProgramAdapter epgDialogAdapter;

    /**
     * readExtras and switchToChannel turn every null into "" or a default name, so later code can
     * call isEmpty without a null check. A non-empty directUrl means that URL is played as is for
     * live, instead of asking ApiClient for a live stream.
     */
    private String cookie = "";
    private String channelId = "";
    private String channelName = "";
    private String group = "";
    private String logo = "";
    private String programTitle = "";
    private String directUrl = "";
    private String tvgId = "";
    private String tvgName = "";
    private String epgSource = "";
    private String initialNowTitle = "";
    /**
     * Days of archive the channel offers, never negative. An archive item counts as playable when
     * stop <= now and start >= now - recDays*86400.
     */
    private int recDays;
    private boolean builtInPlaylist;
    /**
     * Active means a built-in playlist URL is playing, and it disables live HTTP recovery and the
     * profile fallback. Attempted limits the built-in lookup to once per resolveAndPlay.
     */
    private boolean builtInDirectFallbackActive;
    private boolean builtInDirectFallbackAttempted;
    private long initialNowStart;
    private long initialNowStop;
    /**
     * Archive bounds in epoch seconds. archiveBaseStart is the absolute time at which the
     * currently loaded archive stream begins, so the playback position maps to archiveBaseStart
     * plus position/1000.
     */
    private long archiveProgramStart;
    private long archiveProgramStop;
    private long archiveBaseStart;
    private boolean archiveMode;
    private boolean vodMode;
    private boolean userSeeking;
    private boolean epgLoading;
    private boolean initialEpgStarted;
    private boolean fullscreenMode;
    private int orientationBeforeFullscreen = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * requestSerial is incremented for each URL resolution, and epgRequestSerial for each EPG
     * load. Callbacks that see a different value discard their result.
     */
    private int requestSerial;
    private int epgRequestSerial;
    private GestureDetector gestureDetector;
    /**
     * Runs every 500 ms from onCreate until onDestroy clears the handler. It keeps the live
     * timeline, the seek bar, the VOD detection and the inline guide current.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            updateArchiveUi();
            main.postDelayed(this, 500);
        }
    };

    /**
     * Auto-hides the chrome only while ExoPlayer is playing and neither dialog is open, so an open
     * dialog keeps the controls visible.
     */
    private final Runnable hideChrome = () -> {
        if (player != null && player.isPlaying() && epgDialog == null && channelsDialog == null) {
            playerInfo.setVisibility(View.GONE);
            playerControls.setVisibility(View.GONE);
            playerPlayPause.setVisibility(View.GONE);
        }
    };

    /**
     * Display aspect ratio, which includes the pixel aspect ratio. For example, 1440x1080 with
     * pixelWidthHeightRatio 1.333 gives 1440*1.333/1080 ≈ 1.78. Zero means not yet known, and
     * applyVideoAspect then does nothing.
     */
    private float videoAspect = 0f;
    private final Runnable hideCenterPlayPause = () -> {
        if (playerPlayPause != null && epgDialog == null && channelsDialog == null) {
            playerPlayPause.setVisibility(View.GONE);
        }
    };

    /**
     * The last URL and type handed to ExoPlayer. The fallbacks replay this exact stream with
     * another engine, format or User-Agent.
     */
    private String lastMediaUrl = "";
    private String lastMediaType = "auto";
    private boolean lastMediaLive = true;
    private boolean streamFormatFallbackUsed;
    /**
     * Up to three live re-resolutions per 45-second window, and at most two retries of a direct
     * URL after an unspecified IO error.
     */
    private static final int LIVE_HTTP_RECOVERY_MAX_ATTEMPTS = 3;
    private static final long LIVE_HTTP_RECOVERY_WINDOW_MS = 45_000L;
    private static final int DIRECT_IO_RECOVERY_MAX_ATTEMPTS = 2;
    private int liveHttpRecoveryAttempts;
    private long liveHttpRecoveryWindowStartedAt;
    private int directIoRecoveryAttempts;
    private boolean directIoRecoveryPending;
    /**
     * True while the activity is backgrounded without picture-in-picture. Every fallback, watchdog
     * and retry checks it, so nothing restarts playback in the background.
     */
    private boolean activityPaused;
    /**
     * Set while a picture-in-picture entry is pending. onPause and onStop then skip the background
     * pause that would otherwise stop the video mid-transition.
     */
    private boolean pipTransitionRequested;
    private boolean browserUserAgentFallbackUsed;
    private boolean firstFrameRendered;
    /**
     * Headers returned with a resolved live stream. When this map is non-empty, startDirectMedia
     * builds a dedicated data source instead of using the shared factories.
     */
    private Map<String, String> liveStreamHeaders = Collections.emptyMap();
    private HlsMediaSource.Factory hlsMediaSourceFactory;
    /**
     * Incremented by each startDirectMedia. The audio checks and the built-in fallback capture it,
     * so they only act on the media they were scheduled for.
     */
    private int mediaGeneration;
    /**
     * Fingerprint of what the inline list last received. It lets the 500 ms ticker skip
     * resubmitting unchanged data.
     */
    private String inlineRenderedKey = "";
    private boolean showPastPrograms;
    private ImageView vodPoster;

    private ProviderStore providerStore;
    private XtreamEpgCache xtreamEpgCache;
    private EpgStore epgStore;

    /**
     * The order matters. Views are bound before buildWatchScreen re-parents them. Extras are read
     * before the queue and the first resolution, which use channelId and the archive bounds. The
     * player exists before resolveAndPlay, and the ticker starts last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setViewingWindowAwake(true);
        setContentView(R.layout.activity_player);
        ApiClient.setDeviceId(new SessionStore(this).deviceId());
        epgStore = new EpgStore(this);
        providerStore = new ProviderStore(this);
        xtreamEpgCache = new XtreamEpgCache(this);
        // Caches the active account only when its type is XTREAM. Otherwise resolveXtreamAccount
        // falls back to parsing the channel URL.
        ProviderStore.Account active=providerStore.get(providerStore.activeId());
        activeXtreamAccount=active!=null&&"XTREAM".equals(active.type)?active:null;
        bindViews();
        buildWatchScreen();
        readExtras();
        loadPlaybackQueue();
        setupPlayer();
        setupControls();
        renderHeader();
        applySystemUi();
        resolveAndPlay(archiveMode ? archiveProgramStart : 0L);
        main.post(ticker);
    }

    /** Toggles FLAG_KEEP_SCREEN_ON for the player window and logs the resulting state. */
    private void setViewingWindowAwake(boolean keepAwake) {
        if (keepAwake) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.i(SCREEN_DIAGNOSTIC_TAG, "keepScreenOn=" + keepAwake
                + " resumed=" + !activityPaused + " pip=" + isPictureInPictureActive());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only reports whether the keep-screen-on flag is still set when focus changes; playback
        // is not touched here.
        boolean flagged = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        Log.i(SCREEN_DIAGNOSTIC_TAG, "windowFocus=" + hasFocus + " keepScreenOn=" + flagged
                + " paused=" + activityPaused + " pip=" + isPictureInPictureActive());
    }

    private void bindViews() {
        videoSurface = findViewById(R.id.videoSurface);
        playerChannel = findViewById(R.id.playerChannel);
        playerProgram = findViewById(R.id.playerProgram);
        playerMode = findViewById(R.id.playerMode);
        playerLogo = findViewById(R.id.playerLogo);
        archiveBar = findViewById(R.id.archiveBar);
        playerInfo = findViewById(R.id.playerInfo);
        playerControls = findViewById(R.id.playerControls);
        archiveTitle = findViewById(R.id.archiveTitle);
        archiveElapsed = findViewById(R.id.archiveElapsed);
        archiveSeek = findViewById(R.id.archiveSeek);
        archiveBack = findViewById(R.id.archiveBack);
        archivePlayPause = findViewById(R.id.archivePlayPause);
        archiveForward = findViewById(R.id.archiveForward);
        playerPlayPause = findViewById(R.id.playerPlayPause);
        playerBack = findViewById(R.id.playerBack);
        playerGuide = findViewById(R.id.playerGuide);
        playerRotate = findViewById(R.id.playerRotate);
        playerPreviousChannel = findViewById(R.id.playerPreviousChannel);
        playerChannels = findViewById(R.id.playerChannels);
        playerNextChannel = findViewById(R.id.playerNextChannel);
    }

    /**
     * Reads the launch extras into fields, replacing missing strings with "" or a default channel
     * name.
     */
    private void readExtras() {
        cookie = getIntent().getStringExtra(EXTRA_COOKIE);
        channelId = getIntent().getStringExtra(EXTRA_CHANNEL_ID);
        channelName = getIntent().getStringExtra(EXTRA_CHANNEL_NAME);
        group = getIntent().getStringExtra(EXTRA_GROUP);
        logo = getIntent().getStringExtra(EXTRA_LOGO);
        programTitle = getIntent().getStringExtra(EXTRA_PROGRAM_TITLE);
        initialNowTitle = getIntent().getStringExtra(EXTRA_NOW_TITLE);
        directUrl = getIntent().getStringExtra(EXTRA_DIRECT_URL);
        builtInPlaylist = getIntent().getBooleanExtra(EXTRA_BUILTIN_PLAYLIST, false);
        tvgId = getIntent().getStringExtra(EXTRA_TVG_ID);
        tvgName = getIntent().getStringExtra(EXTRA_TVG_NAME);
        epgSource = getIntent().getStringExtra(EXTRA_EPG_SOURCE);
        if (cookie == null) cookie = "";
        if (channelId == null) channelId = "";
        if (channelName == null) channelName = I18n.tr("Канал");
        if (group == null) group = "";
        if (logo == null) logo = "";
        if (programTitle == null) programTitle = "";
        if (initialNowTitle == null) initialNowTitle = "";
        if (directUrl == null) directUrl = "";
        if (tvgId == null) tvgId = "";
        if (tvgName == null) tvgName = "";
        if (epgSource == null) epgSource = "";
        // A missing or negative day count becomes 0, which disables archive items.
        recDays = Math.max(0, getIntent().getIntExtra(EXTRA_REC_DAYS, 0));
        initialNowStart = getIntent().getLongExtra(EXTRA_NOW_START, 0);
        initialNowStop = getIntent().getLongExtra(EXTRA_NOW_STOP, 0);
        archiveProgramStart = getIntent().getLongExtra(EXTRA_ARCHIVE_START, 0);
        archiveProgramStop = getIntent().getLongExtra(EXTRA_ARCHIVE_STOP, 0);
        // Archive mode needs both bounds and a positive length. For example, start 1000 and stop
        // 4600 give archive mode, while stop 0 or stop <= start stays live.
        archiveMode = archiveProgramStart > 0 && archiveProgramStop > archiveProgramStart;
        archiveBaseStart = archiveProgramStart;
    }

    /**
     * Replaces the inflated layout's children with a vertical shell. The shell holds the info bar,
     * a black video frame with the centre play button, the controls, and an inline guide that
     * fills the remaining height. removeAllViews detaches the inflated children so they can be
     * added again under new parents.
     */
    private void buildWatchScreen() {
        watchRoot = (FrameLayout) videoSurface.getParent();
        // In fullscreen the padding is zero, so video reaches under bars and cutouts. Otherwise
        // the root is padded by the system bars and the cutout. From Android R this uses the
        // Insets API. Older versions take the larger of the system-window inset and the cutout
        // safe inset per side.
        watchRoot.setOnApplyWindowInsetsListener((view, insets) -> {
            if (fullscreenMode) {
                view.setPadding(0, 0, 0, 0);
                return insets;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                int left = insets.getSystemWindowInsetLeft();
                int top = insets.getSystemWindowInsetTop();
                int right = insets.getSystemWindowInsetRight();
                int bottom = insets.getSystemWindowInsetBottom();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
                    left = Math.max(left, insets.getDisplayCutout().getSafeInsetLeft());
                    top = Math.max(top, insets.getDisplayCutout().getSafeInsetTop());
                    right = Math.max(right, insets.getDisplayCutout().getSafeInsetRight());
                    bottom = Math.max(bottom, insets.getDisplayCutout().getSafeInsetBottom());
                }
                view.setPadding(left, top, right, bottom);
            }
            return insets;
        });
        watchRoot.requestApplyInsets();
        watchRoot.removeAllViews();
        watchShell = new LinearLayout(this);
        watchShell.setOrientation(LinearLayout.VERTICAL);
        watchShell.setBackgroundColor(0xff111821);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        watchRoot.addView(watchShell, new FrameLayout.LayoutParams(-1, -1));
        videoFrame = new FrameLayout(this);
        videoFrame.setBackgroundColor(Color.BLACK);
        videoFrame.addView(videoSurface, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        videoFrame.addView(playerPlayPause, new FrameLayout.LayoutParams(px(58), px(58), Gravity.CENTER));
        watchShell.addView(playerInfo, new LinearLayout.LayoutParams(-1, -2));
        watchShell.addView(videoFrame);
        watchShell.addView(playerControls, new LinearLayout.LayoutParams(-1, -2));
        liveTimeline = new LinearLayout(this);
        liveTimeline.setOrientation(LinearLayout.VERTICAL);
        liveTimeline.setPadding(px(16), px(4), px(16), px(4));
        liveTime = new TextView(this);
        liveTime.setTextColor(0xff63c6d5);
        liveTime.setTextSize(12);
        liveProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The progress range is 0..1000, so updateArchiveUi writes the elapsed share in
        // thousandths.
        liveProgress.setMax(1000);
        liveProgress.setProgressTintList(ColorStateList.valueOf(0xff63c6d5));
        liveTimeline.addView(liveTime);
        liveTimeline.addView(liveProgress, new LinearLayout.LayoutParams(-1, px(3)));
        ((LinearLayout) playerControls).addView(liveTimeline, 0);
        inlineGuide = new LinearLayout(this);
        inlineGuide.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the guide take all the vertical space the video frame and
        // bars leave.
        watchShell.addView(inlineGuide, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout tabs = new LinearLayout(this);
        inlineLive = watchButton(I18n.tr("Программа"));
        inlineArchive = watchButton(I18n.tr("Архив"));
        tabs.addView(inlineLive, new LinearLayout.LayoutParams(0, px(48), 1f));
        tabs.addView(inlineArchive, new LinearLayout.LayoutParams(0, px(48), 1f));
        inlineGuide.addView(tabs);
        inlineStatus = new TextView(this);
        inlineStatus.setTextColor(0xff9eafc0);
        inlineStatus.setTextSize(12);
        inlineStatus.setPadding(px(16), px(6), px(16), px(6));
        inlineGuide.addView(inlineStatus);
        inlinePrograms = new ListView(this);
        inlinePrograms.setDivider(new ColorDrawable(0xff0b1017));
        inlinePrograms.setDividerHeight(px(1));
        inlineAdapter = new ProgramAdapter(this);
        inlinePrograms.setAdapter(inlineAdapter);
        inlineGuide.addView(inlinePrograms, new LinearLayout.LayoutParams(-1, 0, 1f));
        // The poster replaces the programme list in VOD mode. updateInlineGuide toggles the two.
        vodPoster=new ImageView(this);vodPoster.setScaleType(ImageView.ScaleType.FIT_CENTER);vodPoster.setVisibility(View.GONE);
        vodPoster.setPadding(px(16),px(8),px(16),px(8));inlineGuide.addView(vodPoster,new LinearLayout.LayoutParams(-1,0,1f));
        LinearLayout actions = new LinearLayout(this);
        Button direct = watchButton(I18n.tr("Прямой эфир"));
        Button refresh = watchButton(I18n.tr("Обновить"));
        Button sources = watchButton(I18n.tr("Источники EPG"));
        actions.addView(direct, new LinearLayout.LayoutParams(0, px(48), 1f));
        actions.addView(refresh, new LinearLayout.LayoutParams(0, px(48), 1f));
        actions.addView(sources, new LinearLayout.LayoutParams(0, px(48), 1f));
        inlineGuide.addView(actions);
        inlineLive.setOnClickListener(view -> { showPastPrograms = false; updateInlineGuide(); });
        inlineArchive.setOnClickListener(view -> { showPastPrograms = true; updateInlineGuide(); });
        // A programme that is on now plays live. A finished one inside the archive window plays
        // from the archive, and anything else only shows a toast. With recDays=3 and
        // now=1,000,000, a finished item is playable if start >= 740,800.
        inlinePrograms.setOnItemClickListener((parent, view, position, id) -> {
            Models.Program selected = inlineAdapter.getProgram(position);
            long now = System.currentTimeMillis()/1000L;
            if (selected.start <= now && selected.stop > now) playLive();
            else if (selected.stop <= now && recDays > 0 && selected.start >= now - recDays*86400L) playArchive(selected);
            else Toast.makeText(this, I18n.tr(selected.start > now ? "Передача ещё не началась" : "Архив недоступен"), Toast.LENGTH_SHORT).show();
        });
        direct.setOnClickListener(view -> playLive());
        refresh.setOnClickListener(view -> refreshPlayerEpg());
        sources.setOnClickListener(view -> EpgSettingsDialog.show(this, epgStore,
                urls -> registerEpgSourcesAndReload(urls)));
        configureWatchLayout();
    }

    /**
     * Builds a guide button styled like the catalog rows.
     */
    private Button watchButton(String text){Button b=new Button(this);b.setText(text);b.setAllCaps(false);b.setTextSize(13);b.setTextColor(0xff63c6d5);b.setBackgroundResource(R.drawable.bg_catalog_row);return b;}
    /**
     * Converts dp to pixels with the display density, rounding to the nearest pixel.
     */
    private int px(int dp){return Math.round(dp*getResources().getDisplayMetrics().density);}

    /**
     * Moves the info bar and controls between two homes. In fullscreen they overlay the video at
     * its top and bottom. Otherwise they sit in the shell at indices 0 and 2, around the video
     * frame at index 1. Each view is removed from its current parent first, because a view can
     * only have one parent.
     */
    private void configureWatchLayout() {
        // onConfigurationChanged and the picture-in-picture callbacks can call this too, and it
        // only works once buildWatchScreen has created the shell.
        if (watchShell == null) return;
        ((ViewGroup)playerInfo.getParent()).removeView(playerInfo);
        ((ViewGroup)playerControls.getParent()).removeView(playerControls);
        if (fullscreenMode) {
            videoFrame.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1f));
            videoFrame.addView(playerInfo, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
            videoFrame.addView(playerControls, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
            inlineGuide.setVisibility(View.GONE);
        } else {
            watchShell.addView(playerInfo, 0, new LinearLayout.LayoutParams(-1, -2));
            watchShell.addView(playerControls, 2, new LinearLayout.LayoutParams(-1, -2));
            // The inline video height is the smaller of a 16:9 box at full width and 36% of the
            // screen height. For 1080x2400 that is min(608, 864) = 608. For 2400x1080 it is
            // min(1350, 389) = 389.
            int width = getResources().getDisplayMetrics().widthPixels;
            int byWidth = Math.round(width * 9f / 16f);
            int byScreen = Math.round(getResources().getDisplayMetrics().heightPixels * .36f);
            videoFrame.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.min(byWidth, byScreen)));
            inlineGuide.setVisibility(View.VISIBLE);
            showChrome();
        }
        // Posted so the aspect fit runs after the new frame size has been laid out.
        videoFrame.post(this::applyVideoAspect);
    }

    /**
     * Rebuilds the inline guide from epgPrograms. The "now and later" tab shows items that have
     * not ended. The archive tab shows finished items inside the archive window, newest first. In
     * VOD mode the tabs, the list and the action row are hidden and the poster is shown.
     */
    private void updateInlineGuide() {
        if (inlineAdapter == null) return;
        inlinePrograms.setVisibility(vodMode ? View.GONE : View.VISIBLE);
        vodPoster.setVisibility(vodMode ? View.VISIBLE : View.GONE);
        // Child 0 is the tab row and the last child is the action row, as added by
        // buildWatchScreen.
        inlineGuide.getChildAt(0).setVisibility(vodMode ? View.GONE : View.VISIBLE);
        inlineGuide.getChildAt(inlineGuide.getChildCount()-1).setVisibility(vodMode ? View.GONE : View.VISIBLE);
        setGuideTabState(inlineLive,!showPastPrograms);
        setGuideTabState(inlineArchive,showPastPrograms);
        List<Models.Program> shown=new ArrayList<>();long now=System.currentTimeMillis()/1000L;
        if(!vodMode)for(Models.Program p:epgPrograms){boolean keep=showPastPrograms?recDays>0&&p.stop<=now&&p.start>=now-recDays*86400L:p.stop>now;if(keep)shown.add(p);}
        if(showPastPrograms)Collections.reverse(shown);
        // The key changes with the channel, the tab, the item count, the first start time or VOD
        // mode. A change in title alone does not resubmit, and updateEpgDialog clears the key to
        // force a resubmit.
        String key=channelId+":"+showPastPrograms+":"+shown.size()+":"+(shown.isEmpty()?0:shown.get(0).start)+":"+vodMode;
        if(!key.equals(inlineRenderedKey)){inlineRenderedKey=key;inlineAdapter.submit(shown,recDays);inlinePrograms.setSelection(0);}
        inlineStatus.setText(vodMode?I18n.tr("Фильм · перемотка доступна на шкале под видео"):epgLoading?I18n.tr("Загрузка программы…"):shown.isEmpty()?I18n.tr(showPastPrograms?"Нет доступных передач в архиве":"Программа не найдена · можно указать источник EPG"):I18n.tr(showPastPrograms?"Выберите передачу для просмотра архива":"Сейчас и далее"));
    }

    /**
     * Gives the selected tab bright text and the active background, and dims the other tab
     * slightly.
     */
    private void setGuideTabState(Button b,boolean active){if(b==null)return;b.setSelected(active);b.setTextColor(active?0xfff6f8fc:0xff9eafc0);b.setBackgroundResource(active?R.drawable.bg_guide_tab_active:R.drawable.bg_guide_tab_idle);b.setAlpha(active?1f:.92f);}

    /**
     * Loads the queue from PlaybackQueueStore. When it is empty and a channel id is known, a
     * one-item queue is built from the extras, so previous/next stay disabled.
     */
    private void loadPlaybackQueue() {
        playbackChannels.clear();
        playbackChannels.addAll(PlaybackQueueStore.getChannels());
        if (playbackChannels.isEmpty() && !channelId.isEmpty()) {
            playbackChannels.add(new Models.Channel(channelId, channelName, group, logo, recDays, directUrl, tvgId, tvgName, epgSource));
        }
    }

    /**
     * The buffer_mode preference picks minBuffer, maxBuffer, bufferForPlayback and
     * bufferForPlaybackAfterRebuffer in ms. Any value other than small, medium or large uses the
     * 2500/12000/400/1000 profile. Time thresholds take priority over the size limit.
     */
    private DefaultLoadControl buildLoadControl() {
        SharedPreferences prefs=getSharedPreferences("mylist_mobile_player",MODE_PRIVATE);
        String m=prefs.getString("buffer_mode","auto");
        if("small".equals(m))return new DefaultLoadControl.Builder().setBufferDurationsMs(1500,7000,250,650).setPrioritizeTimeOverSizeThresholds(true).build();
        if("medium".equals(m))return new DefaultLoadControl.Builder().setBufferDurationsMs(4500,18000,700,1500).setPrioritizeTimeOverSizeThresholds(true).build();
        if("large".equals(m))return new DefaultLoadControl.Builder().setBufferDurationsMs(8000,30000,1500,3000).setPrioritizeTimeOverSizeThresholds(true).build();
        return new DefaultLoadControl.Builder().setBufferDurationsMs(2500,12000,400,1000).setPrioritizeTimeOverSizeThresholds(true).build();
    }

    /**
     * Builds the shared HTTP factory, the HLS factory and the player, then registers the listeners
     * that drive the fallbacks and the audio checks.
     */
    @SuppressLint("UnsafeOptInUsageError")
    private void setupPlayer() {
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(10_000)
                .setReadTimeoutMs(20_000)
                .setAllowCrossProtocolRedirects(true)
                .setUserAgent("MyListPlayer-Mobile/0.3.53");
        // The HLS extractor flags let Media3 start decoding at non-IDR keyframes and detect access
        // units itself. The true argument exposes CEA-608 captions even when the playlist does not
        // declare them.
        hlsMediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory)
                .setExtractorFactory(new DefaultHlsExtractorFactory(
                        FLAG_ALLOW_NON_IDR_KEYFRAMES | FLAG_DETECT_ACCESS_UNITS,
                        true));
        // Decoder fallback lets Media3 try another decoder when the preferred one fails to
        // initialise.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true);
        player = new ExoPlayer.Builder(this, renderersFactory)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
                .setLoadControl(buildLoadControl())
                .build();
        // Sets the flag read by scheduleLiveAudioOutputProgressCheck, whose media3 audio fields
        // startDirectMedia resets for each new media.
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onAudioPositionAdvancing(EventTime eventTime, long playoutStartSystemTimeMs) {
                media3AudioPositionAdvancing = true;
            }
        });
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                showChromeTemporarily();
                // A decoding failure goes straight to the other engines: VLC first, then the
                // platform player. retryExoOnFailure is false because ExoPlayer has just failed on
                // this stream.
                if (error != null && error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED) {
                    if (tryVlcLiveFallback(false)) return;
                    if (tryPlatformLiveFallback()) return;
                }
                // When a live stream falls behind the live window, it is seeked to the default
                // live position and re-prepared, without resolving a new URL.
                if (error != null && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
                        && lastMediaLive && player != null) {
                    player.seekToDefaultPosition();
                    player.prepare();
                    player.setPlayWhenReady(true);
                    return;
                }
                // The remaining handlers run in order, and the first one that returns true owns
                // the recovery. The toast appears only when every handler declines.
                if (tryProgressiveStreamFallback(error)) return;
                if (tryHlsStreamFallback(error)) return;
                if (scheduleLiveHttpRecovery(error)) return;
                if (tryBrowserUserAgentFallback(error)) return;
                if (scheduleDirectIoRecovery(error)) return;
                if (tryFlussonicCompatibilityFallback(error)) return;
                Toast.makeText(PlayerActivity.this, I18n.tr("Не удалось воспроизвести канал"), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                // Zero sizes, reported before any video is known, would divide by zero or clear a
                // valid aspect.
                if (videoSize.width <= 0 || videoSize.height <= 0) return;
                videoAspect = (videoSize.width * videoSize.pixelWidthHeightRatio) / videoSize.height;
                // Ultra-high-definition means at least 3200 wide or 1800 tall. For example,
                // 3840x2160 qualifies and 2560x1440 does not. Once a frame has rendered, such
                // video triggers the VLC compatibility check.
                media3UhdVideo = videoSize.width >= 3200 || videoSize.height >= 1800;
                applyVideoAspect();
                updatePictureInPictureParams();
                if (media3UhdVideo && firstFrameRendered) {
                    scheduleLiveAudioCompatibilityCheck(mediaGeneration, 700);
                }
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                // Recomputes the audio state used by the compatibility checks: whether an audio
                // group exists, whether it is supported and selected, and which format the first
                // selected audio track has.
                media3AudioGroupSeen = tracks != null && tracks.containsType(C.TRACK_TYPE_AUDIO);
                media3AudioSupported = tracks != null && tracks.isTypeSupported(C.TRACK_TYPE_AUDIO);
                media3AudioSelected = tracks != null && tracks.isTypeSelected(C.TRACK_TYPE_AUDIO);
                media3AudioNeedsCodecFallback = false;
                media3SelectedAudioMime = "";
                media3SelectedAudioCodecs = "";
                if (tracks != null) {
                    for (Tracks.Group group : tracks.getGroups()) {
                        if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
                        for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                            if (group.isTrackSelected(trackIndex)) {
                                Format format = group.getTrackFormat(trackIndex);
                                media3SelectedAudioMime = format.sampleMimeType == null ? "" : format.sampleMimeType;
                                media3SelectedAudioCodecs = format.codecs == null ? "" : format.codecs;
                                media3AudioNeedsCodecFallback = requiresVlcForSelectedAudio(format);
                                break;
                            }
                        }
                        // Stops after the first group that yields a selected audio track, so a
                        // later group cannot overwrite it.
                        if (!media3SelectedAudioMime.isEmpty() || !media3SelectedAudioCodecs.isEmpty()) break;
                    }
                }
                // Checks are only scheduled once a frame has rendered. Before that,
                // onRenderedFirstFrame schedules them itself.
                if (firstFrameRendered) {
                    scheduleLiveAudioCompatibilityCheck(mediaGeneration, 1400);
                    scheduleLiveAudioOutputProgressCheck(mediaGeneration, 5000);
                }
            }

            // A rendered frame disarms the first-frame watchdog in startDirectMedia. The two
            // checks then look at audio at 1.8 s and 5 s.
            @Override
            public void onRenderedFirstFrame() {
                firstFrameRendered = true;
                scheduleLiveAudioCompatibilityCheck(mediaGeneration, 1800);
                scheduleLiveAudioOutputProgressCheck(mediaGeneration, 5000);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Pausing pins the chrome. Playing starts the centre-button timer and the
                // fullscreen auto-hide.
                archivePlayPause.setText(I18n.tr(isPlaying ? "Пауза" : "Продолжить"));
                playerPlayPause.setText(isPlaying ? "Ⅱ" : "▶");
                if (!isPlaying) {
                    showChrome();
                    scheduleCenterPlayPauseHide();
                } else {
                    scheduleCenterPlayPauseHide();
                    scheduleChromeHide();
                }
            }

            @Override
            public void onEvents(Player player, Player.Events events) {
                // Runs after every batch of player events, so VOD mode follows timeline and
                // duration changes.
                updateVodMode();
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) scheduleLiveAudioCompatibilityCheck(mediaGeneration, 2200);
                // The first READY for a channel starts the EPG load 350 ms later, which keeps it
                // out of the startup path. switchToChannel clears initialEpgStarted so the next
                // channel loads its own EPG.
                if (state == Player.STATE_READY && !initialEpgStarted) {
                    initialEpgStarted = true;
                    main.postDelayed(() -> {
                        if (!isFinishing() && !vodMode) loadPlayerEpg(0, false);
                    }, 350);
                }
            }
        });
        player.setVideoSurfaceView(videoSurface);
    }

    /**
     * Wires gestures on the video surface, the header and control buttons, and the seek bar.
     */
    private void setupControls() {
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown is what makes GestureDetector deliver the taps, double
            // taps and flings that follow.
            @Override public boolean onDown(MotionEvent event) { return true; }

            @Override public boolean onSingleTapConfirmed(MotionEvent event) {
                toggleChrome();
                return true;
            }

            // In archive or VOD mode a double tap seeks 30 s back on the left half and 30 s
            // forward on the right half. On live it toggles pause.
            @Override public boolean onDoubleTap(MotionEvent event) {
                if (archiveMode || vodMode) {
                    boolean left = event.getX() < videoSurface.getWidth() / 2f;
                    seekArchiveBy(left ? -30 : 30);
                    showChromeTemporarily();
                } else {
                    togglePause();
                }
                return true;
            }

            @Override public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                if (event1 == null || event2 == null) return false;
                float dx = event2.getX() - event1.getX();
                float dy = event2.getY() - event1.getY();
                // An upward fling of more than 80 dp that is mostly vertical (|dy| > 1.2·|dx|)
                // opens the EPG dialog.
                if (dy < -dp(80) && Math.abs(dy) > Math.abs(dx) * 1.2f) {
                    showEpgDialog();
                    return true;
                }
                // A horizontal fling seeks 30 s when |dx| is at least 70 dp and at least 1.3·|dy|.
                // For example, dx=+200 px and dy=100 px seeks forward.
                if ((archiveMode || vodMode) && !(Math.abs(dx) < dp(70)) && !(Math.abs(dx) < Math.abs(dy) * 1.3f)) {
                    seekArchiveBy(dx > 0 ? 30 : -30);
                    showChromeTemporarily();
                    return true;
                }
                return false;
            }
        });
        videoSurface.setOnTouchListener((view, event) -> gestureDetector.onTouchEvent(event));
        playerBack.setOnClickListener(view -> {
            if (fullscreenMode) exitFullscreenMode();
            else finish();
        });
        playerPreviousChannel.setOnClickListener(view -> switchRelativeChannel(-1));
        playerChannels.setOnClickListener(view -> showChannelsDialog());
        playerNextChannel.setOnClickListener(view -> switchRelativeChannel(1));
        playerGuide.setOnClickListener(view -> showEpgDialog());
        playerInfo.setOnClickListener(view -> showEpgDialog());
        playerRotate.setOnClickListener(view -> toggleFullscreenMode());
        playerPlayPause.setOnClickListener(view -> togglePause());
        archiveBack.setOnClickListener(view -> seekArchiveBy(-30));
        archiveForward.setOnClickListener(view -> seekArchiveBy(30));
        archivePlayPause.setOnClickListener(view -> togglePause());
        archiveSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // While dragging, only the time label changes, because progress is in thousandths. In
            // archive mode with start 1000, stop 4600 and progress 250, total is 3600, target is
            // 1900, and the label reads 15:00 / 01:00:00.
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (vodMode && fromUser && player != null) {
                    long total = player.getDuration();
                    long target = total * progress / 1000L;
                    archiveElapsed.setText(formatDuration(target / 1000L) + " / " + formatDuration(total / 1000L));
                    return;
                }
                if (!archiveMode || !fromUser) return;
                long total = Math.max(1, archiveProgramStop - archiveProgramStart);
                long target = archiveProgramStart + total * progress / 1000L;
                archiveElapsed.setText(formatDuration(target - archiveProgramStart) + " / " + formatDuration(total));
            }
            // userSeeking stops the ticker from moving the thumb under the finger, and it blocks
            // the auto-hide.
            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                userSeeking = true;
                main.removeCallbacks(hideChrome);
            }
            // VOD seeks inside the loaded media. Archive mode re-resolves a stream that starts at
            // the clamped absolute target, because each archive URL covers a span that starts at
            // its requested start.
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                if (vodMode && player != null) {
                    userSeeking = false;
                    seekVodTo(player.getDuration() * seekBar.getProgress() / 1000L);
                    showChromeTemporarily();
                    return;
                }
                if (!archiveMode) {
                    userSeeking = false;
                    return;
                }
                long total = Math.max(1, archiveProgramStop - archiveProgramStart);
                long target = archiveProgramStart + total * seekBar.getProgress() / 1000L;
                userSeeking = false;
                resolveAndPlay(clampArchive(target));
                showChromeTemporarily();
            }
        });
    }

    /**
     * Acts on whichever engine currently owns playback, in the order VLC, platform player,
     * ExoPlayer. Engine exceptions are swallowed, so a released player cannot crash the tap.
     */
    private void togglePause() {
        org.videolan.libvlc.MediaPlayer vlc = vlcLivePlayer;
        if (vlc != null) {
            try {
                if (vlc.isPlaying()) vlc.pause();
                else vlc.play();
                showChromeTemporarily();
            } catch (Exception ignored) {}
            return;
        }
        MediaPlayer platform = platformLivePlayer;
        if (platform != null) {
            try {
                if (platform.isPlaying()) platform.pause();
                else platform.start();
                showChromeTemporarily();
            } catch (IllegalStateException ignored) {}
            return;
        }
        if (player == null) return;
        if (player.isPlaying()) player.pause();
        else player.play();
        showChromeTemporarily();
    }

    /**
     * VOD means a non-archive, non-live, seekable item with a known positive duration.
     * renderHeader only runs when the mode actually flips, because the ticker calls this every 500
     * ms.
     */
    private void updateVodMode() {
        if (player == null) return;
        long duration = player.getDuration();
        boolean vod = !archiveMode && !player.getCurrentTimeline().isEmpty()
                && !player.isCurrentMediaItemLive() && player.isCurrentMediaItemSeekable()
                && duration != C.TIME_UNSET && duration > 0;
        if (vod != vodMode) { vodMode = vod; renderHeader(); }
    }

    /**
     * Clamps the target to 0..duration-1. With a duration of 600000 ms, a request of 650000
     * becomes 599999 and -5000 becomes 0.
     */
    private void seekVodTo(long requestedMs) {
        if (player == null || !vodMode || !player.isCurrentMediaItemSeekable()) return;
        long duration = player.getDuration();
        if (duration == C.TIME_UNSET || duration <= 0) return;
        player.seekTo(Math.max(0, Math.min(Math.max(0, duration - 1), requestedMs)));
    }

    /**
     * Outside fullscreen a tap can only reveal the chrome, because it is part of the inline
     * layout. In fullscreen it toggles.
     */
    private void toggleChrome() {
        if (!fullscreenMode) {
            showChrome();
            return;
        }
        if (playerInfo.getVisibility() == View.VISIBLE) {
            main.removeCallbacks(hideChrome);
            playerInfo.setVisibility(View.GONE);
            playerControls.setVisibility(View.GONE);
            playerPlayPause.setVisibility(View.GONE);
        } else {
            showChromeTemporarily();
        }
    }

    /**
     * In picture-in-picture the chrome is hidden instead, because the small window only shows
     * video.
     */
    private void showChrome() {
        if (isPictureInPictureActive()) {
            hideChromeImmediately();
            return;
        }
        playerInfo.setVisibility(View.VISIBLE);
        playerControls.setVisibility(View.VISIBLE);
        playerPlayPause.setVisibility(View.VISIBLE);
        playerPlayPause.setText(isVideoPlaying() ? "Ⅱ" : "▶");
    }

    private void showChromeTemporarily() {
        if (isPictureInPictureActive()) {
            hideChromeImmediately();
            return;
        }
        showChrome();
        scheduleCenterPlayPauseHide();
        scheduleChromeHide();
    }

    /**
     * The pending hide is removed first, so only one is queued. During a seek drag nothing is
     * queued.
     */
    private void scheduleCenterPlayPauseHide() {
        main.removeCallbacks(hideCenterPlayPause);
        if (!userSeeking) main.postDelayed(hideCenterPlayPause, 2500);
    }

    /**
     * The chrome auto-hides after 3.5 s, only in fullscreen, while video plays and no seek drag is
     * active.
     */
    private void scheduleChromeHide() {
        main.removeCallbacks(hideChrome);
        if (fullscreenMode && isVideoPlaying() && !userSeeking) main.postDelayed(hideChrome, 3500);
    }

    /**
     * Asks the engine that owns playback, in the same order as togglePause. An engine that throws
     * counts as not playing.
     */
    private boolean isVideoPlaying() {
        org.videolan.libvlc.MediaPlayer vlc = vlcLivePlayer;
        if (vlc != null) {
            try { return vlc.isPlaying(); } catch (Exception ignored) { return false; }
        }
        MediaPlayer platform = platformLivePlayer;
        if (platform != null) {
            try { return platform.isPlaying(); } catch (IllegalStateException ignored) { return false; }
        }
        return player != null && player.isPlaying();
    }

    /**
     * Sets the mode label, the programme line and the archive bar for archive, VOD or live. The
     * previous/next buttons are enabled only when the queue has more than one channel. The logo is
     * loaded into both the header and the VOD poster.
     */
    private void renderHeader() {
        updateInlineGuide();
        playerChannel.setText(channelName);
        if (archiveMode) {
            playerMode.setText(I18n.tr("АРХИВ"));
            playerProgram.setText(programTitle.isEmpty() ? I18n.tr("Архив") : programTitle);
            archiveTitle.setText(programTitle.isEmpty() ? channelName : programTitle);
            archiveBar.setVisibility(View.VISIBLE);
            playerGuide.setText(I18n.tr("EPG"));
        } else if (vodMode) {
            playerMode.setText(I18n.tr("ВИДЕО"));
            playerProgram.setText(group.isEmpty() ? I18n.tr("Фильм из плейлиста") : CategoryTranslator.display(group));
            archiveTitle.setText(channelName);
            archiveBar.setVisibility(View.VISIBLE);
            playerGuide.setText(I18n.tr("EPG"));
        } else {
            playerMode.setText(I18n.tr("LIVE"));
            updateLiveProgramFromEpg();
            archiveBar.setVisibility(View.GONE);
            playerGuide.setText(I18n.tr("EPG"));
        }
        updateRotateButton();
        boolean hasChannelQueue = playbackChannels.size() > 1;
        playerPreviousChannel.setEnabled(hasChannelQueue);
        playerNextChannel.setEnabled(hasChannelQueue);
        playerPreviousChannel.setAlpha(hasChannelQueue ? 1f : .45f);
        playerNextChannel.setAlpha(hasChannelQueue ? 1f : .45f);
        playerChannels.setText(playbackChannels.size() > 1
                ? I18n.dynamic("Каналы · ") + playbackChannels.size()
                : I18n.tr("Каналы"));
        ChannelLogoLoader.get().load(logo, playerLogo, cookie);ChannelLogoLoader.get().load(logo,vodPoster,cookie);
    }

    /**
     * Uses the EPG programme running now, then the launch extras' now-playing entry if it is still
     * current. Otherwise it shows the group name or LIVE.
     */
    private void updateLiveProgramFromEpg() {
        if (archiveMode || vodMode) return;
        Models.Program current = findCurrentProgram();
        if (current != null) {
            playerProgram.setText(formatClock(current.start) + "–" + formatClock(current.stop) + " · " + current.title);
            return;
        }
        long now = System.currentTimeMillis() / 1000L;
        if (!initialNowTitle.isEmpty() && initialNowStart <= now && initialNowStop > now) {
            playerProgram.setText(formatClock(initialNowStart) + "–" + formatClock(initialNowStop) + " · " + initialNowTitle);
        } else {
            playerProgram.setText(group.isEmpty() ? I18n.tr("LIVE") : CategoryTranslator.display(group));
        }
    }

    /**
     * Returns the first programme whose half-open span [start, stop) contains now, or null.
     */
    private Models.Program findCurrentProgram() {
        long now = System.currentTimeMillis() / 1000L;
        for (Models.Program p : epgPrograms) {
            if (p.start <= now && p.stop > now) return p;
        }
        return null;
    }

    /**
     * Entry point for user-initiated playback. It drops any fallback engine and clears every
     * fallback flag and counter before resolving. Retries go through resolveAndPlayInternal
     * instead, so their limits keep counting.
     */
    private void resolveAndPlay(long archiveStart) {
        liveSelection++;
        releasePlatformLivePlayer();
        releaseVlcLivePlayer();
        platformLiveAttempted = false;
        vlcLiveAttempted = false;
        vlcVideoSeen = false;
        streamCompatProfileStep = 0;
        streamFormatFallbackUsed = false;
        liveHttpRecoveryAttempts = 0;
        liveHttpRecoveryWindowStartedAt = 0L;
        directIoRecoveryAttempts = 0;
        directIoRecoveryPending = false;
        browserUserAgentFallbackUsed = false;
        liveStreamHeaders = Collections.emptyMap();
        builtInDirectFallbackActive = false;
        builtInDirectFallbackAttempted = false;
        resolveAndPlayInternal(archiveStart);
    }

    /**
     * Resolves a URL on the io pool and starts it on the main thread. streamCompatProfileStep maps
     * to the profile sent to ApiClient: 0 sends "", 1 sends "video", and 2 or more sends "mono".
     */
    private void resolveAndPlayInternal(long archiveStart) {
        final int requestId = ++requestSerial;
        final long start = archiveMode ? clampArchive(archiveStart) : 0;
        final long stop = archiveMode ? archiveProgramStop : 0;
        final String profile = streamCompatProfileStep == 1 ? "video" : streamCompatProfileStep >= 2 ? "mono" : "";
        // Saved so the profile fallback can re-resolve the same archive start.
        lastResolveStart = start;
        lastMediaLive = !archiveMode && directUrl.isEmpty();
        // Archive playback position 0 corresponds to this clamped start, so updateArchiveUi and
        // seekArchiveBy add the player position to it.
        if (archiveMode) archiveBaseStart = start;
        playerProgram.setText(I18n.tr(archiveMode ? "Подготовка архива…" : "Подключение к LIVE…"));
        showChromeTemporarily();
        io.execute(() -> {
            try {
                // Live without a direct URL asks for a live stream, which can carry a type and
                // headers. Live with a direct URL plays that URL. Archive always resolves a
                // time-bounded URL from the start and stop.
                ApiClient.LiveStream live = (!archiveMode && directUrl.isEmpty()) ? api.resolveLiveStream(cookie, channelId, profile) : null;
                String url = live != null ? live.url : (!directUrl.isEmpty() && !archiveMode ? directUrl
                        : api.resolveStreamUrl(cookie, channelId, start, stop, profile));
                main.post(() -> {
                    // A newer resolution or a finishing activity makes this result stale.
                    if (requestId != requestSerial || isFinishing()) return;
                    streamFormatFallbackUsed = false;
                    liveStreamHeaders = live == null ? Collections.emptyMap() : live.headers;
                    startDirectMedia(url, live == null ? inferMediaType(url) : live.type);
                    if (archiveMode) playerProgram.setText(programTitle.isEmpty() ? I18n.tr("Архив") : programTitle);
                    else updateLiveProgramFromEpg();
                });
            } catch (Exception error) {
                // Failures are shown both as a toast and in the programme line, in the wording
                // cleanError produces.
                main.post(() -> {
                    if (requestId != requestSerial || isFinishing()) return;
                    showChrome();
                    Toast.makeText(PlayerActivity.this, cleanError(error), Toast.LENGTH_LONG).show();
                    playerProgram.setText(cleanError(error));
                });
            }
        });
    }

    /**
     * Infers the type from the URL's extension.
     */
    private void startDirectMedia(String url) { startDirectMedia(url, inferMediaType(url)); }

    /**
     * Audio state reported by Media3 for the current media. startDirectMedia clears it and the
     * player listeners fill it.
     */
    private boolean media3AudioGroupSeen;
    private boolean media3AudioSupported;
    private boolean media3AudioSelected;
    private boolean media3AudioNeedsCodecFallback;
    private boolean media3AudioPositionAdvancing;
    private boolean media3UhdVideo;
    private String media3SelectedAudioMime="";
    private String media3SelectedAudioCodecs="";
    private int streamCompatProfileStep;private long lastResolveStart;

    /**
     * Replaces whatever ExoPlayer was playing with the URL. It resets the per-media audio state
     * and bumps mediaGeneration, so checks scheduled for the old media do nothing. It also arms
     * the built-in playlist fallback and the live first-frame watchdog. Blank URLs and a missing
     * player are ignored.
     */
    private void startDirectMedia(String url, String type) {
        if (url == null || url.trim().isEmpty() || player == null) return;
        releasePlatformLivePlayer();
        firstFrameRendered = false;
        media3AudioGroupSeen = false;
        media3AudioSupported = false;
        media3AudioSelected = false;
        media3AudioNeedsCodecFallback = false;
        media3AudioPositionAdvancing = false;
        media3SelectedAudioMime = "";
        media3SelectedAudioCodecs = "";
        media3UhdVideo = false;
        int mediaToken = ++mediaGeneration;
        lastMediaUrl = url.trim(); lastMediaType = normalizeMediaType(type); lastMediaLive = !archiveMode && directUrl.isEmpty();
        MediaItem item;
        MediaItem.Builder builder = new MediaItem.Builder().setUri(lastMediaUrl);
        // An explicit MIME type makes Media3 build an HLS or DASH source even when the URL has no
        // matching extension. "progressive" and "auto" leave detection to the default factory.
        if ("hls".equals(lastMediaType)) builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        else if ("dash".equals(lastMediaType)) builder.setMimeType(MimeTypes.APPLICATION_MPD);
        item = builder.build();
        vodMode = false;
        player.stop();
        player.clearMediaItems();
        // Re-attaches the surface, because the VLC and platform fallbacks clear it from ExoPlayer.
        player.setVideoSurfaceView(videoSurface);
        // Stream headers or the browser User-Agent need a dedicated data source.
        if (liveStreamHeaders.isEmpty() && !browserUserAgentFallbackUsed) {
            if ("hls".equals(lastMediaType) && hlsMediaSourceFactory != null) {
                player.setMediaSource(hlsMediaSourceFactory.createMediaSource(item), true);
            } else {
                player.setMediaItem(item, true);
            }
        } else {
            String userAgent = browserUserAgentFallbackUsed
                    ? "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36"
                    : "MyListPlayer-Mobile/0.3.53";
            // A User-Agent entry in the stream headers replaces the default agent and is removed
            // from the map, because the agent is set through setUserAgent. For example,
            // {User-Agent: X, Referer: Y} gives agent X and request properties {Referer: Y}.
            Map<String, String> requestHeaders = new LinkedHashMap<>(liveStreamHeaders);
            for (Iterator<Map.Entry<String, String>> iterator =
                    requestHeaders.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, String> header = iterator.next();
                if ("User-Agent".equalsIgnoreCase(header.getKey())) {
                    userAgent = header.getValue();
                    iterator.remove();
                }
            }
            DefaultHttpDataSource.Factory ds = new DefaultHttpDataSource.Factory()
                    .setConnectTimeoutMs(10_000).setReadTimeoutMs(20_000)
                    .setAllowCrossProtocolRedirects(true)
                    .setUserAgent(userAgent)
                    .setDefaultRequestProperties(requestHeaders);
            MediaSource source;
            if ("hls".equals(lastMediaType)) {
                source = new HlsMediaSource.Factory(ds)
                        .setExtractorFactory(new DefaultHlsExtractorFactory(
                                FLAG_ALLOW_NON_IDR_KEYFRAMES | FLAG_DETECT_ACCESS_UNITS,
                                true))
                        .createMediaSource(item);
            } else {
                source = new DefaultMediaSourceFactory(ds).createMediaSource(item);
            }
            player.setMediaSource(source, true);
        }
        player.prepare();
        // In the background the media is only prepared; onResume starts it.
        player.setPlayWhenReady(!activityPaused);
        // A built-in playlist channel that shows no frame within 15 s may switch to a matching URL
        // found by BuiltInPlaylist.
        if (builtInPlaylist && !archiveMode && directUrl.isEmpty() && !builtInDirectFallbackActive) {
            main.postDelayed(() -> tryBuiltInDirectFallback(mediaToken), 15_000L);
        }
        // Live watchdog: with no first frame after 10 s, or 22 s for built-in playlist channels,
        // VLC is tried, then the platform player. The tokens stop it once another channel or media
        // has started.
        if (!archiveMode) {
            int selectionToken = liveSelection;
            long fallbackDelayMs = builtInPlaylist && directUrl.isEmpty() ? 22_000L : 10_000L;
            main.postDelayed(() -> {
                if (selectionToken != liveSelection || mediaToken != mediaGeneration
                        || firstFrameRendered || activityPaused || isFinishing()) return;
                // No first frame yet: try VLC, then the platform player.
                if (!tryVlcLiveFallback(false)) tryPlatformLiveFallback();
            }, fallbackDelayMs);
        }
    }

    /**
     * Variant used when ExoPlayer is not retried after the platform player fails.
     */
    private boolean tryPlatformLiveFallback() { return tryPlatformLiveFallback(false); }

    /**
     * Plays the last URL with the platform MediaPlayer after stopping ExoPlayer. It returns true
     * when it has taken over, or when it restarted ExoPlayer after a setup failure. Each failure
     * path either restarts ExoPlayer, when retryExoOnFailure is set, or shows a toast.
     */
    private boolean tryPlatformLiveFallback(boolean retryExoOnFailure) {
        if (platformLiveAttempted || platformLivePlayer != null || archiveMode || vodMode
                || lastMediaUrl == null || lastMediaUrl.isEmpty() || player == null
                || isFinishing() || activityPaused) return false;
        platformLiveAttempted = true;
        final int token = liveSelection;
        final String url = lastMediaUrl;
        final String type = lastMediaType;
        // Copies the headers and moves any User-Agent entry, whatever its case, into a single
        // "User-Agent" key passed to setDataSource.
        final Map<String, String> headers = new LinkedHashMap<>(liveStreamHeaders);
        String userAgent = browserUserAgentFallbackUsed
                ? "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36"
                : "MyListPlayer-Mobile/0.3.53";
        for (Iterator<Map.Entry<String, String>> iterator =
                headers.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, String> header = iterator.next();
            if ("User-Agent".equalsIgnoreCase(header.getKey())) {
                userAgent = header.getValue();
                iterator.remove();
            }
        }
        headers.put("User-Agent", userAgent);
        firstFrameRendered = false;
        // ExoPlayer must stop and release the surface before MediaPlayer can render into its
        // holder.
        player.stop();
        player.clearVideoSurface();
        MediaPlayer mediaPlayer = new MediaPlayer();
        platformLivePlayer = mediaPlayer;
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDisplay(videoSurface.getHolder());
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setOnPreparedListener(prepared -> {
                // Ignores preparation that finishes after another selection, a replacement player
                // or a background pause.
                if (token != liveSelection || platformLivePlayer != prepared || activityPaused) {
                    return;
                }
                prepared.start();
                updatePictureInPictureParams();
                showChromeTemporarily();
            });
            mediaPlayer.setOnInfoListener((mp, what, extra) -> {
                // Marks the first frame for the 20 s watchdog below.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    firstFrameRendered = true;
                }
                return false;
            });
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                // Returning true marks the error handled, so MediaPlayer does not go on to call
                // its completion listener.
                if (platformLivePlayer != mp) return true;
                releasePlatformLivePlayer();
                if (retryExoOnFailure && token == liveSelection
                        && !activityPaused && !isFinishing()) {
                    startDirectMedia(url, type);
                } else {
                    Toast.makeText(this, I18n.tr("Не удалось воспроизвести канал"), Toast.LENGTH_SHORT).show();
                    showChrome();
                }
                return true;
            });
            mediaPlayer.setDataSource(this, Uri.parse(url), headers);
            mediaPlayer.prepareAsync();
            // With no rendered frame 20 s after the start, the platform player is released, and
            // ExoPlayer is restarted or a toast is shown.
            main.postDelayed(() -> {
                if (token != liveSelection || platformLivePlayer != mediaPlayer
                        || firstFrameRendered || activityPaused) return;
                releasePlatformLivePlayer();
                if (retryExoOnFailure && !isFinishing()) {
                    startDirectMedia(url, type);
                } else {
                    Toast.makeText(this, I18n.tr("Не удалось воспроизвести канал"), Toast.LENGTH_SHORT).show();
                    showChrome();
                }
            }, 20_000L);
            return true;
        } catch (Exception ex) {
            releasePlatformLivePlayer();
            if (retryExoOnFailure && token == liveSelection && !activityPaused && !isFinishing()) {
                startDirectMedia(url, type);
                return true;
            }
            return false;
        }
    }

    /**
     * Hands the live stream to VLC, with ExoPlayer as the retry, when audio is reported but
     * unsupported or unselected, when the selected audio needs VLC, or when the video is
     * ultra-high-definition. The delay is at least 250 ms, and stale or already-fallen-back media
     * is skipped.
     */
    private void scheduleLiveAudioCompatibilityCheck(int token, long delayMs) {
        main.postDelayed(() -> {
            if (token != mediaGeneration || vlcLiveAttempted || vlcLivePlayer != null
                    || archiveMode || vodMode || player == null || activityPaused
                    || isFinishing() || !firstFrameRendered) return;
            boolean audioChannelAbsent = media3AudioGroupSeen && (!media3AudioSupported || !media3AudioSelected);
            if (audioChannelAbsent || media3AudioNeedsCodecFallback || media3UhdVideo) tryVlcLiveFallback(true);
        }, Math.max(250L, delayMs));
    }

    /**
     * Detects a stream that is READY and should play, with an audio track reported as supported
     * and selected, but whose audio position never advanced. The delay is at least 1.5 s.
     */
    private void scheduleLiveAudioOutputProgressCheck(int token, long delayMs) {
        main.postDelayed(() -> {
            if (token != mediaGeneration || vlcLiveAttempted || vlcLivePlayer != null
                    || archiveMode || vodMode || player == null || activityPaused
                    || isFinishing() || !firstFrameRendered) return;
            boolean rendering = player.getPlaybackState() == Player.STATE_READY
                    && player.getPlayWhenReady();
            boolean selectedTrackReported = media3AudioGroupSeen && media3AudioSupported
                    && media3AudioSelected;
            // An audio track is selected but its output position never advanced: switch to VLC.
            if (rendering && selectedTrackReported && !media3AudioPositionAdvancing) {
                tryVlcLiveFallback(true);
            }
        }, Math.max(1500L, delayMs));
    }

    /**
     * Matches the lowercased MIME type and codecs string against audio formats listed as needing
     * VLC, and also accepts any format with more than two channels. For example, a 6-channel track
     * returns true, while a stereo track with codecs "mp4a.40.2" returns false.
     */
    private boolean requiresVlcForSelectedAudio(Format format) {
        if (format == null) return false;
        String mime = format.sampleMimeType == null ? "" : format.sampleMimeType.toLowerCase(Locale.ROOT);
        String codecs = format.codecs == null ? "" : format.codecs.toLowerCase(Locale.ROOT);
        if (mime.contains("ac3") || mime.contains("ac-3")
                || mime.contains("eac3") || mime.contains("e-ac3")
                || mime.contains("ac4") || mime.contains("ac-4")
                || mime.contains("dts") || mime.contains("true-hd")
                || mime.contains("truehd") || mime.contains("mpeg-l1")
                || mime.contains("mpeg-l2") || mime.contains("mpeg1-l1")
                || mime.contains("mpeg1-l2") || mime.contains("mp2")
                || format.channelCount > 2) return true;
        if (codecs.contains("mp4a.40.5")
                || codecs.contains("mp4a.40.29")
                || codecs.contains("mp4a.40.42")) return true;
        return codecs.contains("ac-3") || codecs.contains("ec-3")
                || codecs.contains("ac-4") || codecs.contains("dts")
                || codecs.contains("dtsc") || codecs.contains("dtse")
                || codecs.contains("dtsh") || codecs.contains("dtsl")
                || codecs.contains("mlpa") || codecs.contains("truehd")
                || codecs.contains("mp2") || codecs.contains("mpga");
    }

    /**
     * Plays the last URL through LibVLC after stopping ExoPlayer and the platform player. The
     * User-Agent and the referrer come from the stream headers. On error or a 14 s video-less
     * timeout, it restarts ExoPlayer when retryExoOnFailure is set, or otherwise tries the
     * platform player.
     */
    private boolean tryVlcLiveFallback(boolean retryExoOnFailure) {
        if (vlcLiveAttempted || vlcLivePlayer != null
                || archiveMode || vodMode || lastMediaUrl == null || lastMediaUrl.isEmpty()
                || player == null || isFinishing() || activityPaused) return false;
        vlcLiveAttempted = true;
        final int token = liveSelection;
        final String url = lastMediaUrl;
        final String type = lastMediaType;
        String userAgent = browserUserAgentFallbackUsed
                ? "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36"
                : "MyListPlayer-Mobile/0.3.53";
        String referer = "";
        for (Map.Entry<String, String> header : liveStreamHeaders.entrySet()) {
            if (header.getKey() == null || header.getValue() == null) continue;
            if ("User-Agent".equalsIgnoreCase(header.getKey())) userAgent = header.getValue();
            else if ("Referer".equalsIgnoreCase(header.getKey()) || "Referrer".equalsIgnoreCase(header.getKey())) referer = header.getValue();
        }
        firstFrameRendered = false;
        vlcVideoSeen = false;
        releasePlatformLivePlayer();
        player.stop();
        player.clearVideoSurface();
        try {
            // The LibVLC instance is built once with 1.5 s network caching and clock options, then
            // shared by later fallbacks.
            if (libVlc == null) {
                ArrayList<String> options = new ArrayList<>();
                options.add("--network-caching=1500");
                options.add("--clock-jitter=0");
                options.add("--clock-synchro=0");
                libVlc = new LibVLC(this, options);
            }
            org.videolan.libvlc.MediaPlayer mp = new org.videolan.libvlc.MediaPlayer(libVlc);
            vlcLivePlayer = mp;
            try { mp.setVolume(100); } catch (Exception ignored) {}
            IVLCVout vout = mp.getVLCVout();
            vout.setVideoView(videoSurface);
            vout.attachViews();
            Media media = new Media(libVlc, Uri.parse(url));
            // Enables hardware decoding without forcing it.
            media.setHWDecoderEnabled(true, false);
            media.addOption(":network-caching=1500");
            media.addOption(":http-reconnect=true");
            media.addOption(":http-user-agent=" + userAgent);
            if (!referer.isEmpty()) media.addOption(":http-referrer=" + referer);
            mp.setEventListener(event -> {
                // Events from a player that has been replaced, or from an older selection, are
                // ignored.
                if (token != liveSelection || vlcLivePlayer != mp) return;
                switch (event.type) {
                    case org.videolan.libvlc.MediaPlayer.Event.Vout:
                        try {
                            // A video output count above zero is treated as the first frame. It
                            // satisfies both the watchdog below and the picture-in-picture
                            // eligibility update.
                            if (event.getVoutCount() > 0) {
                                vlcVideoSeen = true;
                                firstFrameRendered = true;
                                main.post(this::updatePictureInPictureParams);
                                showChromeTemporarily();
                            }
                        } catch (Exception ignored) {}
                        break;
                    case org.videolan.libvlc.MediaPlayer.Event.Playing:
                        main.post(this::updatePictureInPictureParams);
                        showChromeTemporarily();
                        break;
                    case org.videolan.libvlc.MediaPlayer.Event.EncounteredError:
                        releaseVlcLivePlayer();
                        if (retryExoOnFailure && token == liveSelection && !activityPaused && !isFinishing()) {
                            startDirectMedia(url, type);
                        } else if (token == liveSelection && !activityPaused && !isFinishing() && !tryPlatformLiveFallback()) {
                            Toast.makeText(PlayerActivity.this, I18n.tr("Не удалось воспроизвести канал"), Toast.LENGTH_SHORT).show();
                            showChrome();
                        }
                        break;
                }
            });
            mp.setMedia(media);
            media.release();
            mp.play();
            // After 14 s without a video output, this attempt is abandoned.
            main.postDelayed(() -> {
                if (token != liveSelection || vlcLivePlayer != mp || activityPaused) return;
                if (vlcVideoSeen) return;
                releaseVlcLivePlayer();
                if (retryExoOnFailure && !isFinishing()) startDirectMedia(url, type);
                else if (!tryPlatformLiveFallback()) {
                    Toast.makeText(PlayerActivity.this, I18n.tr("Не удалось воспроизвести канал"), Toast.LENGTH_SHORT).show();
                    showChrome();
                }
            }, 14_000L);
            return true;
        } catch (Throwable error) {
            releaseVlcLivePlayer();
            if (retryExoOnFailure && token == liveSelection && !activityPaused && !isFinishing()) {
                startDirectMedia(url, type);
                return true;
            }
            return false;
        }
    }

    /**
     * The field is cleared first, so listeners and watchdogs that compare against it treat this
     * player as gone. Each teardown step has its own try, so one failure does not skip the rest.
     */
    private void releaseVlcLivePlayer() {
        org.videolan.libvlc.MediaPlayer mp = vlcLivePlayer;
        vlcLivePlayer = null;
        vlcVideoSeen = false;
        if (mp == null) return;
        try { mp.setEventListener(null); } catch (Exception ignored) {}
        try { mp.getVLCVout().detachViews(); } catch (Exception ignored) {}
        try { mp.stop(); } catch (Exception ignored) {}
        try { mp.release(); } catch (Exception ignored) {}
    }

    /**
     * Listeners are removed before release, so callbacks queued by this player cannot act on the
     * activity.
     */
    private void releasePlatformLivePlayer() {
        MediaPlayer mp = platformLivePlayer;
        platformLivePlayer = null;
        if (mp == null) return;
        mp.setOnPreparedListener(null);
        mp.setOnErrorListener(null);
        mp.setOnInfoListener(null);
        mp.release();
    }

    /**
     * Runs at most once per resolveAndPlay, and only for built-in playlist live channels without a
     * direct URL that still show no frame. The lookup runs on io, and the result is used only if
     * nothing has changed meanwhile and it differs from the current URL.
     */
    private void tryBuiltInDirectFallback(int token) {
        if (token != mediaGeneration || firstFrameRendered || builtInDirectFallbackAttempted
                || builtInDirectFallbackActive || !builtInPlaylist || archiveMode
                || player == null || isFinishing() || activityPaused
                || !directUrl.isEmpty()) return;
        builtInDirectFallbackAttempted = true;
        final int requestId = requestSerial;
        final String expectedChannelId = channelId;
        final String channel = channelName;
        final String currentGroup = group;
        final String currentUrl = lastMediaUrl;
        io.execute(() -> {
            String directStream = BuiltInPlaylist.findUniqueLiveUrl(channel, currentGroup);
            main.post(() -> {
                if (requestId != requestSerial || token != mediaGeneration
                        || firstFrameRendered || isFinishing() || activityPaused
                        || archiveMode || player == null || !builtInPlaylist
                        || !expectedChannelId.equals(channelId)
                        || directStream == null || directStream.isEmpty()
                        || directStream.equals(currentUrl)) return;
                builtInDirectFallbackActive = true;
                liveStreamHeaders = Collections.emptyMap();
                // The direct stream is played without provider headers and with the browser
                // User-Agent. Setting the active flag stops live HTTP recovery and the profile
                // fallback from re-resolving it away.
                browserUserAgentFallbackUsed = true;
                startDirectMedia(directStream, inferMediaType(directStream));
            });
        });
    }

    /**
     * Extension-based guess. For example, ".../index.m3u8?t=1" gives hls, ".../a.mpd" gives dash,
     * and ".../s.ts" or any URL containing "/mpegts" gives progressive. Everything else gives
     * auto.
     */
    private String inferMediaType(String url) {
        if (url == null) return "auto";
        String lower = url.toLowerCase(Locale.ROOT);
        if (lower.matches(".*\\.m3u8(?:[?#].*)?$")) return "hls";
        if (lower.matches(".*\\.mpd(?:[?#].*)?$")) return "dash";
        if (lower.matches(".*\\.ts(?:[?#].*)?$") || lower.contains("/mpegts")) return "progressive";
        return "auto";
    }

    /**
     * Only hls, dash and progressive survive, matched case-insensitively after trimming. Any other
     * value becomes auto.
     */
    private String normalizeMediaType(String raw) {
        if (raw == null) return "auto";
        String type = raw.trim().toLowerCase(Locale.ROOT);
        return "hls".equals(type) || "dash".equals(type) || "progressive".equals(type) ? type : "auto";
    }

    /**
     * Walks the cause chain for an HTTP status. It returns -1 when no cause carries one.
     */
    private int getHttpResponseCode(PlaybackException error) {
        for (Throwable throwable = error; throwable != null; throwable = throwable.getCause()) {
            if (throwable instanceof HttpDataSource.InvalidResponseCodeException) {
                return ((HttpDataSource.InvalidResponseCodeException) throwable).responseCode;
            }
        }
        return -1;
    }

    private boolean isBadHttpStatusError(PlaybackException error) {
        if (error == null) return false;
        if (error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) return true;
        return getHttpResponseCode(error) > 0;
    }

    /**
     * A manifest that fails to parse is retried as a plain progressive stream.
     * streamFormatFallbackUsed is shared with the HLS switch, so each resolved URL gets at most
     * one format switch.
     */
    private boolean tryProgressiveStreamFallback(PlaybackException error) {
        if (error == null || streamFormatFallbackUsed || "progressive".equals(lastMediaType)
                || lastMediaUrl == null || lastMediaUrl.isEmpty()) return false;
        if (error.errorCode != PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED
                && error.errorCode != PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED) {
            return false;
        }
        streamFormatFallbackUsed = true;
        startDirectMedia(lastMediaUrl, "progressive");
        return true;
    }

    /**
     * Retries a non-HLS, non-DASH URL as HLS when the container fails to parse or the cause chain
     * contains an unrecognised-input-format exception, such as a playlist served under another
     * extension.
     */
    private boolean tryHlsStreamFallback(PlaybackException error) {
        if (error == null || streamFormatFallbackUsed || "hls".equals(lastMediaType)
                || "dash".equals(lastMediaType)
                || lastMediaUrl == null || lastMediaUrl.isEmpty()) return false;
        boolean parseFailed = error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                || error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED;
        boolean unrecognizedFormat = false;
        for (Throwable t = error; t != null; t = t.getCause()) {
            String name = t.getClass().getSimpleName();
            if (name != null && name.contains("UnrecognizedInputFormat")) { unrecognizedFormat = true; break; }
        }
        if (!parseFailed && !unrecognizedFormat) return false;
        streamFormatFallbackUsed = true;
        startDirectMedia(lastMediaUrl, "hls");
        return true;
    }

    /**
     * A bad-status error without a readable code counts as recoverable. With a code, 401 and 403
     * are final, while 404, 408, 416, 425, 429 and any 5xx are retried.
     */
    private boolean isRecoverableLiveHttpStatus(PlaybackException error) {
        if (!isBadHttpStatusError(error)) return false;
        int code = getHttpResponseCode(error);
        if (code < 0) return true; // no status code available
        return code != 401 && code != 403
                && (code == 404 || code == 408 || code == 416 || code == 425
                || code == 429 || (code >= 500 && code <= 599));
    }

    /**
     * Re-resolves a live stream after a recoverable HTTP status, up to three times per 45 s
     * window, with delays of 0.7, 1.6 and 3 s. For example, errors at 0, 10 and 20 s are retried,
     * one at 30 s is refused, and one at 50 s opens a new window. Direct URLs and built-in
     * fallback streams are excluded.
     */
    private boolean scheduleLiveHttpRecovery(PlaybackException error) {
        if (builtInDirectFallbackActive) return false;
        if (!lastMediaLive || !isRecoverableLiveHttpStatus(error)
                || lastMediaUrl == null || lastMediaUrl.isEmpty() || !directUrl.isEmpty()) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (liveHttpRecoveryWindowStartedAt <= 0L
                || now - liveHttpRecoveryWindowStartedAt > LIVE_HTTP_RECOVERY_WINDOW_MS) {
            liveHttpRecoveryWindowStartedAt = now;
            liveHttpRecoveryAttempts = 0;
        }
        if (liveHttpRecoveryAttempts >= LIVE_HTTP_RECOVERY_MAX_ATTEMPTS) return false;

        liveHttpRecoveryAttempts++;
        final String targetChannelId = channelId;
        long delayMs = liveHttpRecoveryAttempts == 1 ? 700
                : liveHttpRecoveryAttempts == 2 ? 1_600 : 3_000;
        main.postDelayed(() -> {
            if (player == null || archiveMode || !lastMediaLive || !targetChannelId.equals(channelId)) {
                return;
            }
            // Uses the internal path so the attempt counter and the window survive the retry,
            // while ApiClient can still hand out a fresh URL.
            resolveAndPlayInternal(0);
        }, delayMs);
        return true;
    }

    /**
     * Retries a direct URL after an unspecified IO error, at most twice, after 0.7 s and then 1.8
     * s. While a retry is pending, further errors return true without counting again.
     */
    private boolean scheduleDirectIoRecovery(PlaybackException error) {
        if (error == null
                || error.errorCode != PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                || archiveMode || directUrl.isEmpty()
                || player == null
                || lastMediaUrl == null
                || lastMediaUrl.isEmpty()) {
            return false;
        }
        if (directIoRecoveryPending) return true;
        if (directIoRecoveryAttempts >= DIRECT_IO_RECOVERY_MAX_ATTEMPTS) return false;

        directIoRecoveryAttempts++;
        directIoRecoveryPending = true;
        final int requestId = requestSerial;
        final String targetChannelId = channelId;
        final String targetUrl = lastMediaUrl;
        final String targetType = lastMediaType;
        long delayMs = directIoRecoveryAttempts == 1 ? 700 : 1_800;
        main.postDelayed(() -> {
            if (requestId != requestSerial) return;
            directIoRecoveryPending = false;
            // The retry is dropped if the channel or its direct URL has changed, or if the
            // activity is no longer in the foreground.
            if (isFinishing() || isDestroyed() || activityPaused || player == null
                    || archiveMode || !targetChannelId.equals(channelId)
                    || !targetUrl.equals(directUrl.trim())) {
                return;
            }
            startDirectMedia(targetUrl, targetType);
        }, delayMs);
        return true;
    }

    /**
     * Replays a resolved live stream once with the browser User-Agent after an unspecified IO
     * error or a 401/403. It is skipped when the provider already chose a User-Agent in its
     * headers.
     */
    private boolean tryBrowserUserAgentFallback(PlaybackException error) {
        if (error == null || archiveMode || !directUrl.isEmpty()
                || browserUserAgentFallbackUsed || player == null
                || lastMediaUrl == null || lastMediaUrl.isEmpty()) {
            return false;
        }
        for (String key : liveStreamHeaders.keySet()) {
            if ("User-Agent".equalsIgnoreCase(key)) return false;
        }
        int code = getHttpResponseCode(error);
        if (error.errorCode != PlaybackException.ERROR_CODE_IO_UNSPECIFIED && code != 401 && code != 403) {
            return false;
        }
        browserUserAgentFallbackUsed = true;
        // Clears any pending IO retry flag, because this replay takes over the recovery.
        directIoRecoveryPending = false;
        startDirectMedia(lastMediaUrl, lastMediaType);
        return true;
    }

    /**
     * For resolved playlists ending in index.m3u8, video.m3u8 or mono.m3u8, an HTTP status or
     * parse error moves to the next compatibility profile and re-resolves from the same start.
     * After two steps, or on a direct or built-in stream, it declines.
     */
    private boolean tryFlussonicCompatibilityFallback(PlaybackException error) {
        if (builtInDirectFallbackActive) return false;
        if (error == null || player == null || !directUrl.isEmpty() || streamCompatProfileStep >= 2
                || lastMediaUrl == null || lastMediaUrl.isEmpty()) return false;
        String lower = lastMediaUrl.toLowerCase(Locale.ROOT);
        if (!lower.matches(".*\\/(?:index|video|mono)\\.m3u8(?:[?#].*)?$")) return false;
        if (!isBadHttpStatusError(error) && error.errorCode != PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED
                && error.errorCode != PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED
                && error.errorCode != PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                && error.errorCode != PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED) return false;
        streamCompatProfileStep++;
        resolveAndPlayInternal(lastResolveStart);
        return true;
    }

    /**
     * Leaves archive mode and starts a fresh live resolution for the same channel.
     */
    private void playLive() {
        archiveMode = false;
        archiveProgramStart = 0;
        archiveProgramStop = 0;
        archiveBaseStart = 0;
        programTitle = "";
        renderHeader();
        resolveAndPlay(0);
    }

    /**
     * Refuses programmes that are still running or older than the archive window. Otherwise it
     * switches to archive mode with at least 60 s of span: start 1000 with stop 1000 becomes stop
     * 1060.
     */
    private void playArchive(Models.Program program) {
        if (program == null || recDays < 1) {
            Toast.makeText(this, I18n.tr("Архив для этого канала недоступен."), Toast.LENGTH_SHORT).show();
            return;
        }
        long now = System.currentTimeMillis() / 1000L;
        if (program.stop > now || program.start < now - recDays * 86400L) {
            Toast.makeText(this, I18n.tr("Эта передача уже вне доступного архива."), Toast.LENGTH_SHORT).show();
            return;
        }
        archiveMode = true;
        archiveProgramStart = program.start;
        archiveProgramStop = Math.max(program.start + 60, program.stop);
        archiveBaseStart = program.start;
        programTitle = program.title;
        renderHeader();
        resolveAndPlay(program.start);
    }

    /**
     * VOD seeks in milliseconds within the loaded media. Archive mode computes the absolute time
     * and re-resolves: base 1000 with position 125000 ms gives 1125, and +30 gives 1155.
     */
    private void seekArchiveBy(int seconds) {
        if (vodMode && player != null) { seekVodTo(player.getCurrentPosition() + seconds * 1000L); return; }
        if (!archiveMode || player == null) return;
        long currentAbs = archiveBaseStart + Math.max(0, player.getCurrentPosition()) / 1000L;
        resolveAndPlay(clampArchive(currentAbs + seconds));
    }

    /**
     * Keeps an archive start within [start, stop-1]. With 1000..4600, 5000 becomes 4599 and 900
     * becomes 1000. Outside archive mode it returns 0, which resolveAndPlayInternal ignores.
     */
    private long clampArchive(long absoluteSeconds) {
        if (!archiveMode) return 0;
        long maxStart = Math.max(archiveProgramStart, archiveProgramStop - 1);
        return Math.max(archiveProgramStart, Math.min(maxStart, absoluteSeconds));
    }

    /**
     * Ticker body. The live timeline shows the current programme's progress in thousandths: start
     * 1000, stop 2800 and now 1450 give 450*1000/1800 = 250. When no EPG entry is current, the
     * launch extras' now-playing times are used.
     */
    private void updateArchiveUi() {
        updateVodMode();
        updateInlineGuide();
        Models.Program current = findCurrentProgram();long programStart=current==null?initialNowStart:current.start;long programStop=current==null?initialNowStop:current.stop;long now=System.currentTimeMillis()/1000L;
        boolean liveTimelineVisible=!archiveMode&&!vodMode&&programStart<=now&&programStop>now;
        liveTimeline.setVisibility(liveTimelineVisible? View.VISIBLE:View.GONE);
        if(liveTimelineVisible){liveTime.setText(formatClock(programStart)+" — "+formatClock(programStop));liveProgress.setProgress((int)Math.min(1000,(now-programStart)*1000/Math.max(1,programStop-programStart)));}
        // The VOD seek bar follows the player position unless the user is dragging it. Math.max
        // guards against division by zero.
        if (vodMode && player != null && !userSeeking) {
            long total = player.getDuration(), position = Math.max(0, player.getCurrentPosition());
            archiveElapsed.setText(formatDuration(position / 1000L) + " / " + formatDuration(total / 1000L));
            archiveSeek.setProgress((int) Math.min(1000L, position * 1000L / Math.max(1L, total)));
            return;
        }
        // In archive mode the shown position is clamped to the programme span before the elapsed
        // time and the thumb are computed.
        if (!archiveMode || player == null || userSeeking) return;
        long total = Math.max(1, archiveProgramStop - archiveProgramStart);
        long currentAbs = archiveBaseStart + Math.max(0, player.getCurrentPosition()) / 1000L;
        currentAbs = Math.max(archiveProgramStart, Math.min(archiveProgramStop, currentAbs));
        long elapsed = currentAbs - archiveProgramStart;
        archiveElapsed.setText(formatDuration(elapsed) + " / " + formatDuration(total));
        archiveSeek.setProgress((int) Math.max(0, Math.min(1000, elapsed * 1000 / total)));
    }

    private void loadLightNowAfterPlayback() {
        if (archiveMode || vodMode || channelId.isEmpty() || (!channelId.startsWith("xtream:") && cookie.isEmpty())) return;
        long now = System.currentTimeMillis() / 1000L;
        if (!initialNowTitle.isEmpty() && initialNowStart <= now && initialNowStop > now) return;
        List<Models.Program> cached = EpgMemoryCache.get(channelId);
        if (cached != null) {
            epgPrograms.clear();
            epgPrograms.addAll(cached);
            updateLiveProgramFromEpg();
            return;
        }
        final Models.Channel target = currentChannelModel();
        final String targetChannelId = target.id;
        final List<String> urls = epgStore.getUrls();
        io.execute(() -> {
            try {
                Models.NowNext next = target.id.startsWith("xtream:") ? loadXtreamNowNextCached(target)
                        : api.loadNowNext(cookie, target, urls);
                main.post(() -> {
                    if (isFinishing() || archiveMode || !targetChannelId.equals(channelId)
                            || next == null || next.now == null) return;
                    PlaybackQueueStore.putNowNext(targetChannelId, next);
                    initialNowTitle = next.now.title == null ? "" : next.now.title;
                    initialNowStart = next.now.start;
                    initialNowStop = next.now.stop;
                    updateLiveProgramFromEpg();
                });
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Loads the channel's programmes on io. Ids without the xtream: prefix need a cookie. A
     * non-forced call serves the memory cache. A forced first attempt evicts it. A "being
     * prepared" message (several languages are matched) retries up to two more times, 2.5 s apart.
     * epgLoading keeps overlapping loads out.
     */
    private void loadPlayerEpg(int attempt, boolean force) {
        if (channelId.isEmpty() || epgLoading || (!channelId.startsWith("xtream:") && cookie.isEmpty())) return;
        if (!force) {
            List<Models.Program> cached = EpgMemoryCache.get(channelId);
            if (cached != null) {
                epgPrograms.clear();
                epgPrograms.addAll(cached);
                updateLiveProgramFromEpg();
                updateEpgDialog();
                return;
            }
        } else if (attempt == 0) {
            EpgMemoryCache.remove(channelId);
        }
        epgLoading = true;
        final int token = ++epgRequestSerial;
        if (epgDialogStatus != null) epgDialogStatus.setText(I18n.tr("Загрузка программы…"));
        final Models.Channel target = currentChannelModel();
        final String targetChannelId = target.id;
        final List<String> urls = epgStore.getUrls();
        io.execute(() -> {
            try {
                List<Models.Program> programs = target.id.startsWith(
                        "xtream:") ? loadXtreamProgramsCached(target, force && attempt == 0)
                        : api.loadEpg(cookie, target, urls);
                // The cache is filled from the io thread before the stale-result check, so a
                // superseded load still leaves its programmes cached.
                EpgMemoryCache.put(targetChannelId, programs);
                main.post(() -> {
                    if (token != epgRequestSerial || isFinishing()) return;
                    epgLoading = false;
                    epgPrograms.clear();
                    epgPrograms.addAll(programs);
                    updateLiveProgramFromEpg();
                    updateEpgDialog();
                });
            } catch (Exception ex) {
                String msg = ex.getMessage() == null ? "" : ex.getMessage();
                String lower = msg.toLowerCase(Locale.ROOT);
                boolean warming = lower.contains("готовится") || lower.contains("indexing")
                        || lower.contains("vorbereitet") || lower.contains("hazırlan");
                String clean = cleanError(ex);
                main.post(() -> {
                    if (token != epgRequestSerial || isFinishing()) return;
                    epgLoading = false;
                    if (warming && attempt < 2) {
                        if (epgDialogStatus != null) epgDialogStatus.setText(I18n.tr("EPG готовится… повторяю запрос"));
                        main.postDelayed(() -> loadPlayerEpg(attempt + 1, force), 2500);
                        return;
                    }
                    if (epgDialogStatus != null) epgDialogStatus.setText(clean);
                    // Only a forced load, triggered from refresh or a sources change, reports its
                    // failure as a toast. Otherwise the failure only appears in the dialog status.
                    if (force) Toast.makeText(PlayerActivity.this, clean, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * The account used for provider EPG requests. It is set from the active store entry in
     * onCreate, or found later by resolveXtreamAccount.
     */
    private ProviderStore.Account activeXtreamAccount;
    /**
     * Tries the per-account EPG cache first, after invalidating it when a refresh is forced. An
     * empty or failing cache falls through to a live provider request.
     */
    private List<Models.Program> loadXtreamProgramsCached(Models.Channel channel, boolean forceRefresh) throws Exception {
        ProviderStore.Account account = resolveXtreamAccount(channel); if (account != null && xtreamEpgCache != null) {
            if (forceRefresh) xtreamEpgCache.invalidate(account);
            try { List<Models.Program> programs = xtreamEpgCache.loadPrograms(account, channel); if (programs != null && !programs.isEmpty()) return programs; } catch (Exception ignored) {}
        } return providerClient.loadXtreamEpg(channel);
    }
    /**
     * Now/next lookup with three sources in turn: the cached now/next for the channel, then a pair
     * derived from cached programmes, then a provider request. Cache errors are swallowed so the
     * provider request still runs.
     */
    private Models.NowNext loadXtreamNowNextCached(Models.Channel channel) throws Exception {
        ProviderStore.Account account = resolveXtreamAccount(channel);if(account!=null&&xtreamEpgCache!=null){try{Models.NowNext saved=xtreamEpgCache.loadSavedNowNext(account).get(channel.id);if(saved!=null&&saved.now!=null)return saved;Models.NowNext fromEpg=nowNextFromPrograms(xtreamEpgCache.loadPrograms(account,channel));if(fromEpg!=null&&(fromEpg.now!=null||fromEpg.next!=null))return fromEpg;}catch(Exception ignored){}}return providerClient.loadXtreamNowNext(channel);
    }

    /**
     * Picks the last programme containing now as current, and the one with the earliest future
     * start as next. An empty list gives two nulls.
     */
    private Models.NowNext nowNextFromPrograms(List<Models.Program> programs) {
        if (programs == null || programs.isEmpty()) return new Models.NowNext(null, null);
        long now = System.currentTimeMillis() / 1000L;
        Models.Program current = null;
        Models.Program next = null;
        for (Models.Program program : programs) {
            if (program == null) continue;
            if (program.start <= now && program.stop > now) current = program;
            else if (program.start > now && (next == null || program.start < next.start)) next = program;
        }
        return new Models.NowNext(current, next);
    }
    private ProviderStore.Account resolveXtreamAccount(Models.Channel channel){
        if(activeXtreamAccount!=null&&"XTREAM".equals(activeXtreamAccount.type))return activeXtreamAccount;
        if(providerStore!=null){ProviderStore.Account a=providerStore.get(providerStore.activeId());if(a!=null&&"XTREAM".equals(a.type)){activeXtreamAccount=a;return a;}}
        if(channel==null||channel.directUrl==null)return null;try{Matcher m=Pattern.compile("^(https?://.+?)/live/([^/]+)/([^/]+)/(\\d+)\\.[^/?]+",Pattern.CASE_INSENSITIVE).matcher(channel.directUrl);if(m.find()){ProviderStore.Account a=new ProviderStore.Account();a.id="runtime:xtream";a.type="XTREAM";a.label="Xtream";a.server=m.group(1);a.user=URLDecoder.decode(m.group(2),"UTF-8");a.password=URLDecoder.decode(m.group(3),"UTF-8");return a;}}catch(Exception ignored){}return null;
    }

    /**
     * Returns the queue entry for the current id, or a model built from the current fields when
     * the channel is not in the queue.
     */
    private Models.Channel currentChannelModel() {
        for (Models.Channel channel : playbackChannels) {
            if (channel != null && channelId.equals(channel.id)) return channel;
        }
        return new Models.Channel(channelId, channelName, group, logo, recDays,
                directUrl, tvgId, tvgName, epgSource);
    }

    private int currentPlaybackIndex() {
        for (int index = 0; index < playbackChannels.size(); index++) {
            Models.Channel channel = playbackChannels.get(index);
            if (channel != null && channelId.equals(channel.id)) return index;
        }
        return -1;
    }

    /**
     * Steps through the queue with wrap-around. With five channels, going back from index 0 gives
     * -1 % 5 = -1, which becomes 4. An unknown current channel counts as index 0.
     */
    private void switchRelativeChannel(int direction) {
        if (playbackChannels.size() < 2) return;
        int index = currentPlaybackIndex();
        if (index < 0) index = 0;
        index = (index + direction) % playbackChannels.size();
        if (index < 0) index += playbackChannels.size();
        switchToChannel(playbackChannels.get(index));
    }

    /**
     * Picking the current live channel only closes the dialog. Any other pick bumps both serials,
     * so in-flight stream and EPG results are dropped. It then resets all channel and archive
     * state, seeds the now-playing line from PlaybackQueueStore, records the channel as recent and
     * starts a fresh resolution.
     */
    private void switchToChannel(Models.Channel channel) {
        if (channel == null || channel.id == null || channel.id.isEmpty()) return;
        if (channel.id.equals(channelId) && !archiveMode) {
            dismissChannelsDialog();
            return;
        }
        requestSerial++;
        epgRequestSerial++;
        epgLoading = false;
        initialEpgStarted = false;
        epgPrograms.clear();
        channelId = channel.id;
        channelName = channel.name == null ? I18n.tr("Канал") : channel.name;
        group = channel.group == null ? "" : channel.group;
        logo = channel.logo == null ? "" : channel.logo;
        directUrl = channel.directUrl == null ? "" : channel.directUrl;
        tvgId = channel.tvgId == null ? "" : channel.tvgId;
        tvgName = channel.tvgName == null ? "" : channel.tvgName;
        epgSource = channel.epgSource == null ? "" : channel.epgSource;
        recDays = Math.max(0, channel.recDays);
        programTitle = "";
        archiveMode = false;
        vodMode = false;
        archiveProgramStart = 0;
        archiveProgramStop = 0;
        archiveBaseStart = 0;
        initialNowTitle = "";
        initialNowStart = 0;
        initialNowStop = 0;
        Models.NowNext nowNext = PlaybackQueueStore.getNowNext(channelId);
        if (nowNext != null && nowNext.now != null) {
            initialNowTitle = nowNext.now.title == null ? "" : nowNext.now.title;
            initialNowStart = nowNext.now.start;
            initialNowStop = nowNext.now.stop;
        }
        rememberRecentChannel(channelId);
        renderHeader();
        dismissEpgDialog();
        dismissChannelsDialog();
        resolveAndPlay(0);
    }

    private void rememberRecentChannel(String newChannelId) {
        // Most recent first, without duplicates, at most 20 entries.
        if (newChannelId == null || newChannelId.isEmpty()) return;
        // Stored as newline-separated ids under one preference key. Blank and repeated entries in
        // the stored value are dropped while reading.
        SharedPreferences prefs = getSharedPreferences("mylist_player_mobile", MODE_PRIVATE);
        String stored = prefs.getString("recent_channel_ids_v1", "");
        List<String> keys = new ArrayList<>();
        if (stored != null && !stored.trim().isEmpty()) {
            for (String part : stored.split("\\n")) {
                String key = part == null ? "" : part.trim();
                if (!key.isEmpty() && !keys.contains(key)) keys.add(key);
            }
        }
        keys.remove(newChannelId);
        keys.add(0, newChannelId);
        while (keys.size() > 20) keys.remove(keys.size() - 1);
        StringBuilder builder = new StringBuilder();
        for (String key : keys) {
            if (builder.length() > 0) builder.append('\n');
            builder.append(key);
        }
        prefs.edit().putString("recent_channel_ids_v1", builder.toString()).apply();
    }

    /**
     * Opens at most one channels dialog. Search text filters the adapter and a pick calls
     * switchToChannel. The dialog is sized after show(), when its window exists: 72% of the width
     * in landscape, 96% in portrait, and 86% of the height.
     */
    private void showChannelsDialog() {
        showChrome();
        main.removeCallbacks(hideChrome);
        if (channelsDialog != null && channelsDialog.isShowing()) return;
        if (playbackChannels.isEmpty()) {
            Toast.makeText(this, I18n.tr("Список каналов недоступен."), Toast.LENGTH_SHORT).show();
            return;
        }
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_channels, null, false);
        TextView title = dialogView.findViewById(R.id.dialogChannelsTitle);
        TextView current = dialogView.findViewById(R.id.dialogChannelsCurrent);
        EditText search = dialogView.findViewById(R.id.dialogChannelsSearch);
        channelsDialogList = dialogView.findViewById(R.id.dialogChannelsList);
        Button close = dialogView.findViewById(R.id.dialogChannelsClose);
        String source = PlaybackQueueStore.getSourceLabel();
        title.setText(I18n.dynamic("Каналы · ") + source);
        current.setText(I18n.dynamic("Сейчас: ") + channelName);
        channelsDialogAdapter = new PlayerChannelAdapter(this);
        channelsDialogAdapter.submit(playbackChannels, cookie, channelId);
        channelsDialogList.setAdapter(channelsDialogAdapter);
        channelsDialogList.setOnItemClickListener((parent, view, position, id) -> {
            switchToChannel(channelsDialogAdapter.getChannel(position));
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (channelsDialogAdapter != null) channelsDialogAdapter.filter(s == null ? "" : s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        close.setOnClickListener(view -> dismissChannelsDialog());
        channelsDialog = new Dialog(this);
        channelsDialog.setContentView(dialogView);
        // Clearing the references lets other methods detect a closed dialog with null checks. The
        // chrome auto-hide is re-armed because opening the dialog cancelled it.
        channelsDialog.setOnDismissListener(dialog -> {
            channelsDialog = null;
            channelsDialogAdapter = null;
            channelsDialogList = null;
            scheduleChromeHide();
        });
        channelsDialog.show();
        if (channelsDialog.getWindow() != null) {
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            int width = (int) (getResources().getDisplayMetrics().widthPixels * (landscape ? 0.72f : 0.96f));
            int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.86f);
            channelsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getColor(R.color.panel)));
            channelsDialog.getWindow().setLayout(width, height);
            dialogView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            dialogView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialogView.requestLayout();
        }
        // Scrolls so the current channel appears two rows below the top of the list.
        int selected = channelsDialogAdapter.positionOf(channelId);
        if (selected >= 0) {
            final int finalSelected = Math.max(0, selected - 2);
            channelsDialogList.post(() -> {
                if (channelsDialogList != null) channelsDialogList.setSelection(finalSelected);
            });
        }
    }

    private void dismissChannelsDialog() {
        if (channelsDialog != null) channelsDialog.dismiss();
    }

    /**
     * Opens at most one EPG dialog. Taps follow the same live/archive/too-early rules as the
     * inline list, and successful picks close the dialog. It triggers an EPG load when nothing is
     * loaded and no load is running.
     */
    private void showEpgDialog() {
        showChrome();
        main.removeCallbacks(hideChrome);
        if (epgDialog != null && epgDialog.isShowing()) return;
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_epg, null, false);
        TextView title = dialogView.findViewById(R.id.dialogEpgTitle);
        epgDialogStatus = dialogView.findViewById(R.id.dialogEpgStatus);
        epgDialogList = dialogView.findViewById(R.id.dialogEpgList);
        Button live = dialogView.findViewById(R.id.dialogEpgLive);
        Button refresh = dialogView.findViewById(R.id.dialogEpgRefresh);
        Button sources = dialogView.findViewById(R.id.dialogEpgSources);
        Button close = dialogView.findViewById(R.id.dialogEpgClose);
        title.setText(I18n.dynamic("Программа / Архив · ") + channelName);
        epgDialogAdapter = new ProgramAdapter(this);
        epgDialogList.setAdapter(epgDialogAdapter);
        epgDialogList.setOnItemClickListener((parent, view, position, id) -> {
            Models.Program program = epgDialogAdapter.getProgram(position);
            long now = System.currentTimeMillis() / 1000L;
            if (program.start <= now && program.stop > now) {
                playLive();
                dismissEpgDialog();
            } else if (program.stop <= now && recDays > 0 && program.start >= now - recDays * 86400L) {
                playArchive(program);
                dismissEpgDialog();
            } else {
                String msg = program.start > now ? "Передача ещё не началась." : "Передача вне доступного архива.";
                Toast.makeText(PlayerActivity.this, I18n.tr(msg), Toast.LENGTH_SHORT).show();
            }
        });
        live.setOnClickListener(view -> { playLive(); dismissEpgDialog(); });
        refresh.setOnClickListener(view -> refreshPlayerEpg());
        sources.setOnClickListener(view -> EpgSettingsDialog.show(this, epgStore, urls -> registerEpgSourcesAndReload(urls)));
        close.setOnClickListener(view -> dismissEpgDialog());
        epgDialog = new Dialog(this);
        epgDialog.setContentView(dialogView);
        epgDialog.setOnDismissListener(dialog -> {
            epgDialog = null;
            epgDialogStatus = null;
            epgDialogList = null;
            epgDialogAdapter = null;
            scheduleChromeHide();
        });
        epgDialog.show();
        if (epgDialog.getWindow() != null) {
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            int width = (int) (getResources().getDisplayMetrics().widthPixels * (landscape ? 0.72f : 0.94f));
            int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.82f);
            epgDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getColor(R.color.panel)));
            epgDialog.getWindow().setLayout(width, height);
            dialogView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            dialogView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialogView.requestLayout();
        }
        updateEpgDialog();
        if (epgPrograms.isEmpty() && !epgLoading) loadPlayerEpg(0, false);
    }

    /**
     * Clears the inline fingerprint so the inline list is resubmitted too, then fills the dialog
     * with the list and a status line. The status is loading, a not-found message that mentions
     * the archive days, or the count with a note about the archive.
     */
    private void updateEpgDialog() {
        inlineRenderedKey = "";
        updateInlineGuide();
        if (epgDialogAdapter == null || epgDialogStatus == null || epgDialogList == null) return;
        epgDialogAdapter.submit(epgPrograms, recDays);
        if (epgLoading) {
            epgDialogStatus.setText(I18n.tr("Загрузка программы…"));
            return;
        }
        if (epgPrograms.isEmpty()) {
            epgDialogStatus.setText(recDays > 0
                    ? I18n.dynamic("Архив есть " + recDays + " дн., но EPG не найден. Нажмите «Источники» или «Обновить».")
                    : I18n.tr("EPG для канала не найден."));
            return;
        }
        String archive = recDays > 0 ? I18n.dynamic(" · архив " + recDays + " дн.") : "";
        epgDialogStatus.setText(I18n.dynamic(epgPrograms.size() + " передач") + archive + I18n.dynamic(" · прошлые передачи открывают архив"));
        scrollEpgDialogToCurrent();
    }

    /**
     * Finds the running programme, or the one before the first future programme, then selects the
     * row above it. For example, with items ending in the past, past, now and future, the running
     * item is index 2 and the list shows from index 1.
     */
    private void scrollEpgDialogToCurrent() {
        if (epgDialogList == null || epgPrograms.isEmpty()) return;
        long now = System.currentTimeMillis() / 1000L;
        int position = 0;
        for (int i = 0; i < epgPrograms.size(); i++) {
            Models.Program p = epgPrograms.get(i);
            if (p.start <= now && p.stop > now) { position = i; break; }
            if (p.start > now) { position = Math.max(0, i - 1); break; }
            position = i;
        }
        final int finalPosition = Math.max(0, position - 1);
        epgDialogList.post(() -> {
            if (epgDialogList != null) epgDialogList.setSelection(finalPosition);
        });
    }

    /**
     * Asks the server to refresh with the configured source URLs and ignores a failed request.
     * After 0.9 s it clears the list and forces a reload that bypasses the memory cache. It needs
     * a cookie and a channel.
     */
    private void refreshPlayerEpg() {
        if (cookie.isEmpty() || channelId.isEmpty()) return;
        if (epgDialogStatus != null) epgDialogStatus.setText(I18n.tr("Обновляю Universal EPG…"));
        final List<String> urls = epgStore.getUrls();
        io.execute(() -> {
            try {
                api.requestEpgRefresh(cookie, urls);
            } catch (Exception ignored) {
            }
            main.postDelayed(() -> {
                if (isFinishing()) return;
                epgPrograms.clear();
                updateEpgDialog();
                loadPlayerEpg(0, true);
            }, 900);
        });
    }

    /**
     * Registers the edited source list, then clears the whole memory cache, because every
     * channel's programmes may change, and forces a reload.
     */
    private void registerEpgSourcesAndReload(List<String> urls) {
        if (epgDialogStatus != null) epgDialogStatus.setText(I18n.tr("Сохраняю EPG источники…"));
        final List<String> finalUrls = urls == null ? new ArrayList<>() : new ArrayList<>(urls);
        io.execute(() -> {
            try {
                api.registerEpgSources(cookie, finalUrls);
            } catch (Exception ignored) {
            }
            main.post(() -> {
                // The player may have closed meanwhile, and its io no longer takes work.
                if (isDestroyed()) return;
                EpgMemoryCache.clear();
                epgPrograms.clear();
                updateEpgDialog();
                loadPlayerEpg(0, true);
            });
        });
    }

    private void dismissEpgDialog() {
        if (epgDialog != null) epgDialog.dismiss();
    }

    private void toggleFullscreenMode() {
        if (fullscreenMode) exitFullscreenMode();
        else enterFullscreenMode();
    }

    /**
     * Dialogs are closed first because the overlay layout replaces their context. The current
     * requested orientation is saved before landscape is forced, so exitFullscreenMode can restore
     * it.
     */
    private void enterFullscreenMode() {
        if (fullscreenMode) return;
        dismissEpgDialog();
        dismissChannelsDialog();
        fullscreenMode = true;
        configureWatchLayout();
        orientationBeforeFullscreen = getRequestedOrientation();
        if (player != null) player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        applyVideoAspect();
        updateRotateButton();
        hideChromeImmediately();
        applySystemUi();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * Restores the saved orientation and resets the saved value, then brings back the inline
     * layout with the chrome shown.
     */
    private void exitFullscreenMode() {
        if (!fullscreenMode) return;
        fullscreenMode = false;
        configureWatchLayout();
        if (player != null) player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        int restored = orientationBeforeFullscreen;
        orientationBeforeFullscreen = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        setRequestedOrientation(restored);
        applyVideoAspect();
        updateRotateButton();
        applySystemUi();
        showChromeTemporarily();
    }

    /**
     * Cancels both pending hide callbacks so they cannot act later, then hides the chrome right
     * away.
     */
    private void hideChromeImmediately() {
        main.removeCallbacks(hideChrome);
        main.removeCallbacks(hideCenterPlayPause);
        if (playerInfo != null) playerInfo.setVisibility(View.GONE);
        if (playerControls != null) playerControls.setVisibility(View.GONE);
        if (playerPlayPause != null) playerPlayPause.setVisibility(View.GONE);
    }

    /**
     * Fits the surface inside its parent at videoAspect, leaving bars on the short side. A
     * 1080x608 parent with aspect 1.333 is wider than the video, so the width becomes
     * round(608*1.333) = 811. Layout params are only replaced when the size changes.
     */
    private void applyVideoAspect() {
        if (videoSurface == null || videoAspect <= 0f) return;
        videoSurface.post(() -> {
            View parent = (View) videoSurface.getParent();
            int width = parent.getWidth();
            int height = parent.getHeight();
            if (width <= 0 || height <= 0) return;
            float aspect = videoAspect;
            if ((float) width / height > aspect) {
                width = Math.max(1, Math.round(height * aspect));
            } else {
                height = Math.max(1, Math.round(width / aspect));
            }
            FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) videoSurface.getLayoutParams();
            if (frameParams.width != width || frameParams.height != height) {
                frameParams.width = width;
                frameParams.height = height;
                frameParams.gravity = Gravity.CENTER;
                videoSurface.setLayoutParams(frameParams);
            }
        });
    }

    /**
     * Fullscreen hides the status and navigation bars in sticky immersive mode and zeroes the root
     * padding. The inline view keeps stable layout with visible bars. requestApplyInsets reruns
     * the insets listener for the new mode.
     */
    private void applySystemUi() {
        View decor = getWindow().getDecorView();
        if (fullscreenMode) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        if (watchRoot != null) {
            if (fullscreenMode) watchRoot.setPadding(0, 0, 0, 0);
            watchRoot.requestApplyInsets();
        }
        if (playerRotate != null) updateRotateButton();
    }

    private void updateRotateButton() {
        if (playerRotate == null) return;
        playerRotate.setText(fullscreenMode ? "↙" : "⛶");
        playerRotate.setContentDescription(I18n.tr(fullscreenMode ? "Обычный экран" : "На весь экран"));
    }

    /**
     * Formats epoch seconds as local HH:mm.
     */
    private String formatClock(long epochSeconds) { return clock.format(new Date(epochSeconds * 1000L)); }

    /**
     * Negative inputs become 0. For example, 3725 gives 1:02:05, 125 gives 02:05, and -4 gives
     * 00:00.
     */
    private String formatDuration(long totalSeconds) {
        long seconds = Math.max(0, totalSeconds);
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        long secs = seconds % 60;
        return hours > 0
                ? String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.getDefault(), "%02d:%02d", minutes, secs);
    }

    /**
     * Maps common network messages to short localised texts, checked in order. A message
     * containing both "failed to connect" and "connect timed out" gets the timeout text, because
     * timeouts are checked first. Any other non-empty message is shown as is.
     */
    private String cleanError(Exception error) {
        String raw = error == null ? I18n.tr("Ошибка.") : error.getMessage();
        if (raw == null) raw = "";
        raw = raw.trim();
        String lower = raw.toLowerCase(Locale.ROOT);

        if (lower.contains("unable to resolve host") || lower.contains("unknownhost")
                || lower.contains("no address associated with hostname")) {
            return I18n.tr("Сервер не найден. Проверьте адрес и интернет.");
        }
        if (lower.contains("software caused connection abort") || lower.contains("connection reset")
                || lower.contains("broken pipe")) {
            return I18n.tr("Соединение с сервером было прервано. Попробуйте ещё раз.");
        }
        if (lower.contains("connect timed out") || lower.contains("connection timed out")
                || lower.contains("timeout")) {
            return I18n.tr("Сервер не ответил вовремя. Проверьте его доступность.");
        }
        if (lower.contains("failed to connect") || lower.contains("connection refused")) {
            return I18n.tr("Не удалось подключиться. Сервер недоступен.");
        }
        if (raw.isEmpty()) return I18n.tr("Не удалось открыть канал.");
        return I18n.dynamic(raw);
    }

    /**
     * Same dp-to-pixel rounding as px, used by the fling thresholds.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private boolean isPictureInPictureActive() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Api26Pip.isActive(this);
    }

    /**
     * Only live playback qualifies for picture-in-picture. An active VLC or platform fallback
     * always counts, and ExoPlayer counts while READY or BUFFERING.
     */
    private boolean isLivePictureInPictureEligible() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || isFinishing()) return false;
        if (archiveMode || vodMode) return false;
        if (vlcLivePlayer != null || platformLivePlayer != null) return true;
        return player != null && (player.getPlaybackState() == Player.STATE_READY
                || player.getPlaybackState() == Player.STATE_BUFFERING);
    }

    /**
     * Falls back to 16:9 when the video size is unknown, then clamps to 0.45..2.35 so the ratio
     * stays within what the platform accepts for picture-in-picture.
     */
    private float pictureInPictureAspect() {
        float aspect = videoAspect > 0f ? videoAspect : 16f / 9f;
        return Math.max(0.45f, Math.min(2.35f, aspect));
    }

    /**
     * Pushes the current aspect, and on Android 12+ the auto-enter flag, to the window. Rejected
     * parameters are ignored.
     */
    private void updatePictureInPictureParams() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || isFinishing()) return;
        try { Api26Pip.update(this, pictureInPictureAspect(), isLivePictureInPictureEligible()); }
        catch (IllegalStateException | IllegalArgumentException ignored) {}
    }

    /**
     * On Android 12+ the system enters picture-in-picture automatically. If that has not happened
     * after 1.8 s and the window lost focus, this is treated as a background pause. Older versions
     * call enter directly and clear the pending flag when entry fails.
     */
    private void requestLivePictureInPicture() {
        if (!isLivePictureInPictureEligible() || isPictureInPictureActive()) return;
        updatePictureInPictureParams();
        pipTransitionRequested = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ relies on auto-enter; if PiP did not start and the window
            // lost focus, treat it as a background pause.
            main.postDelayed(() -> {
                if (!isPictureInPictureActive()) {
                    pipTransitionRequested = false;
                    if (!hasWindowFocus()) {
                        activityPaused = true;
                        setViewingWindowAwake(false);
                        pausePlaybackForBackground();
                    }
                }
            }, 1_800L);
        } else {
            try {
                if (!Api26Pip.enter(this, pictureInPictureAspect())) pipTransitionRequested = false;
            } catch (IllegalStateException | IllegalArgumentException ignored) {
                pipTransitionRequested = false;
            }
        }
    }

    /**
     * Pauses only the engine that owns playback, in the same order as togglePause.
     */
    private void pausePlaybackForBackground() {
        org.videolan.libvlc.MediaPlayer vlc = vlcLivePlayer;
        if (vlc != null) {
            try { if (vlc.isPlaying()) vlc.pause(); } catch (Exception ignored) {}
            return;
        }
        MediaPlayer platform = platformLivePlayer;
        if (platform != null) {
            try { if (platform.isPlaying()) platform.pause(); }
            catch (IllegalStateException ignored) {}
            return;
        }
        if (player != null) player.pause();
    }

    @Override
    protected void onUserLeaveHint() {
        // Below Android 12 PiP is entered explicitly here; newer versions use auto-enter.
        if (isLivePictureInPictureEligible()) requestLivePictureInPicture();
        super.onUserLeaveHint();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPictureInPicture, Configuration newConfig) {
        // Entering picture-in-picture keeps playback running and strips the UI down to the video.
        // Leaving it rebuilds the layout for the current mode and shows the chrome.
        super.onPictureInPictureModeChanged(inPictureInPicture, newConfig);
        pipTransitionRequested = false;
        if (inPictureInPicture) {
            activityPaused = false;
            dismissEpgDialog();
            dismissChannelsDialog();
            hideChromeImmediately();
            applyVideoAspect();
        } else {
            configureWatchLayout();
            applySystemUi();
            applyVideoAspect();
            showChromeTemporarily();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Inside picture-in-picture only the video fit changes. Otherwise the layout is rebuilt
        // for the new size, and the chrome is hidden in fullscreen or shown briefly inline.
        if (isPictureInPictureActive()) {
            hideChromeImmediately();
            applyVideoAspect();
            return;
        }
        configureWatchLayout();
        applySystemUi();
        applyVideoAspect();
        if (fullscreenMode) hideChromeImmediately();
        else showChromeTemporarily();
    }

    @Override public void onBackPressed() {
        if (fullscreenMode) exitFullscreenMode();
        else super.onBackPressed();
    }

    /**
     * Clears the background and picture-in-picture flags, then resumes whichever engine owns
     * playback.
     */
    @Override protected void onResume() {
        super.onResume();
        pipTransitionRequested = false;
        activityPaused = false;
        setViewingWindowAwake(true);
        applySystemUi();
        updatePictureInPictureParams();
        org.videolan.libvlc.MediaPlayer vlc = vlcLivePlayer;
        if (vlc != null) {
            try { vlc.play(); } catch (Exception ignored) {}
            return;
        }
        MediaPlayer platform = platformLivePlayer;
        if (platform != null) {
            try { platform.start(); } catch (IllegalStateException ignored) {}
            return;
        }
        if (player != null) player.play();
    }

    @Override protected void onPause() {
        super.onPause();
        // A pause caused by entering picture-in-picture, or by a pending entry, leaves playback
        // running.
        if (isPictureInPictureActive() || pipTransitionRequested) {
            activityPaused = false;
            return;
        }
        activityPaused = true;
        setViewingWindowAwake(false);
        pausePlaybackForBackground();
    }

    @Override protected void onStop() {
        super.onStop();
        // Stopping while in or entering picture-in-picture keeps playback. Any other stop pauses
        // the active engine and drops keep-screen-on.
        if (isPictureInPictureActive() || pipTransitionRequested) return;
        activityPaused = true;
        setViewingWindowAwake(false);
        pausePlaybackForBackground();
    }

    /**
     * The serials are bumped first so pending posts discard their results. The dialogs' dismiss
     * listeners are removed before dismissing, so they cannot re-arm callbacks. Every handler
     * message is cleared before the players and the LibVLC instance are released. shutdownNow
     * interrupts io work, and ExoPlayer is released last.
     */
    @Override protected void onDestroy() {
        setViewingWindowAwake(false);
        epgRequestSerial++;
        requestSerial++;
        if (epgDialog != null) {
            epgDialog.setOnDismissListener(null);
            epgDialog.dismiss();
            epgDialog = null;
        }
        if (channelsDialog != null) {
            channelsDialog.setOnDismissListener(null);
            channelsDialog.dismiss();
            channelsDialog = null;
        }
        main.removeCallbacksAndMessages(null);
        releasePlatformLivePlayer();
        releaseVlcLivePlayer();
        if (libVlc != null) {
            try { libVlc.release(); } catch (Exception ignored) {}
            libVlc = null;
        }
        io.shutdownNow();
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * Keeps the API 26 picture-in-picture calls in a separate class. Callers reach it only after
     * an Android O version check.
     */
    @android.annotation.TargetApi(26)
    private static final class Api26Pip {
        static boolean isActive(Activity activity) { return activity.isInPictureInPictureMode(); }

        static void update(Activity activity, float aspect, boolean autoEnter) {
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            // Expresses the aspect as a fraction over 1000, with a numerator of at least 1. For
            // example, 1.777 becomes 1777/1000.
            int numerator = Math.max(1, Math.round(aspect * 1000f));
            builder.setAspectRatio(new Rational(numerator, 1000));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Auto-enter and seamless resize exist only from Android 12, so they are skipped
                // on older versions.
                builder.setAutoEnterEnabled(autoEnter);
                builder.setSeamlessResizeEnabled(true);
            }
            activity.setPictureInPictureParams(builder.build());
        }

        static boolean enter(Activity activity, float aspect) {
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            int numerator = Math.max(1, Math.round(aspect * 1000f));
            builder.setAspectRatio(new Rational(numerator, 1000));
            return activity.enterPictureInPictureMode(builder.build());
        }
    }
}

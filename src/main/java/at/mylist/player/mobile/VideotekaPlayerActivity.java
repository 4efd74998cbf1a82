/*
 * Plays one movie, named by the movie_id intent extra, in an ExoPlayer once a playable stream URL
 * has been found for it. A background thread fetches the movie's watch page. If it holds a
 * directUrl with a media extension, native playback starts from it; if not, the page's first
 * iframe is loaded into a hidden WebView. That WebView's requests, loaded resources and an
 * injected JavaScript poller all feed candidate URLs to maybeResolveOrProbe, which accepts .m3u8,
 * .mpd and .mp4 URLs at once and sends other URLs to a small pool that checks their Content-Type.
 * The first accepted candidate sets resolved and is passed to startNative on the main thread,
 * which cancels the 18-second resolve timeout and builds a media source carrying the page's
 * Referer, Origin and cookies. Progress is saved every 10 seconds and on pause and stop, and is
 * read back as a resume position; a separate web mode, flagged by webFallback, tracks position
 * with a wall-clock estimate and maps D-pad keys to injected JavaScript.
 */
package at.mylist.player.mobile;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideotekaPlayerActivity extends LocalizedActivity {
    /**
     * Upper bound, in milliseconds, on how long the hidden WebView may search the iframe for a
     * stream before failResolver reports failure; the failure text quotes the same 18 seconds, so
     * change both together.
     */
    private static final long RESOLVE_TIMEOUT_MS = 18000L;
    /**
     * Single user-agent sent by the page fetch, the WebView, the probes and both ExoPlayer data
     * source factories, so every request for the page and its stream carries the same browser
     * identity.
     */
    private static final String UA = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/124.0 Mobile Safari/537.36 MyListPlayerMobile/0.3.22";
    /**
     * Captures the quoted src value of the first iframe tag; src may appear anywhere after the tag
     * name but inside the same tag.
     */
    private static final Pattern IFRAME_PATTERN =
            Pattern.compile("<iframe[^>]+src=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    /**
     * Captures the whole quoted string literal assigned to const directUrl, quotes included, with
     * backslash escapes allowed inside; parseDirectUrl then decodes that literal as JSON.
     */
    private static final Pattern DIRECT_PATTERN =
            Pattern.compile("const\\s+directUrl\\s*=\\s*(\\\"(?:\\\\.|[^\\\"])*\\\"|'(?:\\\\.|[^'])*')\\s*;", Pattern.CASE_INSENSITIVE);

    /**
     * All UI updates, timers and startNative run through this main-thread handler; background
     * threads post into it rather than touching views.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private PlayerView playerView;
    private WebView resolver;
    private TextView status;
    private TextView hint;
    private ExoPlayer player;
    private VideotekaClient.Movie movieMeta;
    private String movieId = "";
    private boolean historyMarked = false;
    /**
     * Saved position read in onCreate; a value of 3000 ms or more counts as worth resuming here,
     * in startNative and in applyWebResumePosition.
     */
    private long resumePositionMs = 0L;
    /**
     * Page the stream was found through: the iframe URL, or the watch page when a direct URL was
     * used. It becomes the Referer and Origin of probes and playback, and it is excluded from
     * probing.
     */
    private String embedUrl = "";
    /**
     * Set as soon as a candidate URL is chosen, possibly on a worker thread, so later candidates
     * and queued probes stop early; nativeStarted is set only once startNative has actually
     * configured the player on the main thread.
     */
    private boolean resolved = false;
    private boolean nativeStarted = false;
    private boolean webFallback = false;
    /**
     * Web mode has no player clock, so position is modeled as webEstimatedPositionMs plus the time
     * elapsed since webClockStartedAtMs while webEstimatedPlaying is true.
     */
    private long webEstimatedPositionMs = 0L;
    private long webClockStartedAtMs = 0L;
    private boolean webEstimatedPlaying = false;
    /**
     * Set in onStop to record whether playback was running, so onResume restarts only what had
     * been playing.
     */
    private boolean resumeNativeAfterForeground = false;
    private boolean resumeWebAfterForeground = false;
    /**
     * Pending resolve-timeout callback, kept so it can be cancelled when a stream starts, when the
     * resolver fails, or when the activity is destroyed.
     */
    private Runnable timeoutTask;

    /**
     * Saves progress every 10 seconds by reposting itself; it keeps running until onDestroy
     * removes it.
     */
    private final Runnable progressTicker = new Runnable() {
        @Override public void run() {
            saveProgressNow();
            main.postDelayed(this, 10000L);
        }
    };
    /**
     * Two worker threads run content-type probes, so several candidate URLs can be checked at once
     * without blocking WebView callbacks.
     */
    private final ExecutorService probePool = Executors.newFixedThreadPool(2);
    /**
     * URLs already handed to a probe. It is synchronized because WebView callbacks and the
     * JavaScript bridge add to it from different threads, and its size limits how many probes are
     * made.
     */
    private final Set<String> probedUrls = Collections.synchronizedSet(new HashSet<String>());

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole life of the activity.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_videoteka_player);
        playerView = findViewById(R.id.videotekaNativePlayer);
        status = findViewById(R.id.videotekaNativeStatus);
        hint = findViewById(R.id.videotekaNativeHint);
        resolver = findViewById(R.id.videotekaResolverWeb);
        movieId = getIntent().getStringExtra("movie_id");
        // Without a movie id there is nothing to fetch or save progress for, so the activity
        // closes before the player, the WebView settings or the progress timer are set up.
        if (movieId == null || movieId.trim().isEmpty()) {
            finish();
            return;
        }
        // These metadata, rebuilt from intent extras, are what history and progress entries are
        // stored with; missing strings become empty, a missing title gets a localized placeholder
        // and missing views become 0.
        movieMeta = new VideotekaClient.Movie(
                movieId,
                safeExtra("movie_title", I18n.tr("Без названия")),
                safeExtra("movie_year", ""),
                safeExtra("movie_country", ""),
                safeExtra("movie_genre", ""),
                safeExtra("movie_category", ""),
                safeExtra("movie_rating", ""),
                safeExtra("movie_poster", ""),
                getIntent().getIntExtra("movie_views", 0)
        );
        resumePositionMs = VideotekaProgressStore.getPosition(this, movieId);
        // Status wording follows the same 3-second resume threshold that startNative uses to
        // decide whether to seek.
        status.setText(resumePositionMs >= VideotekaProgressStore.MIN_RESUME_MS
                ?
                I18n.tr("Продолжаю просмотр…")
                : I18n.tr("Подготавливаю фильм…"));
        hint.setText(
                I18n.tr("Коснитесь экрана для управления · BACK — назад")
        );
        // The player and the WebView must exist before resolveWatchPage runs, because its
        // main-thread callback may call startNative or load the iframe straight away.
        initPlayer();
        initResolverWebView();
        main.postDelayed(progressTicker, 10000L);
        resolveWatchPage();
    }

    /**
     * Creates the player before any stream is known; startNative later gives it a media source
     * from a new factory that also carries Referer, Origin and cookies.
     */
    private void initPlayer() {
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(UA)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(12000)
                .setReadTimeoutMs(25000);
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
                .build();
        playerView.setPlayer(player);
        playerView.setUseController(true);
        playerView.setControllerShowTimeoutMs(3500);
        // The listener drives the status overlay: READY hides it and records history, BUFFERING
        // shows a loading line only after native playback started, ENDED deletes the movie's saved
        // progress, and any error shows a message with a BACK hint.
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    // markMovieWatched guards itself, so repeated READY transitions after seeks or
                    // rebuffering add the movie to history only once.
                    markMovieWatched();
                    status.setVisibility(View.GONE);
                    hint.setVisibility(View.VISIBLE);
                } else if (state == Player.STATE_BUFFERING && nativeStarted) {
                    status.setText(I18n.tr("Загрузка видео…"));
                    status.setVisibility(View.VISIBLE);
                } else if (state == Player.STATE_ENDED) {
                    VideotekaProgressStore.remove(VideotekaPlayerActivity.this, movieId);
                    status.setText(I18n.tr("Фильм закончился"));
                    status.setVisibility(View.VISIBLE);
                }
            }
            @Override public void onPlayerError(PlaybackException error) {
                status.setText(I18n.tr("Не удалось воспроизвести этот источник в Media3."));
                status.setVisibility(View.VISIBLE);
                hint.setText(I18n.tr("BACK — назад"));
                hint.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Sets up the WebView that opens the embed page. It stays almost fully transparent, runs
     * scripts and autoplays without a tap, allows mixed content, and stores third-party cookies
     * that startNative and the probes later read from CookieManager. Everything it loads is
     * reported to maybeResolveOrProbe.
     */
    private void initResolverWebView() {
        WebSettings s = resolver.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        s.setUserAgentString(UA);
        resolver.setBackgroundColor(0xff000000);
        resolver.setAlpha(0.01f);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(resolver, true);
        // Exposes found(url) to page scripts as AndroidStream. A page sees only the interfaces
        // added before it loads, so this is done before the iframe is loaded.
        resolver.addJavascriptInterface(new Object() {
            @JavascriptInterface public void found(String url) {
                // Runs on the JavaScript bridge thread; the path it enters never touches views and
                // reaches the main thread only through a post.
                maybeResolveOrProbe(url, null);
            }
        }, "AndroidStream");
        resolver.setWebViewClient(new WebViewClient() {
            // Runs on a WebView background thread for each request; it only observes the URL and
            // request headers, and returning the default response lets the page load unchanged.
            @Nullable @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                maybeResolveOrProbe(uri.toString(), request.getRequestHeaders());
                return super.shouldInterceptRequest(view, request);
            }
            // Second path for the same URLs, this time without headers; duplicates are harmless
            // because resolveNow accepts only one URL and probedUrls rejects repeats.
            @Override public void onLoadResource(WebView view, String url) {
                maybeResolveOrProbe(url, null);
                super.onLoadResource(view, url);
            }
            // Injected again after every finished page load; the script's window flag keeps a
            // single poller per document.
            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                installStreamProbe(view);
            }
        });
    }

    /**
     * Fetches the watch page off the main thread, then picks a source on the main thread. A direct
     * URL with a media extension comes first; failing that, the first http(s) iframe is loaded
     * into the resolver under a timeout; failing both, a not-found message is shown.
     */
    private void resolveWatchPage() {
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(VideotekaClient.watchUrl(movieId)).openConnection();
                c.setConnectTimeout(12000);
                c.setReadTimeout(20000);
                c.setRequestProperty("User-Agent", UA);
                c.setRequestProperty("Accept", "text/html,*/*");
                int code = c.getResponseCode();
                // Codes outside 200–399, like network errors, end in the generic failure message
                // rather than the not-found one.
                if (code < 200 || code >= 400) throw new Exception("HTTP " + code);
                String html = readAll(c.getInputStream());
                String direct = parseDirectUrl(html);
                String iframe = parseIframe(html);
                main.post(() -> {
                    if (isStrongMediaUrl(direct)) {
                        // The watch page itself becomes embedUrl, so startNative sends it as the
                        // Referer and its scheme and host as the Origin.
                        embedUrl = VideotekaClient.watchUrl(movieId);
                        String directMime = inferMimeFromUrl(direct);
                        startNative(direct, null, directMime);
                    } else if (!iframe.isEmpty()) {
                        embedUrl = iframe;
                        status.setText(I18n.tr("Ищу видеопоток…"));
                        resolver.loadUrl(iframe, defaultEmbedHeaders(iframe));
                        // Armed only on the iframe path; the direct path does not need it because
                        // startNative runs immediately.
                        scheduleResolveTimeout();
                    } else {
                        failResolver(I18n.tr("Для этого фильма не найден источник воспроизведения."));
                    }
                });
            } catch (Exception error) {
                // Any exception from connecting, reading or a rejected status code lands here;
                // failResolver does nothing if playback has already started.
                main.post(() -> failResolver(I18n.tr("Не удалось получить источник фильма.")));
            } finally {
                if (c != null) c.disconnect();
            }
        }).start();
    }

    /**
     * Headers for the first iframe load are the shared user-agent and a fixed portal Referer; the
     * iframe URL argument does not change them.
     */
    private java.util.Map<String,String> defaultEmbedHeaders(String iframeUrl) {
        java.util.Map<String,String> h = new HashMap<>();
        h.put("User-Agent", UA);
        h.put("Referer", "https://www.videoteka-portal.example/videoteka/");
        return h;
    }

    /**
     * Injects a poller that reports to AndroidStream. Every 500 ms the poller reports
     * resource-timing entries and video or source addresses ending in .m3u8 or .mp4, skipping
     * blob: URLs, and calls play() on a paused video so its stream gets requested.
     */
    private void installStreamProbe(WebView view) {
        String js = "(function(){if(window.__mlNativeProbe)return;window.__mlNativeProbe=1;" +
                "function send(u){try{if(!u||u.indexOf('blob:')===0)return;if(/\\.m3u8(?:[?#]|$)|\\.mp4(?:[?#]|$)/i.test(u)) AndroidStream.found(u);}catch(e){}}" +
                "setInterval(function(){try{performance.getEntriesByType('resource').forEach(function(x){send(x.name)});" +
                "document.querySelectorAll('video,source').forEach(function(v){send(v.currentSrc||v.src)});" +
                    "var v=document.querySelector('video');if(v&&v.paused){var p=v.play();if(p&&p.catch)p.catch(function(){})}" +
                "}catch(e){}},500);})();";
        view.evaluateJavascript(js, null);
    }

    /**
     * Removing any earlier task first keeps a single timeout pending even if this is called again.
     */
    private void scheduleResolveTimeout() {
        if (timeoutTask != null) main.removeCallbacks(timeoutTask);
        timeoutTask = () -> {
            // If a stream was chosen in time the task ends silently; resolved may already be set
            // by a worker thread before startNative has run.
            if (!resolved) {
                failResolver(I18n.tr("Не удалось получить обычный видеопоток за 18 секунд.\nЭтот источник может использовать закрытый/DRM-плеер.\nBACK — вернуться"));
            }
        };
        main.postDelayed(timeoutTask, RESOLVE_TIMEOUT_MS);
    }

    /**
     * Entry point for every candidate URL, from any thread. Non-http(s) URLs such as blob: or
     * data: are dropped, a recognized media extension resolves immediately, and anything else may
     * get a content-type probe.
     */
    private void maybeResolveOrProbe(String url, java.util.Map<String,String> headers) {
        if (resolved || url == null) return;
        String clean = url.trim();
        if (!clean.startsWith("http://") && !clean.startsWith("https://")) return;
        String mime = inferMimeFromUrl(clean);
        if (mime != null) {
            resolveNow(clean, headers, mime);
            return;
        }
        if (shouldProbeContentType(clean)) {
            probeContentType(clean, headers);
        }
    }

    /**
     * Synchronized, so when several threads report candidates at once exactly one passes the
     * resolved check. The header copy detaches the playback headers from the caller's map, and
     * playback starts through the main handler because the player and the views live on that
     * thread.
     */
    private synchronized void resolveNow(String url, java.util.Map<String,String> headers, String mime) {
        if (resolved) return;
        resolved = true;
        final java.util.Map<String,String> h = headers == null ? null : new HashMap<>(headers);
        main.post(() -> startNative(url, h, mime));
    }

    @Nullable private String inferMimeFromUrl(String value) {
        if (value == null) return null;
        String low = value.toLowerCase(Locale.US);
        if (low.matches(".*\\.m3u8(?:[?#].*)?$")) return MimeTypes.APPLICATION_M3U8;
        if (low.matches(".*\\.mpd(?:[?#].*)?$")) return MimeTypes.APPLICATION_MPD;
        if (low.matches(".*\\.mp4(?:[?#].*)?$")) return MimeTypes.VIDEO_MP4;
        return null;
    }

    private boolean isStrongMediaUrl(String value) {
        return inferMimeFromUrl(value) != null;
    }

    /**
     * Rejects a probe candidate after resolution or once 24 URLs are recorded. It also rejects
     * listed hosts matched by substring, static assets matched by extension, and the embed page
     * itself. The final add returns false for a URL already recorded, so each URL is probed once.
     */
    private boolean shouldProbeContentType(String url) {
        if (resolved || probedUrls.size() >= 24) return false;
        String low = url.toLowerCase(Locale.US);
        if (low.contains("myangular.life/") || low.contains("google") || low.contains("doubleclick") || low.contains("analytics")) return false;
        if (low.matches(".*\\.(?:js|css|png|jpe?g|webp|gif|svg|ico|woff2?|ttf|otf)(?:[?#].*)?$")) return false;
        if (!embedUrl.isEmpty() && stripFragment(url).equals(stripFragment(embedUrl))) return false;
        return probedUrls.add(url);
    }

    /**
     * Cuts at the first '#': "a#b#c" becomes "a", and a value without '#' comes back unchanged.
     */
    private String stripFragment(String value) {
        int idx = value.indexOf('#');
        return idx >= 0 ? value.substring(0, idx) : value;
    }

    // Requests the first kilobyte of a URL without a media extension to learn its content type.
    private void probeContentType(String url, java.util.Map<String,String> headers) {
        // Headers are copied on the calling thread before the task runs; a null map becomes an
        // empty one, so the loop below and resolveNow get a usable map either way.
        final java.util.Map<String,String> h = headers == null ? new HashMap<String,String>() : new HashMap<>(headers);
        probePool.execute(() -> {
            // Queued probes exit once another candidate has won.
            if (resolved) return;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setInstanceFollowRedirects(true);
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                c.setRequestMethod("GET");
                // Asks for just the first kilobyte; only the response code and Content-Type are
                // read below, never the body.
                c.setRequestProperty("Range", "bytes=0-1023");
                c.setRequestProperty("User-Agent", UA);
                // Sends the same Referer and Origin that startNative will send, so the probe gets
                // the response that playback would get.
                if (!embedUrl.isEmpty()) {
                    c.setRequestProperty("Referer", embedUrl);
                    try {
                        Uri parts = Uri.parse(embedUrl);
                        if (parts.getScheme() != null && parts.getHost() != null) c.setRequestProperty("Origin", parts.getScheme() + "://" + parts.getHost());
                    } catch (Exception ignored) {}
                }
                for (java.util.Map.Entry<String,String> e : h.entrySet()) {
                    String k = e.getKey();
                    // Host, Range and Connection from the page's request are not copied, which
                    // keeps this request's own Range; any header the connection refuses is
                    // skipped.
                    if (k == null || "host".equalsIgnoreCase(k) || "range".equalsIgnoreCase(k) || "connection".equalsIgnoreCase(k)) continue;
                    try { c.setRequestProperty(k, e.getValue()); } catch (Exception ignored) {}
                }
                try {
                    // Cookies stored by the WebView for this URL are attached, just as startNative
                    // does for playback.
                    String cookie = CookieManager.getInstance().getCookie(url);
                    if (cookie != null && !cookie.trim().isEmpty()) c.setRequestProperty("Cookie", cookie);
                } catch (Exception ignored) {}
                int code = c.getResponseCode();
                String type = c.getContentType();
                // A content type that names a known stream format maps to a player MIME type.
                // Example: "application/vnd.apple.mpegurl" or "audio/x-mpegurl" gives M3U8,
                // "application/dash+xml" gives MPD, "video/mp4; codecs=…" gives MP4, and
                // "text/html" gives nothing.
                if (code >= 200 && code < 400 && type != null) {
                    String low = type.toLowerCase(Locale.US);
                    String mime = null;
                    if (low.contains("dash+xml")) mime = MimeTypes.APPLICATION_MPD;
                    else if (low.contains("mpegurl") || low.contains("x-mpegurl")) mime = MimeTypes.APPLICATION_M3U8;
                    else if (low.startsWith("video/mp4")) mime = MimeTypes.VIDEO_MP4;
                    // The original URL is passed on, not any redirect target, together with the
                    // headers copied for the probe.
                    if (mime != null) resolveNow(url, h, mime);
                }
            } catch (Exception ignored) {
            } finally {
                if (c != null) c.disconnect();
            }
        });
    }

    /**
     * Runs on the main thread for whichever source won. The nativeStarted guard makes it one-shot,
     * and setting resolved here covers the direct-URL path, which never goes through resolveNow.
     */
    private void startNative(String url, java.util.Map<String,String> headers, String mime) {
        // A null player means onDestroy has run before this posted start.
        if (nativeStarted || player == null || url == null || url.isEmpty()) return;
        nativeStarted = true;
        resolved = true;
        // Cancelling the resolve timeout keeps it from overwriting the status of a playing stream.
        if (timeoutTask != null) main.removeCallbacks(timeoutTask);
        status.setText(I18n.tr("Открываю в MyList Player…"));
        status.setVisibility(View.VISIBLE);
        // The resolver is hidden and its page unloaded, so the page's video and poller stop.
        resolver.setVisibility(View.GONE);
        resolver.loadUrl("about:blank");

        // Header precedence runs in this order: the shared user-agent, then headers seen on the
        // page's request, then Referer and Origin from embedUrl overriding those, then cookies
        // from CookieManager.
        java.util.Map<String,String> h = new HashMap<>();
        h.put("User-Agent", UA);
        if (headers != null) h.putAll(headers);
        if (!embedUrl.isEmpty()) {
            h.put("Referer", embedUrl);
            try {
                Uri u=Uri.parse(embedUrl);
                if(u.getScheme()!=null&&u.getHost()!=null) h.put("Origin", u.getScheme()+"://"+u.getHost());
            }catch(Exception ignored){}
        }
        try {
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null && !cookie.trim().isEmpty()) h.put("Cookie", cookie);
        } catch (Exception ignored) {}

        // A factory is built per stream so the headers above go with every playlist, segment and
        // file request it makes.
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(UA)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(12000)
                .setReadTimeoutMs(30000)
                .setDefaultRequestProperties(h);
        MediaItem.Builder item = new MediaItem.Builder().setUri(url);
        // An explicit MIME type lets the source factory choose HLS, DASH or progressive playback
        // even when the URL has no extension, as with probed URLs.
        if (mime != null && !mime.isEmpty()) item.setMimeType(mime);
        player.setMediaSource(new DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(item.build()));
        player.prepare();
        // Seeking after prepare and before play starts the movie at the saved spot; positions
        // under 3 seconds start from the beginning. Example: 95000 ms resumes at 1:35, while 2500
        // ms starts at 0.
        if (resumePositionMs >= VideotekaProgressStore.MIN_RESUME_MS) {
            player.seekTo(resumePositionMs);
        }
        player.play();
        playerView.requestFocus();
    }

    private void startWebFallback() {
        if (webFallback || resolver == null) return;
        webFallback = true;
        webEstimatedPositionMs = Math.max(0L, resumePositionMs);
        webClockStartedAtMs = android.os.SystemClock.elapsedRealtime();
        webEstimatedPlaying = true;
        try { if (player != null) player.stop(); } catch (Exception ignored) {}
        playerView.setVisibility(View.GONE);
        resolver.setVisibility(View.VISIBLE);
        resolver.setAlpha(1f);
        resolver.setFocusable(true);
        resolver.setFocusableInTouchMode(true);
        resolver.bringToFront();
        resolver.requestFocus();
        status.setText(I18n.tr("Включаю совместимый режим…"));
        status.setVisibility(View.VISIBLE);
        status.bringToFront();
        hint.setText(I18n.tr("Коснитесь экрана для управления · BACK — назад"));
        hint.setVisibility(View.VISIBLE);
        hint.bringToFront();
        installCleanWebPlayback();
        applyWebResumePosition();
        main.postDelayed(() -> {
            if (webFallback) {
                markMovieWatched();
                applyWebResumePosition();
                status.setVisibility(View.GONE);
                resolver.bringToFront();
                hint.bringToFront();
            }
        }, 1200L);
    }

    private void installCleanWebPlayback() {
        if (resolver == null) return;
        String js = "(function(){" +
                "if(!document.getElementById('__mltv_clean_css')){var s=document.createElement('style');s.id='__mltv_clean_css';" +
                "s.textContent='html,body{margin:0!important;padding:0!important;width:100%!important;height:100%!important;overflow:hidden!important;background:#000!important}" +
                "video{position:fixed!important;inset:0!important;width:100vw!important;height:100vh!important;max-width:none!important;max-height:none!important;object-fit:contain!important;background:#000!important;z-index:2147483647!important}" +
                "iframe{position:fixed!important;inset:0!important;width:100vw!important;height:100vh!important;border:0!important;z-index:2147483646!important}';" +
                "document.head.appendChild(s);}" +
                "function v(){return document.querySelector('video');}" +
                        "var x=v();if(x){x.controls=false;x.setAttribute('playsinline','');try{x.play()}catch(e){}}" +
                "window.__mltvCtl=function(a){try{var x=v();if(!x)return false;if(a==='ok'){if(x.paused)x.play();else x.pause();return true;}if(a==='l'){x.currentTime=Math.max(0,(x.currentTime||0)-30);return true;}if(a==='r'){var n=(x.currentTime||0)+30;if(isFinite(x.duration))n=Math.min(n,x.duration);x.currentTime=n;return true;}return false;}catch(e){return false;}};" +
                "})();";
        resolver.evaluateJavascript(js, null);
    }

    /**
     * Updates the estimated clock first, then asks the page's window.__mltvCtl to act on the
     * video. Any result other than "1" (no helper, no video, or an error) falls back to sending
     * the key itself to the WebView as a down and up pair.
     */
    private void controlWebFallback(String command, int keyCode) {
        if (resolver == null) return;
        if ("ok".equals(command)) toggleWebEstimatedPlaying();
        else if ("l".equals(command)) shiftWebEstimatedPosition(-30000L);
        else if ("r".equals(command)) shiftWebEstimatedPosition(30000L);
        // Single quotes are stripped because the command is pasted inside a single-quoted
        // JavaScript string.
        String safe = command == null ? "" : command.replace("'", "");
        resolver.evaluateJavascript("(window.__mltvCtl&&window.__mltvCtl('" + safe + "'))?'1':'0'", result -> {
            // evaluateJavascript returns the value JSON-encoded, so the string 1 arrives as "1"
            // with its quotes.
            if (!"\"1\"".equals(result)) {
                try {
                    resolver.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                    resolver.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Ignored once native playback began, so a late timeout or a failed fetch cannot cover a
     * running movie; otherwise it stops the timeout and replaces the hint with the message.
     */
    private void failResolver(String message) {
        if (nativeStarted) return;
        if (timeoutTask != null) main.removeCallbacks(timeoutTask);
        status.setText(message);
        status.setVisibility(View.VISIBLE);
        hint.setVisibility(View.GONE);
    }

    /**
     * Returns an address only if the first matched iframe src is absolute http(s), after
     * Html.fromHtml decodes entities such as &amp;. A protocol-relative "//host/embed", or a page
     * with no iframe, gives "".
     */
    private String parseIframe(String html) {
        Matcher m = IFRAME_PATTERN.matcher(html == null ? "" : html);
        if (!m.find()) return "";
        String value = Html.fromHtml(m.group(1), Html.FROM_HTML_MODE_LEGACY).toString().trim();
        return value.startsWith("http://") || value.startsWith("https://") ? value : "";
    }

    private String parseDirectUrl(String html) {
        Matcher m = DIRECT_PATTERN.matcher(html == null ? "" : html);
        if (!m.find()) return "";
        String json = m.group(1);
        try { return new org.json.JSONArray("[" + json + "]").optString(0, "").trim(); }
        catch (Exception e) { return ""; }
    }

    /**
     * Reads as UTF-8 line by line; every line in the result, the last included, ends with '\n'.
     */
    private String readAll(InputStream stream) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line; while ((line = r.readLine()) != null) sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /**
     * Handles key-down events only, and BACK closes the activity in every mode. In web mode the
     * D-pad and media keys go to controlWebFallback; in native mode they drive the player
     * directly. Every key-down event is reported as handled.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Key-up and other actions pass to the default dispatch unchanged.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);
        int code = event.getKeyCode();
        if (code == KeyEvent.KEYCODE_BACK) { finish(); return true; }
        if (webFallback) {
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                controlWebFallback("ok", KeyEvent.KEYCODE_DPAD_CENTER);
                showHintBriefly("OK");
            } else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                controlWebFallback("l", KeyEvent.KEYCODE_DPAD_LEFT);
                showHintBriefly(I18n.tr("−30 сек"));
            } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                controlWebFallback("r", KeyEvent.KEYCODE_DPAD_RIGHT);
                showHintBriefly(I18n.tr("+30 сек"));
            } else if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) controlWebFallback("ok", code);
            return true;
        }
        if (nativeStarted && player != null) {
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                if (player.isPlaying()) player.pause(); else player.play();
                showHintBriefly(I18n.tr(player.isPlaying() ? "▶ Воспроизведение" : "⏸ Пауза"));
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Example: at 20000 ms, a left press seeks to max(0, -10000) = 0.
                long pos = player.getCurrentPosition();
                player.seekTo(Math.max(0L, pos - 30000L));
                showHintBriefly(I18n.tr("−30 сек"));
                return true;
            } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                long pos = player.getCurrentPosition();
                // getDuration is negative while the duration is unknown, and then the clamp is
                // skipped. Example: at 7190000 ms of a 7200000 ms movie, +30000 would give
                // 7220000, which is clamped to 7200000.
                long duration = player.getDuration();
                long next = pos + 30000L;
                if (duration > 0) next = Math.min(duration, next);
                player.seekTo(next);
                showHintBriefly(I18n.tr("+30 сек"));
                return true;
            } else if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (player.isPlaying()) player.pause(); else player.play();
            }
        }
        return true;
    }

    /**
     * The flag turns repeated calls into no-ops, so history gets one entry per activity instance.
     */
    private void markMovieWatched() {
        if (!historyMarked && movieMeta != null) {
            historyMarked = true;
            VideotekaHistoryStore.add(this, movieMeta);
        }
    }

    /**
     * A missing extra gives the fallback; an empty string is kept as it is.
     */
    private String safeExtra(String key, String fallback) {
        String v = getIntent().getStringExtra(key);
        return v == null ? fallback : v;
    }

    /**
     * Seeks the page's first video element to the saved position only when its metadata has loaded
     * (readyState above 0); otherwise nothing happens, so callers may need to repeat it. Example:
     * 125000 ms becomes currentTime=125.0.
     */
    private void applyWebResumePosition() {
        if (resolver == null || resumePositionMs < VideotekaProgressStore.MIN_RESUME_MS) return;
        final double targetSec = resumePositionMs / 1000.0d;
        String js = "(function(){var v=document.querySelector('video');if(!v)return false;"
                + "try{if(v.readyState>0){v.currentTime=" + targetSec + ";return true;}}catch(e){}return false;})()";
        resolver.evaluateJavascript(js, null);
    }

    // Position of the web player estimated from the wall clock while it is assumed to be playing.
    private long webEstimatedPositionNow() {
        long base = Math.max(0L, webEstimatedPositionMs);
        // When paused, or when the clock never started, it returns the stored base; while playing
        // it adds the elapsed real time. Example: a base of 60000 and a clock started 5000 ms ago
        // give 65000.
        if (!webEstimatedPlaying || webClockStartedAtMs <= 0L) return base;
        return base + Math.max(0L, android.os.SystemClock.elapsedRealtime() - webClockStartedAtMs);
    }

    /**
     * Folds elapsed time into the stored position and restarts the clock, so a following state
     * change counts the time up to now under the old state.
     */
    private void syncWebEstimatedClock() {
        webEstimatedPositionMs = webEstimatedPositionNow();
        webClockStartedAtMs = android.os.SystemClock.elapsedRealtime();
    }

    /**
     * Syncing first credits the time since the last sync to the old state. Example: playing from
     * 60000 for 5000 ms and then pausing stores 65000, and the estimate stays there.
     */
    private void toggleWebEstimatedPlaying() {
        syncWebEstimatedClock();
        webEstimatedPlaying = !webEstimatedPlaying;
    }

    /**
     * Example: at an estimated 20000 ms, a -30000 shift gives 0 rather than -10000; the clock then
     * restarts from the new position.
     */
    private void shiftWebEstimatedPosition(long deltaMs) {
        syncWebEstimatedClock();
        webEstimatedPositionMs = Math.max(0L, webEstimatedPositionMs + deltaMs);
        webClockStartedAtMs = android.os.SystemClock.elapsedRealtime();
    }


    /**
     * Native mode saves the player's position and duration, storing an unknown (negative) duration
     * as 0. Web mode saves the estimate at once with duration 0, then overwrites it asynchronously
     * with the video's own values when the page answers.
     */
    private void saveProgressNow() {
        if (movieMeta == null || movieId == null || movieId.isEmpty()) return;
        // A movie that ended has had its entry removed, and it stays removed.
        if (!webFallback && nativeStarted && player != null && player.getPlaybackState() != Player.STATE_ENDED) {
            long position = Math.max(0L, player.getCurrentPosition());
            long duration = Math.max(0L, player.getDuration());
            VideotekaProgressStore.save(this, movieMeta, position, duration);
            return;
        }
        if (webFallback && resolver != null) {
            long fallbackPosition = webEstimatedPositionNow();
            VideotekaProgressStore.save(this, movieMeta, fallbackPosition, 0L);
            // The script returns "position|duration" in milliseconds, or an empty string when
            // there is no video; a non-finite duration becomes 0.
            String js = "(function(){var v=document.querySelector('video');if(!v)return '';return String(Math.floor((v.currentTime||0)*1000))+'|'+String(Math.floor((isFinite(v.duration)?v.duration:0)*1000));})()";
            resolver.evaluateJavascript(js, result -> {
                if (result == null) return;
                try {
                    // The result arrives as a quoted JSON string, so quotes are removed before
                    // splitting. "\"123000|5400000\"" saves 123000 and 5400000; an empty result
                    // has no '|' and is ignored.
                    String clean = result.replace("\"", "");
                    String[] parts = clean.split("\\|");
                    if (parts.length < 2) return;
                    long position = Long.parseLong(parts[0]);
                    long duration = Long.parseLong(parts[1]);
                    VideotekaProgressStore.save(this, movieMeta, position, duration);
                } catch (Exception ignored) {}
            });
        }
    }

    /**
     * Hides the hint only once a playback mode is active; before playback starts the hint stays
     * visible.
     */
    private final Runnable hideHint = new Runnable() {
        @Override public void run() {
            if (nativeStarted || webFallback) hint.setVisibility(View.GONE);
        }
    };

    /**
     * Removing the pending hide before reposting restarts the 2.2-second countdown, so quick
     * repeated presses keep the hint up until 2.2 seconds after the last one.
     */
    private void showHintBriefly(String text) {
        hint.setText(text
                + I18n.tr("   •   Коснитесь экрана для управления   •   BACK — назад"));
        hint.setVisibility(View.VISIBLE);
        main.removeCallbacks(hideHint);
        main.postDelayed(hideHint, 2200L);
    }


    /**
     * Saves progress on every pause, including when the activity is only partly covered.
     */
    @Override protected void onPause() { saveProgressNow(); super.onPause(); }
    /**
     * Saves again, records whether playback should restart, then pauses; in web mode the estimate
     * is frozen at the current position so time spent in the background is not counted.
     */
    @Override protected void onStop() {
        saveProgressNow();
        if (webFallback) {
            resumeWebAfterForeground = webEstimatedPlaying;
            syncWebEstimatedClock();
            webEstimatedPlaying = false;
        } else if (nativeStarted && player != null) {
            // Resume is remembered only if the player meant to play and had not reached the end.
            resumeNativeAfterForeground = player.getPlayWhenReady()
                    && player.getPlaybackState() != Player.STATE_ENDED;
        }
        if (player != null) player.pause();
        // The page's video is paused separately, because pausing ExoPlayer does not touch the
        // WebView.
        if (resolver != null && webFallback) resolver.evaluateJavascript("(function(){var v=document.querySelector('video');if(v)v.pause();})()", null);
        super.onStop();
    }

    /**
     * Also runs on first start, when both resume flags are false and nothing happens; later it
     * restarts only what onStop found playing, clearing the flag so this fires once.
     */
    @Override protected void onResume() {
        super.onResume();
        if (webFallback && resumeWebAfterForeground && resolver != null) {
            resumeWebAfterForeground = false;
            webEstimatedPlaying = true;
            // The estimate clock restarts now and continues from the position frozen in onStop.
            webClockStartedAtMs = android.os.SystemClock.elapsedRealtime();
            resolver.evaluateJavascript("(function(){var v=document.querySelector('video');if(!v)return false;try{var p=v.play();if(p&&p.catch)p.catch(function(){});return true;}catch(e){return false;}})()", null);
        } else if (!webFallback && nativeStarted && resumeNativeAfterForeground && player != null) {
            resumeNativeAfterForeground = false;
            player.play();
        }
    }

    /**
     * Timers are removed first so none of them runs against the released player or the destroyed
     * WebView. The WebView is blanked and stopped before destroy, the probe threads are
     * interrupted, and the player is released and cleared.
     */
    @Override protected void onDestroy() {
        if (timeoutTask != null) main.removeCallbacks(timeoutTask);
        main.removeCallbacks(progressTicker);
        main.removeCallbacks(hideHint);
        if (resolver != null) {
            resolver.loadUrl("about:blank");
            resolver.stopLoading();
            resolver.removeAllViews();
            resolver.destroy();
        }
        probePool.shutdownNow();
        if (player != null) { player.release(); player = null; }
        super.onDestroy();
    }
}

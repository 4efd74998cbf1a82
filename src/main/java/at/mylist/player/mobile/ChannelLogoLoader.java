/*
 * Loads channel logos into ImageViews through two cache levels: an in-memory LruCache sized in
 * kilobytes and a directory of PNG files in the app cache. Both levels use the SHA-256 of the
 * normalized URL as the key. load shows a memory hit at once; otherwise it runs obtain on a
 * six-thread pool and posts the bitmap to the main thread only if the view still carries the same
 * key. prefetchPriority and warmupAll fill the caches ahead of time, on that same pool or on a
 * two-thread background pool. obtain tries memory, then disk, then the network, and uses the
 * inFlight map so that concurrent callers for one key share a single download.
 */
package at.mylist.player.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

final class ChannelLogoLoader {
    /**
     * Single shared instance, so every adapter uses the same pools and caches.
     */
    private static final ChannelLogoLoader INSTANCE = new ChannelLogoLoader();
    // The portal's address is a setting (a system property) with the given address as default.
    private static final String PORTAL = System.getProperty("mylist.portal", "https://www.portal.example");
    private static final String PORTAL_HOST = URI.create(PORTAL).getHost();

    private final ExecutorService priorityPool = Executors.newFixedThreadPool(6);
    private final ExecutorService backgroundPool = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Keys currently being downloaded; the Boolean value only marks presence.
     */
    private final ConcurrentHashMap<String, Boolean> inFlight = new ConcurrentHashMap<>();
    /**
     * Lets prepareDiskCache create and trim the directory only once per process.
     */
    private final AtomicBoolean cachePrepared = new AtomicBoolean(false);
    /**
     * Capacity is 32 * 1024 kilobytes, about 32 MB. A 320x320 bitmap at 4 bytes per pixel costs
     * 400, so about 81 logos of the largest size fit.
     */
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(32 * 1024) {
        @Override protected int sizeOf(String key, Bitmap bitmap) {
            return Math.max(1, bitmap.getByteCount() / 1024);
        }
    };

    static ChannelLogoLoader get() { return INSTANCE; }
    private ChannelLogoLoader() {}

    /**
     * Sets the key as the view tag before anything else. A result still pending for an earlier
     * bind of a recycled view then fails the tag check and is dropped.
     */
    void load(String rawUrl, ImageView target, String cookieHeader) {
        String url = normalizeUrl(rawUrl);
        String cookie = cookieHeader == null ? "" : cookieHeader.trim();
        String key = cacheKey(url);
        target.setTag(key);
        // Stops a fade still running from an earlier bind, so it cannot overwrite the alpha set
        // below.
        target.animate().cancel();
        if (url.isEmpty()) {
            target.setAlpha(1f);
            target.setImageResource(R.drawable.ic_channel_placeholder);
            return;
        }

        Bitmap cached = memory.get(key);
        if (cached != null) {
            target.setAlpha(1f);
            target.setImageBitmap(cached);
            return;
        }

        // A dimmed placeholder is shown while loading. On success the bitmap fades from 0 to full
        // alpha over 150 ms; a failed load leaves the dimmed placeholder in place.
        target.setAlpha(0.55f);
        target.setImageResource(R.drawable.ic_channel_placeholder);
        priorityPool.execute(() -> {
            // waitInFlight is true, so a visible row waits for a prefetch of the same logo instead
            // of giving up on it.
            Bitmap bitmap = obtain(target.getContext().getApplicationContext(), url, cookie, key, true);
            if (bitmap == null) return;
            main.post(() -> {
                if (!key.equals(target.getTag())) return;
                target.setAlpha(0f);
                target.setImageBitmap(bitmap);
                target.animate().alpha(1f).setDuration(150L).start();
            });
        });
    }

    void prefetchPriority(Context context, List<Models.Channel> channels, String cookieHeader) {
        if (context == null || channels == null || channels.isEmpty()) return;
        Context app = context.getApplicationContext();
        String cookie = cookieHeader == null ? "" : cookieHeader.trim();
        // Only the first 120 channels are queued, each as its own task. With waitInFlight false, a
        // logo already being downloaded by another thread is skipped.
        int limit = Math.min(channels.size(), 120);
        for (int i = 0; i < limit; i++) {
            Models.Channel channel = channels.get(i);
            if (channel == null) continue;
            String url = normalizeUrl(channel.logo);
            if (url.isEmpty()) continue;
            String key = cacheKey(url);
            if (memory.get(key) != null || diskExists(app, key)) continue;
            priorityPool.execute(() -> obtain(app, url, cookie, key, false));
        }
    }

    void warmupAll(Context context, List<Models.Channel> channels, String cookieHeader) {
        if (context == null || channels == null || channels.isEmpty()) return;
        Context app = context.getApplicationContext();
        String cookie = cookieHeader == null ? "" : cookieHeader.trim();
        // Two tasks split the list by index parity: worker 0 takes 0, 2, 4 and so on, worker 1
        // takes 1, 3, 5 and so on. Each worker pauses 70 ms after every logo it actually tries to
        // fetch, and an interrupt ends that worker.
        for (int worker = 0; worker < 2; worker++) {
            int first = worker;
            backgroundPool.execute(() -> {
                for (int index = first; index < channels.size(); index += 2) {
                    Models.Channel channel = channels.get(index);
                    if (channel == null) continue;
                    String url = normalizeUrl(channel.logo);
                    if (url.isEmpty()) continue;
                    String key = cacheKey(url);
                    if (memory.get(key) != null || diskExists(app, key)) continue;
                    obtain(app, url, cookie, key, false);
                    try { Thread.sleep(70L); }
                    catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); return; }
                }
            });
        }
    }

    /**
     * Returns the bitmap from memory, disk or the network. It returns null when the download
     * fails, or when another thread holds the key and waitInFlight is false or the wait ends
     * without a result.
     */
    private Bitmap obtain(Context context, String url, String cookie, String key, boolean waitInFlight) {
        prepareDiskCache(context);
        Bitmap cached = memory.get(key);
        if (cached != null) return cached;
        cached = loadDisk(context, key);
        if (cached != null) {
            memory.put(key, cached);
            return cached;
        }
        // Another thread is already downloading this logo: optionally wait for its result.
        if (inFlight.putIfAbsent(key, Boolean.TRUE) != null) {
            if (!waitInFlight) return null;
            // Polls up to 45 times at 80 ms intervals, about 3.6 s in all, for the other thread's
            // result in memory or on disk. Polling stops early once the key leaves inFlight.
            for (int attempt = 0; attempt < 45; attempt++) {
                try { Thread.sleep(80L); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); return null; }
                cached = memory.get(key);
                if (cached != null) return cached;
                cached = loadDisk(context, key);
                if (cached != null) {
                    memory.put(key, cached);
                    return cached;
                }
                if (!inFlight.containsKey(key)) break;
            }
            // Tries to claim the download; if another thread still or again holds the key, it
            // gives up rather than download twice.
            if (inFlight.putIfAbsent(key, Boolean.TRUE) != null) return null;
        }
        try {
            Bitmap downloaded = download(url, cookie);
            if (downloaded == null) return null;
            memory.put(key, downloaded);
            saveDisk(context, key, downloaded);
            return downloaded;
        } finally {
            // Runs even when the download fails or throws, so waiting threads see the key released
            // instead of polling until the limit.
            inFlight.remove(key);
        }
    }

    /**
     * Returns null for any exception, for a status outside 200 to 399 and for data that does not
     * decode. The cookie is attached only for the portal's host, with or without www.
     */
    private Bitmap download(String url, String cookie) {
        HttpURLConnection connection = null;
        try {
            URL parsed = new URL(url);
            connection = (HttpURLConnection) parsed.openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(true);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 MyListPlayer-Mobile/0.3.22");
            connection.setRequestProperty("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8");
            connection.setRequestProperty("Connection", "keep-alive");
            String host = parsed.getHost() == null ? "" : parsed.getHost().toLowerCase(Locale.ROOT);
            if (!cookie.isEmpty() && (host.equals(PORTAL_HOST) || ("www." + host).equals(PORTAL_HOST))) {
                connection.setRequestProperty("Cookie", cookie);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 400) return null;
            try (InputStream input = connection.getInputStream()) {
                Bitmap decoded = BitmapFactory.decodeStream(input);
                if (decoded == null) return null;
                return shrink(decoded);
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Scales the longer side to 320 and keeps the aspect ratio: 800x600 gives scale 0.4 and
     * 320x240. The source is recycled once a separate bitmap exists, so callers must use only the
     * returned one.
     */
    private Bitmap shrink(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int max = Math.max(width, height);
        if (max <= 320 || width <= 0 || height <= 0) return source;
        float scale = 320f / max;
        int nextWidth = Math.max(1, Math.round(width * scale));
        int nextHeight = Math.max(1, Math.round(height * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, nextWidth, nextHeight, true);
        if (scaled != source && !source.isRecycled()) source.recycle();
        return scaled;
    }

    /**
     * Protocol-relative URLs get https and absolute http or https URLs pass through unchanged.
     * Root-relative paths are put under the portal's address; anything else, after leading ./
     * segments are dropped, goes under its /player/ path. Null or blank input gives an empty
     * string, which callers treat as having no logo.
     */
    private String normalizeUrl(String rawUrl) {
        if (rawUrl == null) return "";
        String url = rawUrl.trim();
        if (url.isEmpty()) return "";
        if (url.startsWith("//")) return "https:" + url;
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        if (url.startsWith("/")) return PORTAL + url;
        while (url.startsWith("./")) url = url.substring(2);
        return PORTAL + "/player/" + url;
    }

    /**
     * The hex digest serves both as the memory key and as the file name.
     */
    private String cacheKey(String url) {
        return sha256(url);
    }

    private File cacheDir(Context context) {
        return new File(context.getCacheDir(), "mylist_channel_logos_v3");
    }

    private File cacheFile(Context context, String key) {
        return new File(cacheDir(context), key + ".png");
    }

    private boolean diskExists(Context context, String key) {
        prepareDiskCache(context);
        File file = cacheFile(context, key);
        return file.isFile() && file.length() > 0L;
    }

    /**
     * A file that does not decode is deleted so it is not read again. A hit refreshes the file's
     * modification time, which prepareDiskCache uses as the recency order for eviction.
     */
    private Bitmap loadDisk(Context context, String key) {
        try {
            File file = cacheFile(context, key);
            if (!file.isFile() || file.length() <= 0L) return null;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap == null) file.delete();
            else file.setLastModified(System.currentTimeMillis());
            return bitmap;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Writes to a .tmp file and then renames it, so a partly written PNG is not left under the
     * final name. On failure the temp file is removed.
     */
    private void saveDisk(Context context, String key, Bitmap bitmap) {
        if (bitmap == null) return;
        prepareDiskCache(context);
        File file = cacheFile(context, key);
        File tmp = new File(file.getAbsolutePath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(tmp)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            output.flush();
            if (file.exists()) file.delete();
            if (!tmp.renameTo(file)) tmp.delete();
        } catch (Exception ignored) {
            tmp.delete();
        }
    }

    /**
     * Does its work only on the first call in the process. If the directory holds more than 90 MB,
     * files are deleted starting with the oldest modification time until the total is at most 65
     * MB; 100 MB of files means roughly 35 MB of the oldest are removed.
     */
    private void prepareDiskCache(Context context) {
        if (!cachePrepared.compareAndSet(false, true)) return;
        File dir = cacheDir(context);
        if (!dir.exists()) dir.mkdirs();
        try {
            File[] files = dir.listFiles();
            if (files == null || files.length == 0) return;
            long totalSize = 0;
            for (File file : files) totalSize += Math.max(0L, file.length());
            final long maxBytes = 90L * 1024L * 1024L;
            final long targetBytes = 65L * 1024L * 1024L;
            if (totalSize <= maxBytes) return;
            // Evict least recently used files first until the cache is below the target size.
            Arrays.sort(files, (first, second) -> Long.compare(first.lastModified(), second.lastModified()));
            for (File file : files) {
                if (totalSize <= targetBytes) break;
                long length = Math.max(0L, file.length());
                if (file.delete()) totalSize -= length;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Appends each byte as two lowercase hex digits, giving 64 characters. If SHA-256 is
     * unavailable, it falls back to the hex of the string's hash code, which is shorter and can
     * collide.
     */
    private String sha256(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte item : bytes) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return builder.toString();
        } catch (Exception ignored) {
            return Integer.toHexString(value.hashCode());
        }
    }
}

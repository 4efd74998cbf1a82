package at.mylist.player.mobile;

import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the stand-in server (stubs/server.py) once per JVM and points the app's address
 * settings at it; they are read when the app's classes load, so this runs before any activity.
 */
final class StandIn {
    private StandIn() {
    }

    static synchronized String start() throws Exception {
        String base = System.getProperty("mylist.stand-in");
        if (base != null) return base;
        Process server = new ProcessBuilder("python3", "stubs/server.py", "0").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        base = "http://127.0.0.1:" + line.substring("PORT ".length()).trim();
        System.setProperty("mylist.api", base + "/account");
        System.setProperty("mylist.builtin.m3u", base + "/data/smart.m3u");
        System.setProperty("mylist.videoteka.api", base + "/videoteka/app/api.php");
        System.setProperty("mylist.videoteka.watch", base + "/videoteka/app/watch.php?id=");
        System.setProperty("mylist.portal", base);
        System.setProperty("mylist.stand-in", base);
        return base;
    }

    /** An http address on this machine that answers with the text: a provider's playlist link. */
    static String serve(String text) throws IOException {
        return serve(text, new CountDownLatch(0));
    }

    /** The same, answering only once the gate is open: a server slow to answer. */
    static String serve(String text, CountDownLatch gate) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/playlist.m3u";
    }

    /** Starts the stand-in and MainActivity past the first run's language choice (Russian). */
    static MainActivity launch() throws Exception {
        start();
        LanguageManager.set(RuntimeEnvironment.getApplication(), LanguageManager.RU);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Writes News One's guide around now and makes it the app's EPG source: a show older than the
     * channel's 3 archive days, a finished one, the current one, the next. The file keeps one name,
     * so a source that an earlier test registered is this same guide. Returns now, to the minute,
     * in epoch seconds.
     */
    static long guideAroundNow() throws Exception {
        long now = System.currentTimeMillis() / 1000 / 60 * 60;
        long[] starts = {now - 5 * 86400, now - 3 * 3600, now - 3600, now + 3600};
        long[] stops = {now - 5 * 86400 + 3600, now - 3600, now + 3600, now + 7200};
        String[] titles = {"Old Show", "Earlier Show", "Now Show", "Later Show"};
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder xml = new StringBuilder("<tv>");
        for (int i = 0; i < titles.length; i++) {
            xml.append("<programme channel=\"news.one\" start=\"").append(format.format(starts[i] * 1000)).append("\" stop=\"")
                    .append(format.format(stops[i] * 1000)).append("\"><title>").append(titles[i]).append("</title></programme>");
        }
        Path file = Path.of("target", "guide-around-now.xml").toAbsolutePath();
        Files.writeString(file, xml.append("</tv>"));
        new EpgStore(RuntimeEnvironment.getApplication()).setUrls(List.of(file.toUri().toString()));
        return now;
    }

    /** Where the programme of this title stands in a guide list, once the list shows it. */
    static int programme(ListView guide, String title) throws InterruptedException {
        int[] at = {-1};
        await(() -> {
            ProgramAdapter programs = (ProgramAdapter) guide.getAdapter();
            for (int i = 0; programs != null && i < programs.getCount(); i++) if (title.equals(programs.getProgram(i).title)) at[0] = i;
            return at[0] >= 0;
        });
        return at[0];
    }

    /** The window of the dialog shown last. */
    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Types the values into the last dialog's fields, in order. */
    static void fill(String... values) {
        List<EditText> fields = views(dialog(), EditText.class);
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
    }

    /** Add playlist, M3U, then one of the chooser's ways. */
    static void chooseM3u(MainActivity activity, String way) {
        activity.findViewById(R.id.topAddPlaylist).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.connectionM3u).performClick();
        click(dialog(), way);
    }

    /** Adds an M3U playlist the chooser's way (by link or by token) from the form's values. */
    static void addM3u(MainActivity activity, String way, String... values) {
        chooseM3u(activity, way);
        fill(values);
        click(dialog(), "Добавить");
    }

    /** How many times the address (path and query) has been asked of the stand-in so far. */
    static int requests(String address) {
        try {
            JSONArray log = new JSONArray(new String(new URL(start() + "/request-log").openStream().readAllBytes(), StandardCharsets.UTF_8));
            int count = 0;
            for (int i = 0; i < log.length(); i++) if (log.getJSONObject(i).getString("address").equals(address)) count++;
            return count;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, as the app's background work posts back. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Moves the clock on in quarter seconds, as playback needs, until the condition holds. */
    static void advanceUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The views of a type under root, in layout order: the fields of the app's code-built forms. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** Taps the view under root that shows this text. */
    static void click(View root, String text) {
        for (TextView view : views(root, TextView.class)) {
            if (view.isClickable() && text.contentEquals(view.getText())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no view shows " + text);
    }
}

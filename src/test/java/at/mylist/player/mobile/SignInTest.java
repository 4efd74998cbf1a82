/*
 * Drives MainActivity's sign-in form under Robolectric and checks what the screen shows
 * afterwards. Each activity comes from StandIn.launch, which starts the local server once, sets
 * Russian and builds MainActivity through setup. Background work only reaches the views once the
 * main looper runs, so every check first waits through StandIn.await or advanceUntil. The guide
 * tests call StandIn.guideAroundNow before signing in, which writes a guide timed around the
 * current minute and registers it as the EPG source. Session data written by one activity is read
 * by the next start within a test, as the first test relies on.
 */
package at.mylist.player.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Each call builds a fresh MainActivity, so a test that calls it twice sees whatever the first
     * activity stored.
     */
    private static MainActivity start() throws Exception {
        return StandIn.launch();
    }

    private static String text(MainActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * The cast throws ClassCastException if the id is not a TextView, and the call throws
     * NullPointerException if the id is not under root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The tab is clicked first so the form for that sign-in method is active before the token is
     * typed. The wait ends as soon as the login button is enabled, and no result is checked here,
     * so callers assert on the overlay or on the status text.
     */
    private static MainActivity signIn(int tab, String token) throws Exception {
        MainActivity activity = start();
        activity.findViewById(tab).performClick();
        ((EditText) activity.findViewById(R.id.tokenInput)).setText(token);
        activity.findViewById(R.id.loginButton).performClick();
        StandIn.await(() -> activity.findViewById(R.id.loginButton).isEnabled());
        return activity;
    }

    @Test
    public void personalTokenSignsInAndTheNextStartRestoresTheSession() throws Exception {
        MainActivity activity = signIn(R.id.loginTokenTab, "demo-personal-token");
        // The login overlay going to GONE is the sign of success.
        StandIn.await(() -> activity.findViewById(R.id.loginOverlay).getVisibility() == View.GONE);
        assertEquals("Demo TV · 3 каналов", text(activity, R.id.topSubtitle));

        // No sign-in here: the overlay can only hide because the earlier activity's session is
        // restored.
        MainActivity next = start();
        StandIn.await(() -> next.findViewById(R.id.loginOverlay).getVisibility() == View.GONE);
        assertEquals("Demo TV · 3 каналов", text(next, R.id.topSubtitle));
    }

    @Test
    public void aChannelsGuideComesFromThePlaylistsXmltvBesideTheEpgSources() throws Exception {
        // Registered before signing in, so the guide source is set when the channels and their
        // guides load.
        StandIn.guideAroundNow();
        MainActivity activity = signIn(R.id.loginTokenTab, "demo-personal-token");
        ListView channels = activity.findViewById(R.id.channelList);
        // A long press on row 0 opens its guide; the row view is null and the id is 0, since the
        // listener is called directly.
        channels.getOnItemLongClickListener().onItemLongClick(channels, null, 0, 0);
        ListView guide = activity.findViewById(R.id.guideList);
        // Morning News is not among guideAroundNow's titles (Old, Earlier, Now, Later Show), so
        // finding it shows the playlist's own XMLTV is merged in.
        StandIn.programme(guide, "Morning News");
        int earlier = StandIn.programme(guide, "Earlier Show");
        int later = StandIn.programme(guide, "Later Show");
        // Earlier Show ran from now minus 3 hours to now minus 1 hour, inside the 3 archive days,
        // so it offers the archive; Later Show starts at now plus 1 hour.
        assertEquals("▶ АРХИВ", text(guide.getAdapter().getView(earlier, null, guide), R.id.programAction));
        assertEquals("ПОЗЖЕ", text(guide.getAdapter().getView(later, null, guide), R.id.programAction));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guidePage).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletTheGuideAlsoShowsBesideTheList() throws Exception {
        MainActivity activity = signIn(R.id.loginTokenTab, "demo-personal-token");
        ListView channels = activity.findViewById(R.id.channelList);
        channels.getOnItemLongClickListener().onItemLongClick(channels, null, 0, 0);
        ListView beside = activity.findViewById(R.id.tabletEpgList);
        StandIn.await(() -> beside.getAdapter().getCount() > 0);
        assertEquals("EPG · News One", text(activity, R.id.tabletEpgTitle));
    }

    @Test
    public void theRowsShowWhatIsOnNowAndNext() throws Exception {
        StandIn.guideAroundNow();
        ListView channels = signIn(R.id.loginTokenTab, "demo-personal-token").findViewById(R.id.channelList);
        // The all-channels category is chosen before rows are read, so row 0 is the first channel.
        StandIn.click(channels.getRootView().findViewById(R.id.categoryContainer), "Все каналы");
        // Now Show runs from now minus 1 hour to now plus 1 hour; the clock is moved on in 250 ms
        // steps until row 0 picks it up.
        StandIn.advanceUntil(() -> text(channels.getAdapter().getView(0, null, channels), R.id.channelNow).endsWith("  Now Show"));
        View row = channels.getAdapter().getView(0, null, channels);
        // Later Show starts at now plus 1 hour, and the regex only checks the HH:MM shape, since
        // the actual time depends on when the test runs.
        assertTrue(text(row, R.id.channelNext).matches("Далее \\d\\d:\\d\\d  Later Show"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.channelNext).getVisibility());
    }

    /** Signs in while the guide answers slowly: the first row's load waits for it while the other rows queue. */
    private static ListView signInWithASlowGuide(CountDownLatch gate) throws Exception {
        StandIn.guideAroundNow();
        // The guide just written is served again by an HttpServer that answers only once the gate
        // is counted down.
        String slowGuide = StandIn.serve(Files.readString(Path.of("target", "guide-around-now.xml")), gate);
        // Replaces the file source with the slow address, so every guide load blocks until the
        // gate opens.
        new EpgStore(RuntimeEnvironment.getApplication()).setUrls(List.of(slowGuide));
        ListView channels = signIn(R.id.loginTokenTab, "demo-personal-token").findViewById(R.id.channelList);
        StandIn.click(channels.getRootView().findViewById(R.id.categoryContainer), "Все каналы");
        // One second on the main looper lets row 0 start its load and the other rows queue behind
        // it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return channels;
    }

    /**
     * The guide has programmes only for news.one, so row 2 reaching the not-found text means its
     * queued load ran rather than stayed dropped.
     */
    private static void awaitTheLastRowLoaded(CountDownLatch gate, ListView channels) throws Exception {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Opening the gate only after another second of idling means the dropped loads happen
        // while the guide is still blocked.
        gate.countDown();
        StandIn.advanceUntil(() -> text(channels.getAdapter().getView(2, null, channels), R.id.channelNow).equals("Программа не найдена"));
    }

    @Test
    public void rowsWhoseQueuedLoadsANewerWindowDroppedLoadLater() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        ListView channels = signInWithASlowGuide(gate);
        // The list laid out again, as a scroll does, asks for its rows anew.
        channels.requestLayout();
        awaitTheLastRowLoaded(gate, channels);
    }

    @Test
    public void rowsWhoseQueuedLoadsAPauseDroppedLoadOnResume() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        ListView channels = signInWithASlowGuide(gate);
        // The list's context is the activity it was inflated in.
        MainActivity activity = (MainActivity) channels.getContext();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        awaitTheLastRowLoaded(gate, channels);
    }

    @Test
    public void dealerTokenSignsIn() throws Exception {
        MainActivity activity = signIn(R.id.loginRustvTab, "dealer-active");
        StandIn.await(() -> activity.findViewById(R.id.loginOverlay).getVisibility() == View.GONE);
        assertEquals("Demo dealer · 3 каналов", text(activity, R.id.topSubtitle));
    }

    @Test
    public void unknownTokenAndExpiredDealerTokenAreRefused() throws Exception {
        // Each signIn launches a new activity, so the second refusal does not see the first one's
        // status.
        assertEquals("Неверный токен.", text(signIn(R.id.loginTokenTab, "no-such-token"), R.id.loginStatus));
        assertEquals("Подписка закончилась.", text(signIn(R.id.loginRustvTab, "dealer-expired"), R.id.loginStatus));
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreShown() throws Exception {
        MainActivity activity = start();
        // No wait: an empty token is refused on the click itself, before any request.
        activity.findViewById(R.id.loginButton).performClick();
        assertEquals("Введите токен.", text(activity, R.id.loginStatus));

        // The account tab uses login and password fields instead of the token field.
        activity.findViewById(R.id.loginAccountTab).performClick();
        ((EditText) activity.findViewById(R.id.loginInput)).setText("nobody");
        ((EditText) activity.findViewById(R.id.passwordInput)).setText("wrong-password");
        activity.findViewById(R.id.loginButton).performClick();
        StandIn.await(() -> activity.findViewById(R.id.loginButton).isEnabled());
        assertEquals("Неверный логин или пароль.", text(activity, R.id.loginStatus));
    }
}

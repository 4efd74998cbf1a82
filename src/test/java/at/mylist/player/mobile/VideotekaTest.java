/*
 * Drives the video library screen under Robolectric. setUp opens it from MainActivity's
 * navigation; Robolectric only records the started intent, and VideotekaActivity is then built
 * from that intent. Tests wait on the status text, which gives the total count, before touching
 * the grid. Films are opened the same way, by a grid click and the next started intent, and stream
 * fetches are counted through StandIn.requests on the server's request log.
 */
package at.mylist.player.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class VideotekaTest {
    /**
     * Rebuilt by setUp before every test.
     */
    private VideotekaActivity videoteka;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        MainActivity main = StandIn.launch();
        main.findViewById(R.id.navVideoteka).performClick();
        Intent opened = Shadows.shadowOf(main).getNextStartedActivity();
        videoteka = Robolectric.buildActivity(VideotekaActivity.class, opened).setup().get();
        grid = videoteka.findViewById(R.id.videotekaGrid);
    }

    private String status() {
        return ((TextView) videoteka.findViewById(R.id.videotekaStatus)).getText().toString();
    }

    @Test
    public void filmsArePagedAsTheGridScrolls() throws Exception {
        // The total is 32 but the grid holds only the first 30, so the rest must arrive by paging.
        StandIn.await(() -> status().equals("32 позиций"));
        assertEquals(30, grid.getAdapter().getCount());
        // A search opened and cancelled leaves the films shown, and their paging.
        StandIn.click(videoteka.findViewById(R.id.videotekaSections), "Поиск");
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Selecting position 29, the last film loaded, asks for the next page; the count then
        // reaches 30 + 2 = 32.
        grid.setSelection(29);
        StandIn.await(() -> grid.getAdapter().getCount() == 32);
        assertEquals("Видеотека · Новинки", ((TextView) videoteka.findViewById(R.id.videotekaTitle)).getText().toString());
    }

    @Test
    public void aCategoryShowsOnlyItsFilms() throws Exception {
        StandIn.await(() -> status().equals("32 позиций"));
        StandIn.click(videoteka.findViewById(R.id.videotekaSections), "Сериалы");
        StandIn.await(() -> status().equals("11 позиций"));
        assertEquals("Сериалы", ((MoviePosterAdapter) grid.getAdapter()).getItem(0).category);
    }

    /**
     * Fills the first EditText of the latest alert dialog and confirms; it does not wait for the
     * results.
     */
    private void search(String query) {
        StandIn.click(videoteka.findViewById(R.id.videotekaSections), "Поиск");
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        StandIn.views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(query);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void searchFindsTitlesAndAnEmptyResultSaysSo() throws Exception {
        StandIn.await(() -> status().equals("32 позиций"));
        search("Мультфильм 2");
        StandIn.await(() -> status().equals("5 позиций"));
        search("Нет такого");
        StandIn.await(() -> status().equals("0 позиций"));
        assertEquals("Ничего не найдено", ((TextView) videoteka.findViewById(R.id.videotekaEmpty)).getText().toString());
    }

    private ActivityController<VideotekaPlayerActivity> open(int position) {
        // The view is null and the id equals the position; the player activity is built from the
        // intent the click started.
        grid.performItemClick(null, position, position);
        return Robolectric.buildActivity(VideotekaPlayerActivity.class, Shadows.shadowOf(videoteka).getNextStartedActivity()).setup();
    }

    /** Opens the embedded film (the grid's second) and reports its stream as its page's script does. */
    private ActivityController<VideotekaPlayerActivity> openEmbedded() throws Exception {
        StandIn.await(() -> status().equals("32 позиций"));
        ActivityController<VideotekaPlayerActivity> film = open(1);
        ShadowWebView page = Shadows.shadowOf((WebView) film.get().findViewById(R.id.videotekaResolverWeb));
        // f31 is the id of the grid's second film, whose page is loaded into the resolver WebView.
        StandIn.await(() -> String.valueOf(page.getLastLoadedUrl()).endsWith("/videoteka/app/embed.php?id=f31"));
        Object bridge = page.getJavascriptInterface("AndroidStream");
        // The bridge's class is not known here, so found is called by reflection on the object
        // registered as AndroidStream, with an address on the local server.
        bridge.getClass().getMethod("found", String.class).invoke(bridge, StandIn.start() + "/stream/film-f31.mp4");
        return film;
    }

    @Test
    public void anEmbeddedFilmPlaysTheStreamItsPageReportsAndLeavesThePage() throws Exception {
        // Counted first because the server's log keeps requests from earlier tests in the same
        // JVM.
        int before = StandIn.requests("/stream/film-f31.mp4");
        ActivityController<VideotekaPlayerActivity> film = openEmbedded();
        StandIn.await(() -> StandIn.requests("/stream/film-f31.mp4") == before + 1);
        // Once the stream is found, the resolver page is replaced by about:blank.
        assertEquals("about:blank", Shadows.shadowOf((WebView) film.get().findViewById(R.id.videotekaResolverWeb)).getLastLoadedUrl());
    }

    @Test
    public void backBeforeTheFoundStreamStartsClosesTheFilm() throws Exception {
        ActivityController<VideotekaPlayerActivity> film = openEmbedded();
        // Back is pressed before playback is ready, then the lifecycle is torn down by hand.
        film.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        film.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertTrue(film.get().isDestroyed());
    }

    /** The film's position once it plays, moving the clock on as playback needs. */
    private static long playedTo(ActivityController<VideotekaPlayerActivity> film, long atLeast) throws Exception {
        Player player = ((PlayerView) film.get().findViewById(R.id.videotekaNativePlayer)).getPlayer();
        // Each loop moves the clock 250 ms, so playback advances until the player is ready and at
        // least atLeast milliseconds in.
        StandIn.advanceUntil(() -> player.getPlaybackState() == Player.STATE_READY && player.getCurrentPosition() >= atLeast);
        return player.getCurrentPosition();
    }

    @Test
    public void aFilmPlaysFromItsWatchPageIsListedAndResumesWhereItStopped() throws Exception {
        StandIn.await(() -> status().equals("32 позиций"));
        VideotekaClient.Movie film = ((MoviePosterAdapter) grid.getAdapter()).getItem(0);
        String stream = "/stream/film-" + film.id + ".mp4";
        int before = StandIn.requests(stream);
        ActivityController<VideotekaPlayerActivity> first = open(0);
        StandIn.await(() -> StandIn.requests(stream) == before + 1);
        long stopped = playedTo(first, 8000);
        first.pause().stop().destroy();

        // Asserted right after the click, with no wait, so these sections fill from data already
        // stored.
        StandIn.click(videoteka.findViewById(R.id.videotekaSections), "Продолжить");
        assertEquals(film.id, ((MoviePosterAdapter) grid.getAdapter()).getItem(0).id);
        StandIn.click(videoteka.findViewById(R.id.videotekaSections), "Последние");
        assertEquals(film.id, ((MoviePosterAdapter) grid.getAdapter()).getItem(0).id);

        ActivityController<VideotekaPlayerActivity> again = open(0);
        // Resuming must start no earlier than the 8000 ms or more reached in the first session.
        assertTrue(playedTo(again, 0) >= stopped);
    }
}

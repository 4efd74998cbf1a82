/*
 * Plays channels end to end against the StandIn server. signIn signs in by token and waits for
 * three channels, a row tap starts PlayerActivity, and player() builds that activity from the
 * intent the shadow recorded. Tests check which stream addresses were fetched through
 * StandIn.requests, reading a count before acting and expecting that count plus one, so earlier
 * fetches of the same address do not matter. The last two tests also count calls to
 * ShadowMediaPlayer's media-info provider to see whether the platform player was used after the
 * 10-second watchdog.
 */
package at.mylist.player.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Guide time base from StandIn.guideAroundNow, in seconds, matching the utc and lutc query
     * values derived from it.
     */
    private long now;
    private MainActivity activity;

    private ListView signIn() throws Exception {
        activity = StandIn.launch();
        activity.findViewById(R.id.loginTokenTab).performClick();
        ((EditText) activity.findViewById(R.id.tokenInput)).setText("demo-personal-token");
        activity.findViewById(R.id.loginButton).performClick();
        ListView channels = activity.findViewById(R.id.channelList);
        // Both the adapter and its three rows must be present, so a position tap right after lands
        // on a loaded row.
        StandIn.await(() -> channels.getAdapter() != null && channels.getAdapter().getCount() == 3);
        return channels;
    }

    /** The player that the last tap started. */
    private PlayerActivity player() {
        // getNextStartedActivity takes the intent off the shadow's queue, so each tap that starts
        // a player is followed by exactly one call here.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
    }

    private PlayerActivity play(int channel) throws Exception {
        // The channel position also serves as the row id for performItemClick.
        signIn().performItemClick(null, channel, channel);
        return player();
    }

    private static void awaitRequest(String address, int count) throws Exception {
        // Compares for equality, so the wait ends only at exactly that many requests.
        StandIn.await(() -> StandIn.requests(address) == count);
    }

    private static String text(PlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void aTappedChannelPlaysTheAddressTheServerResolvesAndBackCloses() throws Exception {
        int before = StandIn.requests("/stream/sport.m3u8");
        PlayerActivity player = play(1);
        // Position 1 is the sport channel, so the tap must add exactly one fetch of its stream
        // address.
        awaitRequest("/stream/sport.m3u8", before + 1);
        player.findViewById(R.id.playerBack).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void anArchiveProgrammePickedInTheGuidePlaysFromItsStartToItsStop() throws Exception {
        now = StandIn.guideAroundNow();
        ListView channels = signIn();
        // Long-pressing the first channel opens its guide in the main activity's guide list.
        channels.getOnItemLongClickListener().onItemLongClick(channels, null, 0, 0);
        ListView guide = activity.findViewById(R.id.guideList);
        int earlier = StandIn.programme(guide, "Earlier Show");
        guide.performItemClick(null, earlier, earlier);
        player();
        // A past programme plays as archive with utc as its start and lutc as its stop: with base
        // now, utc is now - 10800 and lutc is now - 3600, three hours ago to one hour ago.
        awaitRequest("/stream/news.m3u8?utc=" + (now - 3 * 3600) + "&lutc=" + (now - 3600), 1);
    }

    @Test
    public void theChannelListSwitchesChannel() throws Exception {
        int before = StandIn.requests("/stream/kids.m3u8");
        PlayerActivity player = play(0);
        player.findViewById(R.id.playerChannels).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogChannelsList)).performItemClick(null, 2, 2);
        awaitRequest("/stream/kids.m3u8", before + 1);
        assertEquals("Kids Three", text(player, R.id.playerChannel));
    }

    @Test
    public void theCurrentProgrammeShowsOnceTheStreamPlaysAndTheGuideInTheEpgDialog() throws Exception {
        now = StandIn.guideAroundNow();
        PlayerActivity player = play(0);
        // The programme line must end with the current programme's title once the stream plays.
        StandIn.advanceUntil(() -> text(player, R.id.playerProgram).endsWith(" · Now Show"));
        player.findViewById(R.id.playerGuide).performClick();
        // The test's guide and the playlist's own (url-tvg) three programmes.
        assertEquals(7, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogEpgList)).getAdapter().getCount());
        // The status line must count those seven programmes and name three archive days.
        assertEquals("7 передач · архив 3 дн. · прошлые передачи открывают архив",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogEpgStatus)).getText().toString());
    }

    @Test
    public void inTheEpgDialogOnlyFinishedProgrammesWithinTheArchiveDaysPlayAsArchive() throws Exception {
        now = StandIn.guideAroundNow();
        PlayerActivity player = play(0);
        player.findViewById(R.id.playerGuide).performClick();
        ListView programmes = ShadowDialog.getLatestDialog().findViewById(R.id.dialogEpgList);
        // Three picks cover the archive rules. A programme older than the archive days and one not
        // yet started each only raise a toast; the finished one within the days fetches the same
        // archive window as the guide test.
        int old = StandIn.programme(programmes, "Old Show");
        programmes.performItemClick(null, old, old);
        assertEquals("Передача вне доступного архива.", ShadowToast.getTextOfLatestToast());
        int later = StandIn.programme(programmes, "Later Show");
        programmes.performItemClick(null, later, later);
        assertEquals("Передача ещё не началась.", ShadowToast.getTextOfLatestToast());
        int earlier = StandIn.programme(programmes, "Earlier Show");
        programmes.performItemClick(null, earlier, earlier);
        awaitRequest("/stream/news.m3u8?utc=" + (now - 3 * 3600) + "&lutc=" + (now - 3600), 1);
    }

    @Test
    public void vlcTakesOverALiveStreamThatShowsNoFrameIn10Seconds() throws Exception {
        List<Object> platform = new ArrayList<>();
        // The provider records every source the platform MediaPlayer is asked about, so an empty
        // list means the platform player was never used.
        ShadowMediaPlayer.setMediaInfoProvider(source -> { platform.add(source); return null; });
        int before = StandIn.requests("/stream/news.m3u8");
        play(0);
        awaitRequest("/stream/news.m3u8", before + 1);
        // After 10 seconds the same address must be fetched a second time, and a further 15
        // seconds must still leave the platform player unused.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        awaitRequest("/stream/news.m3u8", before + 2);
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(0, platform.size());
    }

    @Test
    public void whenVlcFailsTooThePlatformPlayerIsTriedLast() throws Exception {
        List<Object> platform = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> { platform.add(source); return null; });
        // A nanoTime path gives an address no other test fetched; StandIn.serve hosts a
        // one-channel playlist pointing at that path on the StandIn base address.
        String address = "/off-air/" + System.nanoTime() + ".ts";
        String playlist = StandIn.serve("#EXTM3U\n#EXTINF:-1,Off Air\n" + StandIn.start() + address + "\n");
        activity = StandIn.launch();
        // Guest mode, so the added playlist supplies the only channel.
        activity.findViewById(R.id.loginGuest).performClick();
        StandIn.addM3u(activity, "По ссылке", "Off", playlist);
        ListView channels = activity.findViewById(R.id.channelList);
        StandIn.await(() -> channels.getAdapter() != null && channels.getAdapter().getCount() == 1);
        channels.performItemClick(null, 0, 0);
        player();
        // ExoPlayer retries the address, then gives up and the app says so, before its 10 s watchdog.
        StandIn.advanceUntil(() -> "Не удалось воспроизвести канал".equals(ShadowToast.getTextOfLatestToast()));
        // Snapshots the fetch count and toast count after the first failure, while the platform
        // player is still unused.
        int exoPlayer = StandIn.requests(address);
        int toasts = ShadowToast.shownToastCount();
        assertEquals(0, platform.size());
        // After the 10-second watchdog the address is fetched once more, then the platform player
        // is asked once, and exactly one more toast repeats the failure message.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        awaitRequest(address, exoPlayer + 1);
        StandIn.await(() -> platform.size() == 1);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Не удалось воспроизвести канал", ShadowToast.getTextOfLatestToast());
    }
}

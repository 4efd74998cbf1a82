/*
 * Exercises adding and browsing playlists as a guest. setUp launches the activity and taps guest
 * mode; addHome adds the served M3U by link and waits for the subtitle to report three channels.
 * Tests then filter, sort, star or open channels and read the ChannelAdapter's rows. Category
 * chips are found by label inside categoryContainer, and the all-channels chip is picked before
 * any count across every channel. The last tests add an Xtream account and check what
 * ProviderStore saved.
 */
package at.mylist.player.mobile;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = StandIn.launch();
        activity.findViewById(R.id.loginGuest).performClick();
    }

    private void addHome() throws Exception {
        StandIn.addM3u(activity, "По ссылке", "Home", System.getProperty("mylist.stand-in") + "/data/playlist.m3u");
        TextView subtitle = activity.findViewById(R.id.topSubtitle);
        // The subtitle pairs the playlist label with its channel count, so it reports both the
        // name and a complete load.
        StandIn.await(() -> subtitle.getText().toString().equals("Home · 3 каналов"));
    }

    private ListView channels() {
        return activity.findViewById(R.id.channelList);
    }

    private String firstChannel() {
        return ((ChannelAdapter) channels().getAdapter()).getChannel(0).name;
    }

    @Test
    public void m3uLinkAddedAsGuestShowsItsChannels() throws Exception {
        addHome();
        // The account just added becomes the active one, so looking up activeId gives its label.
        assertEquals("Home", new ProviderStore(activity).get(new ProviderStore(activity).activeId()).label);
    }

    @Test
    public void m3uIsReadAndItsFaultsSkipped() throws Exception {
        // The served playlist declares a guide address in its header, has one entry with no
        // address line, and has a kept entry whose catchup-days is not a number.
        StandIn.addM3u(activity, "По ссылке", "Faults", StandIn.serve("#EXTM3U url-tvg=\"http://guide.example/epg.xml\"\n"
                + "#EXTINF:-1,No Address\n#EXTINF:-1 tvg-id=\"kept\" catchup-days=\"many\",Kept\nhttp://tv.example/kept.ts\n"));
        TextView subtitle = activity.findViewById(R.id.topSubtitle);
        // One channel counts, so the entry without an address is skipped.
        StandIn.await(() -> subtitle.getText().toString().equals("Faults · 1 каналов"));
        StandIn.click(activity.findViewById(R.id.categoryContainer), "Все каналы");
        Models.Channel kept = ((ChannelAdapter) channels().getAdapter()).getChannel(0);
        assertEquals("Kept", kept.name);
        // A non-numeric catchup-days gives zero archive days, and the header's url-tvg becomes the
        // channel's guide source.
        assertEquals(0, kept.recDays);
        assertEquals("http://guide.example/epg.xml", kept.epgSource);
    }

    @Test
    public void aCategoryFiltersTheList() throws Exception {
        addHome();
        // The sport category holds one of the three channels.
        StandIn.click(activity.findViewById(R.id.categoryContainer), "Спорт");
        assertEquals(1, channels().getAdapter().getCount());
        assertEquals("Sport Two", firstChannel());
    }

    @Test
    public void searchFiltersTheList() throws Exception {
        addHome();
        StandIn.click(activity.findViewById(R.id.categoryContainer), "Все каналы");
        ((EditText) activity.findViewById(R.id.catalogSearch)).setText("kids");
        assertEquals(1, channels().getAdapter().getCount());
        assertEquals("Kids Three", firstChannel());
    }

    @Test
    public void sortDialogOrdersTheList() throws Exception {
        addHome();
        StandIn.click(activity.findViewById(R.id.categoryContainer), "Все каналы");
        activity.findViewById(R.id.cabinetSort).performClick();
        Dialog sort = ShadowDialog.getLatestDialog();
        // Descending order puts Sport Two first among the three channels.
        sort.findViewById(R.id.sortDescending).performClick();
        sort.findViewById(R.id.sortSave).performClick();
        assertEquals("Sport Two", firstChannel());
    }

    @Test
    public void aStarredChannelIsListedUnderFavourites() throws Exception {
        addHome();
        StandIn.click(activity.findViewById(R.id.categoryContainer), "Все каналы");
        // Stars row 1 through the favourite button on a freshly built row view; the favourites tab
        // then lists that channel alone.
        channels().getAdapter().getView(1, null, channels()).findViewById(R.id.channelFavorite).performClick();
        activity.findViewById(R.id.navFavorite).performClick();
        assertEquals(1, channels().getAdapter().getCount());
        assertEquals("Sport Two", firstChannel());
    }

    @Test
    public void aWatchedChannelIsListedUnderRecent() throws Exception {
        addHome();
        StandIn.click(activity.findViewById(R.id.categoryContainer), "Все каналы");
        // Opening row 2 records it as watched, so the recent tab lists that channel alone.
        channels().performItemClick(null, 2, 2);
        activity.findViewById(R.id.navRecent).performClick();
        assertEquals(1, channels().getAdapter().getCount());
        assertEquals("Kids Three", firstChannel());
    }

    @Test
    public void epgSourcesAreAddedAndCleared() {
        String guide = System.getProperty("mylist.stand-in") + "/data/guide.xml";
        activity.findViewById(R.id.guideSettings).performClick();
        Dialog sources = ShadowDialog.getLatestDialog();
        ((EditText) sources.findViewById(R.id.epgSource1)).setText(guide);
        sources.findViewById(R.id.epgSourcesSave).performClick();
        // Saving puts the address first in EpgStore's list; clearing leaves an empty string as the
        // first entry rather than removing it.
        assertEquals(guide, new EpgStore(activity).getUrls().get(0));

        activity.findViewById(R.id.guideSettings).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.epgSourcesClear).performClick();
        assertEquals("", new EpgStore(activity).getUrls().get(0));
    }

    /**
     * Opens the add-playlist dialog, switches to Xtream, fills name, server address, user and
     * password, then connects through the button found by its label.
     */
    private void xtream(String password) {
        activity.findViewById(R.id.topAddPlaylist).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.connectionXtream).performClick();
        StandIn.fill("My Xtream", System.getProperty("mylist.stand-in") + "/xtream", "demo", password);
        StandIn.click(StandIn.dialog(), "Подключить");
    }

    @Test
    public void xtreamAccountIsAddedAndAWrongPasswordRefused() throws Exception {
        xtream("wrong");
        TextView status = activity.findViewById(R.id.cabinetStatusText);
        // A refused password sets the status message and saves no account; the right password then
        // saves exactly one account, of type XTREAM.
        StandIn.await(() -> status.getText().toString().equals("Xtream: неверный логин, пароль или аккаунт не активен."));
        assertEquals(0, new ProviderStore(activity).all().size());

        xtream("demo-pass");
        StandIn.await(() -> new ProviderStore(activity).all().size() == 1);
        assertEquals("XTREAM", new ProviderStore(activity).all().get(0).type);
    }

    @Test
    public void switchingToAnotherAccountLoadsItsChannels() throws Exception {
        xtream("demo-pass");
        StandIn.await(() -> new ProviderStore(activity).all().size() == 1);
        addHome();
        ListView list = activity.findViewById(R.id.cabinetList);
        CabinetAdapter cabinet = (CabinetAdapter) list.getAdapter();
        // The cabinet must list both accounts, and the loop finds the Xtream entry's position by
        // label because the test does not fix the order.
        StandIn.await(() -> cabinet.getCount() >= 2);
        int xtream = 0;
        while (!"My Xtream".equals(cabinet.getPlaylist(xtream).label)) xtream++;
        list.performItemClick(null, xtream, xtream);
        TextView subtitle = activity.findViewById(R.id.topSubtitle);
        // Picking that entry loads its account, and the subtitle shows its two channels.
        StandIn.await(() -> subtitle.getText().toString().equals("My Xtream · 2 каналов"));
    }
}

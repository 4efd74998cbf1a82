package at.mylist.player.mobile;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        LanguageManager.set(RuntimeEnvironment.getApplication(), LanguageManager.RU);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.loginGuest).performClick();
    }

    @Test
    public void m3uLinkAddedAsGuestShowsItsChannels() throws Exception {
        activity.findViewById(R.id.topAddPlaylist).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.connectionM3u).performClick();
        StandIn.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "По ссылке");
        List<EditText> fields = StandIn.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("Home");
        fields.get(1).setText(System.getProperty("mylist.stand-in") + "/data/playlist.m3u");
        StandIn.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Добавить");
        TextView subtitle = activity.findViewById(R.id.topSubtitle);
        StandIn.await(() -> subtitle.getText().toString().equals("Home · 3 каналов"));
        assertEquals("Home", new ProviderStore(activity).get(new ProviderStore(activity).activeId()).label);
    }

    private void xtream(String password) {
        activity.findViewById(R.id.topAddPlaylist).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.connectionXtream).performClick();
        List<EditText> fields = StandIn.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("My Xtream");
        fields.get(1).setText(System.getProperty("mylist.stand-in") + "/xtream");
        fields.get(2).setText("demo");
        fields.get(3).setText(password);
        StandIn.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Подключить");
    }

    @Test
    public void xtreamAccountIsAddedAndAWrongPasswordRefused() throws Exception {
        xtream("wrong");
        TextView status = activity.findViewById(R.id.cabinetStatusText);
        StandIn.await(() -> status.getText().toString().equals("Неверный логин или пароль Xtream."));
        assertEquals(0, new ProviderStore(activity).all().size());

        xtream("demo-pass");
        StandIn.await(() -> new ProviderStore(activity).all().size() == 1);
        assertEquals("XTREAM", new ProviderStore(activity).all().get(0).type);
    }
}

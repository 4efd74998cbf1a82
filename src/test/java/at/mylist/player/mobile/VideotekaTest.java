package at.mylist.player.mobile;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VideotekaTest {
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
        StandIn.await(() -> status().equals("32 позиций"));
        assertEquals(30, grid.getAdapter().getCount());
        grid.setSelection(29);
        StandIn.await(() -> grid.getAdapter().getCount() == 32);
    }

    @Test
    public void aCategoryShowsOnlyItsFilms() throws Exception {
        StandIn.await(() -> status().equals("32 позиций"));
        StandIn.click(videoteka.findViewById(R.id.videotekaSections), "Сериалы");
        StandIn.await(() -> status().equals("11 позиций"));
        assertEquals("Сериалы", ((MoviePosterAdapter) grid.getAdapter()).getItem(0).category);
    }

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
}

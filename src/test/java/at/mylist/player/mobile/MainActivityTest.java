/*
 * Checks language handling in MainActivity. On first run a language dialog appears while the
 * sign-in overlay stays hidden; a choice saved there or from the cabinet takes effect when the
 * activity is recreated, and labels then appear in that language. Each test starts StandIn first
 * and builds MainActivity through an ActivityController whose setup runs it to the resumed state.
 */
package at.mylist.player.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    @Test
    public void firstRunAsksForTheLanguageThenShowsSignIn() {
        // Launched with the package's launcher intent, the first run must show the language dialog
        // and keep the sign-in overlay hidden.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("at.mylist.player.mobile");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        Dialog language = ShadowDialog.getLatestDialog();
        assertTrue(language.isShowing());
        assertEquals(View.GONE, controller.get().findViewById(R.id.loginOverlay).getVisibility());

        language.findViewById(R.id.languageDe).performClick();
        language.findViewById(R.id.languageSave).performClick();
        // The saved language is applied only by recreate; idling the looper lets the new instance
        // run its posted work before the checks.
        controller.recreate();
        ShadowLooper.idleMainLooper();

        assertFalse(language.isShowing());
        assertEquals("de", LanguageManager.get(controller.get()));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.loginOverlay).getVisibility());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.tokenSection).getVisibility());
    }

    @Test
    public void languageChangedInTheCabinetChangesTheText() {
        // Starts from Russian stored through LanguageManager, then picks Turkish in the dialog
        // opened from the cabinet.
        LanguageManager.set(RuntimeEnvironment.getApplication(), LanguageManager.RU);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.cabinetLanguage).performClick();
        Dialog language = ShadowDialog.getLatestDialog();
        language.findViewById(R.id.languageTr).performClick();
        language.findViewById(R.id.languageSave).performClick();
        controller.recreate();
        ShadowLooper.idleMainLooper();

        // Pressing sign-in with the token field empty sets the status prompt, here expected in
        // Turkish.
        controller.get().findViewById(R.id.loginButton).performClick();
        assertEquals("Token girin.", ((TextView) controller.get().findViewById(R.id.loginStatus)).getText().toString());
    }

    @Test
    public void germanSignInShowsTheGermanLabels() {
        LanguageManager.set(RuntimeEnvironment.getApplication(), LanguageManager.DE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Anmelden", ((TextView) activity.findViewById(R.id.loginButton)).getText().toString());
        assertEquals("Händler", ((TextView) activity.findViewById(R.id.loginRustvTab)).getText().toString());
        assertEquals("Konto", ((TextView) activity.findViewById(R.id.navCabinet)).getText().toString());
        // A ChannelAdapter built with null collaborators is enough to render one row; the
        // channel's last constructor argument, 3, appears as the archive days in the row's content
        // description.
        ChannelAdapter rows = new ChannelAdapter(activity, null, null, null);
        rows.submit(List.of(new Models.Channel("news", "News One", "", "", 3)), "");
        assertEquals("EPG und Archiv öffnen für 3 Tage", rows.getView(0, null, null).findViewById(R.id.channelArchive).getContentDescription().toString());
    }
}

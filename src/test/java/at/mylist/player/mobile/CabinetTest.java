/*
 * Drives MainActivity's account cabinet under Robolectric. Each test gets a freshly launched
 * activity from StandIn.launch and a login made unique by a System.nanoTime suffix. Most tests
 * first register through the login overlay, so the cabinet list holds at least one playlist.
 * Helpers read the CabinetAdapter labels, open a playlist's action dialog by calling the
 * long-click listener directly, and log out and sign back in. Tests click views and dialog
 * buttons, idle the main looper after dialog clicks, and use StandIn.await for asynchronous
 * results before asserting.
 */
package at.mylist.player.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CabinetTest {
    /**
     * Used for both registration and the later sign-in; only the credentials test switches to a
     * password of its own.
     */
    private static final String PASSWORD = "secret-password";
    /**
     * Set anew for every test from the nanosecond clock, so each registration uses a login no
     * earlier test has taken.
     */
    private String login;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        login = "user" + System.nanoTime();
        activity = StandIn.launch();
    }

    /**
     * Opens registration from the overlay and fills the name, the login and the password twice. It
     * then clicks the dialog button found by its label and returns only after the cabinet lists a
     * playlist, which this helper treats as the end of sign-in.
     */
    private void register() throws Exception {
        activity.findViewById(R.id.loginRegister).performClick();
        StandIn.fill("Tester", login, PASSWORD, PASSWORD);
        StandIn.click(StandIn.dialog(), "Регистрация");
        StandIn.await(() -> !playlists().isEmpty());
    }

    /**
     * Logging out asks for confirmation first; idling the main looper runs whatever the positive
     * click posted, so the overlay is visible by the time it is checked.
     */
    private void logOutAndSignIn(String name, String password) throws Exception {
        activity.findViewById(R.id.cabinetLogout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginOverlay).getVisibility());
        // Switches to the login-and-password tab before filling the two fields; the wait below
        // ends when the overlay hides, that is, when sign-in succeeded.
        activity.findViewById(R.id.loginAccountTab).performClick();
        ((EditText) activity.findViewById(R.id.loginInput)).setText(name);
        ((EditText) activity.findViewById(R.id.passwordInput)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        StandIn.await(() -> activity.findViewById(R.id.loginOverlay).getVisibility() == View.GONE);
    }

    /**
     * Labels come out in adapter order, so indexOf on this list gives the adapter position that
     * playlistActions and playlistIdOf use; the cast assumes a CabinetAdapter on the list.
     */
    private List<String> playlists() {
        CabinetAdapter adapter = (CabinetAdapter) ((ListView) activity.findViewById(R.id.cabinetList)).getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) labels.add(adapter.getPlaylist(i).label);
        return labels;
    }

    private void addByLink(String label) throws Exception {
        StandIn.addM3u(activity, "По ссылке", label, System.getProperty("mylist.stand-in") + "/data/playlist.m3u");
        StandIn.await(() -> playlists().contains(label));
    }

    private void playlistActions(String label) {
        ListView list = activity.findViewById(R.id.cabinetList);
        // Passes a null view and the label's position; a label not in the list gives indexOf -1.
        list.getOnItemLongClickListener().onItemLongClick(list, null, playlists().indexOf(label), 0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void registeredUserLogsOutAndSignsInWithLoginAndPassword() throws Exception {
        register();
        logOutAndSignIn(login, PASSWORD);
    }

    @Test
    public void aCabinetLoadThatEndsAfterLogoutIsDropped() throws Exception {
        register();
        // Refresh is clicked while the logout confirmation is still open, so a cabinet load is
        // running when the logout is confirmed.
        activity.findViewById(R.id.cabinetLogout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.cabinetRefresh).performClick();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A sign-in that fails queues behind the load on the same worker, so its answer comes after the load's.
        activity.findViewById(R.id.loginTokenTab).performClick();
        ((EditText) activity.findViewById(R.id.tokenInput)).setText("no-such-token");
        activity.findViewById(R.id.loginButton).performClick();
        // The login button enables again once the failed token sign-in is answered; that answer
        // follows the load's, so the empty list shows the load's result was not applied after
        // logout.
        StandIn.await(() -> activity.findViewById(R.id.loginButton).isEnabled());
        assertTrue(playlists().isEmpty());
    }

    @Test
    public void checkUpdateOffersTheServersNewerVersion() throws Exception {
        // Waits for the alert shown at launch, dismisses it and keeps a reference to it, so the
        // next wait can tell the update dialog apart by identity.
        StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog atStart = ShadowAlertDialog.getLatestAlertDialog();
        atStart.dismiss();
        activity.findViewById(R.id.cabinetCheckUpdate).performClick();
        StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != atStart);
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        // The message must offer version 1.1 in its Russian wording.
        assertTrue(message.getText().toString().contains("Доступна: 1.1"));
    }

    @Test
    public void guestModeSkipsSignIn() {
        // Guest mode is checked right after the click with no wait: the overlay must already be
        // gone and the subtitle must show the guest note.
        activity.findViewById(R.id.loginGuest).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.loginOverlay).getVisibility());
        assertEquals(activity.getString(R.string.login_guest_note), text(R.id.topSubtitle));
    }

    @Test
    public void playlistAddedByLinkIsListedAndOpens() throws Exception {
        register();
        addByLink("Second");
        playlistActions("Second");
        // Activating from the action dialog puts the label and its three-channel count into the
        // top subtitle, the same count ProviderTest expects for this playlist.
        ShadowDialog.getLatestDialog().findViewById(R.id.playlistDialogActivate).performClick();
        StandIn.await(() -> text(R.id.topSubtitle).equals("Second · 3 каналов"));
    }

    @Test
    public void playlistAddedByTokenIsListed() throws Exception {
        register();
        // The token option is chosen by its label, and the token goes where the link address
        // would.
        StandIn.addM3u(activity, "По токену MyList", "By token", "dealer-active");
        StandIn.await(() -> playlists().contains("By token"));
    }

    @Test
    public void playlistUploadedFromAFileIsListed() throws Exception {
        register();
        // Copied into target on every run; REPLACE_EXISTING keeps a file left by an earlier run
        // from failing the copy.
        java.io.File file = new java.io.File("target/upload.m3u");
        java.nio.file.Files.copy(java.nio.file.Paths.get("stubs/data/playlist.m3u"), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        StandIn.chooseM3u(activity, "Загрузить файл");
        StandIn.fill("From file");
        StandIn.click(StandIn.dialog(), "Выбрать файл");
        // Choosing a file starts a picker for a result; the test takes that intent and answers it
        // with RESULT_OK and the copied file's Uri.
        Intent picker = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        StandIn.await(() -> playlists().contains("From file"));
    }

    @Test
    public void builtInPlaylistIsDisabledAndItsChannelsLeave() throws Exception {
        register();
        // After registration the subtitle must report two channels; the test then opens the action
        // dialog of position 0, the entry it treats as the built-in playlist.
        StandIn.await(() -> text(R.id.topSubtitle).endsWith("· 2 каналов"));
        playlistActions(playlists().get(0));
        // For this entry the rename action must leave BuiltInPlaylist reporting disabled and the
        // channel list empty.
        ShadowDialog.getLatestDialog().findViewById(R.id.playlistDialogRename).performClick();
        assertFalse(BuiltInPlaylist.isEnabled(activity));
        assertEquals(0, ((ListView) activity.findViewById(R.id.channelList)).getAdapter().getCount());
    }

    @Test
    public void playlistIsPinnedRenamedAndRemoved() throws Exception {
        register();
        addByLink("Kept");
        playlistActions("Kept");
        ShadowDialog.getLatestDialog().findViewById(R.id.playlistDialogPin).performClick();
        // The pin is looked up in PlaylistPinStore by the playlist's id read from the adapter, not
        // by its label.
        assertTrue(new PlaylistPinStore(activity).isPinned(playlistIdOf("Kept")));

        playlistActions("Kept");
        ShadowDialog.getLatestDialog().findViewById(R.id.playlistDialogRename).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        // The first EditText under the rename alert's decor view takes the new label.
        StandIn.views(rename.getWindow().getDecorView(), EditText.class).get(0).setText("Renamed");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        StandIn.await(() -> playlists().contains("Renamed"));

        playlistActions("Renamed");
        ShadowDialog.getLatestDialog().findViewById(R.id.playlistDialogDelete).performClick();
        // Deleting asks for confirmation; the entry leaves the list only after the positive click
        // and the looper idle.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        StandIn.await(() -> !playlists().contains("Renamed"));
    }

    private String playlistIdOf(String label) {
        ListView list = activity.findViewById(R.id.cabinetList);
        // Uses the same label-to-position lookup as playlistActions; the playlist id comes from
        // that adapter entry.
        return ((CabinetAdapter) list.getAdapter()).getPlaylist(playlists().indexOf(label)).id;
    }

    @Test
    public void personalTokenIsShownAndCopied() throws Exception {
        // Signs in by token without registering; the overlay hiding marks success.
        activity.findViewById(R.id.loginTokenTab).performClick();
        ((EditText) activity.findViewById(R.id.tokenInput)).setText("demo-personal-token");
        activity.findViewById(R.id.loginButton).performClick();
        StandIn.await(() -> activity.findViewById(R.id.loginOverlay).getVisibility() == View.GONE);

        activity.findViewById(R.id.navCabinet).performClick();
        // The quick-account shortcut must show both the cabinet page and its account panel.
        activity.findViewById(R.id.cabinetQuickAccount).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cabinetPage).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cabinetAccountPanel).getVisibility());
        activity.findViewById(R.id.cabinetTokenReveal).performClick();
        // Revealing shows the token in upper case, and copying must put that same upper-case text
        // in the clipboard's primary clip.
        assertEquals("DEMO-PERSONAL-TOKEN", text(R.id.cabinetTokenState));
        activity.findViewById(R.id.cabinetCopyToken).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("DEMO-PERSONAL-TOKEN", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void changedCredentialsSignIn() throws Exception {
        register();
        // Changes both credentials in the dialog and waits for the status line to name the new
        // login. It then proves both new values work by logging out and signing in with them.
        activity.findViewById(R.id.cabinetCredentials).performClick();
        Dialog credentials = ShadowDialog.getLatestDialog();
        ((EditText) credentials.findViewById(R.id.credentialsLogin)).setText(login + "-new");
        ((EditText) credentials.findViewById(R.id.credentialsPassword)).setText("another-password");
        credentials.findViewById(R.id.credentialsSave).performClick();
        StandIn.await(() -> text(R.id.cabinetStatusText).endsWith("Вход по логину настроен: " + login + "-new"));

        logOutAndSignIn(login + "-new", "another-password");
    }
}

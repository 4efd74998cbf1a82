/*
 * Runs a phone player screen with a TV page, a cabinet page, a playlists page and a login overlay,
 * and keeps the channel list in step with the account's active playlist. Store and network work
 * (removing playlists, cabinet changes, fetching status and channels) runs on the single-thread io
 * executor, and every result is posted back through the main-looper handler so that views and
 * channel lists are only touched on the UI thread. The cookie is shared by both sides: background
 * tasks read it and main-thread code replaces it. Helpers also build dark form dialogs, read
 * picked files with a size cap and turn raw network errors into readable messages.
 */
package at.mylist.player.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public final class MainActivity extends LocalizedActivity {
    /**
     * Lets store or API work that may throw be handed to cabinetMutation, where any exception ends
     * up in the cabinet status text.
     */
    private interface ThrowingAction { void run() throws Exception; }

    private final ApiClient api = new ApiClient();
    /**
     * A single thread, so cabinet changes and playlist removals run one at a time, in the order
     * they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * The cast holds because newFixedThreadPool returns a ThreadPoolExecutor, which exposes queue
     * and pool controls that the plain ExecutorService interface lacks.
     */
    private final ThreadPoolExecutor epgGuideIo = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    private final ThreadPoolExecutor epgNowIo = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    private final ExecutorService xtreamEpgIo = Executors.newSingleThreadExecutor();
    /**
     * Every UI update coming from background work is posted through this handler onto the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private SessionStore session;
    private ProviderStore providerStore;
    private PlaylistPinStore playlistPinStore;

    /**
     * An empty cookie means logged out; in that state cabinet status is built locally instead of
     * being fetched.
     */
    private String cookie = "";
    private String playlistLabel = "";
    private String lastTvGroup = "Все";

    private View loginOverlay;
    private LinearLayout tvPage;
    private LinearLayout cabinetPage;
    private LinearLayout cabinetHome;
    private ProgramAdapter programAdapter;
    private ChannelAdapter channelAdapter;
    private View categoryBar;
    private LinearLayout categoryContainer;
    private TextView topSubtitle;
    private EditText passwordInput;
    private TextView loginStatus;
    private TextView liveBadge;

    private TextView cabinetStatusText;
    private CabinetAdapter cabinetAdapter;
    private LinearLayout playlistsPage;
    /**
     * Last status consulted by removePlaylistAndSync to tell whether a server playlist is the
     * current one; cleared on logout.
     */
    private Models.CabinetStatus cabinetStatus;
    /**
     * Cleared on logout and whenever server playlist state is applied, always after the EPG warmup
     * has been stopped.
     */
    private ProviderStore.Account activeXtreamAccount;
    private UpdateManager updateManager;

    /**
     * The built-in playlist stops here with a toast; any other playlist gets a dialog whose
     * positive button calls removePlaylistAndSync.
     */
    private void confirmRemovePlaylist(Models.CabinetPlaylist playlist) {
        if (BuiltInPlaylist.matches(playlist)) {
            Toast.makeText(this, I18n.tr("Встроенный MyList Smart нельзя удалить. Его можно только отключить."), Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(I18n.tr("Удалить плейлист?"))
                .setMessage(playlist.label)
                .setPositiveButton(I18n.tr("Удалить"), (d, w) -> removePlaylistAndSync(playlist))
                .setNegativeButton(I18n.tr("Отмена"), null)
                .show();
    }

    private void removePlaylistAndSync(Models.CabinetPlaylist playlist) {
        if (playlist == null) return;
        // Whether the playlist is active is worked out on the main thread before the task starts,
        // because the task later clears the active id. A local playlist is active when its id
        // equals the store's active id; a server playlist is active when it is flagged current or
        // matches currentId of the last status.
        boolean wasActiveLocal = playlist.local && playlist.id.equals(providerStore.activeId());
        boolean wasActiveServer = !playlist.local && (
                playlist.current || cabinetStatus != null && playlist.id.equals(cabinetStatus.currentId)
        );
        boolean wasActive = wasActiveLocal || wasActiveServer;
        // Captured now, so that once the async work finishes the user lands back on the page they
        // were on.
        boolean stayOnPlaylistsPage = playlistsPage != null && playlistsPage.getVisibility() == View.VISIBLE;
        cabinetStatusText.setText(I18n.tr("Сохранение…"));
        io.execute(() -> {
            try {
                if (playlist.local) providerStore.remove(playlist.id);
                else api.removePlaylist(cookie, playlist.id);
                // The pin is cleared for local and server playlists alike, so a removed id does
                // not stay pinned.
                if (playlistPinStore != null) playlistPinStore.setPinned(playlist.id, false);
                // Without a cookie there is no server to ask, so a default status is built with
                // the same arguments cabinetMutation uses.
                Models.CabinetStatus status = cookie.isEmpty()
                        ? new Models.CabinetStatus(true, 20, "", false, "", "", false, new ArrayList<>())
                        : api.cabinetStatus(cookie);
                Models.AuthResult result = null;
                String channelsError = "";
                // A replacement channel list is needed only when the removed playlist was active;
                // otherwise result stays null and the main thread skips the apply step.
                if (wasActive) {
                    boolean hasReplacement = !(status.currentId == null || status.currentId.trim().isEmpty());
                    // The replacement counts as built-in only when the built-in playlist is
                    // disabled and the label matches it. For example, currentId "7" with an
                    // ordinary label loads channels, while a blank currentId or a hidden built-in
                    // label gives an empty result.
                    boolean replacementIsBuiltIn = !BuiltInPlaylist.isEnabled(this)
                            && BuiltInPlaylist.matchesLabel(status.currentLabel);
                    if (hasReplacement && !replacementIsBuiltIn) {
                        try { result = api.loadChannels(cookie); }
                        catch (Exception channelsFailure) {
                            result = new Models.AuthResult(cookie, status.currentLabel != null ? status.currentLabel : "", new ArrayList<>());
                            channelsError = cleanError(channelsFailure);
                        }
                    } else result = new Models.AuthResult(cookie, "", new ArrayList<>());
                }
                Models.CabinetStatus finalStatus = status;
                Models.AuthResult finalResult = result;
                String finalChannelsError = channelsError;
                main.post(() -> {
                    if (wasActive) {
                        // The local active id is cleared even when a server playlist was removed,
                        // so the server's state decides the channel list.
                        providerStore.setActive("");
                        applyServerPlaylistStateSilently(finalResult);
                    }
                    renderCabinet(finalStatus);
                    if (stayOnPlaylistsPage) openCabinetPlaylistsPage();
                    else showPage(2);
                    if (!finalChannelsError.isEmpty())
                        Toast.makeText(this, I18n.tr("Новый активный плейлист пока не загрузился: ") + finalChannelsError, Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) {
                // A failure in the removal or the status fetch changes no state on the main
                // thread; only the cleaned message is shown.
                main.post(() -> cabinetStatusText.setText(cleanError(e)));
            }
        });
    }

    /**
     * Replaces all channel, group and program state from an auth result without asking the user; a
     * null result means an empty list under the current cookie, and a null cookie in the result
     * keeps the existing one.
     */
    private void applyServerPlaylistStateSilently(Models.AuthResult result) {
        if (result == null) result = new Models.AuthResult(cookie, "", new ArrayList<>());
        cookie = result.cookie == null ? cookie : result.cookie;
        session.saveSession(cookie);
        refreshCabinetIdentityInfo();
        stopXtreamEpgWarmup();
        activeXtreamAccount = null;
        playlistLabel = result.label == null ? "" : result.label;
        allChannels.clear();
        // When the built-in playlist is disabled but the label matches it, its channels are
        // dropped and the label is blanked, so the header reads as not connected.
        boolean hideBuiltInIntegration = !BuiltInPlaylist.isEnabled(this)
                && BuiltInPlaylist.matchesLabel(playlistLabel);
        if (!hideBuiltInIntegration && result.channels != null) allChannels.addAll(result.channels);
        if (hideBuiltInIntegration) playlistLabel = "";
        visibleChannels.clear();
        selectedGroup = "Все";
        lastTvGroup = "Все";
        // The first channel is selected, or null if there are none, and the channel whose guide
        // was loaded is forgotten.
        selectedChannel = allChannels.isEmpty() ? null : allChannels.get(0);
        epgForChannelId = "";
        resetNowPrograms();
        programAdapter.submit(new ArrayList<>(), 0);
        channelAdapter.submit(new ArrayList<>(), cookie);
        buildCategories();
        // For example, label "Home" with 120 channels shows "Home · " followed by the translated
        // channel count.
        topSubtitle.setText(playlistLabel.isEmpty() ? I18n.tr("Не подключено") : playlistLabel + " · " + I18n.dynamic(allChannels.size() + " каналов"));
        liveBadge.setVisibility(allChannels.isEmpty() ? View.GONE : View.VISIBLE);
        loginOverlay.setVisibility(View.GONE);
        // EPG source registration starts last, once the new channel list is in place.
        registerEpgSourcesAsync();
    }

    /**
     * Runs the action on io, then fetches the status (or builds the local default) and renders it,
     * so the render always reflects the change; if either step throws, only the error text is
     * shown.
     */
    private void cabinetMutation(ThrowingAction action) {
        cabinetStatusText.setText(I18n.tr("Сохранение…"));
        io.execute(() -> {
            try {
                action.run();
                Models.CabinetStatus status = cookie.isEmpty()
                        ? new Models.CabinetStatus(true, 20, "", false, "", "", false, new ArrayList<>())
                        : api.cabinetStatus(cookie);
                main.post(() -> renderCabinet(status));
            } catch (Exception e) {
                main.post(() -> cabinetStatusText.setText(cleanError(e)));
            }
        });
    }


    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle(I18n.tr("Выйти из MyList Player?"))
                .setPositiveButton(I18n.tr("Выйти"), (d, w) -> logout())
                .setNegativeButton(I18n.tr("Отмена"), null)
                .show();
    }

    /**
     * Stops the EPG warmup before dropping the account, then clears the session, lists, adapters
     * and page state and shows the login overlay; unlike the apply path it leaves the provider
     * store's active id alone.
     */
    private void logout() {
        stopXtreamEpgWarmup();
        activeXtreamAccount = null;
        session.clear();
        refreshCabinetIdentityInfo();
        cookie = "";
        playlistLabel = "";
        allChannels.clear();
        visibleChannels.clear();
        resetNowPrograms();
        categoryContainer.removeAllViews();
        channelAdapter.submit(new ArrayList<>(), "");
        programAdapter.submit(new ArrayList<>(), 0);
        cabinetAdapter.submit(new ArrayList<>());
        if (playlistsPage != null) playlistsPage.setVisibility(View.GONE);
        selectedChannel = null;
        cabinetStatus = null;
        topSubtitle.setText(I18n.tr("Не подключено"));
        liveBadge.setVisibility(View.GONE);
        passwordInput.setText(I18n.tr(""));
        loginStatus.setText(I18n.tr(""));
        loginOverlay.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: the TV page with its category bar hidden returns to
        // TV home, an open playlists page closes, and a cabinet subsection returns to section 0;
        // only then is the default behaviour used.
        if (tvPage.getVisibility() == View.VISIBLE && categoryBar.getVisibility() != View.VISIBLE) { showTvHome(); return; }
        if (playlistsPage != null && playlistsPage.getVisibility() == View.VISIBLE) { closeCabinetPlaylistsPage(); return; }
        if (cabinetPage != null && cabinetPage.getVisibility() == View.VISIBLE && cabinetHome != null && cabinetHome.getVisibility() != View.VISIBLE) { showCabinetSection(0); return; }
        super.onBackPressed();
    }

    /**
     * A vertical container with 18dp side padding and 6dp top padding for dialog fields.
     */
    private LinearLayout dialogForm() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(18);
        l.setPadding(pad, dp(6), pad, 0);
        return l;
    }

    /**
     * Тёмный диалог с заголовком и формой полей; корневой контейнер помечен тегом "form".
     */
    private Dialog darkFormDialog(String title, LinearLayout form) {
        Dialog dialog = new Dialog(this);
        // Must be requested before setContentView, as Android requires for window features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(this);
        // The tag lets showDarkForm find this container again and append its buttons.
        root.setTag("form");
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(22);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundResource(R.drawable.bg_playlist_dialog);

        TextView heading = new TextView(this);
        heading.setText(title);
        heading.setTextSize(23f);
        heading.setTextColor(Color.WHITE);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setPadding(0, 0, 0, dp(18));
        root.addView(heading);

        if (form != null) {
            form.setPadding(0, 0, 0, dp(8));
            root.addView(form);
        }

        // The root sits in a ScrollView so that tall forms can still scroll when the keyboard
        // resizes the window (see the soft input mode below).
        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(false);
        scroller.addView(root);
        dialog.setContentView(scroller);

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded dialog drawable show without a
            // default frame behind it.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return dialog;
    }

    /**
     * Appends a full-width (-1 is MATCH_PARENT), 56dp-tall button with a 10dp top margin; primary
     * buttons use black text on the primary drawable.
     */
    private void darkAction(LinearLayout root, String text, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(17f);
        button.setTextColor(primary ? Color.BLACK : Color.WHITE);
        button.setBackgroundResource(primary ? R.drawable.bg_playlist_dialog_primary : R.drawable.bg_playlist_dialog_secondary);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(56));
        params.topMargin = dp(10);
        root.addView(button, params);
        button.setOnClickListener(view -> action.run());
    }

    private void showDarkForm(String title, LinearLayout form, String actionText, Runnable action) {
        Dialog dialog = darkFormDialog(title, form);
        // The lookup relies on the "form" tag set in darkFormDialog.
        LinearLayout root = dialog.getWindow().getDecorView().findViewWithTag("form");
        // The dialog is dismissed before the action runs, so the action is free to open another
        // dialog.
        darkAction(root, actionText, true, () -> { dialog.dismiss(); action.run(); });
        darkAction(root, I18n.tr("Отмена"), false, dialog::dismiss);
        showPlaylistDialog(dialog);
    }

    /**
     * A single-line field of the given input type, 54dp tall with an 8dp bottom margin, styled for
     * the dark dialogs.
     */
    private EditText dialogInput(String hint, int inputType) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setInputType(inputType);
        e.setTextColor(Color.WHITE);
        e.setHintTextColor(getColor(R.color.muted));
        e.setTextSize(16f);
        e.setPadding(dp(14), dp(8), dp(14), dp(8));
        e.setBackgroundResource(R.drawable.bg_playlist_dialog_input);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(54));
        p.bottomMargin = dp(8);
        e.setLayoutParams(p);
        return e;
    }

    /**
     * Falls back to the default name when the query throws, returns no row, lacks the column or
     * yields a blank name; exceptions are swallowed.
     */
    private String displayName(Uri uri) {
        String name = "playlist.m3u8";
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (i >= 0) name = c.getString(i);
            }
        } catch (Exception ignored) {}
        return name == null || name.trim().isEmpty() ? "playlist.m3u8" : name;
    }

    /**
     * Reads in 8 KB chunks and keeps a running total, throwing as soon as it passes the limit.
     * With a limit of 10000, the first chunk of 8192 is written, and the second brings the total
     * to 16384 and throws before it is written. A null stream also throws, and both streams are
     * closed by try-with-resources.
     */
    private byte[] readFile(Uri uri, int limit) throws Exception {
        try (InputStream is = getContentResolver().openInputStream(uri); ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            if (is == null) throw new Exception(I18n.tr("Не удалось открыть файл."));
            byte[] b = new byte[8192];
            int n, t = 0;
            while ((n = is.read(b)) > 0) {
                t += n;
                if (t > limit) throw new Exception(I18n.tr("Файл больше 25 MB."));
                os.write(b, 0, n);
            }
            return os.toByteArray();
        }
    }

    /**
     * A null error gives a fixed message; otherwise the message is mapped by
     * friendlyConnectionError and then passed through I18n.dynamic.
     */
    private String cleanError(Exception error) {
        String message = error == null ? "Ошибка." : error.getMessage();
        return I18n.dynamic(friendlyConnectionError(message));
    }

    /**
     * The message is lowercased with Locale.ROOT so matching does not depend on the device locale.
     * Checks run in order (host lookup, dropped connection, timeout, refused) and the first match
     * wins. For example, "connect timed out" gives the timeout text; an unmatched message is
     * returned trimmed, and an empty one gives a generic text.
     */
    private String friendlyConnectionError(String raw) {
        String source = raw == null ? "" : raw.trim();
        String value = source.toLowerCase(Locale.ROOT);
        if (value.contains("unable to resolve host") ||
                value.contains("unknownhost") ||
                value.contains("no address associated with hostname")) {
            return I18n.tr("Сервер не найден. Проверьте адрес и подключение к интернету.");
        }
        if (value.contains("software caused connection abort") ||
                value.contains("connection reset") ||
                value.contains("broken pipe")) {
            return I18n.tr("Соединение с сервером было прервано. Проверьте интернет и доступность сервера.");
        }
        if (value.contains("connect timed out") ||
                value.contains("connection timed out") ||
                value.contains("timeout")) {
            return I18n.tr("Сервер не ответил вовремя. Проверьте его адрес и доступность.");
        }
        if (value.contains("failed to connect") || value.contains("connection refused")) {
            return I18n.tr("Не удалось подключиться. Сервер недоступен или указан неверный порт.");
        }
        return source.isEmpty() ? I18n.tr("Не удалось выполнить подключение.") : source;
    }

    /**
     * Rounds to the nearest pixel: at a density of 2.75, dp(18) is 49.5, which rounds to 50.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Removes the pending main-thread callbacks and stops all four executors with shutdownNow,
     * which interrupts running tasks and drops queued ones.
     */
    @Override protected void onDestroy() {
        if (updateManager != null) updateManager.destroy();
        super.onDestroy(); main.removeCallbacks(nowPrefetchRunnable);
        main.removeCallbacks(epgProgressTick);
        epgNowIo.shutdownNow(); epgGuideIo.shutdownNow(); xtreamEpgIo.shutdownNow(); io.shutdownNow();
    }

    /**
     * Cleared and refilled together with the visible list whenever the playlist state changes or
     * the user logs out.
     */
    private final List<Models.Channel> allChannels = new ArrayList<>();
    private final List<Models.Channel> visibleChannels = new ArrayList<>();
    private Models.Channel selectedChannel;

    private String selectedGroup = "Все";
    /**
     * An empty value means no channel's guide is currently loaded.
     */
    private String epgForChannelId = "";

    /**
     * Kept in a field so that onDestroy can remove this same instance from the handler.
     */
    private final Runnable nowPrefetchRunnable = () -> prefetchVisiblePrograms(pendingNowFirst, pendingNowCount);
}

/*
 * Renders the cabinet status and its saved playlists, switches between the cabinet summary and the
 * full playlist list, and drives adding a playlist through chooser dialogs. Incoming status goes
 * through mergeProviderAccounts in renderCabinet, is stored in cabinetStatus, and is then read by
 * the capacity check and the chooser guards. A quick add requested before any cabinet is loaded
 * sets pendingQuickAdd and starts loadCabinet; the next successful renderCabinet clears the flag
 * and opens the chooser. Xtream connection work runs on the io executor and posts its results back
 * through the main handler.
 */
package at.mylist.player.mobile;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends LocalizedActivity {
    private final ProviderClient providerClient = new ProviderClient();
    /**
     * Single thread, so network tasks run one at a time in the order they were submitted, off the
     * UI thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Background tasks post through this handler so that view updates happen on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private SessionStore session;

    private ProviderStore providerStore;

    private View topSettings;

    private View topAddPlaylist;

    /**
     * When non-empty, this list's size replaces server channel counts and fills in the summary
     * meta text.
     */
    private final List<Models.Channel> allChannels = new ArrayList<>();

    private LinearLayout cabinetPage;

    private LinearLayout playlistsPage;

    private TextView cabinetPlaylistsCount;

    private TextView cabinetPlaylistsSubtitle;

    private TextView cabinetCurrentPlaylistName;

    private TextView cabinetCurrentPlaylistMeta;

    private TextView cabinetCurrentPlaylistActive;

    private Button cabinetAllPlaylists;

    /**
     * Both cabinet views set index 2, the same index passed to showPage for the cabinet.
     */
    private int currentPage = 0;

    /**
     * Set when a quick add must wait for the cabinet to load; only a render of a created cabinet
     * clears it.
     */
    private boolean pendingQuickAdd = false;

    /**
     * Last status rendered, after merging. Null until the first render.
     */
    private Models.CabinetStatus cabinetStatus;

    private ListView cabinetList;

    private TextView cabinetStatusText;

    private CabinetAdapter cabinetAdapter;

    /**
     * The token option in the M3U chooser is offered only when this is non-empty.
     */
    private String cookie = "";

    /**
     * Third fallback for the current playlist title in the summary card.
     */
    private String playlistLabel = "";

    /**
     * Builds a new status whose playlists have trimmed, upper-cased tokens and token-based details
     * filled in; a null status or null playlist list is returned unchanged.
     */
    private Models.CabinetStatus decorateTokenPlaylists(Models.CabinetStatus status, String fallbackToken, Models.TokenInfo tokenInfo) {
        if (status == null || status.playlists == null) return status;
        String fallback = fallbackToken == null ? "" : fallbackToken.trim().toUpperCase(Locale.ROOT);
        List<Models.CabinetPlaylist> updated = new ArrayList<>();
        for (Models.CabinetPlaylist playlist : status.playlists) {
            // Null entries are dropped, so the rebuilt list can be shorter than the input.
            if (playlist == null) continue;
            String sourceToken = playlist.sourceToken == null ? "" : playlist.sourceToken.trim().toUpperCase(Locale.ROOT);
            String managedBy = playlist.managedBy;
            String subscriptionStart = playlist.subscriptionStart;
            String subscriptionEnd = playlist.subscriptionEnd;
            // The current playlist without its own token is attributed to the fallback token
            if (sourceToken.isEmpty() && playlist.current && !fallback.isEmpty() && !BuiltInPlaylist.matches(playlist)) {
                sourceToken = fallback;
            }
            // Token match ignores case, so stored "ABC" matches tokenInfo "abc". managedBy is
            // always taken from tokenInfo, but empty subscription dates keep the playlist's own
            // values.
            if (tokenInfo != null && !sourceToken.isEmpty() && sourceToken.equalsIgnoreCase(tokenInfo.token)) {
                managedBy = tokenInfo.managedBy;
                if (!tokenInfo.subscriptionStart.isEmpty()) subscriptionStart = tokenInfo.subscriptionStart;
                if (!tokenInfo.subscriptionEnd.isEmpty()) subscriptionEnd = tokenInfo.subscriptionEnd;
            }
            int channelsCount = playlist.channelsCount;
            String serverCurrentId = status.currentId == null ? "" : status.currentId.trim();
            // With no provider account active, the current playlist (by its flag or by server
            // currentId) shows the locally loaded count; e.g. server 0 and 350 loaded gives 350.
            // An empty local list never overrides the count.
            if (providerStore.activeId().isEmpty() && (playlist.current || (!serverCurrentId.isEmpty() && serverCurrentId.equals(playlist.id))) && !allChannels.isEmpty()) {
                channelsCount = allChannels.size();
            }
            updated.add(new Models.CabinetPlaylist(playlist.id, playlist.label, playlist.url, channelsCount, playlist.current, playlist.type, playlist.local, playlist.addedAt, sourceToken, managedBy, subscriptionStart, subscriptionEnd));
        }
        // All status fields except the playlists are copied unchanged.
        return new Models.CabinetStatus(status.created, status.limit, status.login, status.hasPassword, status.currentId, status.currentLabel, status.currentSaved, updated);
    }

    /**
     * An uncreated cabinet shows the "0 of limit" empty state, clears the list and disables the
     * all-playlists button. It returns early, so a pending quick add stays pending.
     */
    private void renderCabinet(Models.CabinetStatus incomingStatus) {
        // The merged result is dereferenced right away, so it must not be null.
        Models.CabinetStatus status = mergeProviderAccounts(incomingStatus);
        cabinetStatus = status;
        if (!status.created) {
            cabinetStatusText.setText(I18n.tr("Кабинет пока недоступен. Нажмите «Обновить данные кабинета»."));
            cabinetAdapter.submit(new ArrayList<>());
            if (cabinetPlaylistsCount != null) cabinetPlaylistsCount.setText(I18n.dynamic("0 из " + status.limit));
            if (cabinetCurrentPlaylistName != null) cabinetCurrentPlaylistName.setText(I18n.tr("Плейлистов пока нет"));
            if (cabinetCurrentPlaylistMeta != null) cabinetCurrentPlaylistMeta.setText(I18n.tr("Добавьте первый плейлист"));
            if (cabinetCurrentPlaylistActive != null) cabinetCurrentPlaylistActive.setVisibility(View.GONE);
            if (cabinetPlaylistsSubtitle != null) cabinetPlaylistsSubtitle.setText(I18n.dynamic("0 из " + status.limit + " · список пуст"));
            if (cabinetAllPlaylists != null) cabinetAllPlaylists.setEnabled(false);
            return;
        }
        String line2 = status.hasPassword ? I18n.dynamic("Вход по логину настроен: ") + status.login : I18n.tr("Логин и пароль пока не настроены");
        cabinetStatusText.setText(I18n.dynamic("Плейлистов: " + status.playlists.size() + " из " + status.limit) + "\n" + line2);
        cabinetAdapter.submit(status.playlists);
        // Register button and hint are hidden only in "account" mode; quick logout shows in any
        // mode except "guest".
        findViewById(R.id.cabinetRegister).setVisibility("account".equals(session.authMode()) ? View.GONE : View.VISIBLE);
        findViewById(R.id.cabinetRegisterHint).setVisibility("account".equals(session.authMode()) ? View.GONE : View.VISIBLE);
        findViewById(R.id.cabinetLogoutQuick).setVisibility(!"guest".equals(session.authMode()) ? View.VISIBLE : View.GONE);
        renderCabinetPlaylistSummary(status);
        // The deferred chooser opens here, after cabinetStatus is set, so the chooser's guard
        // passes. The flag is cleared first so a later render does not reopen it.
        if (pendingQuickAdd) {
            pendingQuickAdd = false;
            showAddPlaylistChooser();
        }
    }

    /**
     * Works with a null status: count and limit become 0 and the all-playlists button is disabled.
     */
    private void renderCabinetPlaylistSummary(Models.CabinetStatus status) {
        int savedCount = status == null || status.playlists == null ? 0 : status.playlists.size();
        int limit = status == null ? 0 : status.limit;
        if (cabinetPlaylistsCount != null) cabinetPlaylistsCount.setText(I18n.dynamic(savedCount + " из " + limit));
        if (cabinetPlaylistsSubtitle != null) cabinetPlaylistsSubtitle.setText(I18n.dynamic(savedCount + " из " + limit));
        if (cabinetAllPlaylists != null) cabinetAllPlaylists.setEnabled(status != null && status.created);

        // The first playlist flagged current wins; later flagged ones are ignored.
        Models.CabinetPlaylist current = null;
        if (status != null && status.playlists != null) {
            Iterator<Models.CabinetPlaylist> iterator = status.playlists.iterator();
            while (iterator.hasNext()) {
                Models.CabinetPlaylist playlist = iterator.next();
                if (playlist != null && playlist.current) {
                    current = playlist;
                    break;
                }
            }
        }

        // Title falls back from the server label to the current playlist's label, then to
        // playlistLabel, then to a placeholder; whitespace-only counts as empty at each step.
        String currentTitle = status == null ? "" : status.currentLabel;
        if ((currentTitle == null || currentTitle.trim().isEmpty()) && current != null) currentTitle = current.label;
        // A null playlistLabel leaves the blank title in place, so the placeholder step takes
        // over.
        if (currentTitle == null || currentTitle.trim().isEmpty()) currentTitle = playlistLabel == null ? currentTitle : playlistLabel;
        if (currentTitle == null || currentTitle.trim().isEmpty()) currentTitle = I18n.tr(savedCount > 0 ? "Выберите плейлист" : "Плейлистов пока нет");
        if (cabinetCurrentPlaylistName != null) cabinetCurrentPlaylistName.setText(currentTitle);
        if (cabinetCurrentPlaylistActive != null) cabinetCurrentPlaylistActive.setVisibility(current != null ? View.VISIBLE : View.GONE);

        String currentMeta;
        // The meta text prefers the current playlist's stored count, then the size of the open
        // local channel list, then a hint that depends on whether anything is saved.
        if (current != null) currentMeta = I18n.dynamic(current.channelsCount + " каналов · сейчас активен");
        else if (!allChannels.isEmpty()) currentMeta = I18n.dynamic(allChannels.size() + " каналов · сейчас открыт");
        else currentMeta = I18n.tr(savedCount > 0 ? "Откройте список, чтобы выбрать плейлист" : "Добавьте первый плейлист");
        if (cabinetCurrentPlaylistMeta != null) cabinetCurrentPlaylistMeta.setText(currentMeta);
    }

    /**
     * Does nothing if either page view is missing. It hides the top actions while the list is open
     * and scrolls the list back to its top.
     */
    private void openCabinetPlaylistsPage() {
        if (playlistsPage == null || cabinetPage == null) return;
        cabinetPage.setVisibility(View.GONE);
        playlistsPage.setVisibility(View.VISIBLE);
        if (topAddPlaylist != null) topAddPlaylist.setVisibility(View.GONE);
        if (topSettings != null) topSettings.setVisibility(View.GONE);
        currentPage = 2;
        updateBottomNavigation();
        if (cabinetList != null) cabinetList.setSelection(0);
    }

    /**
     * Reverses openCabinetPlaylistsPage and also reapplies the unified chrome before refreshing
     * the navigation.
     */
    private void closeCabinetPlaylistsPage() {
        if (playlistsPage == null || cabinetPage == null) return;
        playlistsPage.setVisibility(View.GONE);
        cabinetPage.setVisibility(View.VISIBLE);
        if (topAddPlaylist != null) topAddPlaylist.setVisibility(View.VISIBLE);
        if (topSettings != null) topSettings.setVisibility(View.VISIBLE);
        currentPage = 2;
        applyUnifiedChrome(true);
        updateBottomNavigation();
    }

    /**
     * The cap of 20 is fixed here and does not use status.limit: 19 saved returns true, 20 shows a
     * toast and returns false. A null status counts as 0.
     */
    private boolean ensurePlaylistCapacity() {
        int currentCount = cabinetStatus == null || cabinetStatus.playlists == null ? 0 : cabinetStatus.playlists.size();
        if (currentCount < 20) return true;
        Toast.makeText(this, I18n.tr("Достигнут лимит: максимум 20 плейлистов."), Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Without a created cabinet, switches to the cabinet page and loads it; renderCabinet then
     * opens the chooser.
     */
    private void openQuickAddPlaylist() {
        if (cabinetStatus == null || !cabinetStatus.created) {
            // The chooser opens once the cabinet has been loaded
            pendingQuickAdd = true;
            showPage(2);
            loadCabinet();
            return;
        }
        pendingQuickAdd = false;
        showAddPlaylistChooser();
    }

    /**
     * Guarded again because the M3U chooser's Back button also returns here.
     */
    private void showAddPlaylistChooser() {
        if (cabinetStatus == null || !cabinetStatus.created) {
            Toast.makeText(this, I18n.tr("Сначала создайте кабинет."), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!ensurePlaylistCapacity()) return;
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_connection_method);
        dialog.setCanceledOnTouchOutside(true);
        // A transparent window background lets the layout draw its own shape.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button m3u = dialog.findViewById(R.id.connectionM3u);
        Button xtream = dialog.findViewById(R.id.connectionXtream);
        Button cancel = dialog.findViewById(R.id.connectionCancel);
        m3u.setOnClickListener(v -> { dialog.dismiss(); showM3uChooser(); });
        xtream.setOnClickListener(v -> { dialog.dismiss(); showXtreamForm(); });
        cancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
        // Layout is set after show() so it applies to the created window: full width with 20dp
        // side padding.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().getDecorView().setPadding(dp(20), 0, dp(20), 0);
        }
    }

    private void showM3uChooser() {
        Dialog dialog = darkFormDialog("M3U / M3U8", null);
        // Relies on darkFormDialog having placed a container tagged "form" in the dialog.
        LinearLayout form = dialog.getWindow().getDecorView().findViewWithTag("form");
        darkAction(form, I18n.tr("По ссылке"), true, () -> { dialog.dismiss(); showAddTextPlaylist(false); });
        if (!cookie.isEmpty()) darkAction(form, I18n.tr("По токену MyList"), false, () -> { dialog.dismiss(); showAddTextPlaylist(true); });
        darkAction(form, I18n.tr("Загрузить файл"), false, () -> { dialog.dismiss(); choosePlaylistFile(); });
        darkAction(form, I18n.tr("Назад"), false, () -> { dialog.dismiss(); showAddPlaylistChooser(); });
        showPlaylistDialog(dialog);
    }

    private void showXtreamForm() {
        LinearLayout form = dialogForm();
        EditText title = dialogInput(I18n.tr("Название"), InputType.TYPE_CLASS_TEXT);
        EditText server = dialogInput(I18n.tr("Сервер / Portal URL"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText user = dialogInput(I18n.tr("Логин"), InputType.TYPE_CLASS_TEXT);
        EditText password = dialogInput(I18n.tr("Пароль"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(title); form.addView(server); form.addView(user); form.addView(password);
        // Field text is read when the connect action runs, not when the form is built.
        showDarkForm("Xtream Codes", form, I18n.tr("Подключить"), () -> connectXtream(title.getText().toString(), server.getText().toString(), user.getText().toString(), password.getText().toString()));
    }

    /**
     * Checks capacity again, since the count may have changed since the chooser opened. Server and
     * login are trimmed but the password is not, so its spaces are kept; any empty required field
     * stops here with no network call.
     */
    private void connectXtream(String typedTitle, String typedServer, String typedUser, String typedPassword) {
        if (!ensurePlaylistCapacity()) return;
        String title = typedTitle == null || typedTitle.trim().isEmpty() ? "Xtream Codes" : typedTitle.trim();
        String server = typedServer == null ? "" : typedServer.trim();
        String user = typedUser == null ? "" : typedUser.trim();
        String password = typedPassword == null ? "" : typedPassword;
        if (server.isEmpty() || user.isEmpty() || password.isEmpty()) { Toast.makeText(this, I18n.tr("Проверьте обязательные поля и формат данных."), Toast.LENGTH_LONG).show(); return; }
        cabinetStatusText.setText(I18n.tr("Проверка подключения…"));
        io.execute(() -> {
            try {
                ProviderStore.Account account = new ProviderStore.Account();
                account.type = "XTREAM";
                account.label = title;
                account.server = server;
                account.user = user;
                account.password = password;
                // Loading the channels verifies the connection before the account is saved
                List<Models.Channel> loaded = providerClient.load(account);
                // The saved channel count is the size of the list just loaded.
                providerStore.add("XTREAM", title, server, user, password, loaded.size());
                // Page switches, cabinet reload and toast must run on the main thread, so they are
                // posted there.
                main.post(() -> {
                    showPage(2);
                    openCabinetPlaylistsPage();
                    loadCabinet();
                    Toast.makeText(this, I18n.dynamic("Добавлено: ") + title, Toast.LENGTH_SHORT).show();
                });
            } catch (Exception error) {
                // Any failure from load or save replaces the "checking" status line with the
                // cleaned error text.
                main.post(() -> cabinetStatusText.setText(cleanError(error)));
            }
        });
    }

}

/*
 * Handles the cabinet part of the main screen: it shows and copies the stored personal token,
 * edits the cabinet login and password, and opens, pins, renames or disables playlists from a
 * per-playlist action dialog. Network and provider calls run on a single background executor.
 * Their results are posted back through the main-thread handler before any view or field is
 * touched. The switchingPlaylist flag blocks a second playlist switch while one is running. The
 * playlist-opening and disabling paths share the loaded channel lists, playlistLabel and
 * selectedGroup.
 */
package at.mylist.player.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends LocalizedActivity {
  private final ApiClient api = new ApiClient();
  private final ProviderClient providerClient = new ProviderClient();
  /**
   * One worker thread runs submitted tasks one at a time in submission order, so a credentials
   * update and a playlist switch from this screen never overlap.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Background tasks post their results here because Android views may only be changed on the main
   * thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());

  /**
   * Every api call in this code passes this value, which starts empty.
   */
  private String cookie = "";
  private String playlistLabel = "";
  private Models.CabinetStatus cabinetStatus;
  /**
   * This flag changes only when a non-empty token is stored; refreshCabinetIdentityInfo is called
   * after each change.
   */
  private boolean cabinetTokenVisible = false;
  /**
   * Set when a switch starts and cleared in each posted success and failure callback;
   * openCabinetPlaylist returns early while it is true.
   */
  private boolean switchingPlaylist = false;

  private SessionStore session;
  private ProviderStore providerStore;
  private PlaylistPinStore playlistPinStore;
  private CabinetAdapter cabinetAdapter;

  private TextView cabinetStatusText;
  private TextView liveBadge;
  private TextView topSubtitle;

  private final List<Models.Channel> allChannels = new ArrayList<>();
  private final List<Models.Channel> visibleChannels = new ArrayList<>();
  private Models.Channel selectedChannel;
  /**
   * Default group label, restored when the built-in playlist is disabled while loaded.
   */
  private String selectedGroup = "Все";

  /**
   * A null, empty or whitespace-only token counts as missing. In that case visibility is forced
   * off and a hint is shown, so the flag can never stay on with nothing to reveal.
   */
  private void togglePersonalTokenVisibility() {
    String token = session == null ? "" : session.personalToken();
    if (token == null) token = "";
    token = token.trim();
    if (token.isEmpty()) {
      cabinetTokenVisible = false;
      refreshCabinetIdentityInfo();
      Toast.makeText(this, I18n.tr("Токен пока не сохранён на этом устройстве. Один раз войдите в Player именно по главному токену."), Toast.LENGTH_LONG).show();
      return;
    }
    cabinetTokenVisible = !cabinetTokenVisible;
    refreshCabinetIdentityInfo();
  }

  /**
   * Uses the same missing-token rule as the visibility toggle, then places the trimmed token on
   * the clipboard.
   */
  private void copyPersonalToken() {
    String token = session == null ? "" : session.personalToken();
    if (token == null) token = "";
    token = token.trim();
    if (token.isEmpty()) {
      Toast.makeText(this, I18n.tr("Токен пока не сохранён на этом устройстве. Один раз войдите в Player именно по главному токену."), Toast.LENGTH_LONG).show();
      return;
    }
    ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    // getSystemService can return null, so the copy is abandoned with a toast instead of throwing.
    if (manager == null) {
      Toast.makeText(this, I18n.tr("Не удалось открыть буфер обмена."), Toast.LENGTH_SHORT).show();
      return;
    }
    ClipData clip = ClipData.newPlainText("MyList главный токен", token);
    // Mark the clip as sensitive so the system hides its preview.
    if (Build.VERSION.SDK_INT >= 33) {
      PersistableBundle extras = new PersistableBundle();
      extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
      clip.getDescription().setExtras(extras);
    }
    manager.setPrimaryClip(clip);
    Toast.makeText(this, I18n.tr("Главный токен скопирован."), Toast.LENGTH_SHORT).show();
  }

  /**
   * Needs a created cabinet. The dialog is prefilled with the current login and an empty password.
   * Save checks the input before dismissing, so an invalid entry leaves the dialog open. The
   * password is never trimmed, but a login of only spaces is rejected.
   */
  private void showCredentialsDialog() {
    if (cabinetStatus == null || !cabinetStatus.created) {
      Toast.makeText(this, I18n.tr("Сначала создайте кабинет."), Toast.LENGTH_SHORT).show();
      return;
    }
    Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_credentials);
    dialog.setCanceledOnTouchOutside(true);
    if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

    EditText login = dialog.findViewById(R.id.credentialsLogin);
    login.setText(cabinetStatus.login);
    EditText password = dialog.findViewById(R.id.credentialsPassword);
    Button save = dialog.findViewById(R.id.credentialsSave);
    Button cancel = dialog.findViewById(R.id.credentialsCancel);
    save.setOnClickListener(v -> {
      String newLogin = login.getText().toString();
      String newPassword = password.getText().toString();
      if (newLogin.trim().isEmpty() || newPassword.isEmpty()) {
        Toast.makeText(this, I18n.tr("Введите логин и пароль."), Toast.LENGTH_SHORT).show();
        return;
      }
      dialog.dismiss();
      setCredentials(newLogin, newPassword);
    });
    cancel.setOnClickListener(v -> dialog.dismiss());
    // Shown through the shared helper so this dialog gets the same full-width window and side
    // padding as the playlist dialogs.
    showPlaylistDialog(dialog);
  }

  /**
   * Repeats the input check so any other caller follows the same rule. The login is trimmed here
   * before it is sent.
   */
  private void setCredentials(String login, String password) {
    if (login.trim().isEmpty() || password.isEmpty()) {
      Toast.makeText(this, I18n.tr("Введите логин и пароль."), Toast.LENGTH_SHORT).show();
      return;
    }
    io.execute(() -> {
      try {
        api.setCredentials(cookie, login.trim(), password);
        // Status is fetched again after the update, so the rendered cabinet shows what the server
        // now holds, not the typed values.
        Models.CabinetStatus status = api.cabinetStatus(cookie);
        main.post(() -> renderCabinet(status));
      } catch (Exception error) {
        // Failures are shown in the cabinet status line, not as a toast.
        main.post(() -> cabinetStatusText.setText(cleanError(error)));
      }
    });
  }

  /**
   * If the entry is already current and channels are loaded, it only returns to the TV home
   * screen. The built-in playlist qualifies only while it is enabled, so a current but disabled
   * built-in entry is reloaded and enabled again. Other entries load off the main thread: local
   * ones through providerClient from the stored account, remote ones through api.openPlaylist.
   */
  private void openCabinetPlaylist(Models.CabinetPlaylist entry) {
    if (entry == null) return;
    if (switchingPlaylist) return;
    boolean builtIn = BuiltInPlaylist.matches(entry);
    if (entry.current && !allChannels.isEmpty() && (!builtIn || BuiltInPlaylist.isEnabled(this))) {
      showTvHome();
      return;
    }
    // Set before the task is queued, so a second tap during the load is ignored.
    switchingPlaylist = true;
    Toast.makeText(this, I18n.dynamic("Открываем: ") + entry.label, Toast.LENGTH_SHORT).show();
    io.execute(() -> {
      try {
        if (entry.local) {
          ProviderStore.Account account = providerStore.get(entry.id);
          // A missing account becomes an exception, so it takes the same failure path: a toast and
          // the flag cleared.
          if (account == null) throw new Exception(I18n.tr("Подключение не найдено."));
          List<Models.Channel> playlist = providerClient.load(account);
          main.post(() -> {
            switchingPlaylist = false;
            // The active provider changes only after a successful load, so a failed load keeps the
            // previous one.
            providerStore.setActive(entry.id);
            applyProvider(account, playlist);
            loadCabinet();
            Toast.makeText(this, I18n.dynamic("Основной плейлист: ") + entry.label, Toast.LENGTH_SHORT).show();
          });
          return;
        }
        Models.AuthResult auth = api.openPlaylist(cookie, entry.id);
        main.post(() -> {
          switchingPlaylist = false;
          // The built-in flag is set again only after the server has opened the playlist.
          if (builtIn) BuiltInPlaylist.setEnabled(this, true);
          // An empty id clears the local active provider, because a server playlist is now the
          // main one.
          providerStore.setActive("");
          applyAuth(auth);
          Toast.makeText(this, I18n.dynamic("Основной плейлист: ") + entry.label, Toast.LENGTH_SHORT).show();
        });
      } catch (Exception error) {
        main.post(() -> {
          switchingPlaylist = false;
          Toast.makeText(this, I18n.dynamic("Не удалось открыть плейлист: ") + cleanError(error), Toast.LENGTH_LONG).show();
        });
      }
    });
  }

  /**
   * Builds the action dialog for one playlist. The built-in entry reuses the rename button as a
   * disable button and hides delete. Its activate label reads as enable while it is off, and
   * activate is hidden only when it is both current and enabled. Refresh and EPG appear only for
   * the current entry.
   */
  private void showPlaylistActions(Models.CabinetPlaylist entry) {
    if (entry == null) return;
    Dialog dialog = createPlaylistDialog();
    TextView title = dialog.findViewById(R.id.playlistDialogTitle);
    TextView subtitle = dialog.findViewById(R.id.playlistDialogName);
    TextView message = dialog.findViewById(R.id.playlistDialogMessage);
    Button activate = dialog.findViewById(R.id.playlistDialogActivate);
    Button pin = dialog.findViewById(R.id.playlistDialogPin);
    Button rename = dialog.findViewById(R.id.playlistDialogRename);
    Button delete = dialog.findViewById(R.id.playlistDialogDelete);
    Button cancel = dialog.findViewById(R.id.playlistDialogCancel);
    Button refresh = dialog.findViewById(R.id.playlistDialogRefresh);
    Button epg = dialog.findViewById(R.id.playlistDialogEpg);

    title.setText(I18n.tr("Управление плейлистом"));
    subtitle.setText(entry.label);

    boolean pinned = playlistPinStore != null && playlistPinStore.isPinned(entry.id);
    pin.setText("★ " + I18n.tr(pinned ? "Открепить" : "Закрепить"));
    pin.setOnClickListener(v -> {
      dialog.dismiss();
      // pinned was captured when the dialog was built, so the click always flips the state the
      // dialog showed.
      boolean nextPinned = !pinned;
      if (playlistPinStore != null) playlistPinStore.setPinned(entry.id, nextPinned);
      // Resubmitting the same playlist list makes the adapter redraw it with the new pin state.
      if (cabinetStatus != null) cabinetAdapter.submit(cabinetStatus.playlists);
      Toast.makeText(this, I18n.tr(nextPinned ? "Плейлист закреплён" : "Плейлист откреплён"), Toast.LENGTH_SHORT).show();
    });

    if (BuiltInPlaylist.matches(entry)) {
      boolean active = BuiltInPlaylist.isEnabled(this);
      message.setText(active
          ? I18n.tr(entry.current ? "Встроенный самообновляемый плейлист сейчас активен" : "Встроенный самообновляемый плейлист. Удалить его нельзя.")
          : I18n.tr("MyList Smart отключён, но остаётся в приложении."));
      activate.setText(I18n.tr(active ? "Активировать" : "Включить"));
      activate.setVisibility(entry.current && active ? View.GONE : View.VISIBLE);
      activate.setOnClickListener(v -> {
        dialog.dismiss();
        openCabinetPlaylist(entry);
      });
      rename.setText(I18n.tr("Отключить"));
      rename.setVisibility(active ? View.VISIBLE : View.GONE);
      rename.setOnClickListener(v -> {
        dialog.dismiss();
        disableBuiltInPlaylist(entry);
      });
      delete.setVisibility(View.GONE);
    } else {
      message.setText(I18n.tr(entry.current ? "Этот плейлист сейчас активен" : "Выберите действие"));
      activate.setText(I18n.tr("Активировать"));
      activate.setVisibility(entry.current ? View.GONE : View.VISIBLE);
      activate.setOnClickListener(v -> {
        dialog.dismiss();
        openCabinetPlaylist(entry);
      });
      rename.setVisibility(View.VISIBLE);
      rename.setText(I18n.tr("Переименовать"));
      rename.setOnClickListener(v -> {
        dialog.dismiss();
        showRenamePlaylist(entry);
      });
      delete.setVisibility(View.VISIBLE);
      delete.setOnClickListener(v -> {
        dialog.dismiss();
        confirmRemovePlaylist(entry);
      });
    }
    refresh.setVisibility(entry.current ? View.VISIBLE : View.GONE);
    refresh.setOnClickListener(v -> {
      dialog.dismiss();
      refreshActivePlaylist();
    });
    epg.setVisibility(entry.current ? View.VISIBLE : View.GONE);
    epg.setOnClickListener(v -> {
      dialog.dismiss();
      showEpgSettings();
    });
    cancel.setOnClickListener(v -> dialog.dismiss());
    showPlaylistDialog(dialog);
  }

  /**
   * Transparent window background and 20dp side padding.
   */
  private Dialog createPlaylistDialog() {
    Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_playlist_actions);
    dialog.setCanceledOnTouchOutside(true);
    if (dialog.getWindow() != null) {
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
      dialog.getWindow().getDecorView().setPadding(dp(20), 0, dp(20), 0);
    }
    return dialog;
  }

  /**
   * Padding is set again after show(). This covers dialogs not built by createPlaylistDialog, such
   * as the credentials dialog.
   */
  private void showPlaylistDialog(Dialog dialog) {
    dialog.show();
    if (dialog.getWindow() != null) {
      dialog.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
      dialog.getWindow().getDecorView().setPadding(dp(20), 0, dp(20), 0);
    }
  }

  /**
   * Always turns the built-in flag off. Loaded channels, the selected channel and group, and the
   * now-playing data are cleared only if the entry is current or the loaded label matches the
   * built-in playlist. The cabinet is reloaded in both cases.
   */
  private void disableBuiltInPlaylist(Models.CabinetPlaylist entry) {
    BuiltInPlaylist.setEnabled(this, false);
    if (entry != null && (entry.current || BuiltInPlaylist.matchesLabel(playlistLabel))) {
      playlistLabel = "";
      allChannels.clear();
      visibleChannels.clear();
      selectedChannel = null;
      selectedGroup = "Все";
      resetNowPrograms();
      buildCategories();
      applyChannelFilter("Все");
      topSubtitle.setText(I18n.tr("MyList Smart отключён"));
      liveBadge.setVisibility(View.GONE);
      showPage(2);
    }
    loadCabinet();
    Toast.makeText(this, I18n.tr("MyList Smart отключён. Удалён он не будет."), Toast.LENGTH_SHORT).show();
  }

  /**
   * The built-in entry cannot be renamed. Other entries are renamed in the local provider store or
   * on the server, depending on entry.local.
   */
  private void showRenamePlaylist(Models.CabinetPlaylist entry) {
    if (BuiltInPlaylist.matches(entry)) {
      Toast.makeText(this, I18n.tr("Встроенный MyList Smart нельзя переименовать."), Toast.LENGTH_SHORT).show();
      return;
    }
    EditText name = dialogInput(I18n.tr("Новое название"), InputType.TYPE_CLASS_TEXT);
    name.setText(entry.label);
    LinearLayout box = dialogForm();
    box.addView(name);
    new AlertDialog.Builder(this)
        .setTitle(I18n.tr("Переименовать"))
        .setView(box)
        .setPositiveButton(I18n.tr("Сохранить"), (dialog, which) -> cabinetMutation(() -> {
          if (entry.local) {
            providerStore.rename(entry.id, name.getText().toString().trim());
          } else {
            api.renamePlaylist(cookie, entry.id, name.getText().toString().trim());
          }
        }))
        .setNegativeButton(I18n.tr("Отмена"), null)
        .show();
  }

}

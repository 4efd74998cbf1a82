/*
 * Handles the mobile player's sign-in screen and its channel catalog. The sign-in paths are a bot
 * token, a login and password, a dealer token, registration, guest mode and session restore. Each
 * one runs its network call on the single-thread io executor, then posts the result through the
 * main-thread handler, where SessionStore is written and applyAuth or enterGuest resets the shared
 * channel lists. applyAuth stores the cookie, refills allChannels, rebuilds the category buttons
 * and opens a category, then reloads any active provider account on io. selectCategory clears the
 * search, filters the catalog and switches to the channel page.
 */
package at.mylist.player.mobile;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends LocalizedActivity {
    private final ApiClient api = new ApiClient();
    private final ProviderClient providerClient = new ProviderClient();
    /**
     * One worker thread, so background jobs (restore, login, provider loads) run one at a time in
     * the order they were queued.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Results from io are posted through this handler before any view or session update.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private SessionStore session;
    /**
     * Cookie from the last applyAuth; enterGuest resets it to empty.
     */
    private String cookie = "";
    private String playlistLabel = "";
    /**
     * Derived by setLoginKind: true for kinds 0 and 2, false for kind 1, so the dealer token
     * shares the token input.
     */
    private boolean tokenMode = true;
    private int loginKind = 0;
    /**
     * Remembers which token kind last used tokenInput, so a switch between kinds 0 and 2 clears
     * the typed token.
     */
    private int lastTokenKind = 0;
    /**
     * Last ordinary category opened; selectCategory does not store the favorites and recent keys
     * here.
     */
    private String lastTvGroup = "Все";
    private View loginOverlay;
    private EditText tokenInput;
    private EditText loginInput;
    private EditText passwordInput;
    private TextView loginStatus;
    private Button loginTokenTab;
    private Button loginAccountTab;
    private Button loginButton;
    private TextView liveBadge;

    private LinearLayout accountSection;
    private LinearLayout tokenSection;
    private TextView topSubtitle;
    private ProviderStore providerStore;
    private ProviderStore.Account activeXtreamAccount;
    private LinearLayout categoryContainer;
    private ChannelAdapter channelAdapter;
    private ProgramAdapter programAdapter;
    private Models.Channel selectedChannel;
    private final List<Models.Channel> allChannels = new ArrayList<>();
    /**
     * Filtered subset of allChannels; both lists are cleared together in enterGuest.
     */
    private final List<Models.Channel> visibleChannels = new ArrayList<>();
    /**
     * Cleared in applyAuth so program data is reloaded for the new channel list.
     */
    private String epgForChannelId = "";
    private final List<Button> categoryButtons = new ArrayList<>();



    // kind: 0 — токен из бота, 1 — логин и пароль, 2 — дилерский токен
    private void setLoginKind(int kind) {
        // Out-of-range kinds return at once and leave the previous tab, inputs and status
        // unchanged.
        if (kind < 0 || kind > 2) return;
        loginKind = kind;
        tokenMode = kind != 1;

        tokenSection.setVisibility(tokenMode ? View.VISIBLE : View.GONE);
        accountSection.setVisibility(tokenMode ? View.GONE : View.VISIBLE);
        if (tokenMode) {
            // Example: going from kind 0 to kind 2 clears the field. Going 2 → 1 → 2 keeps it,
            // because lastTokenKind is not touched while kind 1 is shown.
            if (kind != lastTokenKind) tokenInput.setText("");
            lastTokenKind = kind;
        }
        tokenInput.setHint(kind == 2 ? R.string.login_dealer_placeholder : R.string.login_telegram_placeholder);
        ((TextView)findViewById(R.id.loginTokenHint)).setText(kind == 2 ? R.string.login_dealer_help : R.string.ui_084);
        findViewById(R.id.loginTelegramActions).setVisibility(kind == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.loginTelegramInfo).setVisibility(kind == 0 ? View.VISIBLE : View.GONE);
        int active = getColor(R.color.accent);
        int idle = getColor(R.color.muted);
        // Only the token and account tabs get text colors; the dealer tab below only switches its
        // background.
        loginTokenTab.setTextColor(kind == 0 ? active : idle);
        loginAccountTab.setTextColor(kind == 1 ? active : idle);
        loginTokenTab.setBackgroundResource(kind == 0 ? R.drawable.bg_login_tab_active : R.drawable.bg_login_tab_idle);
        loginAccountTab.setBackgroundResource(kind == 1 ? R.drawable.bg_login_tab_active : R.drawable.bg_login_tab_idle);

        findViewById(R.id.loginRustvTab).setBackgroundResource(kind == 2 ? R.drawable.bg_login_tab_active : R.drawable.bg_login_tab_idle);
        // Any old error text is cleared on every valid tab switch.
        loginStatus.setText("");
    }

    /**
     * Chooses the start-up path from the saved auth mode: guest, a cookie restore with token
     * fallback, a direct token restore, or the bare login overlay.
     */
    private void tryRestoreSession() {
        String mode = session.authMode();
        if ("guest".equals(mode)) {
            enterGuest(false);
            return;
        }
        if ("account".equals(mode)) {
            loginInput.setText(session.login());
            setLoginMode(false);
        } else if ("rustv".equals(mode)) {
            setLoginKind(2);
        } else {
            setLoginMode(true);
        }
        // A token session without the personal-token flag is wiped and the user is asked for a
        // personal token; no network call is made.
        if ("token".equals(mode) && !session.personalTokenAuth()) {
            session.clear();
            setLoginMode(true);
            loginOverlay.setVisibility(View.VISIBLE);
            loginStatus.setText(I18n.tr("Теперь для входа нужен личный токен из @MyList_Token_bot."));
            return;
        }
        String saved = session.cookie();
        String token = session.personalToken() == null ? "" : session.personalToken().trim();
        // Example: mode "token", personal flag set, token " abc " gives "abc" and true. Account
        // mode is always false, so account users fall back only to the overlay.
        boolean canRestoreToken = ("token".equals(mode) || "rustv".equals(mode)) && session.personalTokenAuth() && !token.isEmpty();
        // Dealer-token sessions with a token skip the cookie restore and sign in again with the
        // token.
        if ("rustv".equals(mode) && canRestoreToken) {
            restoreBySavedPersonalToken(token);
            return;
        }
        // Without a saved cookie, the token is used if possible; otherwise the overlay waits for
        // input.
        if (saved.isEmpty()) {
            if (canRestoreToken) {
                restoreBySavedPersonalToken(token);
            } else {
                loginOverlay.setVisibility(View.VISIBLE);
            }
            return;
        }
        loginOverlay.setVisibility(View.VISIBLE);
        loginStatus.setText(I18n.tr("Восстановление сессии…"));
        // Disabled until the background attempt posts back, so a manual login cannot be queued on
        // top of it.
        loginButton.setEnabled(false);
        io.execute(() -> {
            try {
                Models.AuthResult result = api.restoreSession(saved);
                main.post(() -> { loginButton.setEnabled(true); applyAuth(result); });
            } catch (Exception e) {
                // Сессия не восстановилась — пробуем войти заново по сохранённому токену
                if (canRestoreToken) {
                    try {
                        // mode and token were captured when the method started, so the retry uses
                        // the same login kind as the failed restore.
                        Models.AuthResult result = "rustv".equals(mode) ? api.loginRustvAndLoad(token) : api.loginAndLoad(token);
                        main.post(() -> {
                            loginButton.setEnabled(true);
                            // The token is saved again with the fresh cookie, so the next start
                            // can restore from the cookie.
                            if ("rustv".equals(mode)) session.saveRustvAuth(token, result.cookie); else session.saveTokenAuth(token, result.cookie);
                            applyAuth(result);
                        });
                        return;
                    } catch (Exception retryError) {
                        main.post(() -> { loginButton.setEnabled(true); loginStatus.setText(I18n.dynamic("Не удалось автоматически восстановить вход. ") + cleanError(retryError)); });
                        return;
                    }
                }
                // The dead cookie is cleared, so the next start does not retry it.
                main.post(() -> { loginButton.setEnabled(true); session.saveSession(""); loginStatus.setText(I18n.tr("Сессия закончилась. Войдите снова.")); });
            }
        });
    }

    /**
     * Восстановление входа по сохраненному личному токену.
     */
    private void restoreBySavedPersonalToken(String token) {
        loginOverlay.setVisibility(View.VISIBLE);
        loginStatus.setText(I18n.tr("Восстановление входа…"));
        loginButton.setEnabled(false);
        // The network call runs on io; the result is then posted to main, so views and the session
        // are updated on the main thread.
        io.execute(() -> {
            try {
                // The auth mode is read here on io and read again at save time on the main thread.
                Models.AuthResult result = "rustv".equals(session.authMode()) ? api.loginRustvAndLoad(token) : api.loginAndLoad(token);
                main.post(() -> {
                    loginButton.setEnabled(true);
                    if ("rustv".equals(session.authMode())) session.saveRustvAuth(token, result.cookie);
                    else session.saveTokenAuth(token, result.cookie);
                    applyAuth(result);
                });
            } catch (Exception e) {
                main.post(() -> {
                    loginButton.setEnabled(true);
                    // The exact message "rustv_subscription_expired" marks an expired
                    // subscription. The app switches to guest with clearSession false and shows
                    // the expiry notice.
                    if ("rustv_subscription_expired".equals(e.getMessage())) {
                        enterGuest(false);
                        Toast.makeText(this, R.string.login_expired, Toast.LENGTH_LONG).show();
                    } else if ("rustv".equals(session.authMode())) {
                        enterGuest(false);
                        Toast.makeText(this, cleanError(e), Toast.LENGTH_LONG).show();
                    } else {
                        loginStatus.setText(I18n.dynamic("Не удалось автоматически восстановить вход. ") + cleanError(e));
                    }
                });
            }
        });
    }


    private void openTokenBot(String command) {
        // Every command except "forgot" maps to "get".
        String start = "forgot".equals(command) ? "forgot" : "get";
        Uri uri = Uri.parse("https://t.me/SampleAuthHelper?start=" + start);
        // startActivity throws when no app can open the link; the catch turns that into a short
        // toast.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            Toast.makeText(this, I18n.tr("Не удалось открыть @MyList_Token_bot"), Toast.LENGTH_SHORT).show();
        }
    }

    private void performLogin() {
        String token = tokenInput.getText().toString().trim();
        String login = loginInput.getText().toString().trim();
        // The password is taken as typed and not trimmed, unlike the token and login.
        String password = passwordInput.getText().toString();

        // Kinds 0 and 2 both need a token; kind 1 needs both fields. Failing input returns before
        // any network call.
        if (tokenMode && token.isEmpty()) {
            loginStatus.setText(I18n.tr("Введите токен.")); return;
        }
        if (!tokenMode && (login.isEmpty() || password.isEmpty())) {
            loginStatus.setText(I18n.tr("Введите логин и пароль.")); return;
        }

        loginStatus.setText(I18n.tr("Подключение…"));
        loginButton.setEnabled(false);
        io.execute(() -> {
            try {
                Models.AuthResult result;
                // The kind is read when the job starts. The call and the save branch below then
                // match, even if the user changes tabs while the call is running.
                int kind = this.loginKind;
                if (kind == 2) {
                    result = api.loginRustvAndLoad(token);
                } else if (kind == 0) {
                    result = api.loginAndLoad(token);
                } else {
                    result = api.loginSiteAndLoad(login, password);
                }
                main.post(() -> {
                    // The session records how the user signed in before applyAuth also stores the
                    // cookie with saveSession.
                    if (kind == 2) session.saveRustvAuth(token, result.cookie);
                    else if (kind == 0) session.saveTokenAuth(token, result.cookie);
                    else session.saveAccountAuth(login, result.cookie);
                    loginButton.setEnabled(true);
                    applyAuth(result);
                });
            } catch (Exception e) {
                main.post(() -> {
                    loginButton.setEnabled(true);
                    // The expiry marker message becomes the localized notice; other errors go
                    // through cleanError.
                    loginStatus.setText("rustv_subscription_expired".equals(e.getMessage()) ? getString(R.string.login_expired) : cleanError(e));
                });
            }
        });
    }


    private void showRegistrationForm() {
        LinearLayout form = dialogForm();
        // Four inputs; only the two password fields use the password input type.
        EditText name = dialogInput(getString(R.string.login_name), InputType.TYPE_CLASS_TEXT);
        EditText login = dialogInput(getString(R.string.login_user), InputType.TYPE_CLASS_TEXT);
        EditText password = dialogInput(getString(R.string.login_password), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText repeat = dialogInput(getString(R.string.login_repeat), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(name); form.addView(login); form.addView(password); form.addView(repeat);
        showDarkForm(getString(R.string.login_register), form, getString(R.string.login_register), () -> {
            String folded = name.getText().toString().trim();
            String user = login.getText().toString().trim();
            String pass = password.getText().toString();
            // Passwords must have at least 8 characters and both entries must match; the name and
            // login are not checked here.
            if (pass.length() < 8) { Toast.makeText(this, R.string.login_password_short, Toast.LENGTH_LONG).show(); return; }
            if (!pass.equals(repeat.getText().toString())) { Toast.makeText(this, R.string.login_password_mismatch, Toast.LENGTH_LONG).show(); return; }
            io.execute(() -> {
                try {
                    Models.AuthResult r = api.registerSiteAndLoad(folded, user, pass);
                    // A new registration is saved as an account login under the entered user name,
                    // and then shown like a normal sign-in.
                    main.post(() -> { session.saveAccountAuth(user, r.cookie); applyAuth(r); });
                } catch (Exception e) { main.post(() -> Toast.makeText(this, cleanError(e), Toast.LENGTH_LONG).show()); }
            });
        });
    }

    private void enterGuest(boolean clearSession) {
        // The session is switched to guest only when clearSession is true; the restore paths pass
        // false.
        if (clearSession) session.saveGuest();
        cookie = "";
        playlistLabel = "";
        // Every piece of channel state is dropped, so nothing from the previous login stays
        // visible.
        allChannels.clear(); visibleChannels.clear(); selectedChannel=null; resetNowPrograms();
        channelAdapter.submit(new ArrayList<>(), "");
        categoryContainer.removeAllViews();
        topSubtitle.setText(getString(R.string.login_guest_note));
        liveBadge.setVisibility(View.GONE);
        loginOverlay.setVisibility(View.GONE);
        // Guest mode opens the same page that applyAuth uses when no channels are loaded.
        showPage(2);
        loadCabinet();
        // An empty id means no provider account is active, so no load is started.
        String active = providerStore.activeId();
        if (!active.isEmpty()) {
            io.execute(() -> {
                try {
                    ProviderStore.Account account = providerStore.get(active);
                    if (account != null) {
                        // The provider playlist is loaded on io; applyProvider then runs on the
                        // main thread.
                        List<Models.Channel> loaded = providerClient.load(account);
                        main.post(() -> applyProvider(account, loaded));
                    }
                } catch (Exception ignored) {
                    main.post(() -> Toast.makeText(this, cleanError(ignored), Toast.LENGTH_LONG).show());
                }
            });
        }
    }

    private void connectLocalM3u(String name, String url) {
        io.execute(() -> {
            try {
                // A temporary account with id "check" is loaded first. A bad URL throws before
                // anything is added to providerStore.
                ProviderStore.Account check = new ProviderStore.Account();
                check.type = "M3U"; check.server = url; check.id = "check";
                List<Models.Channel> loaded = providerClient.load(check);
                // The new account is stored with the channel count found by the check load.
                ProviderStore.Account account = providerStore.add("M3U", name, url, "", "", loaded.size());
                List<Models.Channel> channels = providerClient.load(account);
                // The account is made active only after the second load succeeds; then the cabinet
                // list is refreshed.
                main.post(() -> { providerStore.setActive(account.id); applyProvider(account, channels); loadCabinet(); });
            } catch (Exception e) {
                main.post(() -> Toast.makeText(this, cleanError(e), Toast.LENGTH_LONG).show());
            }
        });
    }

    private void applyAuth(Models.AuthResult result) {
        // A null cookie becomes "" and a null label becomes the translated default playlist name.
        cookie = result.cookie == null ? "" : result.cookie;
        playlistLabel = result.label == null ? I18n.tr("Плейлист") : result.label;
        session.saveSession(cookie);
        refreshCabinetIdentityInfo();
        // Xtream state from any earlier provider is cleared before the new channel list is built.
        stopXtreamEpgWarmup();
        activeXtreamAccount = null;
        allChannels.clear();
        // Каналы встроенного плейлиста скрываются, если он выключен.
        boolean builtIn = !BuiltInPlaylist.isEnabled(this) && BuiltInPlaylist.matchesLabel(playlistLabel);
        if (!builtIn) allChannels.addAll(result.channels);
        if (builtIn) playlistLabel = "";
        resetNowPrograms();
        // The first channel becomes the selection, or none when the list is empty.
        selectedChannel = allChannels.isEmpty() ? null : allChannels.get(0);
        epgForChannelId = "";
        programAdapter.submit(new ArrayList<>(), 0);
        // Example: label "Home" with 120 channels gives "Home · 120 каналов", passed through
        // I18n.dynamic.
        topSubtitle.setText(playlistLabel + " · " + I18n.dynamic(allChannels.size() + " каналов"));
        liveBadge.setVisibility(allChannels.isEmpty() ? View.GONE : View.VISIBLE);
        buildCategories();
        // A category is opened only when there are channels; otherwise the page chosen below is
        // used.
        if (!allChannels.isEmpty()) selectCategory("Все");
        loginStatus.setText(I18n.tr(""));
        loginOverlay.setVisibility(View.GONE);
        registerEpgSourcesAsync();
        // With no channels the user lands on the same page as guest mode; in both cases the
        // cabinet is reloaded.
        if (allChannels.isEmpty()) { showPage(2); loadCabinet(); } else { showTvHome(); loadCabinet(); }
        String active = providerStore.activeId();
        // An active provider is reloaded after every auth; a failure only shows a toast.
        if (!active.isEmpty()) {
            io.execute(() -> {
                try {
                    ProviderStore.Account account = providerStore.get(active);
                    if (account != null) {
                        List<Models.Channel> loaded = providerClient.load(account);
                        main.post(() -> applyProvider(account, loaded));
                    }
                } catch (Exception ignored) {
                    main.post(() -> Toast.makeText(this, I18n.tr("Не удалось восстановить подключение: ") + cleanError(ignored), Toast.LENGTH_LONG).show());
                }
            });
        }
    }

    private void buildCategories() {
        categoryContainer.removeAllViews();
        categoryButtons.clear();
        // Insertion order sets the button order: all channels, recent and favorites come first,
        // then groups in the order they first appear.
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        counts.put("Все", allChannels.size());
        counts.put("__recent__", getRecentChannelIds().size());
        counts.put("__favorites__", getFavoriteChannelIds().size());
        for (Models.Channel channel : allChannels) {
            // Groups are trimmed and blank or null groups are merged. Example: "News", " News "
            // and null give News 2 and "Без категории" 1.
            String key = channel.group == null || channel.group.trim().isEmpty() ? "Без категории" : channel.group.trim();
            counts.put(key, counts.getOrDefault(key, 0)+1);
        }
        // The container's orientation chooses between full-width rows with counts and a horizontal
        // strip of buttons.
        boolean vertical = categoryContainer.getOrientation() == LinearLayout.VERTICAL;
        for (Map.Entry<String,Integer> entry : counts.entrySet()) {
            Button button = new Button(this);
            button.setText("Все".equals(entry.getKey()) ? I18n.tr("Все каналы") : "__recent__".equals(entry.getKey()) ? I18n.tr("Недавно просмотренные") : "__favorites__".equals(entry.getKey()) ? I18n.tr("Избранное") : CategoryTranslator.display(entry.getKey()));
            button.setTextSize(18); button.setTextColor(getColor(R.color.text)); button.setAllCaps(false);
            button.setGravity(vertical ? Gravity.CENTER_VERTICAL | Gravity.START : Gravity.CENTER);
            button.setPadding(dp(16),dp(8),dp(16),dp(8));
            button.setMaxLines(2);

            button.setBackgroundResource(R.drawable.bg_catalog_row);

            // The tag keeps the raw key, so clicks pass the internal key and not the translated
            // label.
            button.setTag(entry.getKey());
            button.setOnClickListener(v -> selectCategory((String) v.getTag()));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(vertical ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, dp(60));

            // In a vertical list the button fills the row's width beside a count label; both open
            // the same category.
            if (vertical) {
                // Строка списка: название категории и количество каналов справа
                LinearLayout row = new LinearLayout(this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setBackgroundResource(R.drawable.bg_catalog_row);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64));
                rowParams.bottomMargin = dp(1);
                row.setLayoutParams(rowParams);
                row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
                TextView count = new TextView(this);
                count.setText(entry.getValue() + "   ›");
                count.setTextSize(16);
                count.setTextColor(getColor(R.color.muted));
                count.setPadding(dp(12),0,dp(20),0);
                row.addView(count);
                count.setOnClickListener(v -> selectCategory(entry.getKey()));
                categoryContainer.addView(row);
            } else {
                // In the horizontal strip the buttons wrap their text at 60dp height with an 8dp
                // end gap, and no count is shown.
                params.setMarginEnd(dp(8)); button.setLayoutParams(params); categoryContainer.addView(button);
            }
            // Buttons are kept in counts order in both layouts.
            categoryButtons.add(button);
        }
    }

    private void selectCategory(String category) {
        ((EditText) findViewById(R.id.catalogSearch)).setText(I18n.tr(""));
        // A null category falls back to "Все", the all-channels key.
        String safeCategory = category == null ? "Все" : category;
        if (!"__favorites__".equals(safeCategory) && !"__recent__".equals(safeCategory)) lastTvGroup = safeCategory;
        applyChannelFilter(safeCategory);
        // Page 0 is shown after filtering, whatever page was open before.
        showPage(0);
    }

}

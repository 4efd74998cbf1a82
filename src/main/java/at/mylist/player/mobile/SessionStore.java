/*
 * Persists the signed-in session in one private preferences file and a per-install identifier in a
 * second file, so clear() wipes the session but keeps the device id. Each save method writes the
 * keys for one mode (token, account, guest or rustv) in a single commit, and the getters return ""
 * or false for keys never written.
 */
package at.mylist.player.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

final class SessionStore {
  private static final String PREFS = "mylist_mobile_session";
  private static final String DEVICE_PREFS = "mylist_mobile_device";
  private static final String DEVICE_KEY = "install_id";
  private final SharedPreferences prefs;
  private final SharedPreferences devicePrefs;

  SessionStore(Context context) {
    Context app = context.getApplicationContext();
    prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    devicePrefs = app.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
  }

  String cookie() { return prefs.getString("cookie", ""); }
  String authMode() { return prefs.getString("auth_mode", ""); }
  String login() { return prefs.getString("login", ""); }
  boolean personalTokenAuth() { return prefs.getBoolean("personal_token_auth", false); }
  String personalToken() { return prefs.getString("personal_token", ""); }

  String deviceId() {
    String value = devicePrefs.getString(DEVICE_KEY, "");
    // A stored id is reused only if it is 16 to 80 letters, digits, underscores or hyphens;
    // otherwise a 32-character hex UUID without hyphens replaces it, written with apply() so the
    // write finishes in the background.
    if (value != null && value.matches("[A-Za-z0-9_-]{16,80}")) return value;
    String created = UUID.randomUUID().toString().replace("-", "");
    devicePrefs.edit().putString(DEVICE_KEY, created).apply();
    return created;
  }

  void saveSession(String cookie) {
    prefs.edit().putString("cookie", cookie == null ? "" : cookie).commit();
  }

  void saveTokenAuth(String token, String cookie) {
    // Locale.ROOT keeps the upper-casing independent of the device language.
    String clean = token == null ? "" : token.trim().toUpperCase(Locale.ROOT);
    prefs.edit()
        .putString("auth_mode", "token")
        .putString("login", "")
        .putString("personal_token", clean)
        .putBoolean("personal_token_auth", true)
        .putString("cookie", cookie == null ? "" : cookie)
        .commit();
  }

  /**
   * personal_token is left stored here; only the flag switches to false.
   */
  void saveAccountAuth(String login, String cookie) {
    prefs.edit()
        .putString("auth_mode", "account")
        .putString("login", login == null ? "" : login.trim())
        .putBoolean("personal_token_auth", false)
        .putString("cookie", cookie == null ? "" : cookie)
        .commit();
  }

  /**
   * The stored login is kept, while the cookie and personal token are blanked.
   */
  void saveGuest() {
    prefs.edit()
        .putString("auth_mode", "guest")
        .putString("cookie", "")
        .putString("personal_token", "")
        .putBoolean("personal_token_auth", false)
        .commit();
  }

  void saveRustvAuth(String token, String cookie) {
    saveTokenAuth(token, cookie);
    // A second commit follows the token save, so between the two writes auth_mode briefly reads
    // "token" before becoming "rustv".
    prefs.edit().putString("auth_mode", "rustv").commit();
  }

  /**
   * Only the session file is cleared; the install id in the device file survives.
   */
  void clear() { prefs.edit().clear().commit(); }
}

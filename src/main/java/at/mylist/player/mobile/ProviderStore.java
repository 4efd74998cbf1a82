/*
 * Keeps provider accounts as one JSON array string under "accounts" in private SharedPreferences,
 * with the chosen account's id under "active". Every change reads the whole list through all(),
 * edits it in memory and writes it all back through save(), which commits synchronously and throws
 * if the commit reports failure. The synchronized methods keep these read-modify-write cycles on
 * one instance from interleaving, while activeId and setActive read and write the "active" key
 * without that lock.
 */
package at.mylist.player.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProviderStore {
    static final class Account {
        String id, type, label, server, user, password;
        int channelsCount;
        long addedAt;
    }

    private final SharedPreferences prefs;

    ProviderStore(Context context) {
        prefs = context.getSharedPreferences("provider_accounts_v1", Context.MODE_PRIVATE);
    }

    synchronized List<Account> all() {
        List<Account> out = new ArrayList<>();
        try {
            // Missing keys read back as "" or the given defaults, so a row stored without added_at
            // at index 2 gets addedAt 3.
            JSONArray rows = new JSONArray(prefs.getString("accounts", "[]"));
            for (int i = 0; i < rows.length(); i++) {
                JSONObject o = rows.optJSONObject(i);
                if (o == null) continue;
                Account a = new Account();
                a.id = o.optString("id"); a.type = o.optString("type"); a.label = o.optString("label");
                a.server = o.optString("server"); a.user = o.optString("user"); a.password = o.optString("password");
                a.channelsCount = o.optInt("channels", 0); a.addedAt = o.optLong("added_at", 1 + i);
                // Rows with an empty id are dropped here, so get, rename and remove can never
                // match them.
                if (!a.id.isEmpty()) out.add(a);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Re-parses the stored list on each call and returns the first row whose id matches, or null
     * when none does.
     */
    synchronized Account get(String id) {
        List<Account> rows = all();
        for (Account a : rows) if (a.id.equals(id)) return a;
        return null;
    }

    String activeId() { return prefs.getString("active", ""); }
    void setActive(String id) { prefs.edit().putString("active", id == null ? "" : id).commit(); }

    synchronized Account add(String type, String label, String server, String user, String password, int channels) throws Exception {
        Account a = new Account();
        // Ids are "local:" plus a random UUID, and addedAt is in seconds here, unlike the small
        // index-based fallback in all().
        a.id = "local:" + UUID.randomUUID(); a.type = type; a.label = label; a.server = server; a.user = user; a.password = password; a.channelsCount = channels; a.addedAt = System.currentTimeMillis() / 1000;
        List<Account> rows = all(); rows.add(a); save(rows);
        return a;
    }

    synchronized void rename(String id, String label) throws Exception {
        List<Account> rows = all();
        // Every row carrying this id is relabelled, and an unknown id still rewrites the unchanged
        // list.
        for (Account a : rows) if (a.id.equals(id)) a.label = label;
        save(rows);
    }

    synchronized void remove(String id) throws Exception {
        List<Account> rows = all();
        // Walking backwards keeps indices not yet visited from shifting when a row is removed, so
        // duplicate ids are all removed.
        for (int i = rows.size() - 1; i >= 0; i--) if (rows.get(i).id.equals(id)) rows.remove(i);
        save(rows);
        // Runs only after save returned, so a failed commit leaves the active id pointing at the
        // account.
        if (id.equals(activeId())) setActive("");
    }

    synchronized void removeUnsupportedTypes() {
        // Intentionally a no-op.
    }

    private void save(List<Account> rows) throws Exception {
        JSONArray out = new JSONArray();
        for (Account a : rows) {
            JSONObject o = new JSONObject();
            o.put("id", a.id); o.put("type", a.type); o.put("label", a.label); o.put("server", a.server);
            o.put("user", a.user); o.put("password", a.password); o.put("channels", a.channelsCount); o.put("added_at", a.addedAt);
            out.put(o);
        }
        // commit() returns false when the write fails, and the caller receives that as an
        // Exception.
        if (!prefs.edit().putString("accounts", out.toString()).commit()) throw new Exception(I18n.tr("Не удалось сохранить аккаунт."));
    }
}

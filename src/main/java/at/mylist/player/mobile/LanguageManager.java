/*
 * Stores the chosen UI language as one of three codes and applies it both to contexts and to I18n.
 * Every stored or returned value passes through normalize, so unknown or null input becomes
 * Russian. wrap builds a context whose configuration and default Locale follow the stored code,
 * and displayName maps the code to a localized string resource.
 */
package at.mylist.player.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

final class LanguageManager {
    static final String RU = "ru";
    static final String DE = "de";
    static final String TR = "tr";

    private static final String PREFS = "mylist_language_v1";
    private static final String KEY = "language";

    private LanguageManager() {
    }

    /**
     * True only once set has stored a value; get never writes, so a fresh install reports false.
     */
    static boolean hasSelection(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(KEY);
    }

    static String get(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return normalize(prefs.getString(KEY, RU));
    }

    static void set(Context context, String language) {
        String clean = normalize(language);
        // commit() writes synchronously before I18n is switched to the new language.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY, clean)
                .commit();
        I18n.setLanguage(clean);
    }

    static Context wrap(Context base) {
        String language = get(base);
        I18n.setLanguage(language);
        Locale locale = locale(language);
        // Changes the process-wide default Locale, not just the returned context.
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        return base.createConfigurationContext(configuration);
    }

    static String displayName(Context context) {
        String language = get(context);
        if (DE.equals(language)) {
            return context.getString(R.string.language_german);
        }
        if (TR.equals(language)) {
            return context.getString(R.string.language_turkish);
        }
        return context.getString(R.string.language_russian);
    }

    private static Locale locale(String language) {
        if (DE.equals(language)) {
            return Locale.GERMAN;
        }
        if (TR.equals(language)) {
            return new Locale("tr", "TR");
        }
        return new Locale("ru", "RU");
    }

    /**
     * Compares ignoring case, so "DE" becomes "de"; anything else, null included, falls back to
     * "ru".
     */
    private static String normalize(String language) {
        if (DE.equalsIgnoreCase(language)) {
            return DE;
        }
        if (TR.equalsIgnoreCase(language)) {
            return TR;
        }
        return RU;
    }
}

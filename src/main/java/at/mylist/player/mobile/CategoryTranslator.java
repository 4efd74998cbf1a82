/*
 * Maps Russian category names to German or Turkish display text, chosen by the current I18n
 * language. The static initializer fills the table once, and each key maps to a two-element array
 * holding German first and Turkish second. display trims the input and lower-cases it with Russian
 * locale rules before the lookup, so case and surrounding spaces do not affect matching.
 */
package at.mylist.player.mobile;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Display-only German and Turkish names for Russian category strings. */
final class CategoryTranslator {
    /**
     * Several keys share one translation, such as the plural and singular forms of the same
     * adjective. Calling add again with an existing key would replace the earlier entry.
     */
    private static final Map<String, String[]> MAP = new HashMap<>();

    static {
        add("все", "Alle", "Tümü");
        add("без категории", "Ohne Kategorie", "Kategorisiz");
        add("новости", "Nachrichten", "Haber");
        add("новостные", "Nachrichten", "Haber");
        add("информационные", "Information", "Bilgi");
        add("информационный", "Information", "Bilgi");
        add("германия", "Deutschland", "Almanya");
        add("россия", "Russland", "Rusya");
        add("украина", "Ukraine", "Ukrayna");
        add("турция", "Türkei", "Türkiye");
        add("австрия", "Österreich", "Avusturya");
        add("швейцария", "Schweiz", "İsviçre");
        add("кино", "Kino", "Sinema");
        add("\u043a\u0438\u043d\u043e\u043a\u0430\u043d\u0430\u043b\u044b", "Filmkanäle", "Film kanalları");
        add("фильмы", "Filme", "Filmler");
        add("сериалы", "Serien", "Diziler");
        add("мультфильмы", "Animation", "Çizgi filmler");
        add("детские", "Kinder", "Çocuk");
        add("детское", "Kinder", "Çocuk");
        add("спорт", "Sport", "Spor");
        add("спортивные", "Sport", "Spor");
        add("музыка", "Musik", "Müzik");
        add("музыкальные", "Musik", "Müzik");
        add("познавательные", "Wissen", "Bilgi");
        add("познавательная", "Wissen", "Bilgi");
        add("документальные", "Dokumentation", "Belgesel");
        add("развлекательные", "Unterhaltung", "Eğlence");
        add("развлекательный", "Unterhaltung", "Eğlence");
        add("региональные", "Regional", "Yerel");
        add("региональные каналы", "Regionale Sender", "Yerel kanallar");
        add("федеральные", "Bundesweit", "Ulusal");
        add("общие", "Allgemein", "Genel");
        add("общие каналы", "Allgemeine Sender", "Genel kanallar");
        add("религиозные", "Religion", "Dini");
        add("взрослые", "Erwachsene", "Yetişkin");
        add("наука", "Wissenschaft", "Bilim");
        add("история", "Geschichte", "Tarih");
        add("природа", "Natur", "Doğa");
        add("путешествия", "Reisen", "Seyahat");
        add("кулинария", "Kochen", "Yemek");
        add("радио", "Radio", "Radyo");
        add("24/7", "24/7", "24/7");
    }

    private CategoryTranslator() {
    }

    private static void add(String ru, String de, String tr) { MAP.put(ru, new String[] {de, tr}); }

    /**
     * Null gives an empty string and blank input gives the trimmed text. An unmatched key or any
     * language other than de or tr returns the original untrimmed value. Example: "  Спорт "
     * lower-cases to спорт, so with language de it returns Sport, and with any other language
     * except tr it returns "  Спорт " unchanged.
     */
    static String display(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return trimmed;
        String key = trimmed.toLowerCase(new Locale("ru", "RU"));
        String[] translated = MAP.get(key);
        if (translated == null) return value;
        String language = I18n.language();
        if (LanguageManager.DE.equals(language)) return translated[0];
        if (LanguageManager.TR.equals(language)) return translated[1];
        return value;
    }
}

/*
 * Translates Russian interface text into German or Turkish, with Russian as both the default
 * display language and the lookup key. A static block fills two insertion-ordered tables once: one
 * of whole strings for exact lookup, and one of recurring pieces for rewriting composite messages.
 * setLanguage picks the target language, which tr, dynamic and format read on every call. tr
 * matches only a whole string, dynamic falls back to swapping known pieces inside a longer string,
 * and format translates a pattern before filling it with locale-aware formatting. Text with no
 * entry comes back unchanged.
 */
package at.mylist.player.mobile;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static state, so the chosen language is shared by every caller in the process. The
 * private constructor keeps it from being instantiated.
 */
final class I18n {
    private I18n() { }

    /**
     * setLanguage normalises its input, so this is always "ru", "de" or "tr". It is volatile so
     * that a change made on one thread is seen by later tr, dynamic and format calls on other
     * threads. "ru" means no translation is done at all.
     */
    private static volatile String language = LanguageManager.RU;
    /**
     * Maps Russian text to a two-element array: index 0 holds German and index 1 holds Turkish.
     * Keys must match character for character, including trailing spaces, punctuation and the
     * single ellipsis character.
     */
    private static final Map<String, String[]> EXACT = new LinkedHashMap<>();
    /**
     * Holds pieces of Russian text that dynamic replaces inside longer strings. LinkedHashMap
     * keeps insertion order and dynamic replaces in that order, so the order of the fragment calls
     * below decides the result when one fragment contains another.
     */
    private static final Map<String, String[]> FRAGMENTS = new LinkedHashMap<>();


    /**
     * Registers a whole-string translation. Map.put replaces any earlier entry under the same key,
     * so when a Russian string is added twice, the later line's translations are the ones
     * returned. The key keeps its first position in the map.
     */
    private static void add(String ru, String de, String tr) {
        EXACT.put(ru, new String[]{de, tr});
    }
    /**
     * Registers a piece for dynamic's substring replacement, using the same German-then-Turkish
     * array layout as add.
     */
    private static void fragment(String ru, String de, String tr) {
        FRAGMENTS.put(ru, new String[]{de, tr});
    }

    static {
        // The tables are written only here, during class initialisation, which the JVM completes
        // before any static method of the class can run. After that, both maps are only read.
        add("Отмена", "Abbrechen", "İptal");
        add("Сохранить", "Speichern", "Kaydet");
        add("Удалить", "Löschen", "Sil");
        add("Переименовать", "Umbenennen", "Yeniden adlandır");
        add("Закрепить", "Anheften", "Sabitle");
        add("Открепить", "Lösen", "Sabitlemeyi kaldır");
        add("Плейлист закреплён", "Playlist angeheftet", "Oynatma listesi sabitlendi");
        add("Плейлист откреплён", "Playlist gelöst", "Oynatma listesi sabitlemeden çıkarıldı");
        // The number is part of the key, so the caller must pass exactly this sentence. Text built
        // with any other value would miss the table and stay in Russian.
        add("Достигнут лимит: максимум 20 плейлистов.", "Limit erreicht: maximal 20 Playlists.", "Sınıra ulaşıldı: en fazla 20 oynatma listesi.");
        add("Активировать", "Aktivieren", "Etkinleştir");
        // Entries ending in a space or colon are prefixes, and tr matches them only when they are
        // passed alone. The variable part therefore has to be appended after translation. A prefix
        // already joined to a value is handled by its FRAGMENTS copy through dynamic, where such a
        // copy exists.
        add("Открываем: ", "Wird geöffnet: ", "Açılıyor: ");
        add("Добавлено: ", "Hinzugefügt: ", "Eklendi: ");
        add("Основной плейлист: ", "Hauptplaylist: ", "Ana oynatma listesi: ");
        add("Не удалось открыть плейлист: ", "Playlist konnte nicht geöffnet werden: ", "Oynatma listesi açılamadı: ");
        add("Сначала войдите в приложение.", "Bitte zuerst anmelden.", "Önce giriş yapın.");
        add("Включить", "Einschalten", "Aç");
        add("Отключить", "Ausschalten", "Kapat");
        add("Обновить", "Aktualisieren", "Yenile");
        add("Назад", "Zurück", "Geri");
        add("Выйти", "Abmelden", "Çıkış");
        add("Добавить", "Hinzufügen", "Ekle");
        add("Подключить", "Verbinden", "Bağlan");
        add("Найти", "Suchen", "Ara");
        add("Очистить", "Leeren", "Temizle");
        add("Пауза", "Pause", "Duraklat");
        add("Продолжить", "Fortsetzen", "Devam et");
        // The key ends in the single ellipsis character. Text written with three full stops would
        // not match it.
        add("Подготовка…", "Vorbereitung…", "Hazırlanıyor…");
        // This entry is identical in all three languages, so tr returns the same string. dynamic
        // sees no change and goes on to try the fragments.
        add("EPG", "EPG", "EPG");
        add("LIVE", "LIVE", "CANLI");
        add("BACK — назад", "BACK — zurück", "BACK — geri");
        // The middle dot and dash are part of the key, so the caller's text must use the same
        // characters and spacing.
        add("Коснитесь экрана для управления · BACK — назад", "Bildschirm berühren für Steuerung · BACK — zurück", "Kontroller için ekrana dokunun · BACK — geri");

        add("Не подключено", "Nicht verbunden", "Bağlı değil");
        add("Восстановление сессии…", "Sitzung wird wiederhergestellt…", "Oturum geri yükleniyor…");
        add("Восстановление входа…", "Anmeldung wird wiederhergestellt…", "Giriş geri yükleniyor…");
        add("Загрузка кабинета…", "Konto wird geladen…", "Hesap yükleniyor…");
        add("Плейлистов пока нет", "Noch keine Playlists", "Henüz oynatma listesi yok");
        add("Кабинет пока недоступен. Нажмите «Обновить данные кабинета».", "Konto ist momentan nicht verfügbar. Tippen Sie auf „Kontodaten aktualisieren“.", "Hesap şu anda kullanılamıyor. “Hesap verilerini yenile”ye dokunun.");
        add("Открытый плейлист не добавлен автоматически: достигнут лимит 20 плейлистов.", "Die geöffnete Playlist wurde nicht automatisch hinzugefügt: Das Limit von 20 Playlists ist erreicht.", "Açık oynatma listesi otomatik eklenmedi: 20 oynatma listesi sınırına ulaşıldı.");
        add("Создайте кабинет и добавьте первый плейлист", "Konto erstellen und erste Playlist hinzufügen", "Hesabı oluşturun ve ilk oynatma listesini ekleyin");
        add("Теперь для входа нужен личный токен из @MyList_Token_bot.", "Ab jetzt wird zum Anmelden ein persönlicher Token von @Example_Token_bot benötigt.", "Artık giriş için @Example_Token_bot üzerinden kişisel token gerekiyor.");
        add("Управление плейлистом", "Playlist verwalten", "Oynatma listesini yönet");
        add("Самообновляемый плейлист MyList", "Selbstaktualisierende MyList-Playlist", "Otomatik güncellenen MyList oynatma listesi");
        add("＋ Добавить открытый плейлист в кабинет", "＋ Geöffnete Playlist zum Konto hinzufügen", "＋ Açık oynatma listesini hesaba ekle");
        // "Далее " is also registered as a fragment further down. This entry covers only the bare
        // word with its trailing space.
        add("Далее ", "Danach ", "Sonra ");


        add("Открыть программу передач", "Programm öffnen", "Programı aç");
        // The key contains a line break, so the caller's text must break at exactly the same place
        // for tr to find it.
        add("Кабинет ещё не создан.\nСоздайте его один раз — после этого здесь будут ваши плейлисты, EPG и настройки входа.", "Konto wurde noch nicht erstellt.\nErstellen Sie es einmal; danach finden Sie hier Playlists, EPG und Zugangseinstellungen.", "Hesap henüz oluşturulmadı.\nBir kez oluşturun; ardından oynatma listeleri, EPG ve giriş ayarları burada olacak.");
        add("Загрузка…", "Wird geladen…", "Yükleniyor…");
        add("Подключение…", "Verbindung wird hergestellt…", "Bağlanıyor…");
        add("Не удалось воспроизвести канал", "Kanal konnte nicht abgespielt werden", "Kanal oynatılamadı");
        add("LIVE не загрузился", "LIVE konnte nicht geladen werden", "Canlı yayın yüklenemedi");
        add("Адрес M3U совпадает", "M3U-Adresse ist identisch", "M3U adresi aynı");
        add("Адрес в M3U не найден", "Adresse in M3U nicht gefunden", "M3U adresi bulunamadı");

        add("Сохранение…", "Wird gespeichert…", "Kaydediliyor…");

        add("Добавление…", "Wird hinzugefügt…", "Ekleniyor…");
        add("Сортировка каналов", "Sender sortieren", "Kanalları sırala");
        add("Как в плейлисте", "Wie in der Playlist", "Oynatma listesindeki gibi");
        // The keys use Cyrillic letters, so a Latin "A → Z" passed in finds no entry and is
        // returned as it is.
        add("А → Я", "A → Z", "A → Z");
        add("Я → А", "Z → A", "Z → A");
        add("Все каналы", "Alle Sender", "Tüm kanallar");
        add("Недавно просмотренные", "Zuletzt gesehen", "Son izlenenler");
        add("Избранное", "Favoriten", "Favoriler");
        add("Последние", "Zuletzt", "Son kullanılanlar");
        add("Нет каналов", "Keine Sender", "Kanal yok");
        // This key differs from the previous one only by the full stop. Both entries are needed so
        // that each form gets translated.
        add("Нет каналов.", "Keine Sender.", "Kanal yok.");
        add("Избранное пока пустое", "Favoriten sind noch leer", "Favoriler henüz boş");
        add("Последних каналов пока нет", "Noch keine zuletzt gesehenen Sender", "Henüz son izlenen kanal yok");
        add("Добавлено в Избранное", "Zu Favoriten hinzugefügt", "Favorilere eklendi");
        add("Убрано из Избранного", "Aus Favoriten entfernt", "Favorilerden çıkarıldı");
        add("Выбрать плейлист", "Playlist auswählen", "Oynatma listesi seç");
        add("Без категории", "Ohne Kategorie", "Kategorisiz");
        add("Канал", "Sender", "Kanal");
        add("Фильм", "Film", "Film");
        add("Фильмы", "Filme", "Filmler");
        add("Сериалы", "Serien", "Diziler");
        add("Мультфильмы", "Animation", "Çizgi filmler");
        add("Новинки", "Neuheiten", "Yeniler");
        add("Популярное", "Beliebt", "Popüler");
        add("Поиск", "Suche", "Arama");
        add("Плейлист", "Playlist", "Oynatma listesi");



        add("Встроенный", "Integriert", "Yerleşik");
        add("Сейчас — нет данных", "Jetzt — keine Daten", "Şimdi — veri yok");
        add("Программа не найдена", "Programm nicht gefunden", "Program bulunamadı");
        add("Загрузка программы…", "Programm wird geladen…", "Program yükleniyor…");
        add("Программа загружается…", "Programm wird geladen…", "Program yükleniyor…");

        // This repeats an earlier key with the same values. put replaces the array, so the
        // translation returned stays the same.
        add("Открыть программу передач", "Programm öffnen", "Programı aç");
        add("АРХИВ", "ARCHIV", "ARŞİV");
        // The play symbol is part of the key. Plain "АРХИВ" uses the separate entry above.
        add("▶ АРХИВ", "▶ ARCHIV", "▶ ARŞİV");
        add("ПОЗЖЕ", "SPÄTER", "DAHA SONRA");
        add("СМОТРИТЕ", "LÄUFT", "İZLENİYOR");
        add("Передача", "Sendung", "Program");
        add("Передача ещё не началась.", "Die Sendung hat noch nicht begonnen.", "Program henüz başlamadı.");
        // A form without the full stop is kept next to the one with it, because exact lookup
        // treats them as different strings.
        add("Передача ещё не началась", "Die Sendung hat noch nicht begonnen", "Program henüz başlamadı");
        add("Архив для этой передачи недоступен.", "Für diese Sendung ist kein Archiv verfügbar.", "Bu program için arşiv kullanılamıyor.");
        add("Архив недоступен", "Archiv nicht verfügbar", "Arşiv kullanılamıyor");
        add("Архив для этого канала недоступен.", "Für diesen Sender ist kein Archiv verfügbar.", "Bu kanal için arşiv kullanılamıyor.");
        add("Эта передача уже вне доступного архива.", "Diese Sendung liegt außerhalb des verfügbaren Archivs.", "Bu program artık kullanılabilir arşiv aralığının dışında.");
        add("Передача вне доступного архива.", "Sendung liegt außerhalb des verfügbaren Archivs.", "Program kullanılabilir arşiv aralığının dışında.");
        add("EPG для канала не найден.", "Kein EPG für diesen Sender gefunden.", "Bu kanal için EPG bulunamadı.");
        add("EPG готовится…", "EPG wird vorbereitet…", "EPG hazırlanıyor…");
        add("EPG готовится… повторяю запрос", "EPG wird vorbereitet… Anfrage wird wiederholt", "EPG hazırlanıyor… istek tekrarlanıyor");
        add("Обновляю Universal EPG…", "Universal EPG wird aktualisiert…", "Universal EPG yenileniyor…");
        add("EPG источники сохранены. Обновляю…", "EPG-Quellen gespeichert. Aktualisierung läuft…", "EPG kaynakları kaydedildi. Yenileniyor…");
        add("Сохраняю EPG источники…", "EPG-Quellen werden gespeichert…", "EPG kaynakları kaydediliyor…");
        add("Нет доступных передач в архиве", "Keine verfügbaren Sendungen im Archiv", "Arşivde kullanılabilir program yok");
        add("Программа не найдена · можно указать источник EPG", "Programm nicht gefunden · EPG-Quelle kann angegeben werden", "Program bulunamadı · EPG kaynağı belirtilebilir");
        add("Выберите передачу для просмотра архива", "Sendung für Archivwiedergabe auswählen", "Arşivden izlemek için program seçin");
        add("Сейчас и далее", "Jetzt und danach", "Şimdi ve sonrası");
        add("Программа", "Programm", "Program");
        add("Архив", "Archiv", "Arşiv");
        add("Прямой эфир", "Live", "Canlı yayın");
        add("Источники EPG", "EPG-Quellen", "EPG kaynakları");
        add("Введите токен.", "Token eingeben.", "Token girin.");
        add("Для входа нужен личный токен из @MyList_Token_bot.", "Zum Anmelden wird ein persönlicher Token von @Example_Token_bot benötigt.", "Giriş için @Example_Token_bot üzerinden kişisel token gerekir.");
        add("Не удалось открыть сессию Player.", "Player-Sitzung konnte nicht geöffnet werden.", "Player oturumu açılamadı.");
        add("Сессия отсутствует.", "Keine Sitzung vorhanden.", "Oturum yok.");
        add("Личный кабинет", "Konto", "Hesabım");
        add("Введите логин и пароль.", "Login und Passwort eingeben.", "Kullanıcı adı ve şifre girin.");
        add("Неверный логин или пароль.", "Falscher Login oder falsches Passwort.", "Kullanıcı adı veya şifre yanlış.");
        add("В кабинете пока нет сохранённых плейлистов.", "Im Konto sind noch keine Playlists gespeichert.", "Hesapta henüz kayıtlı oynatma listesi yok.");
        add("Не удалось открыть кабинет.", "Konto konnte nicht geöffnet werden.", "Hesap açılamadı.");
        add("Не удалось войти в кабинет.", "Anmeldung im Konto fehlgeschlagen.", "Hesaba giriş yapılamadı.");
        add("Сессия закончилась. Войдите снова.", "Sitzung abgelaufen. Bitte erneut anmelden.", "Oturum sona erdi. Tekrar giriş yapın.");
        add("Кабинет не загрузился.", "Konto konnte nicht geladen werden.", "Hesap yüklenemedi.");
        add("Кабинет ещё не создан.", "Konto wurde noch nicht erstellt.", "Hesap henüz oluşturulmadı.");
        add("Сначала создайте кабинет.", "Zuerst das Konto erstellen.", "Önce hesabı oluşturun.");
        add("Создать кабинет", "Konto erstellen", "Hesap oluştur");
        add("Создание кабинета…", "Konto wird erstellt…", "Hesap oluşturuluyor…");
        add("Сохранение плейлиста…", "Playlist wird gespeichert…", "Oynatma listesi kaydediliyor…");
        add("Логин и пароль пока не настроены", "Login und Passwort sind noch nicht eingerichtet", "Kullanıcı adı ve şifre henüz ayarlanmadı");
        add("Подтверждение", "Bestätigung", "Onay");
        add("Активировать этот плейлист?", "Diese Playlist aktivieren?", "Bu oynatma listesi etkinleştirilsin mi?");
        add("Включить встроенный самообновляемый плейлист?", "Integrierte selbstaktualisierende Playlist einschalten?", "Yerleşik otomatik güncellenen oynatma listesi açılsın mı?");
        add("Подключение не найдено.", "Verbindung nicht gefunden.", "Bağlantı bulunamadı.");
        add("Выберите действие", "Aktion auswählen", "İşlem seçin");
        add("Этот плейлист сейчас активен", "Diese Playlist ist derzeit aktiv", "Bu oynatma listesi şu anda etkin");
        add("Встроенный самообновляемый плейлист сейчас активен", "Die integrierte selbstaktualisierende Playlist ist derzeit aktiv", "Yerleşik otomatik güncellenen oynatma listesi şu anda etkin");
        add("Встроенный самообновляемый плейлист. Удалить его нельзя.", "Integrierte selbstaktualisierende Playlist. Sie kann nicht gelöscht werden.", "Yerleşik otomatik güncellenen oynatma listesi. Silinemez.");
        add("MyList Smart отключён, но остаётся в приложении.", "MyList Smart ist ausgeschaltet, bleibt aber in der App.", "MyList Smart kapalı, ancak uygulamada kalır.");
        add("MyList Smart отключён", "MyList Smart ausgeschaltet", "MyList Smart kapalı");
        add("MyList Smart отключён. Удалён он не будет.", "MyList Smart ist ausgeschaltet. Es wird nicht gelöscht.", "MyList Smart kapalı. Silinmeyecek.");
        add("Встроенный MyList Smart нельзя переименовать.", "Das integrierte MyList Smart kann nicht umbenannt werden.", "Yerleşik MyList Smart yeniden adlandırılamaz.");
        add("Встроенный MyList Smart нельзя удалить. Его можно только отключить.", "Das integrierte MyList Smart kann nicht gelöscht, nur ausgeschaltet werden.", "Yerleşik MyList Smart silinemez, yalnızca kapatılabilir.");
        add("Удалить плейлист?", "Playlist löschen?", "Oynatma listesi silinsin mi?");
        add("Выйти из MyList Player?", "MyList Player verlassen?", "MyList Player’dan çıkılsın mı?");
        add("Новое название", "Neuer Name", "Yeni ad");
        add("Название", "Name", "Ad");
        add("Название плейлиста", "Playlist-Name", "Oynatma listesi adı");
        add("MyList токен", "MyList-Token", "MyList tokeni");
        add("Токен", "Token", "Token");
        add("Действует до", "Gültig bis", "Geçerlilik sonu");
        add("Добавить по токену", "Per Token hinzufügen", "Token ile ekle");
        add("Добавить по ссылке", "Per Link hinzufügen", "Bağlantı ile ekle");
        add("Нет токена? На MyList.at можно создать MyList-токен из вашей M3U/M3U8-ссылки.", "Noch kein Token? Auf portal.example können Sie aus Ihrem M3U/M3U8-Link einen MyList-Token erstellen.", "Tokeniniz yok mu? portal.example üzerinde M3U/M3U8 bağlantınızdan bir MyList tokeni oluşturabilirsiniz.");
        add("Не удалось открыть MyList.at", "portal.example konnte nicht geöffnet werden", "portal.example açılamadı");
        add("По ссылке", "Per Link", "Bağlantı ile");
        add("По токену MyList", "Per MyList-Token", "MyList tokeni ile");
        add("Загрузить файл", "Datei hochladen", "Dosya yükle");
        add("Выбрать файл", "Datei auswählen", "Dosya seç");
        add("Загрузка файла", "Datei hochladen", "Dosya yükleme");
        add("Нужен файл .m3u или .m3u8", "Eine .m3u- oder .m3u8-Datei ist erforderlich", ".m3u veya .m3u8 dosyası gerekli");
        add("Файл пустой.", "Datei ist leer.", "Dosya boş.");
        add("Не удалось открыть файл.", "Datei konnte nicht geöffnet werden.", "Dosya açılamadı.");
        add("Файл больше 25 MB.", "Datei ist größer als 25 MB.", "Dosya 25 MB’tan büyük.");
        add("Скрыт для безопасности", "Aus Sicherheitsgründen verborgen", "Güvenlik için gizli");
        add("Скрыт · ещё не сохранён на этом устройстве", "Verborgen · auf diesem Gerät noch nicht gespeichert", "Gizli · henüz bu cihazda kaydedilmedi");
        add("Главный токен скопирован.", "Haupt-Token kopiert.", "Ana token kopyalandı.");
        add("Не удалось открыть буфер обмена.", "Zwischenablage konnte nicht geöffnet werden.", "Pano açılamadı.");
        add("MyList главный токен", "MyList Haupt-Token", "MyList ana tokeni");
        add("Поддерживается только Xtream Codes.", "Nur Xtream Codes wird unterstützt.", "Yalnızca Xtream Codes destekleniyor.");
        add("Xtream: неверный логин, пароль или аккаунт не активен.", "Xtream: Login/Passwort falsch oder Konto nicht aktiv.", "Xtream: kullanıcı adı/şifre yanlış veya hesap etkin değil.");
        add("URL должен начинаться с http:// или https://", "URL muss mit http:// oder https:// beginnen", "URL http:// veya https:// ile başlamalıdır");
        add("Проверьте обязательные поля и формат данных.", "Pflichtfelder und Datenformat prüfen.", "Zorunlu alanları ve veri biçimini kontrol edin.");
        add("Проверка подключения…", "Verbindung wird geprüft…", "Bağlantı kontrol ediliyor…");
        add("Не удалось сохранить аккаунт.", "Konto konnte nicht gespeichert werden.", "Hesap kaydedilemedi.");
        add("Ошибка плейлиста.", "Playlist-Fehler.", "Oynatma listesi hatası.");
        add("В плейлисте нет каналов.", "Die Playlist enthält keine Sender.", "Oynatma listesinde kanal yok.");
        add("Не удалось загрузить плейлист.", "Playlist konnte nicht geladen werden.", "Oynatma listesi yüklenemedi.");

        add("Сервер вернул неверный ответ.", "Server hat eine ungültige Antwort geliefert.", "Sunucu geçersiz yanıt verdi.");
        add("Ошибка кабинета.", "Konto-Fehler.", "Hesap hatası.");
        add("EPG не загрузился.", "EPG konnte nicht geladen werden.", "EPG yüklenemedi.");
        add("EPG ссылка должна начинаться с http:// или https://", "EPG-Link muss mit http:// oder https:// beginnen", "EPG bağlantısı http:// veya https:// ile başlamalıdır");
        add("Ошибка.", "Fehler.", "Hata.");
        add("Не удалось выполнить подключение.", "Verbindung konnte nicht hergestellt werden.", "Bağlantı kurulamadı.");
        add("Сервер не найден. Проверьте адрес и подключение к интернету.", "Server nicht gefunden. Adresse und Internetverbindung prüfen.", "Sunucu bulunamadı. Adresi ve internet bağlantısını kontrol edin.");
        add("Соединение с сервером было прервано. Проверьте интернет и доступность сервера.", "Serververbindung wurde unterbrochen. Internet und Serververfügbarkeit prüfen.", "Sunucu bağlantısı kesildi. İnterneti ve sunucunun erişilebilirliğini kontrol edin.");
        add("Сервер не ответил вовремя. Проверьте его адрес и доступность.", "Server hat nicht rechtzeitig geantwortet. Adresse und Erreichbarkeit prüfen.", "Sunucu zamanında yanıt vermedi. Adresi ve erişilebilirliği kontrol edin.");
        add("Не удалось подключиться. Сервер недоступен или указан неверный порт.", "Verbindung fehlgeschlagen. Server nicht erreichbar oder Port falsch.", "Bağlantı kurulamadı. Sunucu erişilemiyor veya port yanlış.");
        add("Сервер не найден. Проверьте адрес и интернет.", "Server nicht gefunden. Adresse und Internet prüfen.", "Sunucu bulunamadı. Adresi ve interneti kontrol edin.");
        add("Соединение с сервером было прервано. Попробуйте ещё раз.", "Serververbindung wurde unterbrochen. Bitte erneut versuchen.", "Sunucu bağlantısı kesildi. Tekrar deneyin.");
        add("Сервер не ответил вовремя. Проверьте его доступность.", "Server hat nicht rechtzeitig geantwortet. Erreichbarkeit prüfen.", "Sunucu zamanında yanıt vermedi. Erişilebilirliğini kontrol edin.");
        add("Не удалось подключиться. Сервер недоступен.", "Verbindung fehlgeschlagen. Server nicht erreichbar.", "Bağlantı kurulamadı. Sunucu erişilemiyor.");
        add("Не удалось открыть канал.", "Sender konnte nicht geöffnet werden.", "Kanal açılamadı.");
        add("Видеотека не загрузилась.", "Videothek konnte nicht geladen werden.", "Videotek yüklenemedi.");
        add("Без названия", "Ohne Titel", "Başlıksız");
        add("Продолжаю просмотр…", "Wiedergabe wird fortgesetzt…", "İzlemeye devam ediliyor…");
        add("Подготавливаю фильм…", "Film wird vorbereitet…", "Film hazırlanıyor…");

        add("Загрузка видео…", "Video wird geladen…", "Video yükleniyor…");
        add("Фильм закончился", "Film beendet", "Film bitti");
        add("Не удалось воспроизвести этот источник в Media3.", "Diese Quelle konnte in Media3 nicht wiedergegeben werden.", "Bu kaynak Media3 ile oynatılamadı.");
        add("Ищу видеопоток…", "Videostream wird gesucht…", "Video akışı aranıyor…");
        add("Для этого фильма не найден источник воспроизведения.", "Für diesen Film wurde keine Wiedergabequelle gefunden.", "Bu film için oynatma kaynağı bulunamadı.");
        add("Не удалось получить источник фильма.", "Filmquelle konnte nicht abgerufen werden.", "Film kaynağı alınamadı.");
        add("Открываю в MyList Player…", "Wird in MyList Player geöffnet…", "MyList Player’da açılıyor…");
        add("Включаю совместимый режим…", "Kompatibler Modus wird aktiviert…", "Uyumlu mod açılıyor…");
        // The symbol prefix is part of the key. The bare word "Пауза" has its own entry.
        add("▶ Воспроизведение", "▶ Wiedergabe", "▶ Oynatma");
        add("⏸ Пауза", "⏸ Pause", "⏸ Duraklat");
        add("Видеотека · Продолжить", "Videothek · Fortsetzen", "Videotek · Devam et");
        add("Пока нечего продолжать", "Noch nichts zum Fortsetzen", "Devam edilecek bir şey yok");
        add("Видеотека · Последние", "Videothek · Zuletzt", "Videotek · Son kullanılanlar");
        add("История просмотров пока пустая", "Wiedergabeverlauf ist noch leer", "İzleme geçmişi henüz boş");
        add("Видеотека · Избранное", "Videothek · Favoriten", "Videotek · Favoriler");
        add("Ничего не найдено", "Nichts gefunden", "Bir şey bulunamadı");
        add("Ошибка загрузки", "Ladefehler", "Yükleme hatası");
        add("Видеотека временно недоступна", "Videothek ist vorübergehend nicht verfügbar", "Videotek geçici olarak kullanılamıyor");
        add("Видеотека не загрузилась", "Videothek konnte nicht geladen werden", "Videotek yüklenemedi");
        add("Название фильма или сериала", "Film- oder Serientitel", "Film veya dizi adı");
        add("Поиск в Видеотеке", "In der Videothek suchen", "Videotekte ara");
        add("Фильм · перемотка доступна на шкале под видео", "Film · Spulen über die Leiste unter dem Video", "Film · videonun altındaki çubuktan ileri/geri sarabilirsiniz");
        add("ВИДЕО", "VIDEO", "VİDEO");
        add("Фильм из плейлиста", "Film aus Playlist", "Oynatma listesindeki film");
        add("Каналы", "Sender", "Kanallar");
        add("Список каналов недоступен.", "Senderliste nicht verfügbar.", "Kanal listesi kullanılamıyor.");
        add("Обычный экран", "Normale Ansicht", "Normal ekran");
        add("На весь экран", "Vollbild", "Tam ekran");
        add("Подготовка архива…", "Archiv wird vorbereitet…", "Arşiv hazırlanıyor…");
        add("Подключение к LIVE…", "Verbindung zu LIVE…", "CANLI yayına bağlanılıyor…");
        add("Не удалось проверить обновления", "Updates konnten nicht geprüft werden", "Güncellemeler kontrol edilemedi");
        add("Доступно обновление MyList Player", "MyList Player-Update verfügbar", "MyList Player güncellemesi mevcut");
        add("Позже", "Später", "Daha sonra");
        add("Не удалось запустить загрузку обновления", "Update-Download konnte nicht gestartet werden", "Güncelleme indirmesi başlatılamadı");
        add("Обновление приложения", "App-Update", "Uygulama güncellemesi");
        add("Не удалось начать загрузку обновления", "Update-Download konnte nicht begonnen werden", "Güncelleme indirmesi başlatılamadı");
        add("APK обновления не найден", "Update-APK nicht gefunden", "Güncelleme APK’sı bulunamadı");
        add("Не удалось скачать обновление", "Update konnte nicht heruntergeladen werden", "Güncelleme indirilemedi");
        add("Разрешить обновления", "Updates erlauben", "Güncellemelere izin ver");
        add("Открыть настройки", "Einstellungen öffnen", "Ayarları aç");
        add("Не удалось открыть установщик APK", "APK-Installer konnte nicht geöffnet werden", "APK yükleyici açılamadı");
        add("Загрузка приостановлена…", "Download pausiert…", "İndirme duraklatıldı…");
        add("Скачиваю обновление…", "Update wird heruntergeladen…", "Güncelleme indiriliyor…");
        add("Установлена: ", "Installiert: ", "Yüklü: ");
        add("Доступна: ", "Verfügbar: ", "Mevcut: ");
        add("Размер: ", "Größe: ", "Boyut: ");
        add("Что нового:", "Neuigkeiten:", "Yenilikler:");
        add("Скачиваю обновление ", "Update wird heruntergeladen ", "Güncelleme indiriliyor ");
        add("Скачано ", "Heruntergeladen ", "İndirildi ");
        add("Android один раз попросит разрешить MyList Player устанавливать обновления. Включите разрешение для MyList Player и вернитесь назад — установка продолжится.", "Android fragt einmalig, ob MyList Player Updates installieren darf. Erlauben Sie dies für MyList Player und kehren Sie zurück – die Installation wird fortgesetzt.", "Android, MyList Player'ın güncelleme yüklemesine bir kez izin vermenizi ister. MyList Player için izni açın ve geri dönün; kurulum devam eder.");
        add("Разрешите установку неизвестных приложений для MyList Player в настройках Android.", "Erlauben Sie in den Android-Einstellungen die Installation unbekannter Apps für MyList Player.", "Android ayarlarında MyList Player için bilinmeyen uygulama yükleme iznini açın.");
        add("Не удалось получить обычный видеопоток за 18 секунд.\nЭтот источник может использовать закрытый/DRM-плеер.\nBACK — вернуться", "Innerhalb von 18 Sekunden konnte kein normaler Videostream ermittelt werden.\nDiese Quelle verwendet möglicherweise einen geschützten/DRM-Player.\nBACK — zurück", "18 saniye içinde normal bir video akışı bulunamadı.\nBu kaynak kapalı/DRM oynatıcı kullanıyor olabilir.\nBACK — geri");
        // The leading sign character is part of the key, so text built with a different dash or
        // hyphen character would not match.
        add("−30 сек", "−30 Sek.", "−30 sn");
        add("+30 сек", "+30 Sek.", "+30 sn");

        // The three leading spaces are part of the key. The same text passed without them would
        // not match.
        add("   •   Коснитесь экрана для управления   •   BACK — назад", "   •   Bildschirm berühren für Steuerung   •   BACK — zurück", "   •   Kontroller için ekrana dokunun   •   BACK — geri");
        add("Загрузка ещё…", "Weitere Einträge werden geladen…", "Daha fazlası yükleniyor…");
        add("Поиск: ", "Suche: ", "Arama: ");
        add("Видеотека · ", "Videothek · ", "Videotek · ");
        add("Не удалось открыть @MyList_Token_bot", "@Example_Token_bot konnte nicht geöffnet werden", "@Example_Token_bot açılamadı");
        add("Выберите плейлист", "Playlist auswählen", "Oynatma listesi seç");
        add("Откройте список, чтобы выбрать плейлист", "Liste öffnen, um eine Playlist auszuwählen", "Oynatma listesi seçmek için listeyi açın");
        add("Добавьте первый плейлист", "Erste Playlist hinzufügen", "İlk oynatma listesini ekleyin");
        add("Сервер / Portal URL", "Server / Portal-URL", "Sunucu / Portal URL");
        add("Логин", "Login", "Kullanıcı adı");
        add("Пароль", "Passwort", "Şifre");
        add("MyList Smart уже встроен в приложение.", "MyList Smart ist bereits in die App integriert.", "MyList Smart zaten uygulamaya entegre.");
        add("Токен пока не сохранён на этом устройстве. Один раз войдите в Player именно по главному токену.", "Auf diesem Gerät ist noch kein Token gespeichert. Melden Sie sich einmal mit dem Haupttoken im Player an.", "Bu cihazda henüz token kayıtlı değil. Player'a bir kez ana token ile giriş yapın.");
        // This suffix starts with a space and is meant to be appended after an already translated
        // name. tr matches it only when it is passed on its own.
        add(" · отключён", " · deaktiviert", " · kapalı");
        // The same text is also a fragment further down. Here it matches only when passed alone,
        // for example tr(" каналов") in German gives " Sender".
        add(" каналов", " Sender", " kanal");
        // This key was already added earlier with a different German text. put replaces that
        // array, so tr now returns "Die EPG-Adresse muss …" for German.
        add("EPG ссылка должна начинаться с http:// или https://", "Die EPG-Adresse muss mit http:// oder https:// beginnen", "EPG adresi http:// veya https:// ile başlamalıdır");
        // This repeats an earlier key with identical values, so lookups give the same result
        // either way.
        add("Не удалось сохранить аккаунт.", "Konto konnte nicht gespeichert werden.", "Hesap kaydedilemedi.");
        add("Сервер Видеотеки вернул HTTP ", "Videothek-Server antwortete mit HTTP ", "Videotek sunucusu HTTP yanıtı verdi: ");
        add("Не удалось восстановить подключение: ", "Verbindung konnte nicht wiederhergestellt werden: ", "Bağlantı geri yüklenemedi: ");
        // From here on, each fragment is applied by dynamic in this order, and each one replaces
        // every occurrence in the text. A fragment replaced earlier is already gone when later
        // ones are checked.
        fragment("Архив есть ", "Archiv verfügbar: ", "Arşiv mevcut: ");
        // Worked example in German for "Архив есть 7 дн., но EPG не найден. Проверьте EPG
        // источник.": the fragment above gives "Archiv verfügbar: 7 дн., …", then this one gives
        // "… 7 Tage, aber kein EPG gefunden. EPG-Quelle prüfen." The short " дн." further down
        // then finds nothing. If it came first, this sentence would never match.
        fragment(" дн., но EPG не найден. Проверьте EPG источник.", " Tage, aber kein EPG gefunden. EPG-Quelle prüfen.", " gün, ancak EPG bulunamadı. EPG kaynağını kontrol edin.");
        fragment(" дн., но EPG не найден. Нажмите «Источники» или «Обновить».", " Tage, aber kein EPG gefunden. „Quellen“ oder „Aktualisieren“ wählen.", " gün, ancak EPG bulunamadı. “Kaynaklar” veya “Yenile”ye dokunun.");
        fragment(" · прошлые передачи открывают архив", " · vergangene Sendungen öffnen das Archiv", " · geçmiş programlar arşivi açar");
        // This key matches an exact entry. The exact entry serves the prefix when passed alone,
        // while this one serves the prefix when followed by an error text.
        fragment("Не удалось восстановить подключение: ", "Verbindung konnte nicht wiederhergestellt werden: ", "Bağlantı geri yüklenemedi: ");
        fragment("Не удалось автоматически восстановить вход. ", "Anmeldung konnte nicht automatisch wiederhergestellt werden. ", "Giriş otomatik olarak geri yüklenemedi. ");
        fragment("Автоматическое добавление плейлиста не завершено: ", "Automatisches Hinzufügen der Playlist wurde nicht abgeschlossen: ", "Oynatma listesinin otomatik eklenmesi tamamlanamadı: ");
        fragment("MyList Smart пока не добавился: ", "MyList Smart wurde noch nicht hinzugefügt: ", "MyList Smart henüz eklenmedi: ");
        fragment("MyList Smart пока не загрузился: ", "MyList Smart wurde noch nicht geladen: ", "MyList Smart henüz yüklenmedi: ");
        fragment("MyList Smart добавлен, но пока не вернул каналы.", "MyList Smart wurde hinzugefügt, liefert aber noch keine Sender.", "MyList Smart eklendi ancak henüz kanal döndürmedi.");
        fragment("Вход по логину настроен: ", "Login eingerichtet: ", "Kullanıcı adı ile giriş ayarlandı: ");
        // "Плейлистов: " does not contain "Плейлист: ", because the plural ending sits between the
        // stem and the colon. So the two can be listed in either order.
        fragment("Плейлистов: ", "Playlists: ", "Oynatma listeleri: ");
        fragment("Плейлист: ", "Playlist: ", "Oynatma listesi: ");
        fragment("Подключено: ", "Verbunden: ", "Bağlandı: ");
        fragment("Активирован: ", "Aktiviert: ", "Etkinleştirildi: ");
        fragment("Активация «", "Aktivierung „", "Etkinleştiriliyor “");
        fragment("Загрузка ", "Laden ", "Yükleniyor ");
        fragment("Скачано ", "Heruntergeladen ", "İndirildi ");
        fragment("Скачиваю обновление ", "Update wird heruntergeladen ", "Güncelleme indiriliyor ");
        fragment("Установлена последняя версия ", "Neueste Version ist installiert ", "En son sürüm yüklü ");

        // These repeat exact-table prefixes so that a whole line such as "Размер: 12 MB" becomes
        // "Größe: 12 MB" in German through dynamic.
        fragment("Установлена: ", "Installiert: ", "Yüklü: ");
        fragment("Доступна: ", "Verfügbar: ", "Mevcut: ");
        fragment("Размер: ", "Größe: ", "Boyut: ");
        // This key has no trailing space, so any following text, including a line break, is left
        // untouched.
        fragment("Что нового:", "Neuigkeiten:", "Yenilikler:");
        fragment("Ошибка потока: ", "Stream-Fehler: ", "Akış hatası: ");
        fragment("Каналы · ", "Sender · ", "Kanallar · ");
        fragment("Программа / Архив · ", "Programm / Archiv · ", "Program / Arşiv · ");
        fragment("Сейчас: ", "Jetzt: ", "Şimdi: ");
        fragment("Далее ", "Danach ", "Sonra ");
        // Listed before the shorter "архив " that it contains, which would otherwise rewrite it first.
        fragment("Открыть EPG и архив на ", "EPG und Archiv öffnen für ", "EPG ve arşivi aç: ");
        // This is listed before the shorter "архив " that it contains. For example, German " ·
        // архив 3 дн." becomes " · Archiv 3 дн." here and then " · Archiv 3 Tage" through " дн.".
        fragment(" · архив ", " · Archiv ", " · arşiv ");
        // Covers the word without the leading separator, for example "архив 5 дн." becomes "Archiv
        // 5 Tage" in German. The match is case-sensitive, so "Архив" with a capital letter is not
        // touched.
        fragment("архив ", "Archiv ", "arşiv ");
        // Example: "45 каналов · сейчас активен" becomes "45 Sender · derzeit aktiv" in German. If
        // the shorter " каналов" were replaced first, the result would be "45 Sender · сейчас
        // активен", and this phrase would no longer match.
        fragment(" каналов · сейчас активен", " Sender · derzeit aktiv", " kanal · şu anda etkin");
        fragment(" каналов · сейчас открыт", " Sender · derzeit geöffnet", " kanal · şu anda açık");
        fragment(" каналов", " Sender", " kanal");
        fragment(" передач", " Sendungen", " program");
        fragment(" позиций", " Einträge", " öğe");
        // This comes after both longer " дн., но …" sentences that contain it, so only a bare day
        // unit reaches this replacement.
        fragment(" дн.", " Tage", " gün");
        fragment(" дней", " Tage", " gün");
        // For example, "3 из 10" becomes "3 von 10" in German and "3 / 10" in Turkish. The
        // surrounding spaces keep it from matching inside a word.
        fragment(" из ", " von ", " / ");

        // This suffix follows a name or count, and its leading separator is part of the key.
        fragment(" · список пуст", " · Liste leer", " · liste boş");
        // The vertical-ellipsis symbol is part of the key, so the caller's text must contain that
        // exact character.
        fragment(" · нажмите плейлист — активировать · ⋮ — управление", " · Playlist antippen — aktivieren · ⋮ — verwalten", " · oynatma listesine dokun — etkinleştir · ⋮ — yönet");
        fragment("Поиск: ", "Suche: ", "Arama: ");
        fragment("Видеотека · ", "Videothek · ", "Videotek · ");
        // Two Russian wordings for a server reply map to the same German and Turkish text, so
        // either phrasing is translated.
        fragment("Сервер вернул HTTP ", "Server antwortete mit HTTP ", "Sunucu HTTP yanıtı verdi: ");
        fragment("Сервер ответил HTTP ", "Server antwortete mit HTTP ", "Sunucu HTTP yanıtı verdi: ");
        fragment("Поток недоступен: HTTP ", "Stream nicht verfügbar: HTTP ", "Akış kullanılamıyor: HTTP ");
    }

    /**
     * Only the exact lowercase codes "de" and "tr" are accepted. Null, "DE", "en" or anything else
     * falls back to "ru", which turns translation off without raising an error.
     */
    static void setLanguage(String code) {
        language = LanguageManager.DE.equals(code) ? LanguageManager.DE : (LanguageManager.TR.equals(code) ? LanguageManager.TR : LanguageManager.RU);
    }

    /**
     * Returns the normalised code, which is never null.
     */
    static String language() { return language; }

    /**
     * Looks up the whole string in EXACT. For example, with "tr" selected, tr("Отмена") finds
     * {"Abbrechen", "İptal"} and returns "İptal". Null comes back as null.
     */
    static String tr(String text) {
        // In Russian mode the key is already the display text, so no lookup is made.
        if (text == null || LanguageManager.RU.equals(language)) return text;
        String[] values = EXACT.get(text);
        // Text with no entry falls back to the Russian original, not to an empty string or an
        // error.
        if (values == null) return text;
        // Any language other than "de" that gets this far is "tr", because "ru" returned above.
        // Index 1 therefore holds the Turkish text.
        return LanguageManager.DE.equals(language) ? values[0] : values[1];
    }

    /**
     * Handles composite messages: it tries the whole-string table first, then rewrites known
     * fragments in place, then looks the rewritten string up once more. For example, with "de",
     * "Плейлистов: 3" has no exact entry, but the fragment "Плейлистов: " becomes "Playlists: ",
     * giving "Playlists: 3".
     */
    static String dynamic(String text) {
        if (text == null || LanguageManager.RU.equals(language)) return text;
        // Null and Russian mode already returned above, so this exact lookup runs only for "de" or
        // "tr".
        String exact = tr(text);
        // A changed result means an exact entry matched, and returning here keeps the fragment
        // pass from touching a full translation. Entries whose translation equals the key, such as
        // "EPG", go on to the fragment pass.
        if (!text.equals(exact)) return exact;
        String result = text;
        // Iterates in insertion order, so a shorter fragment listed after a longer one that
        // contains it no longer sees the longer phrase.
        for (Map.Entry<String, String[]> entry : FRAGMENTS.entrySet()) {
            // The contains check only skips needless replace calls. String.replace swaps every
            // non-overlapping occurrence, not just the first.
            if (result.contains(entry.getKey())) {
                String[] value = entry.getValue();
                result = result.replace(entry.getKey(), LanguageManager.DE.equals(language)
                        ? value[0] : value[1]);
            }
        }
        // Performs one more exact lookup on the rewritten string. It changes the result only if
        // the rewritten text equals an EXACT key. Any part that no fragment covered stays in
        // Russian.
        return tr(result);
    }

    /**
     * Translates the whole key with tr, then fills it in with String.format using a locale for the
     * active language, so numbers follow that locale. For example, "%.1f" with 2.5 gives "2,5"
     * under Locale.GERMAN. Only the pattern is translated; the arguments are inserted as given.
     */
    static String format(String key, Object... args) {
        // A key with no entry passes through tr unchanged and is used as the pattern itself. If
        // the specifiers do not fit the arguments, String.format throws IllegalFormatException,
        // and a literal percent sign has to be written as %%.
        String pattern = tr(key);
        // Russian mode, and so any code that setLanguage did not accept, formats with ru-RU. The
        // Locale objects for Turkish and Russian are created anew on each call.
        Locale locale = LanguageManager.DE.equals(language) ? Locale.GERMAN
                : LanguageManager.TR.equals(language) ? new Locale("tr", "TR")
                : new Locale("ru", "RU");
        return String.format(locale, pattern, args);
    }

}

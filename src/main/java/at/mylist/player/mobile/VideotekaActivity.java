/*
 * Shows the video library as a row of section buttons above a poster grid. The continue, recent
 * and favorites sections are built on the main thread from VideotekaProgressStore,
 * VideotekaHistoryStore and a JSON array in SharedPreferences. The other sections are fetched page
 * by page from VideotekaClient on a single background thread, and the results are posted back to
 * the main thread. requestSerial marks each load so that a late reply cannot overwrite a newer
 * one. Scrolling near the end of a remote list appends the next page, and tapping a poster opens
 * the player with the movie's fields as extras.
 */
package at.mylist.player.mobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** VideotekaActivity - кнопки разделов и постерная сетка фильмов и сериалов; фильм открывается в VideotekaPlayerActivity после нажатия.
 * Избранное хранится в SharedPreferences в виде JSON-массива. */
public final class VideotekaActivity extends LocalizedActivity {
    /**
     * Passed as the page-size limit of every api.list call.
     */
    private static final int PAGE_LIMIT = 30;

    private static final String PREFS = "mylist_mobile_videoteka";
    /**
     * Stores a JSON array of movie objects with keys id, title, year, country, genre, category,
     * rating, poster and views, newest first.
     */
    private static final String PREF_FAVORITE_MOVIES = "favorite_movies_v1";

    private SharedPreferences prefs;
    private final VideotekaClient api = new VideotekaClient();
    /**
     * A single thread, so remote requests run one at a time in submission order; onDestroy shuts
     * it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Each callback from io is posted through this handler, so every field below is read and
     * written only on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Section> sections = new ArrayList<>();
    private final List<Button> sectionButtons = new ArrayList<>();

    private TextView titleView;
    private TextView statusView;
    private TextView emptyView;
    private LinearLayout sectionContainer;
    private GridView grid;
    private MoviePosterAdapter adapter;

    /**
     * Index into sections; 3 is the fourth entry added in onCreate. onCreate switches it to 0 when
     * saved progress exists.
     */
    private int sectionIndex = 3; // по умолчанию - Новинки
    private int currentPage = 0;
    private int totalPages = 1;
    private int total = 0;
    /**
     * Bumped by every local list load, every remote page request and onDestroy; a posted result
     * whose captured serial differs is dropped.
     */
    private int requestSerial = 0;
    /**
     * True while a remote page is in flight; it blocks appends and maybeLoadMore until the reply
     * or error is handled.
     */
    private boolean loading = false;
    /**
     * Sent to the server only for the search section, and cleared whenever a non-search section is
     * selected.
     */
    private String searchQuery = "";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoteka);
        applySystemInsets();
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        titleView = findViewById(R.id.videotekaTitle);
        statusView = findViewById(R.id.videotekaStatus);
        emptyView = findViewById(R.id.videotekaEmpty);
        sectionContainer = findViewById(R.id.videotekaSections);
        grid = findViewById(R.id.videotekaGrid);

        findViewById(R.id.videotekaBack).setOnClickListener(v -> finish());

        // The order fixes the indexes: 0 continue, 1 recent, 2 favorites, 3 new, 8 search. The
        // default sectionIndex and the switch to 0 below depend on this order. Each entry sets at
        // most one of the search, favorites, continueWatching and recent flags.
        sections.add(new Section(I18n.tr("Продолжить"), "", "new", false, false, true, false));
        sections.add(new Section(I18n.tr("Последние"), "", "new", false, false, false, true));
        sections.add(new Section(I18n.tr("Избранное"), "", "new", false, true, false, false));
        sections.add(new Section(I18n.tr("Новинки"), "", "new", false, false, false, false));
        sections.add(new Section(I18n.tr("Популярное"), "", "popular", false, false, false, false));
        sections.add(new Section(I18n.tr("Фильмы"), "Фильмы", "new", false, false, false, false));
        sections.add(new Section(I18n.tr("Сериалы"), "Сериалы", "new", false, false, false, false));
        sections.add(new Section(I18n.tr("Мультфильмы"), "Мультфильмы", "new", false, false, false, false));
        sections.add(new Section(I18n.tr("Поиск"), "", "new", true, false, false, false));

        // Star taps in the grid call toggleFavoriteMovie, which rewrites prefs and refreshes the
        // adapter's favorite ids.
        adapter = new MoviePosterAdapter(this, this::toggleFavoriteMovie);
        adapter.setFavoriteIds(getFavoriteMovieIds());
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> openMovie(adapter.getItem(position)));
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) maybeLoadMore(view);
            }
            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last visible cell is within 4 of the end. For example, with 30
                // items, first 22 and 5 visible, 27 >= 26 calls maybeLoadMore, which does its own
                // checks.
                if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 4) maybeLoadMore(view);
            }
        });

        buildSectionButtons();
        // Opens on the continue section only when the progress store has entries; otherwise the
        // default section is used.
        if (!VideotekaProgressStore.list(this).isEmpty()) sectionIndex = 0;
        selectSection(sectionIndex, false);
    }

    private void applySystemInsets() {
        View root = findViewById(R.id.videotekaRoot);
        if (root == null) return;
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // Only the top and bottom system insets become padding; the insets are returned
            // unconsumed so child views still receive them.
            v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            return insets;
        });
        root.requestApplyInsets();
    }

    private void buildSectionButtons() {
        sectionContainer.removeAllViews();
        sectionButtons.clear();
        for (int i = 0; i < sections.size(); i++) {
            // A final copy of i, so each button's listener keeps its own index.
            final int index = i;
            Button button = new Button(this);
            button.setText(sections.get(i).title);
            button.setTextSize(11);
            button.setTextColor(getColor(R.color.text));
            button.setAllCaps(false);
            button.setSingleLine(true);
            button.setGravity(Gravity.CENTER);
            button.setBackgroundResource(R.drawable.bg_chip);
            button.setOnClickListener(v -> selectSection(index, true));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40));
            lp.setMarginEnd(dp(8));
            button.setLayoutParams(lp);
            sectionContainer.addView(button);
            sectionButtons.add(button);
        }
        updateSectionSelection();
    }

    private void updateSectionSelection() {
        for (int i = 0; i < sectionButtons.size(); i++) {
            Button b = sectionButtons.get(i);
            boolean selected = i == sectionIndex;
            b.setSelected(selected);
            b.setTextColor(getColor(selected ? R.color.accent : R.color.text));
        }
    }

    private void selectSection(int index, boolean showStatus) {
        // Clamps the index into range. For the search section, nothing loads until the dialog is
        // confirmed, and a cancelled dialog returns to the section shown before.
        int shown = sectionIndex;
        sectionIndex = Math.max(0, Math.min(index, sections.size() - 1));
        updateSectionSelection();
        Section section = sections.get(sectionIndex);
        if (section.search) {
            showSearchDialog(shown);
            return;
        }
        searchQuery = "";
        loadSelectedSection(section);
    }

    private void loadSelectedSection(Section section) {
        // Bumped here too, so a remote reply still in flight is discarded even when a local list
        // replaces it, because the local branches never call loadPage.
        requestSerial++;
        if (section.continueWatching) {
            List<VideotekaClient.Movie> movies = new ArrayList<>();
            for (VideotekaProgressStore.Entry e : VideotekaProgressStore.list(this)) movies.add(e.movie);
            applyLocalList(I18n.tr("Видеотека · Продолжить"), movies, I18n.tr("Пока нечего продолжать"));
            return;
        }
        if (section.recent) {
            applyLocalList(I18n.tr("Видеотека · Последние"), VideotekaHistoryStore.list(this), I18n.tr("История просмотров пока пустая"));
            return;
        }
        if (section.favorites) {
            applyLocalList(I18n.tr("Видеотека · Избранное"), loadFavoriteMovies(), I18n.tr("Избранное пока пустое"));
            return;
        }
        loadPage(1, false, section);
    }

    private void applyLocalList(String title, List<VideotekaClient.Movie> movies, String emptyText) {
        // Local lists count as one complete page, so currentPage >= totalPages stops
        // maybeLoadMore, and clearing loading ends any pending remote load.
        loading = false;
        currentPage = 1;
        totalPages = 1;
        total = movies.size();
        adapter.setFavoriteIds(getFavoriteMovieIds());
        adapter.replace(movies);
        titleView.setText(title);
        statusView.setText(I18n.dynamic(total + " позиций"));
        emptyView.setText(emptyText);
        emptyView.setVisibility(movies.isEmpty() ? View.VISIBLE : View.GONE);
        grid.setVisibility(movies.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void loadPage(int page, boolean append, Section section) {
        // загрузка первой страницы вытесняет текущую; устаревший ответ отбрасывается по requestSerial
        if (loading && append) return;
        loading = true;
        final int serial = ++requestSerial;
        statusView.setText(append ? I18n.tr("Загрузка ещё…") : I18n.tr("Загрузка…"));
        // A fresh load empties the grid at once, so stale posters are not shown under the new
        // title.
        if (!append) {
            adapter.replace(new ArrayList<>());
            emptyView.setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);
        }
        String q = section.search ? searchQuery : "";
        io.execute(() -> {
            try {
                VideotekaClient.Page result = api.list(section.category, section.sort, q, page, PAGE_LIMIT);
                main.post(() -> {
                    // Drops a reply that a newer load or onDestroy has replaced, or one that
                    // arrives while the activity is finishing.
                    if (serial != requestSerial || isFinishing()) return;
                    loading = false;
                    // The server's page numbers drive maybeLoadMore; when result.page reaches
                    // result.pages, paging stops.
                    currentPage = result.page;
                    totalPages = result.pages;
                    total = result.total;
                    adapter.setFavoriteIds(getFavoriteMovieIds());
                    if (append) adapter.append(result.items); else adapter.replace(result.items);
                    String sectionTitle = section.search ? I18n.tr("Поиск: ") + searchQuery : section.title;
                    titleView.setText(I18n.tr("Видеотека · ") + sectionTitle);
                    statusView.setText(I18n.dynamic(total + " позиций"));
                    // Checked after the append or replace, so a page with no items still counts as
                    // not empty when earlier pages are shown.
                    boolean empty = adapter.getCount() == 0;
                    emptyView.setText(I18n.tr("Ничего не найдено"));
                    emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
                    grid.setVisibility(empty ? View.GONE : View.VISIBLE);
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (serial != requestSerial || isFinishing()) return;
                    loading = false;
                    statusView.setText(I18n.tr("Ошибка загрузки"));
                    // On failure, posters already loaded stay visible; the unavailable message
                    // appears only when the grid holds nothing.
                    if (adapter.getCount() == 0) {
                        emptyView.setText(I18n.tr("Видеотека временно недоступна"));
                        emptyView.setVisibility(View.VISIBLE);
                        grid.setVisibility(View.GONE);
                    }
                    // Uses the exception message when there is one, and a fixed text otherwise.
                    Toast.makeText(this, e.getMessage() == null ? I18n.tr("Видеотека не загрузилась") : I18n.dynamic(e.getMessage()), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void maybeLoadMore(AbsListView view) {
        // No paging while a request runs, after the last page, or with an empty grid; the local
        // sections are also excluded below.
        if (loading || currentPage >= totalPages || adapter.getCount() == 0) return;
        Section s = sections.get(sectionIndex);
        if (s.continueWatching || s.recent || s.favorites) return;
        int last = view.getFirstVisiblePosition() + view.getChildCount();
        // For example, with 60 items, first visible 50 and 6 children, last is 56, which is not
        // below 56, so page currentPage + 1 is requested.
        if (last < adapter.getCount() - 4) return;
        loadPage(currentPage + 1, true, s);
    }

    private void showSearchDialog(int shown) {
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint(I18n.tr("Название фильма или сериала"));
        input.setText(searchQuery);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        int p = dp(18);
        input.setPadding(p, dp(6), p, dp(6));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(I18n.tr("Поиск в Видеотеке"))
                .setView(input)
                .setNegativeButton(I18n.tr("Отмена"), (d, w) -> d.cancel())
                .setOnCancelListener(d -> { sectionIndex = shown; updateSectionSelection(); })
                .setPositiveButton(I18n.tr("Найти"), null)
                .create();
        // getButton returns the button only once the dialog is shown, so the listener is attached
        // in the show callback.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String q = input.getText().toString().trim();
            if (q.isEmpty()) return;
            searchQuery = q;
            dialog.dismiss();
            // sectionIndex is still the search index, so loadPage sends the new searchQuery and,
            // as a non-append load, replaces the grid.
            loadPage(1, false, sections.get(sectionIndex));
        }));
        dialog.show();
        input.requestFocus();
    }

    private void openMovie(VideotekaClient.Movie movie) {
        if (movie == null) return;
        Intent i = new Intent(this, VideotekaPlayerActivity.class);
        // Each Movie field is passed under its own movie_ key, so the player needs no further
        // lookup to show the title and poster.
        i.putExtra("movie_id", movie.id);
        i.putExtra("movie_title", movie.title);
        i.putExtra("movie_year", movie.year);
        i.putExtra("movie_country", movie.country);
        i.putExtra("movie_genre", movie.genre);
        i.putExtra("movie_category", movie.category);
        i.putExtra("movie_rating", movie.rating);
        i.putExtra("movie_poster", movie.poster);
        i.putExtra("movie_views", movie.views);
        startActivity(i);
    }


    /**
     * Re-reads prefs on every call. Entries that are not objects or have an empty id are skipped,
     * and a stored string that is not valid JSON yields an empty list.
     */
    private List<VideotekaClient.Movie> loadFavoriteMovies() {
        List<VideotekaClient.Movie> list = new ArrayList<>();
        String raw = prefs.getString(PREF_FAVORITE_MOVIES, "[]");
        try {
            JSONArray arr = new JSONArray(raw == null ? "[]" : raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String id = o.optString("id", "");
                if (id.isEmpty()) continue;
                list.add(new VideotekaClient.Movie(id, o.optString("title", I18n.tr("Без названия")), o.optString("year", ""),
                        o.optString("country", ""), o.optString("genre", ""), o.optString("category", ""),
                        o.optString("rating", ""), o.optString("poster", ""), o.optInt("views", 0)));
            }
        } catch (Exception ignored) {}
        return list;
    }

    /**
     * Built from a fresh parse each time, so the ids always match what is saved.
     */
    private Set<String> getFavoriteMovieIds() {
        Set<String> result = new HashSet<>();
        for (VideotekaClient.Movie movie : loadFavoriteMovies()) result.add(movie.id);
        return result;
    }

    /**
     * Writes the list in the given order, replacing the whole stored array; the write is
     * asynchronous through apply().
     */
    private void saveFavoriteMovies(List<VideotekaClient.Movie> movies) {
        JSONArray arr = new JSONArray();
        try {
            for (VideotekaClient.Movie movie : movies) {
                JSONObject o = new JSONObject();
                o.put("id", movie.id);
                o.put("title", movie.title);
                o.put("year", movie.year);
                o.put("country", movie.country);
                o.put("genre", movie.genre);
                o.put("category", movie.category);
                o.put("rating", movie.rating);
                o.put("poster", movie.poster);
                o.put("views", movie.views);
                arr.put(o);
            }
        } catch (Exception ignored) {}
        prefs.edit().putString(PREF_FAVORITE_MOVIES, arr.toString()).apply();
    }

    /**
     * Removes every entry with the movie's id, duplicates included. Only when none was found is
     * the movie added at the front. For example, [B, A] with A gives [B], and [B] with C gives [C,
     * B].
     */
    private void toggleFavoriteMovie(VideotekaClient.Movie movie) {
        if (movie == null) return;
        List<VideotekaClient.Movie> favorites = loadFavoriteMovies();
        boolean removed = false;
        for (int i = favorites.size() - 1; i >= 0; i--) {
            if (movie.id.equals(favorites.get(i).id)) {
                favorites.remove(i);
                removed = true;
            }
        }
        if (!removed) favorites.add(0, movie);
        saveFavoriteMovies(favorites);
        adapter.setFavoriteIds(getFavoriteMovieIds());
        // While the favorites section is open, the grid is rebuilt at once so a removed movie
        // disappears.
        if (sections.get(sectionIndex).favorites) loadSelectedSection(sections.get(sectionIndex));
        Toast.makeText(this, I18n.tr(removed ? "Убрано из Избранного" : "Добавлено в Избранное"), Toast.LENGTH_SHORT).show();
    }

    @Override protected void onResume() {
        super.onResume();
        // Guards a resume that happens before onCreate has filled sections and created the
        // adapter.
        if (sections.isEmpty() || adapter == null) return;
        Section s = sections.get(sectionIndex);
        // Local sections are reloaded on every resume, so progress, history and favorites changed
        // elsewhere show on return.
        if (s.continueWatching || s.recent || s.favorites) loadSelectedSection(s);
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(40) is 110.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override protected void onDestroy() {
        // Invalidates any callback already posted, so it returns early; shutdownNow then
        // interrupts the running request.
        requestSerial++;
        io.shutdownNow();
        super.onDestroy();
    }

    /**
     * An immutable description of one section button. category and sort go to api.list for remote
     * sections, and the flags pick the local source or the search dialog.
     */
    private static final class Section {
        final String title;
        final String category;
        final String sort;
        final boolean search;
        final boolean favorites;
        final boolean continueWatching;
        final boolean recent;
        Section(String title, String category, String sort, boolean search, boolean favorites, boolean continueWatching, boolean recent) {
            this.title = title;
            this.category = category;
            this.sort = sort;
            this.search = search;
            this.favorites = favorites;
            this.continueWatching = continueWatching;
            this.recent = recent;
        }
    }
}

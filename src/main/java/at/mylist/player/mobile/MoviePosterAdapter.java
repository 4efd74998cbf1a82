/*
 * Backs a list of movie cards built from VideotekaClient.Movie items, keeping its own copy of the
 * items and a set of favorite ids. replace swaps the whole list, append adds a page at the end,
 * and setFavoriteIds changes which cards show a filled star; each calls notifyDataSetChanged.
 * Tapping a star only hands the movie to the FavoriteListener. The star changes only after new ids
 * arrive through setFavoriteIds.
 */
package at.mylist.player.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class MoviePosterAdapter extends BaseAdapter {
    private final Context context;
    private final List<VideotekaClient.Movie> items = new ArrayList<>();
    private Set<String> favoriteIds = new HashSet<>();
    private final FavoriteListener favoriteListener;

    interface FavoriteListener {
        void onFavoriteToggle(VideotekaClient.Movie movie);
    }

    MoviePosterAdapter(Context context, FavoriteListener favoriteListener) {
        this.context = context;
        this.favoriteListener = favoriteListener;
    }

    void replace(List<VideotekaClient.Movie> movies) {
        items.clear();
        if (movies != null) {
            items.addAll(movies);
        }
        notifyDataSetChanged();
    }

    void append(List<VideotekaClient.Movie> movies) {
        if (movies != null) {
            items.addAll(movies);
        }
        notifyDataSetChanged();
    }

    void setFavoriteIds(Set<String> ids) {
        // Copies the given set, so later changes to the caller's set have no effect until this is
        // called again; null means no favorites.
        favoriteIds = ids == null ? new HashSet<>() : new HashSet<>(ids);
        notifyDataSetChanged();
    }

    @Override public int getCount() { return items.size(); }
    @Override public VideotekaClient.Movie getItem(int position) { return items.get(position); }
    /**
     * Ids are positions, not movie ids, so they shift whenever replace changes the list.
     */
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Rows are recycled. The Holder kept in the view's tag avoids repeated findViewById, and
        // every field below is rewritten so no data from the previous movie remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.movie_card, parent, false);
            holder = new Holder();
            holder.poster = convertView.findViewById(R.id.moviePoster);
            holder.title = convertView.findViewById(R.id.movieTitle);
            holder.meta = convertView.findViewById(R.id.movieMeta);
            holder.favorite = convertView.findViewById(R.id.movieFavorite);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        VideotekaClient.Movie movie = getItem(position);
        holder.title.setText(movie.title);

        StringBuilder meta = new StringBuilder();
        if (!movie.year.isEmpty()) meta.append(movie.year);
        // Year "2010" and rating "7.5/10" become "2010  ·  ★ 7.5"; the separator is added only
        // when a year came first.
        if (!movie.rating.isEmpty()) {
            if (meta.length() > 0) meta.append("  ·  ");
            meta.append("★ ").append(movie.rating.replace("/10", ""));
        }
        holder.meta.setText(meta.toString());

        boolean favorite = favoriteIds.contains(movie.id);
        holder.favorite.setText(favorite ? "★" : "☆");
        holder.favorite.setTextColor(context.getColor(favorite ? R.color.accent : R.color.text));
        // The click handler reads the movie from this tag when tapped and ignores a tag that is
        // not a Movie.
        holder.favorite.setTag(movie);
        holder.favorite.setOnClickListener(view -> {
            Object tag = view.getTag();
            if (favoriteListener != null && tag instanceof VideotekaClient.Movie) {
                favoriteListener.onFavoriteToggle((VideotekaClient.Movie) tag);
            }
        });

        ChannelLogoLoader.get().load(movie.poster, holder.poster, null);
        return convertView;
    }

    private static final class Holder {
        ImageView poster;
        TextView title;
        TextView meta;
        TextView favorite;
    }
}

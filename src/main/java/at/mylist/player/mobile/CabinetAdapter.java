/*
 * Adapts a list of cabinet playlists to rows for an AdapterView. submit copies the non-null
 * playlists, orders them and notifies observers, and getView then fills each row, recycled or new,
 * through a Holder of its seven text views. Pinned state comes from a PlaylistPinStore both while
 * sorting and while binding, so a pin change moves a row only after the next submit, although its
 * pin marker can update on any redraw. Each row's action view hands its own playlist to the
 * optional ActionListener.
 */
package at.mylist.player.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Source list: playlist name, entry count and service data below the name. */
final class CabinetAdapter extends BaseAdapter {
    interface ActionListener { void onActions(Models.CabinetPlaylist playlist); }
    private static final class Holder {
        TextView number, name, meta, url, current, pinned, actions;
    }
    private final Context context;
    private final LayoutInflater inflater;
    private final ActionListener actionListener;
    private final PlaylistPinStore pinStore;
    private final List<Models.CabinetPlaylist> items = new ArrayList<>();

    CabinetAdapter(Context context, ActionListener actionListener) {
        // Only the application context is kept, and that is what BuiltInPlaylist.isEnabled later
        // receives. The inflater and pin store are built from the context passed in.
        this.context = context.getApplicationContext();
        inflater = LayoutInflater.from(context);
        this.actionListener = actionListener;
        pinStore = new PlaylistPinStore(context);
    }

    /**
     * Replaces the whole content, and a null list leaves the adapter empty.
     */
    void submit(List<Models.CabinetPlaylist> playlists) {
        items.clear();
        if (playlists != null) {
            List<Models.CabinetPlaylist> ordered = new ArrayList<>();
            for (Models.CabinetPlaylist playlist : playlists) {
                if (playlist != null) ordered.add(playlist);
            }
            // Current source first, pins next, then newest additions first.
            Collections.reverse(ordered);
            // Collections.sort is stable, so the reversal above decides the order of playlists
            // that tie on all three keys. Example: A and B, neither current nor pinned, with the
            // same addedAt, arrive as A,B and are shown as B,A.
            Collections.sort(ordered, (left, right) -> {
                if (left.current != right.current) return left.current ? -1 : 1;
                boolean leftPinned = pinStore.isPinned(left.id);
                boolean rightPinned = pinStore.isPinned(right.id);
                if (leftPinned != rightPinned) return leftPinned ? -1 : 1;
                // Swapping right and left in the compare puts the larger addedAt first.
                if (left.addedAt != right.addedAt) return Long.compare(right.addedAt, left.addedAt);
                return 0;
            });
            items.addAll(ordered);
        }
        notifyDataSetChanged();
    }

    Models.CabinetPlaylist getPlaylist(int index) { return items.get(index); }

    @Override public int getCount() { return items.size(); }
    @Override public Object getItem(int position) { return items.get(position); }
    /**
     * The id is just the position, so it changes whenever submit reorders rows.
     */
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder h;
        // A new row is inflated and its views are looked up once, while a recycled row reuses the
        // Holder kept in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_cabinet, parent, false);
            h = new Holder();
            h.number = convertView.findViewById(R.id.cabinetNumber);
            h.name = convertView.findViewById(R.id.cabinetName);
            h.meta = convertView.findViewById(R.id.cabinetMeta);
            h.url = convertView.findViewById(R.id.cabinetUrl);
            h.current = convertView.findViewById(R.id.cabinetCurrent);
            h.pinned = convertView.findViewById(R.id.cabinetPinned);
            h.actions = convertView.findViewById(R.id.cabinetActions);
            convertView.setTag(h);
        } else {
            h = (Holder) convertView.getTag();
        }

        Models.CabinetPlaylist playlist = items.get(position);
        // The number shown is the 1-based position in the sorted list, not a stored id.
        h.number.setText(String.valueOf(position + 1));
        h.name.setText(playlist.label);
        // The built-in check runs before tokenBacked, so the built-in source gets the built-in
        // text even if it also carries a token.
        if (BuiltInPlaylist.matches(playlist)) {
            String state = BuiltInPlaylist.isEnabled(context)
                    ? "" : I18n.tr(" \u00b7 отключён");
            h.meta.setText(I18n.tr("Встроенный") + " \u00b7 " + playlist.channelsCount
                    + I18n.tr(" каналов") + state);
            h.url.setMaxLines(1);
            h.url.setText(I18n.tr("Самообновляемый плейлист MyList"));
            h.url.setVisibility(View.VISIBLE);
        } else if (playlist.tokenBacked()) {
            h.meta.setText(I18n.tr("Токен") + " \u00b7 " + playlist.channelsCount + I18n.tr(" каналов"));
            // Token sources show the token and, if known, its validity date.
            StringBuilder token = new StringBuilder("🔑 ").append(playlist.sourceToken);
            // subscriptionEnd must be non-null here. When it is set, the url view grows to two
            // lines so the date fits.
            if (!playlist.subscriptionEnd.isEmpty()) {
                token.append("\n📅 ").append(I18n.tr("Действует до")).append(": ")
                        .append(displayDate(playlist.subscriptionEnd));
            }
            h.url.setMaxLines(playlist.subscriptionEnd.isEmpty() ? 1 : 2);
            h.url.setText(token.toString());
            h.url.setVisibility(View.VISIBLE);
        } else {
            h.meta.setText(playlist.type + " \u00b7 " + playlist.channelsCount + I18n.tr(" каналов"));
            String url = playlist.url == null ? "" : playlist.url.trim();
            h.url.setMaxLines(1);
            h.url.setText(url);
            // A null or blank URL hides the url view rather than leaving an empty line.
            h.url.setVisibility(url.isEmpty() ? View.GONE : View.VISIBLE);
        }
        h.current.setVisibility(playlist.current ? View.VISIBLE : View.GONE);
        h.pinned.setVisibility(pinStore.isPinned(playlist.id) ? View.VISIBLE : View.GONE);
        // A new listener is set on every bind, so a recycled row never reports the playlist it
        // showed before.
        h.actions.setOnClickListener(view -> {
            if (actionListener != null) actionListener.onActions(playlist);
        });
        return convertView;
    }

    /** Turns yyyy-MM-dd into dd.MM.yyyy; any other value is returned trimmed. */
    private static String displayDate(String iso) {
        String value = iso == null ? "" : iso.trim();
        // Characters 8–9 give the day, 5–6 the month and 0–3 the year. A one-digit month or day
        // fails the pattern and is returned only trimmed, and null becomes an empty string.
        return value.matches("\\d{4}-\\d{2}-\\d{2}")
                ? value.substring(8, 10) + "." + value.substring(5, 7) + "." + value.substring(0, 4)
                : value;
    }

}

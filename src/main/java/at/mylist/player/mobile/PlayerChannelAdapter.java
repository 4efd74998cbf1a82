/*
 * Lists channels in the player's channel picker and marks the one being played. submit replaces
 * the full list and resets the filter, and filter narrows the visible list by name or group.
 * positionOf, getChannel and the adapter methods index the filtered list, so a position holds only
 * until the next submit or filter call.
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
import java.util.List;
import java.util.Locale;

final class PlayerChannelAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * all keeps every submitted channel; filtered is the visible subset that backs every
     * position-based method.
     */
    private final List<Models.Channel> all = new ArrayList<>();
    private final List<Models.Channel> filtered = new ArrayList<>();
    private String currentId = "";

    PlayerChannelAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    void submit(List<Models.Channel> channels, String groupName, String currentChannelId) {
        all.clear();
        if (channels != null) all.addAll(channels);
        this.currentId = currentChannelId == null ? "" : currentChannelId;
        filter("");
    }

    void setCurrentId(String channelId) {
        currentId = channelId == null ? "" : channelId;
        notifyDataSetChanged();
    }

    void filter(String query) {
        // The query is trimmed and matched case-insensitively with Locale.ROOT; an empty or null
        // query shows every channel.
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        filtered.clear();
        if (needle.isEmpty()) {
            filtered.addAll(all);
        } else {
            for (Models.Channel channel : all) {
                String name = channel.name == null ? "" : channel.name.toLowerCase(Locale.ROOT);
                String group = channel.group == null ? "" : channel.group.toLowerCase(Locale.ROOT);
                // Substring match on either field: "news" matches a channel named "World News" or
                // any channel in group "News".
                if (name.contains(needle) || group.contains(needle)) {
                    filtered.add(channel);
                }
            }
        }
        notifyDataSetChanged();
    }

    int positionOf(String channelId) {
        // Returns -1 for a null or empty id or an id not currently visible, which getChannel
        // cannot take.
        if (channelId == null || channelId.isEmpty()) return -1;
        for (int i = 0; i < filtered.size(); i++) {
            if (channelId.equals(filtered.get(i).id)) return i;
        }
        return -1;
    }

    Models.Channel getChannel(int position) {
        return filtered.get(position);
    }

    @Override public int getCount() {
        return filtered.size();
    }

    @Override public Object getItem(int position) {
        return filtered.get(position);
    }

    @Override public long getItemId(int position) {
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_player_channel, parent, false);
            holder = new Holder();
            holder.logo = convertView.findViewById(R.id.playerPickerLogo);
            holder.name = convertView.findViewById(R.id.playerPickerName);
            holder.meta = convertView.findViewById(R.id.playerPickerMeta);
            holder.state = convertView.findViewById(R.id.playerPickerState);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        Models.Channel channel = filtered.get(position);
        // A channel with a null id is never marked current.
        boolean current = channel.id != null && channel.id.equals(currentId);
        holder.name.setText(channel.name);
        String meta = CategoryTranslator.display(channel.group == null ? "" : channel.group);
        // Group "Movies" with recDays 7 gives "Movies · " followed by the translated archive note
        // for 7 days; with recDays 0 only the group shows.
        if (channel.recDays > 0) {
            if (!meta.isEmpty()) meta += " · ";
            meta += I18n.dynamic("архив " + channel.recDays + " дн.");
        }
        holder.meta.setText(meta);
        // Set on every bind so recycled rows do not keep the marker from another channel.
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
        holder.state.setText(I18n.tr("СМОТРИТЕ"));
        holder.logo.setImageResource(R.drawable.ic_channel_placeholder);
        return convertView;
    }

    private static final class Holder {
        ImageView logo;
        TextView name;
        TextView meta;
        TextView state;
    }
}

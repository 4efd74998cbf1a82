/*
 * Feeds a scrolling list of channel rows. Each row shows the channel name, its logo, the current
 * and next programme with a live progress bar, a favorite star and a guide or archive button.
 * Programme and favorite state are read from the ProgramProvider each time a row is bound, not
 * stored here, so notifyDataSetChanged alone refreshes them. submit replaces the channel list and
 * the cookie passed to the logo loader. Taps on the star and on the guide button go to the two
 * listener interfaces with the channel of that row.
 */
package at.mylist.player.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class ChannelAdapter extends BaseAdapter {
    /**
     * Supplies programme and favorite state for each bind. It may be null; then every row falls
     * through to the last text branch, shows no progress bar and shows an empty star.
     */
    interface ProgramProvider {
        Models.NowNext getNowNext(Models.Channel channel);
        boolean isProgramLoading(Models.Channel channel);
        boolean isProgramMissing(Models.Channel channel);
        boolean isFavorite(Models.Channel channel);
    }

    interface GuideListener {
        void onGuideRequested(Models.Channel channel);
    }

    interface FavoriteListener {
        void onFavoriteToggle(Models.Channel channel);
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final List<Models.Channel> items = new ArrayList<>();
    private final ProgramProvider programProvider;
    private final FavoriteListener favoriteListener;
    private final GuideListener guideListener;
    /**
     * Formats epoch seconds as 24-hour hours:minutes in the device locale and time zone. It is
     * used only from getView.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Never null, because submit maps a null cookie to an empty string.
     */
    private String cookie = "";

    ChannelAdapter(Context ctx, GuideListener guideListener, FavoriteListener favoriteListener, ProgramProvider programProvider) {
        context = ctx;
        inflater = LayoutInflater.from(ctx);
        this.guideListener = guideListener;
        this.favoriteListener = favoriteListener;
        this.programProvider = programProvider;
    }

    /**
     * Replaces the whole list rather than merging into it, and a null list leaves the adapter
     * empty. Rows bound after this call use the new cookie for their logos.
     */
    void submit(List<Models.Channel> nextItems, String authCookie) {
        items.clear();
        if (nextItems != null) items.addAll(nextItems);
        cookie = authCookie == null ? "" : authCookie;
        notifyDataSetChanged();
    }

    Models.Channel getChannel(int position) {
        return items.get(position);
    }

    @Override public int getCount() { return items.size(); }
    @Override public Object getItem(int position) { return items.get(position); }
    /**
     * Ids are plain positions, so they do not stay with a channel after a submit that reorders the
     * list.
     */
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Child views are looked up once when a row view is inflated. Recycled views reuse the
        // Holder stored in their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_channel, parent, false);
            holder = new Holder();
            holder.logo = convertView.findViewById(R.id.channelLogo);
            holder.name = convertView.findViewById(R.id.channelName);
            holder.now = convertView.findViewById(R.id.channelNow);
            holder.next = convertView.findViewById(R.id.channelNext);
            holder.favorite = convertView.findViewById(R.id.channelFavorite);
            holder.archive = convertView.findViewById(R.id.channelArchive);
            holder.progress = convertView.findViewById(R.id.channelProgress);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        Models.Channel channel = items.get(position);
        holder.name.setText(channel.name);
        Models.NowNext nowNext = programProvider == null ? null : programProvider.getNowNext(channel);
        // Programme times are epoch seconds, so the clock is converted to seconds before the
        // comparisons below.
        long nowSeconds = System.currentTimeMillis() / 1000L;
        // A row counts as live only if the current programme has a positive length and now falls
        // within start inclusive to stop exclusive.
        boolean live = nowNext != null
                && nowNext.now != null
                && nowNext.now.stop > nowNext.now.start
                && nowNext.now.start <= nowSeconds
                && nowSeconds < nowNext.now.stop;
        holder.progress.setVisibility(live ? View.VISIBLE : View.GONE);
        if (live) {
            // Example: start 1000, stop 4600 and now 2800 give duration 3600, elapsed 1800 and
            // progress 500. The clamps keep the value within 0 to 1000.
            long duration = Math.max(1L, nowNext.now.stop - nowNext.now.start);
            long elapsed = Math.max(0L, Math.min(duration, nowSeconds - nowNext.now.start));
            holder.progress.setProgress((int) Math.min(1000L, elapsed * 1000L / duration));
        } else {
            // Reset because a recycled row may still hold the progress of an earlier channel.
            holder.progress.setProgress(0);
        }
        // Four cases are checked in order: a current programme, then only a next programme, then a
        // provider that reports the programme missing, otherwise still loading. When the group is
        // null, an empty string is passed to CategoryTranslator.
        if (nowNext != null && nowNext.now != null) {
            holder.now.setText(formatTime(nowNext.now.start) + "  " + nowNext.now.title);
            holder.now.setTextColor(context.getColor(R.color.player_accent));
            holder.next.setVisibility(View.VISIBLE);
            holder.next.setText(nowNext.next == null
                    ? CategoryTranslator.display(channel.group == null ? "" : channel.group)
                    : I18n.tr("Далее ") + formatTime(nowNext.next.start) + "  " + nowNext.next.title);
        } else if (nowNext != null && nowNext.next != null) {
            holder.now.setText(I18n.tr("Сейчас — нет данных"));
            holder.now.setTextColor(context.getColor(R.color.muted));
            holder.next.setVisibility(View.VISIBLE);
            holder.next.setText(I18n.tr("Далее ") + formatTime(nowNext.next.start) + "  " + nowNext.next.title);
        } else if (programProvider != null && programProvider.isProgramMissing(channel)) {
            holder.now.setText(I18n.tr("Программа не найдена"));
            holder.now.setTextColor(context.getColor(R.color.muted));
            holder.next.setVisibility(View.VISIBLE);
            holder.next.setText(CategoryTranslator.display(channel.group == null ? "" : channel.group));
        } else {
            // Picks one of two loading texts, depending on whether the provider reports a load in
            // progress for this channel.
            holder.now.setText(I18n.tr(programProvider != null && programProvider.isProgramLoading(channel) ? "Загрузка программы…" : "Программа загружается…"));
            holder.now.setTextColor(context.getColor(R.color.muted));
            holder.next.setVisibility(View.VISIBLE);
            holder.next.setText(CategoryTranslator.display(channel.group == null ? "" : channel.group));
        }
        boolean isFavorite = programProvider != null && programProvider.isFavorite(channel);
        holder.favorite.setText(isFavorite ? "★" : "☆");
        holder.favorite.setTextColor(context.getColor(isFavorite ? R.color.accent : R.color.nav_text));
        // The channel is stored on the button and read back in the click listener, so a recycled
        // row reports the channel it was last bound to.
        holder.favorite.setTag(channel);
        holder.favorite.setOnClickListener(v -> {
            Object tag = v.getTag();
            if (favoriteListener != null && tag instanceof Models.Channel) favoriteListener.onFavoriteToggle((Models.Channel) tag);
        });

        // Channels with recorded days get the archive label. A missing programme with no archive
        // makes the button INVISIBLE, which keeps its layout space.
        if (channel.recDays > 0) {
            holder.archive.setVisibility(View.VISIBLE);
            holder.archive.setText(I18n.tr("АРХИВ"));
            holder.archive.setContentDescription(I18n.dynamic("Открыть EPG и архив на " + channel.recDays + " дней"));
        } else if (programProvider != null && programProvider.isProgramMissing(channel)) {
            holder.archive.setVisibility(View.INVISIBLE);
            holder.archive.setText(I18n.tr("EPG"));
            holder.archive.setContentDescription("");
        } else {
            holder.archive.setVisibility(View.VISIBLE);
            holder.archive.setText(I18n.tr("EPG"));
            holder.archive.setContentDescription(I18n.tr("Открыть программу передач"));
        }
        holder.archive.setTag(channel);
        holder.archive.setOnClickListener(v -> {
            Object tag = v.getTag();
            if (guideListener != null && tag instanceof Models.Channel) guideListener.onGuideRequested((Models.Channel) tag);
        });

        // The loader tags the ImageView with the logo key, so a logo that finishes late for a
        // channel bound earlier is discarded.
        ChannelLogoLoader.get().load(channel.logo, holder.logo, cookie);
        return convertView;
    }

    /**
     * Seconds are widened to milliseconds because Date expects them.
     */
    private String formatTime(long seconds) {
        return timeFormat.format(new Date(seconds * 1000L));
    }

    /**
     * Child views of one row, found at inflate time and kept in the row view's tag.
     */
    private static final class Holder {
        ImageView logo;
        TextView name;
        TextView now;
        TextView next;
        TextView favorite;
        TextView archive;
        ProgressBar progress;
    }
}

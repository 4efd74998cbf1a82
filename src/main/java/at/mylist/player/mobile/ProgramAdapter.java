/*
 * The guide list over row_program. submit replaces the programmes and the channel's archive days;
 * a finished programme inside the archive window (recDays days back) gets the archive action, one
 * still to come the later mark, and the programme on air now is shown apart. Times are epoch
 * seconds.
 */
package at.mylist.player.mobile;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class ProgramAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final List<Models.Program> programs = new ArrayList<>();
    private final SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.ROOT);
    private int recDays;

    ProgramAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    void submit(List<Models.Program> list, int recDays) {
        programs.clear();
        if (list != null) programs.addAll(list);
        this.recDays = recDays;
        notifyDataSetChanged();
    }

    Models.Program getProgram(int position) {
        return position >= 0 && position < programs.size() ? programs.get(position) : null;
    }

    @Override public int getCount() { return programs.size(); }

    @Override public Object getItem(int position) { return getProgram(position); }

    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.row_program, parent, false);
        Models.Program p = programs.get(position);
        long now = System.currentTimeMillis() / 1000L;
        boolean live = p.start <= now && now < p.stop;
        boolean archive = p.stop <= now && recDays > 0 && p.start >= now - recDays * 86400L;
        ((TextView) view.findViewById(R.id.programTime)).setText(time.format(new Date(p.start * 1000L)));
        TextView title = view.findViewById(R.id.programTitle);
        title.setText(p.title);
        title.setTypeface(null, live ? Typeface.BOLD : Typeface.NORMAL);
        title.setTextColor(context.getColor(live ? R.color.accent : R.color.text));
        ((TextView) view.findViewById(R.id.programMeta)).setText(live ? I18n.tr("Прямой эфир") : "");
        ((TextView) view.findViewById(R.id.programAction)).setText(archive ? I18n.tr("▶ АРХИВ") : p.start > now ? I18n.tr("ПОЗЖЕ") : "");
        return view;
    }
}

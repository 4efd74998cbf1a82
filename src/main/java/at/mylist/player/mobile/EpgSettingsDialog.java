/*
 * Shows a dialog with five text fields that edit the EPG source URLs held by an EpgStore. Field i
 * is filled from slot i of store.getUrls(). Save checks each non-blank entry's scheme, writes all
 * five entries back and reports the stored list to the listener. Clear empties the store and
 * Cancel only closes the dialog. The listener receives store.getUrls() read after the write, so it
 * sees trimmed values padded to five entries rather than the raw field text.
 */
package at.mylist.player.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

final class EpgSettingsDialog {
    interface Listener {
        void onSaved(List<String> urls);
    }

    private EpgSettingsDialog() {
    }

    static void show(Activity activity, EpgStore store, Listener listener) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_epg_sources);
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // The five field ids map one-to-one to the store's five slots; a store returning fewer
        // entries leaves the remaining fields blank.
        int[] ids = new int[] {
                R.id.epgSource1,
                R.id.epgSource2,
                R.id.epgSource3,
                R.id.epgSource4,
                R.id.epgSource5
        };
        EditText[] inputs = new EditText[ids.length];
        List<String> current = store.getUrls();
        for (int i = 0; i < ids.length; i++) {
            inputs[i] = dialog.findViewById(ids[i]);
            inputs[i].setText(i < current.size() ? current.get(i) : "");
        }

        Button save = dialog.findViewById(R.id.epgSourcesSave);
        Button clear = dialog.findViewById(R.id.epgSourcesClear);
        Button cancel = dialog.findViewById(R.id.epgSourcesCancel);

        save.setOnClickListener(view -> {
            List<String> urls = new ArrayList<>();
            for (EditText input : inputs) {
                String url = input.getText().toString().trim();
                if (!url.isEmpty() && !url.startsWith("https://") && !url.startsWith("http://")) {
                    Toast.makeText(activity, I18n.tr("EPG ссылка должна начинаться с http:// или https://"), Toast.LENGTH_LONG).show();
                    return;
                }
                // Blank entries stay in the list so positions keep matching slot indexes.
                urls.add(url);
            }
            store.setUrls(urls);
            dialog.dismiss();
            if (listener != null) {
                listener.onSaved(store.getUrls());
            }
        });

        clear.setOnClickListener(view -> {
            store.setUrls(new ArrayList<>());
            for (EditText input : inputs) {
                input.setText(I18n.tr(""));
            }
            dialog.dismiss();
            if (listener != null) {
                listener.onSaved(store.getUrls());
            }
        });

        cancel.setOnClickListener(view -> dialog.dismiss());

        // Window size and padding are set after show(), with the padding converted from 16 and 12
        // dp.
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            );
            dialog.getWindow().getDecorView().setPadding(
                    dp(activity, 16),
                    dp(activity, 12),
                    dp(activity, 16),
                    dp(activity, 12)
            );
        }
    }

    /**
     * Rounds to the nearest pixel, so 16 at density 1.5 gives 24.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}

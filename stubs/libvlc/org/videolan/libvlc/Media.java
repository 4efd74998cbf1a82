/*
 * Stand-in, not LibVLC's Media (run time under Robolectric only): keeps the address and the
 * options it is given, and opens the address with the :http-user-agent and :http-referrer ones.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    private final Uri uri;
    private final List<String> options = new ArrayList<>();

    public Media(ILibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void addOption(String option) {
        options.add(option);
    }

    public void release() {
    }

    /** Whether the address answers with a stream; its first bytes are read. */
    boolean open() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            for (String option : options) {
                if (option.startsWith(":http-user-agent=")) connection.setRequestProperty("User-Agent", option.substring(17));
                if (option.startsWith(":http-referrer=")) connection.setRequestProperty("Referer", option.substring(15));
            }
            try {
                return connection.getResponseCode() < 400 && connection.getInputStream().read() >= 0;
            } finally {
                connection.disconnect();
            }
        } catch (Exception error) {
            return false;
        }
    }
}

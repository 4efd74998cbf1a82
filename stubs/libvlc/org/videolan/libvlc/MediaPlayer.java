/*
 * Stand-in, not LibVLC's MediaPlayer (run time under Robolectric only): play() opens the media's
 * address on a thread and reports, on the main thread as LibVLC does, Playing and one video output
 * when it answers with a stream, or EncounteredError when it does not. The event numbers are
 * LibVLC's.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {
    public static class Event extends AbstractVLCEvent {
        public static final int Playing = 260;
        public static final int EncounteredError = 266;
        public static final int Vout = 274;

        Event(int type, long arg1) {
            super(type, arg1);
        }

        public int getVoutCount() {
            return (int) arg1;
        }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<Event> {
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final IVLCVout vout = new IVLCVout() {
        @Override public void setVideoView(SurfaceView view) {
        }

        @Override public void attachViews() {
        }

        @Override public void detachViews() {
        }
    };
    private EventListener listener;
    private Media media;
    private boolean started;
    private boolean playing;

    public MediaPlayer(ILibVLC libVLC) {
    }

    public int setVolume(int volume) {
        return 0;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(IMedia media) {
        this.media = (Media) media;
    }

    /**
     * Only the first call opens the media, on a new thread, and posts Playing and one video
     * output, or EncounteredError, to the main thread; later calls only set the flag, so media set
     * after that is never opened here, unlike LibVLC.
     */
    public void play() {
        if (started) {
            playing = true;
            return;
        }
        started = true;
        Media opened = media;
        new Thread(() -> {
            boolean ok = opened != null && opened.open();
            main.post(() -> {
                playing = ok;
                report(ok ? Event.Playing : Event.EncounteredError, 0);
                if (ok) report(Event.Vout, 1);
            });
        }).start();
    }

    private void report(int type, long arg) {
        EventListener current = listener;
        if (current != null) current.onEvent(new Event(type, arg));
    }

    public boolean isPlaying() {
        return playing;
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        listener = null;
    }
}

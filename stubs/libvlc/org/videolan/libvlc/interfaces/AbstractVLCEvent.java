/* Stand-in, not LibVLC's (run time under Robolectric only): an event's type and argument. */
package org.videolan.libvlc.interfaces;

public abstract class AbstractVLCEvent {
    public final int type;
    protected final long arg1;

    public AbstractVLCEvent(int type, long arg1) {
        this.type = type;
        this.arg1 = arg1;
    }

    public interface Listener<T extends AbstractVLCEvent> {
        void onEvent(T event);
    }
}

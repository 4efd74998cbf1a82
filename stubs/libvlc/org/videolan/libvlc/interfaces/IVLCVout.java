/* Stand-in, not LibVLC's (run time under Robolectric only): the calls PlayerActivity makes. */
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {
    void setVideoView(SurfaceView view);

    void attachViews();

    void detachViews();
}

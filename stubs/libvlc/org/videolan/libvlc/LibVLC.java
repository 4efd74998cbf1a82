/*
 * Stand-in, not LibVLC: used at run time under Robolectric only (the code compiles against the
 * real AAR, whose native libraries cannot load on a JVM). Holds nothing; MediaPlayer and Media do
 * the stand-in's work.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLC implements ILibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}

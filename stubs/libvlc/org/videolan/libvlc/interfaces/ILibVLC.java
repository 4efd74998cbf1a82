/* Stand-in, not LibVLC's (run time under Robolectric only). */
package org.videolan.libvlc.interfaces;

public interface ILibVLC {
}

/*
 * Stand-in for the native library, which cannot be had here: Robolectric routes Capture's native
 * methods to this shadow. Like the native side, it keeps what each Capture hands over (the preview
 * format, a count of frames and a copy of the last one) and frees it on clean-up.
 */
package org.alrofen.mini;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Capture.class)
public class ShadowCapture {
    public int width;
    public int height;
    public int maxFps;
    public boolean autofocus;
    public int frames;
    public byte[] lastFrame;

    @Implementation
    protected void onPreviewChange(int w, int h, int maxFps, boolean autofocus) {
        width = w;
        height = h;
        this.maxFps = maxFps;
        this.autofocus = autofocus;
    }

    @Implementation
    protected void onPreviewFrame(byte[] data, Camera camera) {
        frames++;
        lastFrame = data.clone();
    }

    @Implementation
    protected void nativeCleanUp() {
        width = height = maxFps = 0;
        autofocus = false;
        frames = 0;
        lastFrame = null;
    }
}

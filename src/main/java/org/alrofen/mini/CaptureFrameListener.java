/*
 * Drains frames from the capture SurfaceTexture: each availability signal calls updateTexImage,
 * and a RuntimeException is logged and swallowed instead of leaving the callback.
 */
package org.alrofen.mini;

import android.graphics.SurfaceTexture;
import android.util.Log;

public final class CaptureFrameListener implements SurfaceTexture.OnFrameAvailableListener {
    public final Capture capture;

    public CaptureFrameListener(Capture capture) {
        this.capture = capture;
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        try
        {
            surfaceTexture.updateTexImage();
        }
        catch(RuntimeException e)
        {
            Log.w(Capture.TAG, "SurfaceTexture draining failed", e);
        }
    }


}

/*
 * Opens an Android camera and streams its preview frames to native code, falling back to supported
 * values when the requested device, size, frame rate or focus mode is not available. start picks a
 * preview size (sorted with SizeComparator), the widest supported frame-rate range containing the
 * requested rate, and a focus mode. It applies them, reports the final values through
 * onPreviewChange, attaches an off-screen SurfaceTexture drained by CaptureFrameListener, and
 * registers itself as preview callback so that onPreviewFrame receives frames. stop releases all
 * of this, and finalize calls nativeCleanUp.
 */
package org.alrofen.mini;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Capture implements Camera.PreviewCallback {
    public static final String TAG = "vlSDK_Capture";

    public SurfaceTexture surfaceTexture;
    public Camera camera;

    /**
     * Returns width/height as a double; the cast avoids integer division, so 1920x1080 gives
     * 1.777… instead of 1. A null size is logged and treated as 4:3.
     */
    public static double aspectRatio(Camera.Size size)
    {
      if(size == null)
      {
          Log.e(TAG, "aspectRatio on null size");
          return 1.333333;
      }
      else
      {
          return ((double)size.width / size.height);
      }
    }

    public static boolean isInList(List<String> list, String v)
    {
        for (String s : list)
        {
            if(s.equals(v))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Arrays.equals compares contents, which plain equals on int[] would not.
     */
    public static boolean isInList(List<int[]> list, int[] v)
    {
        for (int[] s : list)
        {
            if(Arrays.equals(s, v))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false if the device cannot be opened or the preview texture cannot be set; in the
     * second case camera is already open, and stop releases it.
     */
    public boolean start(int deviceNumber, int width, int height, int frameRateStart, boolean autofocus)
    {
        // if nonsense given, start the <<default>> device ...
        if (deviceNumber < 0 || ( deviceNumber >= Camera.getNumberOfCameras()))
        {
            // Any index outside 0..count-1, including negatives, becomes device 0.
            Log.e(TAG, String.format("Requested device %d does not exist, falling back to device 0 ", deviceNumber));
            deviceNumber = 0;
        }
        try
        {
            camera = Camera.open(deviceNumber);
        }
        catch(RuntimeException e)
        {
            // Camera.open signals failure, for example a device in use, with a RuntimeException.
            Log.e(TAG, e.getMessage());
            return false;
        }

        // Camera.Size equality compares width and height, so the contains check below matches
        // sizes by dimensions.
        Camera.Size chosenSize = camera.new Size(width, height);

        // default range: exactly the desired frame rate
        int[] range = new int[] {
                frameRateStart,
                frameRateStart,
        };

        // Changes go into this local parameter set and only take effect at setParameters below.
        Camera.Parameters parameters = camera.getParameters();

        // check first, if the requested resolution suits our needs --
        // use best fit if not.
        List<Camera.Size> availableSizes = parameters.getSupportedPreviewSizes();

        Log.d(TAG, String.format("start: availableSizes contains %d elements", availableSizes.size()));

        // An exact match keeps the requested size and skips the search.
        if (!availableSizes.contains(chosenSize)) {
            Log.d(TAG, String.format("Requested image was: %d %d", chosenSize.width, chosenSize.height));
            // Non-positive dimensions are replaced with 640x480 before the target pixel count is
            // computed.
            if(chosenSize.width < 1)
                chosenSize.width = 640;
            if(chosenSize.height < 1)
                chosenSize.height = 480;

            // If the camera has no preferred video size, the requested shape sets the aspect
            // target.
            Camera.Size preferred = parameters.getPreferredPreviewSizeForVideo();
            if(preferred == null)
                preferred = chosenSize;

                int targetSize = chosenSize.width * chosenSize.height;

                // Example: preferred 1920x1080 (1.778) and request 1280x720 (921600 pixels);
                // [640x480, 1280x720, 1920x1080] sorts to 1280x720, 1920x1080, 640x480, and the
                // loop picks 1280x720.
                Collections.sort(availableSizes, new SizeComparator(aspectRatio(preferred), targetSize));

                // take the first size with at least the requested pixel count, else the best aspect match
                chosenSize = availableSizes.get(0);
                for (Camera.Size size : availableSizes) {
                    Log.d(TAG, String.format("getBestPreviewSize: %d %d %f", size.width, size.height, aspectRatio(size)));
                    // Takes the first size in aspect order with enough pixels; if none has enough,
                    // the best aspect match from get(0) stays.
                    if (size.width * size.height >= targetSize)
                    {
                        chosenSize = size;
                        break;
                    }
                }
            Log.d(TAG, String.format("Requested image size not available falling back to: %d %d", chosenSize.width, chosenSize.height));
        } // end of best matching image size

        /* note:
        * the following picks the widest supported frame rate range
        * that contains the desired frame rate.
        */

        {
            // width of the currently chosen range
            int diff = -1;

			// save the current range
            int min = range[0];
            // If no supported range contains the requested rate, the fixed range [rate, rate] is
            // kept.
            int max = range[1];

            // loop over all supported ranges
            for (int[] settable : parameters.getSupportedPreviewFpsRange()) {

            	// if the desired range is not in the range overall, continue
                if(settable[0] > range[0] || settable[1] < range[1])
                    continue;

                // Get the absolute difference between the range bounds
                int delta = Math.abs(settable[1] - settable[0]);

                // if this difference is greater than the currently set, use this
                // range
                if (delta > diff)
                {
                    // diff starts at -1, so a zero-width range can still win, and strict > keeps
                    // the first of equally wide ranges. Example: for 30000, ranges [15000,30000],
                    // [30000,30000] and [7500,60000] give widths 15000, 0 and 52500, so
                    // [7500,60000] is chosen.
                    diff = delta;
                    min = settable[0];
                    max = settable[1];
                }
            }

            // use the chosen range
			range = new int[] {
                min,
                max,
            };
        }

        List<String> supportedFocusModes = parameters.getSupportedFocusModes();

        // select the proper focus-mode, depending on what the user requested
        if(autofocus)
        {
            // Continuous video focus is tried first, then single auto focus.
            if(isInList(supportedFocusModes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
            {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            else if(isInList(supportedFocusModes, Camera.Parameters.FOCUS_MODE_AUTO))
            {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            else
            {
                Log.d(TAG, "Camera does not support autofocus in videos");
                // The flag is cleared so onPreviewChange reports the mode actually in effect.
                autofocus = false;
            }

        }
        else
        {
            if(isInList(supportedFocusModes, Camera.Parameters.FOCUS_MODE_FIXED))
            {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            }
            else if(isInList(supportedFocusModes, Camera.Parameters.FOCUS_MODE_INFINITY))
            {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            }
            else
            {
                Log.d(TAG, "Camera does not support fixed autofocus in videos");
                // Neither fixed nor infinity focus could be set, so focus is reported as enabled.
                autofocus = true;
            }
        }

        parameters.setPreviewSize(chosenSize.width, chosenSize.height);

        parameters.setPreviewFpsRange(range[0], range[1]);

        Log.d(TAG, String.format("Camera setting FPS range:%d,%d", range[0], range[1]));
        camera.setParameters(parameters);

        // Native code receives the final size, the upper bound of the fps range and the effective
        // focus flag before preview starts.
        onPreviewChange(chosenSize.width, chosenSize.height, range[1], autofocus);

        // off-screen texture used as preview target
        surfaceTexture = new SurfaceTexture(10);
        // The listener latches each new frame so the texture keeps receiving preview images.
        surfaceTexture.setOnFrameAvailableListener(new CaptureFrameListener(this));
        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (IOException ex) {
            Log.w(TAG, "setPreviewTexture failed");
            return false;
        }

        // This object is the preview callback, so each frame's bytes go to the native
        // onPreviewFrame.
        camera.setPreviewCallback(this);
        camera.startPreview();
        Log.d(TAG, "Camera started.");
        return true;
    }

    public void stop() {
        if (camera != null) {
            // The callback is cleared before stopping, so native code gets no frames from a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Fields are nulled so repeat calls to stop skip the release.
            camera = null;
        }
        if(surfaceTexture != null)
        {
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
        Log.d(TAG, "Camera stopped.");
    }

    /* JNI calls */
    public native void onPreviewChange(int w, int h, int maxFps, boolean autofocus);

    @Override
    public native void onPreviewFrame(byte[] data, Camera camera);

    /**
     * Both start at 0 and are not changed by the Java code here.
     */
    public long frame_buffer = 0;
    public long parameter_buffer = 0;

    @Override
    public final void finalize() throws Throwable {
        try {
            // Native cleanup runs on collection, and super.finalize runs even if it throws.
            nativeCleanUp();
        } finally {
            super.finalize();
        }
    }
    public native void nativeCleanUp();
}

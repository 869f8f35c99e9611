package org.alrofen.mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * JUnit makes a new instance per test, so this starts as an unstarted Capture; start swaps in
     * a new one each time it is called.
     */
    private Capture capture = new Capture();

    @After
    public void stopCamera() {
        // This also runs for tests that never started a capture or already stopped it, so it
        // depends on stop tolerating those states.
        capture.stop();
    }

    /** Sets what camera 0 supports, as a device would report it. */
    private static void supports(String key, String value) {
        // The camera is released again so that the camera Capture opens next is free, while
        // keeping the values set here, as the tests below rely on.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set(key, value);
        camera.setParameters(parameters);
        camera.release();
    }

    private ShadowCapture start(int device, int width, int height, int fps, boolean autofocus) {
        // The previous capture is stopped first so its camera is released before a new Capture
        // opens one.
        capture.stop();
        capture = new Capture();
        assertTrue(capture.start(device, width, height, fps, autofocus));
        // Shadow.extract gives the ShadowCapture that recorded what this Capture handed to the
        // native side.
        return Shadow.extract(capture);
    }

    private static String format(ShadowCapture received) {
        // The rate stays in thousandths of a frame per second, so 30 fps prints as
        // "640x480@30000".
        return received.width + "x" + received.height + "@" + received.maxFps;
    }

    @Test
    public void startSetsUpTheCameraAndTellsTheNativeSide() {
        ShadowCapture received = start(0, 1280, 720, 30000, true);

        // The requested 1280x720 is not among the default camera's sizes, so the best fit ends up
        // as 640x480.
        assertEquals("640x480@30000", format(received));
        assertTrue(received.autofocus);
        Camera.Parameters set = capture.camera.getParameters();
        assertEquals(640, set.getPreviewSize().width);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, set.getFocusMode());
        assertTrue(shadowOf(capture.camera).isPreviewing());
    }

    @Test
    public void framesReachTheNativeSide() {
        ShadowCapture received = start(0, 640, 480, 30000, false);
        byte[] frame = {1, 2, 3};
        shadowOf(capture.camera).invokePreviewCallback(new byte[] {9});
        shadowOf(capture.camera).invokePreviewCallback(frame);

        assertEquals(2, received.frames);
        assertArrayEquals(frame, received.lastFrame);
        // a texture frame, as the device posts it, is queued for the listener and drained
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(capture.surfaceTexture)));
        // Not idle means the event was only queued on the main looper rather than run at once;
        // idling drains it so nothing is left pending.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stopReleasesTheCameraAndCanBeRepeated() {
        ShadowCapture received = start(0, 640, 480, 30000, false);
        Camera camera = capture.camera;

        capture.stop();
        capture.stop();
        // This callback comes after stop and reaches nobody, so the frame count stays at 0.
        shadowOf(camera).invokePreviewCallback(new byte[] {1});

        assertEquals(0, received.frames);
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(shadowOf(camera).isPreviewing());
        assertNull(capture.camera);
        assertNull(capture.surfaceTexture);
    }

    @Test
    public void finalizeFreesTheNativeSide() throws Throwable {
        ShadowCapture received = start(0, 640, 480, 30000, false);
        shadowOf(capture.camera).invokePreviewCallback(new byte[] {1});

        // finalize is called directly; it reaches the shadow's nativeCleanUp, which zeroes the
        // frame count that the earlier callback raised to 1.
        capture.finalize();

        assertEquals(0, received.frames);
        assertNull(received.lastFrame);
        assertEquals(0, received.width);
    }

    @Test
    public void previewSizeIsExactWhenSupportedElseBestFit() {
        supports("preview-size-values", "640x360,640x480,1024x768,1280x720,1920x1080");
        // A preferred video size of 1280x720 makes 16:9 the target aspect. For 800x600 (480000
        // pixels), the 16:9 sizes are 640x360 (230400 pixels) and 1280x720 (921600 pixels), so
        // 1280x720 is the first with enough pixels. For 4000x3000, no size is large enough.
        supports("preferred-preview-size-for-video", "1280x720");
        // supported: kept, though the preferred aspect is another
        assertEquals("640x480@30000", format(start(0, 640, 480, 30000, false)));
        // aspect first, then the first size with at least the requested pixel count
        assertEquals("1280x720@30000", format(start(0, 800, 600, 30000, false)));
        // This checks that the camera itself got the chosen size, not only the report to the
        // native side.
        assertEquals(1280, capture.camera.getParameters().getPreviewSize().width);
        // none large enough: the best aspect match
        assertEquals("1920x1080@30000", format(start(0, 4000, 3000, 30000, false)));
    }

    @Test
    public void nonPositiveSizeCountsAs640x480() {
        supports("preview-size-values", "1280x720,320x240,640x480");
        // Width 0 and height -1 are treated as 640x480, which is supported and so kept, even
        // though it is listed last.
        assertEquals("640x480@30000", format(start(0, 0, -1, 30000, false)));
    }

    @Test
    public void fpsRangeIsTheWidestHoldingTheRateElseTheRateAlone() {
        int[] range = new int[2];
        assertEquals("640x480@30000", format(start(0, 640, 480, 15000, false)));
        // Asking for 15000 picks the widest range that holds it, [10000, 30000]; its upper end is
        // what the native side gets as max fps.
        capture.camera.getParameters().getPreviewFpsRange(range);
        assertArrayEquals(new int[] {10000, 30000}, range);

        assertEquals("640x480@60000", format(start(0, 640, 480, 60000, false)));
        // 60000 lies in no supported range, so the range is pinned to [60000, 60000].
        capture.camera.getParameters().getPreviewFpsRange(range);
        assertArrayEquals(new int[] {60000, 60000}, range);
    }

    private String focus(String supported, boolean autofocus) {
        supports("focus-mode-values", supported);
        ShadowCapture received = start(0, 640, 480, 30000, autofocus);
        // The result is the camera's focus mode, plus " af" only when the native side was told
        // autofocus is on.
        return capture.camera.getParameters().getFocusMode() + (received.autofocus ? " af" : "");
    }

    @Test
    public void focusModeFallsBackAndReportsWhatTheCameraDoes() {
        // With autofocus asked for, continuous-video wins over auto; without it, auto is the
        // fallback.
        assertEquals("continuous-video af", focus("auto,continuous-video,fixed", true));
        assertEquals("auto af", focus("auto,fixed", true));
        // with no fitting mode the focus mode is left as it was
        assertEquals("auto", focus("macro", true));
        // Autofocus was not asked for, but auto is the only mode, so the native side is still told
        // the camera autofocuses.
        assertEquals("auto af", focus("auto", false));
        // Without autofocus, fixed is preferred over infinity, and infinity is used when fixed is
        // missing.
        assertEquals("fixed", focus("auto,infinity,fixed", false));
        assertEquals("infinity", focus("auto,infinity", false));
    }

    @Test
    public void deviceOutOfRangeOpensDevice0() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        // With two cameras registered, index 1 opens as asked; 2 and -1 are out of range and open
        // camera 0.
        start(1, 640, 480, 30000, false);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        start(2, 640, 480, 30000, false);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        start(-1, 640, 480, 30000, false);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void sizesSortByAspectThenPixelCount() {
        // Storing the camera in capture lets the @After stop release it; Camera.Size is an inner
        // class, so a camera instance is needed to build sizes.
        Camera camera = capture.camera = Camera.open(0);
        List<Camera.Size> sizes = Arrays.asList(camera.new Size(1280, 720), camera.new Size(800, 600),
                camera.new Size(320, 240), camera.new Size(640, 480));
        // With a 4:3 target and 307200 pixels, the 4:3 sizes come first, ordered by pixel
        // distance: 640x480 (0), 800x600 (172800), 320x240 (230400). 1280x720 comes last.
        sizes.sort(new SizeComparator(4.0 / 3.0, 640 * 480));
        assertEquals(Arrays.asList(camera.new Size(640, 480), camera.new Size(800, 600),
                camera.new Size(320, 240), camera.new Size(1280, 720)), sizes);
        // The delta of 0 means that, with no camera, aspectRatio yields exactly 1.333333, not 4.0
        // / 3.0.
        assertEquals(1.333333, Capture.aspectRatio(null), 0);
    }

    @Test
    public void isInListComparesIntArraysByContent() {
        List<int[]> ranges = Arrays.asList(new int[] {10000, 30000});
        assertTrue(Capture.isInList(ranges, new int[] {10000, 30000}));
        // Same values in another order do not match, so element order counts.
        assertFalse(Capture.isInList(ranges, new int[] {30000, 10000}));
    }

    @Test
    public void aFailedTextureDrainIsLoggedNotThrown() {
        int[] drained = {0};
        SurfaceTexture failing = new SurfaceTexture(1) {
            @Override
            public void updateTexImage() {
                // The counter proves the listener tried to drain once before the exception.
                drained[0]++;
                throw new IllegalStateException("no GL context");
            }
        };

        // The listener is built directly around the unstarted capture, so no camera is involved.
        new CaptureFrameListener(capture).onFrameAvailable(failing);

        assertEquals(1, drained[0]);
        // The exception from updateTexImage is caught and logged under Capture's tag instead of
        // escaping onFrameAvailable.
        assertEquals("SurfaceTexture draining failed", ShadowLog.getLogsForTag(Capture.TAG).get(0).msg);
    }
}

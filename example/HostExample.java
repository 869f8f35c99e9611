/*
 * The host's part, run by Robolectric: the app (an Activity, Platform set up, the camera permission
 * asked for) and the native side (a Capture started on Robolectric's camera, fed a few frames,
 * stopped). It prints what the native stand-in in stubs/ received. Start it with
 * mvn -B -q test -Dtest=HostExample
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.alrofen.mini.Capture;
import org.alrofen.mini.PermissionRequester;
import org.alrofen.mini.Platform;
import org.alrofen.mini.ShadowCapture;
import org.alrofen.mini.ShadowPlatform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() {
        // the app
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Platform.activity = activity;
        Platform.context = activity;
        Platform.init(activity.getAssets());
        System.out.println("native side got assets " + ShadowPlatform.assets + " and loader " + ShadowPlatform.loader);
        System.out.println("data dir: " + Platform.dataDir());
        System.out.println("cache dir: " + Platform.cacheDir());
        System.out.println("package: " + Platform.getPackageName() + ", deployed at " + Platform.getPackageDeploymentDate());
        PermissionRequester.addPermissionToRequest(Manifest.permission.CAMERA);
        PermissionRequester.requestPermissions(activity);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        System.out.println("permissions asked: " + Arrays.toString(asked.requestedPermissions) + ", request code " + asked.requestCode);

        // the native side, on a device with one camera
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Capture capture = new Capture();
        System.out.println("camera started: " + capture.start(0, 1280, 720, 30000, true));
        ShadowCapture nativeSide = Shadow.extract(capture);
        System.out.println("preview: " + nativeSide.width + "x" + nativeSide.height + ", max fps " + nativeSide.maxFps / 1000 + ", autofocus " + nativeSide.autofocus);
        for (int i = 0; i < 3; i++) {
            shadowOf(capture.camera).invokePreviewCallback(new byte[] {(byte) i, 0, 0, 0});
        }
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(capture.surfaceTexture)));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("frames received: " + nativeSide.frames + ", last frame " + Arrays.toString(nativeSide.lastFrame));
        capture.stop();
        System.out.println("camera stopped");
    }
}

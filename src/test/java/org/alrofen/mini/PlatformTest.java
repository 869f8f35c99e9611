/*
 * Checks Platform's static helpers on a Robolectric activity. setUpApp points Platform.activity
 * and Platform.context at a fresh activity before each test, since every helper reads these static
 * fields. Some tests then swap context for a ContextWrapper. That wrapper steers the external
 * folders or the package name while the rest still comes from the activity. initNative lands in
 * ShadowPlatform, which keeps its arguments for checking.
 */
package org.alrofen.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private Activity activity;

    @Before
    public void setUpApp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // These are static, so each test resets them; tests that replace context affect only later
        // calls in the same test.
        Platform.activity = activity;
        Platform.context = activity;
    }

    @Test
    public void initHandsAssetsAndClassLoaderToTheNativeSide() {
        Platform.init(activity.getAssets());

        assertSame(activity.getAssets(), ShadowPlatform.assets);
        // The loader handed over is Platform's own class loader.
        assertSame(Platform.class.getClassLoader(), ShadowPlatform.loader);
        assertSame(activity, Platform.getActivity());
        assertSame(activity, Platform.getContext());
    }

    /** Points Platform at folders under root, as external storage would give them. */
    private void externalStorageUnder(File root) {
        // Only the two external folder lookups are overridden; every other call passes through to
        // the activity.
        Platform.context = new ContextWrapper(activity) {
            @Override
            public File getExternalFilesDir(String type) {
                return new File(root, "files");
            }

            @Override
            public File getExternalCacheDir() {
                return new File(root, "cache");
            }
        };
    }

    @Test
    public void foldersAreCreatedWhenMissing() {
        // The root lies under the app's files folder and does not exist yet, so both folders must
        // be created by Platform.
        File root = new File(activity.getFilesDir(), "external");
        externalStorageUnder(root);

        assertEquals(new File(root, "files").toString(), Platform.dataDir());
        assertEquals(new File(root, "cache").toString(), Platform.cacheDir());
        assertTrue(new File(root, "files").isDirectory() && new File(root, "cache").isDirectory());
    }

    @Test
    public void aFolderThatCannotBeMadeIsOnlyLogged() throws Exception {
        // A plain file as root makes creating the folders below it fail.
        File notAFolder = new File(activity.getFilesDir(), "plain-file");
        assertTrue(notAFolder.createNewFile());
        externalStorageUnder(notAFolder);

        // The path is still returned when creation fails.
        assertEquals(new File(notAFolder, "files").toString(), Platform.dataDir());
        assertEquals(new File(notAFolder, "cache").toString(), Platform.cacheDir());
        // Each failed folder is logged once under Platform's tag, giving 2 entries.
        assertEquals(2, ShadowLog.getLogsForTag(Platform.TAG).size());
    }

    @Test
    public void packageNameAndDeploymentDate() {
        String name = activity.getPackageName();
        // The shadow package manager's mutable package info sets the update time that Platform
        // reports as the deployment date.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(name).lastUpdateTime = 1234L;

        assertEquals(name, Platform.getPackageName());
        assertEquals(1234L, Platform.getPackageDeploymentDate());
    }

    @Test
    public void packageNameIsEmptyWithNoContext() {
        Platform.context = null;
        // With no context there is no package to read, and an empty string comes back rather than
        // null.
        assertEquals("", Platform.getPackageName());
    }

    @Test
    public void deploymentDateIsMinus1ForAPackageNotInstalled() {
        Platform.context = new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return "not.installed";
            }
        };
        // A package name the package manager does not know gives -1 instead of an exception.
        assertEquals(-1L, Platform.getPackageDeploymentDate());
    }
}

/*
 * Checks PermissionRequester, which gathers permissions in a static list and later asks the
 * activity only for those not yet granted. setUpApp registers CAMERA twice and RECORD_AUDIO once,
 * so every test starts from the same list.
 */
package org.alrofen.mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {
    private Activity activity;

    @Before
    public void setUpApp() {
        // The list is static and outlives each test, so it is emptied before new entries go in.
        PermissionRequester.permissions.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionRequester.addPermissionToRequest(Manifest.permission.CAMERA);
        PermissionRequester.addPermissionToRequest(Manifest.permission.RECORD_AUDIO);
        // The second CAMERA is a duplicate; the size check below shows it is not stored twice.
        PermissionRequester.addPermissionToRequest(Manifest.permission.CAMERA);
    }

    @Test
    public void asksOnlyForPermissionsNotYetGranted() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        PermissionRequester.requestPermissions(activity);

        // 2 entries, not 3, confirms that the duplicate was dropped and that asking does not empty
        // the list.
        assertEquals(2, PermissionRequester.permissions.size());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        // Only the ungranted CAMERA is asked for, under request code 1.
        assertEquals(1, asked.requestCode);
    }

    @Test
    public void asksNothingWhenAllAreGranted() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        PermissionRequester.requestPermissions(activity);

        // With everything granted, no request reaches the activity at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}

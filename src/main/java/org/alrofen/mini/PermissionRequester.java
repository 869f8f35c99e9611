/*
 * Collects permission names in a static, process-wide set, where duplicates collapse, and asks the
 * user for those not yet granted. Callers register names with addPermissionToRequest before
 * calling requestPermissions. That method checks each name against the activity and sends one
 * request for all missing ones.
 */
package org.alrofen.mini;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

public class PermissionRequester
{
    public static final String TAG = "PermissionRequester";
    public static final HashSet<String> permissions = new HashSet<String>();

    public PermissionRequester()
    {
    }

    public static void addPermissionToRequest(String permissionName)
    {
        permissions.add(permissionName);
    }

    public static void requestPermissions(Activity activity)
    {
        // determine all permissions which are not already granted
        ArrayList<String> missing = new ArrayList<String>();
        for (String p : permissions)
        {
            // checkSelfPermission and requestPermissions on Activity exist from API level 23.
            if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
                missing.add(p);
        }

        // request missing permissions if necessary
        if(!missing.isEmpty())
        {
            String[] missingArray = missing.toArray(new String[missing.size()]);
            Log.d(TAG, "Requesting permissions:");
            for(String p : missingArray)
            {
                Log.d(TAG, p);
            }

            // The answer arrives in the activity's onRequestPermissionsResult with request code 1.
            // Nothing is requested when the set is empty or everything is already granted.
            activity.requestPermissions(missingArray, 1);
        }
    }
}

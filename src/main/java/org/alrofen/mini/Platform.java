/*
 * Keeps the process-wide Activity and Context in public static fields set from outside, and gives
 * native and Java callers the package name, deployment time and external storage paths. init hands
 * the asset manager and this class's loader to native code. dataDir, cacheDir and
 * getPackageDeploymentDate dereference context, so it must be assigned before they are called.
 */
package org.alrofen.mini;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;

public class Platform {
    public static final String TAG = "Platform";
    public static Activity activity;
    public static Context context;

    private static native void initNative(AssetManager assets, ClassLoader loader);

    public static void init(AssetManager assets) {
        initNative(assets, Platform.class.getClassLoader());
    }

    public static Activity getActivity() {
        return activity;
    }

    public static Context getContext() {
        return context;
    }

    public static String dataDir() {
        // A failed mkdirs is only logged; the path is returned whether or not the folder exists.
        File externalDir = context.getExternalFilesDir(null);
        if (!externalDir.exists()) {
            if (!externalDir.mkdirs()) {
                Log.e(TAG, "Problem creating folder");
            }
        }
        return externalDir.toString();
    }

    public static String cacheDir() {
        File externalDir = context.getExternalCacheDir();
        if (!externalDir.exists()) {
            if (!externalDir.mkdirs()) {
                Log.e(TAG, "Problem creating folder");
            }
        }
        return externalDir.toString();
    }

    public static String getPackageName() {
        // Returns "" instead of failing when context is not set yet.
        return context != null ? context.getPackageName() : "";
    }

    public static long getPackageDeploymentDate(){
        PackageManager pm = context.getPackageManager();
        long updateTime = -1;
        try {
            PackageInfo pi=pm.getPackageInfo(getPackageName(), 0);
            // lastUpdateTime is in milliseconds since the epoch; -1 is returned when the package
            // is not found.
            updateTime = pi.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return updateTime;
    }
}

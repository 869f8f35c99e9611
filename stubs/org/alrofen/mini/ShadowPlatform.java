/*
 * Stand-in for the native library, which cannot be had here: Robolectric routes Platform's native
 * initNative to this shadow, which keeps the assets and class loader it is handed.
 */
package org.alrofen.mini;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Platform.class)
public class ShadowPlatform {
    public static AssetManager assets;
    public static ClassLoader loader;

    @Implementation
    protected static void initNative(AssetManager assets, ClassLoader loader) {
        ShadowPlatform.assets = assets;
        ShadowPlatform.loader = loader;
    }
}

/*
 * Orders camera sizes by distance from targetAspect, then by distance from targetPixels, smaller
 * first.
 */
package org.alrofen.mini;

import android.hardware.Camera;

import java.util.Comparator;

public final class SizeComparator implements Comparator<Camera.Size> {
    public final double targetAspect;
    public final int targetPixels;

    public SizeComparator(double aspect, int pixels) {
        targetAspect = aspect;
        targetPixels = pixels;
    }

    @Override
    public final int compare(Camera.Size s1, Camera.Size s2) {
        double aspdiff1 = Math.abs(Capture.aspectRatio(s1) - targetAspect);
        double aspdiff2 = Math.abs(Capture.aspectRatio(s2) - targetAspect);
        if (aspdiff1 < aspdiff2) {
            return -1;
        } else if (aspdiff1 > aspdiff2) {
            return 1;
        } else {
            // Example: with target 921600, 1280x720 (difference 0) against 1920x1080 (difference
            // 1152000) gives a negative result, so 1280x720 sorts first.
            return Math.abs(s1.height * s1.width - targetPixels) - Math.abs(s2.height * s2.width - targetPixels);
        }
    }
}

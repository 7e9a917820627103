package com.ci.connectdialer.core.utilities;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device is rooted: a build signed with test keys, or an su binary on one of
 * the usual paths.
 */
public class RootChecker {

    private static final String[] suPaths = { "/system/app/Superuser.apk", "/sbin/su",
            "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su" };

    public static boolean isRooted() {
        String tags = Build.TAGS;
        // Build.TAGS can be null. "test-keys" marks a build not signed with release keys.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        // Finding any one of these paths is enough to report the device as rooted.
        for (String path : suPaths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}

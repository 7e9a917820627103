package com.ci.connectdialer.core.utilities;

/**
 * Told whether the runtime permissions the app asked for were granted.
 */
public interface PermissionCallback {
    /**
     * Also called at once when nothing needed asking.
     */
    void onGranted();

    void onDenied();
}

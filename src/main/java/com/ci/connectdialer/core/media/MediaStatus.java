package com.ci.connectdialer.core.media;

/**
 * Media state of the current call; DialerController sets 1 once the call is established.
 */
public class MediaStatus {
    /**
     * Static, so every caller shares one value, and nothing in this class resets it between calls.
     */
    public static int status;
}

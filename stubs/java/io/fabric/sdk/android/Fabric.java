package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric (io.fabric.sdk.android, not served): the crash-report service is not
 * served, so starting its kits does nothing.
 */
public class Fabric {

	/**
	 * Returns nothing here; the library's Fabric.with returns the Fabric instance.
	 */
	public static void with(Context context, Object... kits) {
	}
}

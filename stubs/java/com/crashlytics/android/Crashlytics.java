package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics kit of Fabric (not served): a kit handed to Fabric.with, which
 * does nothing with it.
 */
public class Crashlytics {
}

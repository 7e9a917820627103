package com.ci.connectdialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.ci.connectdialer.core.utilities.CallStateReceiver;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.ui.MainActivity;
import com.ci.connectdialer.ui.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

/**
 * The host's part of Android that Robolectric leaves to the caller: answering the permission
 * request, starting the service the app asks for, delivering broadcasts and running the main
 * looper. Nothing of the app's own work is done here.
 */
public final class Host {
    public static ServiceController<CksTabService> service;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches SplashActivity from the launcher and answers its permission request. */
    public static SplashActivity launch(boolean grant) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            if (grant) {
                shadowOf(app()).grantPermissions(request.requestedPermissions);
            }
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        return splash;
    }

    /** Creates MainActivity (its build check refuses this build), then goes on behind it. */
    public static ActivityController<MainActivity> mainBehindCheck(Intent intent) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).create();
        main.get().initApp();
        startService();
        main.start().resume().visible();
        idle();
        return main;
    }

    /** Starts (or hands on to) CksTabService each time the app asked for it, as Android would. */
    public static void startService() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(CksTabService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    public static void sendConnectivityChange() {
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and the service starts it posts) until the condition holds. */
    public static boolean idleUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            startService();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Ends what a test left behind in the process: the controller, the engine, the service. */
    public static void reset() {
        if (CallStateReceiver.callManager != null) {
            CallStateReceiver.callManager.stopMediaStream();
        }
        CallStateReceiver.releaseCallManager();
        if (service != null) {
            service.destroy();
            service = null;
        }
    }
}

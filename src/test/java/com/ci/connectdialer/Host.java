package com.ci.connectdialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.ci.connectdialer.core.utilities.AppUtils;
import com.ci.connectdialer.core.utilities.CallStateReceiver;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.DialerPreferences;
import com.ci.connectdialer.core.utilities.DialerStatusInfo;
import com.ci.connectdialer.ui.MainActivity;
import com.ci.connectdialer.ui.SplashActivity;
import com.connect.dialer.speed.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The host's part of Android that Robolectric leaves to the caller: answering the permission
 * request, starting the service the app asks for, delivering broadcasts and running the main
 * looper, and the few steps and looks the tests share. Nothing of the app's own work is done here.
 */
public final class Host {
    /**
     * Public so a test can build its own service, as balancePageRules does. startService reuses it
     * and reset destroys it.
     */
    public static ServiceController<CksTabService> service;
    /**
     * The flag's value before the first skip. null means there is nothing to restore.
     */
    private static Boolean authenticating;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches SplashActivity from the launcher and answers its permission request. */
    public static SplashActivity launch(boolean grant) {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), grant);
    }

    /** Launches SplashActivity with the given intent and answers its permission request. */
    public static SplashActivity launch(Intent launcher, boolean grant) {
        // setup() runs create through resume and visible, so the permission request has already
        // been made by now.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // With no request, there is nothing to answer.
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            // Granting in the shadow application makes later permission checks agree with the
            // results passed in. A denial changes nothing there.
            if (grant) {
                shadowOf(app()).grantPermissions(request.requestedPermissions);
            }
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        return splash;
    }

    /** Creates MainActivity (its build check refuses this build), then goes on behind it. */
    public static ActivityController<MainActivity> mainBehindCheck(Intent intent) {
        // This must come before create, because authentication can start while the activity is
        // being created.
        skipReachabilityProbe();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).create();
        // initApp is called here directly to go on behind the refused check. The services it asked
        // for are started before start and resume.
        main.get().initApp();
        startService();
        main.start().resume().visible();
        idle();
        return main;
    }

    /** Opens the main screen behind the check, as the splash starts it. */
    public static MainActivity openMain() {
        return mainBehindCheck(new Intent(app(), MainActivity.class)).get();
    }

    /** Saves the account, opens the main screen behind the check and sends the connectivity broadcasts. */
    public static ActivityController<MainActivity> connect(String user, String password) {
        DialerStatusInfo account = new DialerStatusInfo();
        account.setAccountName("Account 1");
        account.setUsername(user);
        account.setPassword(AppUtils.xorDecode(password));
        DialerPreferences.saveAccount(app(), account);
        ActivityController<MainActivity> main = mainBehindCheck(new Intent(app(), MainActivity.class));
        // The receiver's first broadcast only arms it; the second authenticates.
        sendConnectivityChange();
        sendConnectivityChange();
        return main;
    }

    /** The process's first authentication runs the reachability probe: keeps it off the internet until reset(). */
    private static void skipReachabilityProbe() {
        // Only the first call saves the real value, so a second call cannot save the true set
        // below.
        if (authenticating == null) {
            authenticating = DialerPreferences.authenticating;
        }
        DialerPreferences.authenticating = true;
    }

    /** Starts (or hands on to) CksTabService each time the app asked for it, as Android would. */
    public static void startService() {
        Intent intent;
        // Drains every queued start. The first creates the service; each start, the first
        // included, becomes a startCommand on that same instance.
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
        // Runs only the tasks already due. The looper clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for the given time of its clock. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper (and the service starts it posts) until the condition holds. */
    public static boolean idleUntil(Callable<Boolean> condition, long millis) throws Exception {
        // The deadline is wall time, while each round moves the looper clock 200 ms. Waiting 15000
        // ms may run far more looper time than that. The condition is checked at least once, even
        // for 0.
        long end = System.currentTimeMillis() + millis;
        do {
            idle(200);
            startService();
            if (condition.call()) {
                return true;
            }
            // This gives background threads time to work between rounds.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Runs the main looper until the activity's view shows the text (15 s at most). */
    public static boolean shows(Activity activity, int id, String text) throws Exception {
        return idleUntil(() -> text.equals(text(activity, id)), 15000);
    }

    /** What the activity's text view shows. */
    public static String text(Activity activity, int id) {
        // A null text comes back as "null". The id must name a TextView.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /** The next screen of the given class the app asked Android to start; forgets those before it. */
    public static Intent next(Class<?> screen) {
        Intent intent;
        // Intents that don't match are consumed and lost. Running out of intents throws an
        // AssertionError.
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " not started");
    }

    /** Whether the app asked Android to start a screen of the given class since last asked; forgets the rest. */
    public static boolean started(Class<?> screen) {
        boolean found = false;
        Intent intent;
        // The whole queue is drained even after a match, so the next call sees only later starts.
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            found |= intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName());
        }
        return found;
    }

    /** Taps the drawer's item on the main screen. */
    public static void tapDrawer(MainActivity main, int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Presses the positive button of the latest alert dialog. */
    public static void confirm() {
        // This fails if no alert dialog has been shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Ends what a test left behind in the process: the controller, the engine, the service, the probe's flag. */
    public static void reset() {
        // The media stream is stopped while callManager is still set, before the release clears
        // it.
        if (CallStateReceiver.callManager != null) {
            CallStateReceiver.callManager.stopMediaStream();
        }
        CallStateReceiver.releaseCallManager();
        if (service != null) {
            service.destroy();
            service = null;
        }
        // Restored only if a skip happened. The field goes back to null so the next test saves the
        // value afresh.
        if (authenticating != null) {
            DialerPreferences.authenticating = authenticating;
            authenticating = null;
        }
    }
}

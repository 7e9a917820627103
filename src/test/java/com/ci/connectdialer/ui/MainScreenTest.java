/*
 * Exercises the app from launch to exit. Covered are the permission splash, the build-check
 * refusal, tabs and dialpad, drawer actions, update notices, and the presenter's mapping of engine
 * states to labels and colours. Most tests reach the screen through Host helpers. storeAccount
 * writes an enabled account into preferences first when a test needs registration. Some tests set
 * siglib.dialer.* system properties that the screen shows as name, footer and IVR number; tearDown
 * clears them and Host so later tests see defaults.
 */
package com.ci.connectdialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ci.connectdialer.Host;
import com.ci.connectdialer.core.utilities.AppUtils;
import com.ci.connectdialer.core.utilities.CallStateReceiver;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.ConnectivityChecker;
import com.ci.connectdialer.core.utilities.DialerController;
import com.ci.connectdialer.core.utilities.DialerPreferences;
import com.ci.connectdialer.core.utilities.DialerStatusInfo;
import com.ci.connectdialer.core.utilities.PreferenceUtils;
import com.ci.connectdialer.core.utilities.StateListener;
import com.ci.connectdialer.core.utilities.UpdateChecker;
import com.connect.dialer.speed.R;
import com.telrerix.DialerState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void tearDown() {
        Host.reset();
        System.clearProperty("siglib.dialer.name");
        System.clearProperty("siglib.dialer.footer");
        System.clearProperty("siglib.dialer.ivr");
    }

    /** An active account, as the account screen leaves it. */
    static void storeAccount(String user) {
        // Builds an enabled account whose username and phone number are both user, named "Account
        // 1".
        DialerStatusInfo info = new DialerStatusInfo();
        info.setEnabled(true);
        info.setCode(12);
        info.setUsername(user);
        info.setPassword(AppUtils.xorDecode("secret"));
        info.setPhoneNumber(user);
        info.setAccountName("Account 1");
        // The account is written both as its string form under accountKeyPrefix plus the account
        // name and through DialerPreferences.saveAccount.
        PreferenceUtils.putStringPref(Host.app(), DialerPreferences.accountKeyPrefix + "Account 1", info.toString());
        DialerPreferences.saveAccount(Host.app(), info);
    }

    private static boolean finished(Activity activity) {
        // Reads Activity's private mFinished flag by reflection; the tests check it alongside
        // isFinishing.
        return ReflectionHelpers.getField(activity, "mFinished");
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog exists or the latest one was dismissed, so a closed dialog
        // never matches.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    /**
     * A drag straight down through a midpoint in 20 ms, e.g. 100 → 250 → 400 for a 300 px move.
     */
    private static void fling(Activity activity, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void launchAsksPermissionsAndOpensMainOnlyWhenGranted() {
        SplashActivity denied = Host.launch(false);
        // The denied launch must still have requested audio, contacts and phone-state permissions,
        // then finish itself.
        assertTrue(Arrays.asList(shadowOf(denied).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE)));
        assertTrue(finished(denied));
        Intent started;
        // Every intent it started must lack a component, so MainActivity was never started by
        // class.
        while ((started = shadowOf(denied).getNextStartedActivity()) != null) {
            assertNull(started.getComponent());
        }

        SplashActivity granted = Host.launch(true);
        Intent next = shadowOf(granted).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // When granted, the splash starts MainActivity and stays open; only after 600 ms of idling
        // has it finished.
        assertFalse(granted.isFinishing());
        Host.idle(600);
        assertTrue(finished(granted));
    }

    @Test
    public void buildCheckRefusesWithInternalErrorAndExits() {
        // Building MainActivity directly, not through Host.mainBehindCheck, makes the build check
        // fail. The app shows an "Internal Error" dialog, starts no service and finishes once the
        // positive button is pressed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Host.app(), MainActivity.class)).create().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Internal Error", String.valueOf(shadowOf(dialog).getTitle()));
        assertNull(shadowOf(Host.app()).peekNextStartedService());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void mainScreenShowsTabsPadAndSplashUntilConnected() throws Exception {
        System.setProperty("siglib.dialer.name", "Speed Test");
        // The footer holds texts split by '|'; the first part, "Calls from 1c", is expected on
        // screen.
        System.setProperty("siglib.dialer.footer", "Calls from 1c|Support 24/7");
        storeAccount("alice");
        ActivityController<MainActivity> screen = Host.mainBehindCheck(new Intent(Host.app(), MainActivity.class));
        MainActivity main = screen.get();

        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout_top);
        assertEquals("RECENT", String.valueOf(tabs.getTabAt(0).getText()));
        assertEquals("CONTACTS", String.valueOf(tabs.getTabAt(1).getText()));
        // Pages are looked up by the tag "page:<pager id>:<index>", so tab 0 holds CallsFragment
        // and tab 1 ContactsFragment.
        String page = "page:" + R.id.view_pager + ":";
        assertTrue(main.getFragmentManager().findFragmentByTag(page + 0) instanceof CallsFragment);
        assertTrue(main.getFragmentManager().findFragmentByTag(page + 1) instanceof ContactsFragment);

        View pad = main.findViewById(R.id.dialerFragmentKeypad);
        View fab = main.findViewById(R.id.fab_main_pad);
        assertEquals(View.VISIBLE, pad.getVisibility());
        assertEquals(View.GONE, fab.getVisibility());
        // A downward fling hides the keypad and shows the floating button; tapping the button
        // brings the keypad back and hides the button again.
        fling(main, 100, 400);
        assertEquals(View.GONE, pad.getVisibility());
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        assertEquals(View.VISIBLE, pad.getVisibility());
        assertEquals(View.GONE, fab.getVisibility());

        // The screen starts SplashActivityNew as an overlay with SplashTimeout false.
        Intent overlay = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivityNew.class.getName(), overlay.getComponent().getClassName());
        assertFalse(overlay.getBooleanExtra("SplashTimeout", true));
        SplashActivityNew splash = Robolectric.buildActivity(SplashActivityNew.class, overlay).setup().get();
        long shown = SystemClock.uptimeMillis();
        // Two connectivity changes bring the state to Connected. The overlay must then finish
        // before its own timeoutMillis has passed.
        Host.sendConnectivityChange();
        Host.sendConnectivityChange();
        assertTrue(Host.shows(main, R.id.dialerState, "Connected"));
        assertTrue(splash.isFinishing());
        assertTrue(SystemClock.uptimeMillis() - shown < splash.timeoutMillis);
        assertEquals("Speed Test", Host.text(main, R.id.dialerName));
        assertTrue(Host.shows(main, R.id.dialerFooter, "Calls from 1c"));

        DialerPresenter presenter = (DialerPresenter) main.getSessionListener();
        // After destroy, a late ERegistered notification must not reschedule footerRotator on the
        // presenter's handler.
        screen.pause().stop().destroy();
        CallStateReceiver.getCallManager().notifyState(DialerState.ERegistered, "");
        Host.idle(200);
        assertFalse(presenter.handler.hasCallbacks(presenter.footerRotator));
    }

    @Test
    public void drawerItemsDoTheirWork() throws Exception {
        System.setProperty("siglib.dialer.ivr", "8800");
        storeAccount("alice");
        MainActivity main = Host.openMain();

        // Before reconnecting, IVR shows "No IVR assigned" even though the property is set. After
        // a reconnect it dials 8800, which the in-call screen shows.
        Host.tapDrawer(main, R.id.nav_ivr);
        assertEquals("No IVR assigned", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        Host.tapDrawer(main, R.id.nav_reconnect);
        assertTrue(Host.shows(main, R.id.dialerState, "Connected"));
        Host.tapDrawer(main, R.id.nav_ivr);
        assertEquals("8800", Host.text(CallTest.incallScreen(DialerState.ECallEstablished), R.id.incall_number));
        DialerController.cancelCall();
        assertTrue(Host.idleUntil(() -> !DialerController.inCall, 15000));

        Host.tapDrawer(main, R.id.nav_account_settings);
        assertTrue(Host.started(EditAccountActivity.class));

        Host.tapDrawer(main, R.id.nav_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 1.16.0", String.valueOf(((TextView) about.findViewById(R.id.aboutVersion)).getText()));
        // The about dialog's link starts an ACTION_VIEW intent for fb_url.
        about.findViewById(R.id.about_fb).performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(main.getString(R.string.fb_url), link.getDataString());
        about.dismiss();

        Host.tapDrawer(main, R.id.nav_call_records);
        assertTrue(Host.started(FileManagerActivity.class));
        Host.tapDrawer(main, R.id.nav_notifications);
        assertTrue(Host.started(NotificationAllActivity.class));

        Host.tapDrawer(main, R.id.nav_exit);
        assertEquals("Want to exit?", dialogMessage());
        // The negative button on the exit prompt keeps the screen open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(main.isFinishing());

        Host.tapDrawer(main, R.id.nav_update);
        // Update opens the store page for this package and finishes the screen.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void newerStoreVersionShowsUpdateItem() {
        MainActivity main = Host.openMain();
        MenuItem update = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_update);

        // A store version equal to 1.16.0 keeps the update item hidden. 1.17.0 shows it, titled
        // with the newer version.
        new ConnectivityChecker.VersionCheckTask(main, main).onPostExecute("1.16.0");
        assertFalse(update.isVisible());

        new ConnectivityChecker.VersionCheckTask(main, main).onPostExecute("1.17.0");
        assertTrue(update.isVisible());
        assertEquals("Update App (1.17.0)", update.getTitle().toString());

        // The private updateChecker gets a newer version directly. After 6000 ms of idling, a
        // dialog names it.
        ReflectionHelpers.<UpdateChecker>getField(main, "updateChecker").onVersion("1.18.0");
        Host.idle(6000);
        assertEquals("Latest version of Connect Dialer Speed is: 1.18.0", dialogMessage());
    }

    @Test
    public void exitStopsServiceAndReleasesController() {
        storeAccount("alice");
        MainActivity main = Host.openMain();
        assertNotNull(CallStateReceiver.callManager);

        Host.tapDrawer(main, R.id.nav_exit);
        // Confirming exit stops CksTabService, clears CallStateReceiver.callManager and finishes
        // the screen.
        Host.confirm();

        Intent stopped = shadowOf(Host.app()).getNextStoppedService();
        assertEquals(CksTabService.class.getName(), stopped.getComponent().getClassName());
        assertNull(CallStateReceiver.callManager);
        assertTrue(main.isFinishing());
    }

    @Test
    public void presenterShowsStatesBalanceAndContact() {
        MainActivity main = Host.openMain();
        StateListener presenter = main.getSessionListener();
        View toolbar = main.findViewById(R.id.tool_bar);
        int warning = ContextCompat.getColor(main, R.color.colorWarning);

        // Each pair is a state name and its expected label; EReconnecting falls back to
        // "Searching". None of these states uses the warning colour.
        String[][] states = {
                { "EAuthenticating", "Searching" }, { "ERegistering", "Connecting" },
                { "ERegistered", "Connected" }, { "EReconnecting", "Searching" } };
        for (String[] s : states) {
            presenter.onStateChanged(DialerState.valueOf(s[0]), "");
            Host.idle(200);
            assertEquals(s[0], s[1], Host.text(main, R.id.dialerState));
        }
        assertTrue(((ColorDrawable) toolbar.getBackground()).getColor() != warning);

        // JBalanceReceived shows its argument after "Balance: ".
        presenter.onStateChanged(DialerState.JBalanceReceived, "12.50");
        Host.idle(200);
        assertEquals("Balance: 12.50", Host.text(main, R.id.dialerBalance));

        // An authentication error shows "INVALID" and turns the toolbar to colorWarning.
        presenter.onStateChanged(DialerState.EAuthenticationError, "No account");
        Host.idle(200);
        assertEquals("INVALID", Host.text(main, R.id.dialerState));
        assertEquals(warning, ((ColorDrawable) toolbar.getBackground()).getColor());

        // JContact splits its argument on '|': the first part fills the contact name and the
        // second the number, and the keypad is shown.
        presenter.onStateChanged(DialerState.JContact, "Ann|5551234|7");
        Host.idle(200);
        assertEquals("Ann", Host.text(main, R.id.dialerContact));
        assertEquals("5551234", Host.text(main, R.id.EditTextPhoneNumber));
        assertEquals(View.VISIBLE, main.findViewById(R.id.dialerFragmentKeypad).getVisibility());

        // A value without '|' clears both the contact name and the number.
        presenter.onStateChanged(DialerState.JContact, "Bob");
        Host.idle(200);
        assertEquals("", Host.text(main, R.id.dialerContact));
        assertEquals("", ((EditText) main.findViewById(R.id.EditTextPhoneNumber)).getText().toString());
    }
}

/*
 * Runs the app's start under Robolectric and prints what the main screen shows, without asserting
 * anything. It launches the splash screen, reads the activity the splash started, and drives
 * MainActivity through Host.mainBehindCheck. It then reports whether a dialog is showing and sends
 * a connectivity change. After idling, it prints the toolbar fields, the tab titles, the screens
 * opened and the latest alert dialog, then resets Host.
 */
package com.ci.connectdialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;

import com.ci.connectdialer.ui.MainActivity;
import com.ci.connectdialer.ui.SplashActivity;
import com.connect.dialer.speed.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start on the Robolectric host (README, "Start"): not a test of its own; it prints
 * what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        SplashActivity splash = Host.launch(true);
        // getNextStartedActivity takes the oldest queued start; if the splash started nothing,
        // next is null and the next line throws.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash started: " + next.getComponent().getShortClassName());

        MainActivity main = Host.mainBehindCheck(next).get();
        Dialog refusal = ShadowDialog.getLatestDialog();
        // A refused build check is recognised only by the latest dialog still showing.
        System.out.println("Build check: " + (refusal != null && refusal.isShowing() ? "refused (Internal Error dialog)" : "passed"));
        Host.sendConnectivityChange();
        // The predicate is never true, so this idles for the whole 3000 ms limit and lets queued
        // work run before the screen is read.
        Host.idleUntil(() -> false, 3000);

        System.out.println("Toolbar state:   " + Host.text(main, R.id.dialerState));
        System.out.println("Toolbar name:    " + Host.text(main, R.id.dialerName));
        System.out.println("Toolbar balance: " + Host.text(main, R.id.dialerBalance));
        System.out.println("Toolbar footer:  " + Host.text(main, R.id.dialerFooter));
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout_top);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + i + ":           " + tabs.getTabAt(i).getText());
        }
        Intent started;
        // Each call removes one queued start, so the loop ends once the queue is empty. Starts
        // with no component are skipped.
        while ((started = shadowOf(main).getNextStartedActivity()) != null) {
            if (started.getComponent() != null) {
                System.out.println("Screen opened:   " + started.getComponent().getShortClassName());
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog showing:  " + (dialog != null && dialog.isShowing()
                ? shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() : "none"));
        // Resets the shared host so that later tests start clean.
        Host.reset();
    }
}

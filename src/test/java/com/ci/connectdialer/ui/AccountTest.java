/*
 * Drives the account screens as MainActivity uses them. It covers the first-start request for an
 * account, the result extras "reconnect", "connect", "no_account" and "", field validation, how a
 * saved account is stored, and the store-version check. accountRequest skips queued starts until
 * it reaches EditAccountActivity. save presses save and returns the message of a newly shown
 * dialog, or null when none appears. result reads the "result" extra, and stored reads the saved
 * "Account 1" entry.
 */
package com.ci.connectdialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.ci.connectdialer.Host;
import com.ci.connectdialer.core.utilities.AppUtils;
import com.ci.connectdialer.core.utilities.DialerController;
import com.ci.connectdialer.core.utilities.DialerPreferences;
import com.ci.connectdialer.core.utilities.DialerStatusInfo;
import com.ci.connectdialer.core.utilities.PreferenceUtils;
import com.connect.dialer.speed.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @After
    public void tearDown() {
        DialerController.resetState();
        Host.reset();
    }

    private static ShadowActivity.IntentForResult accountRequest(MainActivity main) {
        ShadowActivity.IntentForResult request;
        do {
            // If no EditAccountActivity request is queued, request becomes null and the loop ends
            // with a NullPointerException.
            request = shadowOf(main).getNextStartedActivityForResult();
        } while (!EditAccountActivity.class.getName().equals(request.intent.getComponent().getClassName()));
        return request;
    }

    private static EditAccountActivity openEdit(boolean newAccount) {
        Intent intent = new Intent(Host.app(), EditAccountActivity.class)
                .putExtra("new_account", newAccount).putExtra("account_name", "Account 1");
        return Robolectric.buildActivity(EditAccountActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String save(EditAccountActivity edit) {
        // Comparing with the dialog from before the click keeps an earlier dialog from being taken
        // as this save's error. A matching dialog is dismissed before its message is returned.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        edit.findViewById(R.id.saveAccountTv).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != before && dialog.isShowing()) {
            dialog.dismiss();
            return String.valueOf(shadowOf(dialog).getMessage());
        }
        return null;
    }

    private static String result(Activity activity) {
        Intent data = shadowOf(activity).getResultIntent();
        // Returns null when the activity set no result intent.
        return data == null ? null : data.getStringExtra("result");
    }

    private static String stored() {
        return PreferenceUtils.getStringPref(Host.app(), DialerPreferences.accountKeyPrefix + "Account 1", "");
    }

    @Test
    public void firstStartAddsAccountConnectsAndDrawerEditsIt() throws Exception {
        MainActivity main = Host.openMain();
        ShadowActivity.IntentForResult add = accountRequest(main);
        assertTrue(add.intent.getBooleanExtra("new_account", false));

        // The splash overlay carries SplashTimeout; after 1100 ms of idling, its mFinished field
        // must be true.
        Intent overlay = shadowOf(main).getNextStartedActivity();
        assertTrue(overlay.getBooleanExtra("SplashTimeout", false));
        SplashActivityNew splash = Robolectric.buildActivity(SplashActivityNew.class, overlay).setup().get();
        Host.idle(1100);
        assertTrue((Boolean) ReflectionHelpers.getField(splash, "mFinished"));

        EditAccountActivity edit = Robolectric.buildActivity(EditAccountActivity.class, add.intent).setup().get();
        assertEquals("Add Account", Host.text(edit, R.id.titleEditAccount));
        type(edit, R.id.username, "bob");
        type(edit, R.id.password, "pw1");
        // null means no error dialog appeared. A new account then finishes with RESULT_OK and
        // "reconnect".
        assertEquals(null, save(edit));
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("reconnect", result(edit));
        DialerStatusInfo account = DialerPreferences.readCurrentAccount(main);
        assertEquals("bob", account.getUsername());
        // The password is stored XOR-encoded; xorDecode gives back the typed text.
        assertEquals("pw1", AppUtils.xorDecode(account.getPassword()));

        // Hands the edit screen's result to MainActivity as its activity result, which should lead
        // it to connect.
        shadowOf(main).receiveResult(add.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(Host.shows(main, R.id.dialerState, "Connected"));

        Host.tapDrawer(main, R.id.nav_account_settings);
        ShadowActivity.IntentForResult settings = accountRequest(main);
        // The drawer opens the editor for the existing account, with the saved username and the
        // decoded password filled in.
        assertFalse(settings.intent.getBooleanExtra("new_account", true));
        EditAccountActivity again = Robolectric.buildActivity(EditAccountActivity.class, settings.intent).setup().get();
        assertEquals("Settings", Host.text(again, R.id.titleEditAccount));
        assertEquals("bob", Host.text(again, R.id.username));
        assertEquals("pw1", Host.text(again, R.id.password));
    }

    @Test
    public void backWithoutAccountReturnsNoAccountAndAppExits() {
        MainActivity main = Host.openMain();
        ShadowActivity.IntentForResult add = accountRequest(main);
        EditAccountActivity edit = Robolectric.buildActivity(EditAccountActivity.class, add.intent).setup().get();

        // Backing out without an account asks for confirmation. Confirming finishes with
        // RESULT_CANCELED and "no_account", and MainActivity then finishes too.
        edit.findViewById(R.id.back_toolbar).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Account Setup", String.valueOf(shadowOf(confirm).getTitle()));
        Host.confirm();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        assertEquals("no_account", result(edit));

        shadowOf(main).receiveResult(add.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(main.isFinishing());
    }

    @Test
    public void invalidFieldsShowErrorAndSaveNothing() {
        MainScreenTest.storeAccount("5550100");
        String before = stored();
        // With custom auth and DNS on, the two IP fields are validated as well.
        DialerController.customAuthEnabled = true;
        DialerController.customDnsEnabled = true;
        EditAccountActivity edit = openEdit(false);
        assertEquals("12", Host.text(edit, R.id.opcode));
        assertEquals("secret", Host.text(edit, R.id.password));

        // Each case breaks exactly one field and keeps the rest valid. 2147483648 is one more than
        // Integer.MAX_VALUE, a single space counts as an empty username, and both a three-part
        // address and an octet of 256 are rejected.
        String[][] cases = {
                { "", "5550100", "pw", "10.0.0.1", "10.0.0.2", "Please enter Opcode" },
                { "1a", "5550100", "pw", "10.0.0.1", "10.0.0.2", "Opcode must be numeric" },
                { "2147483648", "5550100", "pw", "10.0.0.1", "10.0.0.2", "Opcode is too large" },
                { "12", " ", "pw", "10.0.0.1", "10.0.0.2", "Please enter Username" },
                { "12", "5550100", "", "10.0.0.1", "10.0.0.2", "Please enter Password" },
                { "12", "5550100", "pw", "10.0.0", "10.0.0.2", "Please Enter valid IP Address" },
                { "12", "5550100", "pw", "10.0.0.1", "10.0.0.256", "Please Enter valid IP Address" } };
        for (String[] c : cases) {
            type(edit, R.id.opcode, c[0]);
            type(edit, R.id.username, c[1]);
            type(edit, R.id.password, c[2]);
            type(edit, R.id.authET, c[3]);
            type(edit, R.id.dnsET, c[4]);
            assertEquals(c[5], save(edit));
            // After any failed save, the stored account is unchanged and the editor stays open.
            assertEquals(before, stored());
            assertFalse(edit.isFinishing());
        }
    }

    @Test
    public void savingReturnsConnectReconnectOrNothing() {
        MainScreenTest.storeAccount("5550100");
        EditAccountActivity unchanged = openEdit(false);
        // Saving with no change shows no dialog and returns RESULT_CANCELED with an empty result.
        assertEquals(null, save(unchanged));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());
        assertEquals("", result(unchanged));

        EditAccountActivity newPassword = openEdit(false);
        type(newPassword, R.id.password, "other");
        save(newPassword);
        assertEquals(Activity.RESULT_OK, shadowOf(newPassword).getResultCode());
        // A new password gives "connect" and rewrites the stored password, XOR-encoded.
        assertEquals("connect", result(newPassword));
        assertEquals("other", AppUtils.xorDecode(PreferenceUtils.getStringPref(Host.app(), DialerPreferences.password, "")));

        DialerController.customAuthEnabled = true;
        EditAccountActivity newAuthIp = openEdit(false);
        type(newAuthIp, R.id.authET, "10.0.0.1");
        save(newAuthIp);
        // A changed auth address gives "reconnect" instead.
        assertEquals("reconnect", result(newAuthIp));
    }

    @Test
    public void savedAccountReadsBackAsActiveAccount() {
        Context app = Host.app();
        assertFalse(DialerPreferences.hasProfile(app));
        DialerController.customAuthEnabled = true;
        DialerController.customDnsEnabled = true;
        EditAccountActivity edit = openEdit(true);
        type(edit, R.id.username, "5551234");
        type(edit, R.id.password, "pw9");
        type(edit, R.id.authET, "10.0.0.1");
        type(edit, R.id.dnsET, "10.0.0.2");
        assertEquals(null, save(edit));

        assertTrue(DialerPreferences.hasProfile(app));
        DialerStatusInfo account = DialerPreferences.readCurrentAccount(app);
        // The current account and the one loaded by name must match. The username is also used as
        // the phone number, and the code comes out as 0.
        assertEquals(DialerPreferences.loadAccount(app, "Account 1").toString(), account.toString());
        assertEquals("Account 1", account.getAccountName());
        assertEquals(0, account.getCode());
        assertEquals("5551234", account.getUsername());
        assertEquals("pw9", AppUtils.xorDecode(account.getPassword()));
        assertEquals("5551234", account.getPhoneNumber());
        assertEquals("10.0.0.1", account.getCustomAuthIp());
        assertEquals("10.0.0.2", account.getCustomDnsIp());
        // The save also writes the flat username, password, phone-number and custom IP
        // preferences.
        assertEquals("5551234", PreferenceUtils.getStringPref(app, DialerPreferences.username, ""));
        assertEquals("pw9", AppUtils.xorDecode(PreferenceUtils.getStringPref(app, DialerPreferences.password, "")));
        assertEquals("5551234", PreferenceUtils.getStringPref(app, DialerPreferences.phoneNumber, ""));
        assertEquals("10.0.0.1", PreferenceUtils.getStringPref(app, "auth_ip_1", ""));
        assertEquals("10.0.0.2", PreferenceUtils.getStringPref(app, "dns_ip_custom", ""));
    }

    @Test
    public void storeVersionIsNewerOnlyWhenHigher() {
        Context app = Host.app();
        assertTrue(DialerPreferences.isVersionNewer(app, "1.17.0"));
        assertTrue(DialerPreferences.isVersionNewer(app, "1.16.0.1"));
        assertTrue(DialerPreferences.isVersionNewer(app, "2"));
        assertFalse(DialerPreferences.isVersionNewer(app, "1.16.0"));
        assertFalse(DialerPreferences.isVersionNewer(app, "1.15.9"));
        assertFalse(DialerPreferences.isVersionNewer(app, "1.9"));
        assertFalse(DialerPreferences.isVersionNewer(app, null));
        assertFalse(DialerPreferences.isVersionNewer(app, "Varies with device"));
        assertFalse(DialerPreferences.isVersionNewer(app, ""));
    }
}

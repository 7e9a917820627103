/*
 * Handles codes of the form *#...# typed into the dialer. handleStarCode maps each recognised code
 * to a maintenance or debug action, and most actions run only when the local hot-key flag, taken
 * from DialerController.hotKeyEnabled, is true. The actions toggle static flags in
 * DialerController and DialerPreferences, show dialogs through DialogHelper, reset the account
 * through CallStateReceiver's call manager, or start ConnectivityChecker tasks, and the domain
 * lookup reports back through onResult. The class is a lazily created singleton that keeps the
 * last Activity passed to handleStarCode in a static field and uses it as the context for every
 * action. handleStarCode must therefore run before any other public method.
 */
package com.ci.connectdialer.core.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ci.connectdialer.core.account.AuthManager;
import com.ci.connectdialer.core.ckslib.CksNativeLibrary;
import com.ci.connectdialer.core.store.CallLogDatabase;

public class StarCodeHandler implements ConnectivityChecker.DomainResolveTask.ResultCallback {

    /**
     * Paired by index with starCodeResults, since listStarCodes reads both arrays with the same
     * index. Both must keep the same length, currently 19.
     */
    private static final String[] starCodes = { "*#00*1#", "*#00*2#", "*#00*3#",
            "*#02*1#", "*#02*0#", "*#03#", "*#03*1#", "*#05*0#", "*#05*3#",
            "*#05*4#", "*#05*5#", "*#06*0#", "", "*#06*2#", "*#09#",
            "*#0101#", "*#0102#", "*#0103#", "*#10#"};

    /**
     * Each entry is passed through the native EncryptDecryptAndReturnValue to produce the
     * description shown for the code at the same index.
     */
    private static final String[] starCodeResults = { "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", ""};

    public interface AccountResetListener {
        void onReset();
    }

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static StarCodeHandler instance;
    /**
     * Static, so the Activity from the latest handleStarCode call is shared by all actions and
     * dialog callbacks.
     */
    private static Context appContext;
    private AccountResetListener resetListener;

    private StarCodeHandler() {}

    public static StarCodeHandler getInstance() {
        if (instance == null) {
            instance = new StarCodeHandler();
        }
        return instance;
    }

    /**
     * For example, "*#06*1*310*260#" becomes "310*260#" after the 7-character prefix, "310-260#"
     * after the replace, and "310-260" once the last character is dropped. The parts ["310","260"]
     * then become mcc and mnc. Codes of 7 characters or fewer, or payloads with fewer than two
     * parts, do nothing, and parts beyond the second are ignored.
     */
    private void reconnectWithCode(String code) {
        if (code.length() <= 7) return;

        String rawData = code.substring(7);
        String cleaned = rawData.replace("*", "-");
        String withoutHash = cleaned.substring(0, cleaned.length() - 1);
        String[] parts = withoutHash.split("-");

        if (parts.length < 2) {
            return;
        }
        DialerController.setMccMnc(parts[0], parts[1]);
        Toast.makeText(appContext, "Reconnecting", Toast.LENGTH_SHORT).show();
        CallStateReceiver.getCallManager().resetAccount();
    }

    /**
     * Runs asynchronously, and the resolved text arrives later in onResult.
     */
    private void lookupDomain(String domain) {
        new ConnectivityChecker.DomainResolveTask(appContext, this)
                .execute(new String[] { domain });
    }

    private void disableTestAuthDns() {
        DialerController.customAuthEnabled = false;
        DialerController.customDnsEnabled = false;
        Toast.makeText(appContext, "Test Auth/DNS Disabled",
                Toast.LENGTH_LONG).show();
    }

    private void enableCustomDns() {
        DialerController.customDnsEnabled = true;
        Toast.makeText(appContext, "Custom DNS Enabled",
                Toast.LENGTH_LONG).show();
    }

    private void enableCustomAuth() {
        DialerController.customAuthEnabled = true;
        Toast.makeText(appContext, "Custom Auth Enabled",
                Toast.LENGTH_LONG).show();
    }

    /**
     * The first field supplies mcc and the second mnc. On the positive button both are stored
     * exactly as typed, even when empty, and the account is reset so the override takes effect.
     */
    private void showServerDialog() {
        final EditText mccField = new EditText(appContext);
        mccField.setInputType(InputType.TYPE_CLASS_NUMBER);
        mccField.setHint("");

        final EditText mncField = new EditText(appContext);
        mncField.setInputType(InputType.TYPE_CLASS_NUMBER);
        mncField.setHint("");

        LinearLayout inputLayout = new LinearLayout(appContext);
        inputLayout.setOrientation(LinearLayout.VERTICAL);
        inputLayout.addView(mccField);
        inputLayout.addView(mncField);

        DialogHelper.showViewDialogWithListener(appContext, "", inputLayout,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialerController.setMccMnc(
                            mccField.getText().toString(),
                            mncField.getText().toString());
                    CallStateReceiver.getCallManager().resetAccount();
                    Toast.makeText(appContext, "Reconnecting", Toast.LENGTH_SHORT).show();
                }
        });
    }

    /**
     * Removes the override and resets the account so the next connection uses the default values
     * again.
     */
    private void clearMccMnc() {
        DialerController.resetMccMnc();
        Toast.makeText(appContext, "Mcc/Mnc data cleared", Toast.LENGTH_SHORT).show();
        CallStateReceiver.getCallManager().resetAccount();
    }

    /**
     * Only flips two static preference flags and shows a toast.
     */
    private void convertToRegularDialer() {
        DialerPreferences.sipEnabled = false;
        DialerPreferences.vpnEnabled = true;
        Toast.makeText(appContext, "Converted to a Regular Dialer",
                Toast.LENGTH_LONG).show();
    }

    public void setResetListener(AccountResetListener listener) {
        this.resetListener = listener;
    }

    /**
     * Called back from the domain lookup task. The dialog is skipped if the stored Activity is
     * finishing.
     */
    @Override
    public void onResult(String result) {
        Activity act = (Activity) appContext;
        if (!act.isFinishing()) {
            DialogHelper.showScrollableTextDialog(appContext,
                    "Google DNS Auth Domain Response", result, null);
        }
    }

    /**
     * Returns true for every recognised code, even when the hot-key check skips its action. It
     * returns false for unknown codes or when an exception is thrown, and the exception is logged.
     * The Activity is stored first so every action has a context.
     */
    public boolean handleStarCode(Activity activity, String rawCode) {
        try {
            appContext = activity;
            boolean hotKey = DialerController.hotKeyEnabled;
            String fullCode = rawCode;
            String extraPart = "";

            // Codes with a payload after the prefix keep the payload aside
            if (rawCode.startsWith("*#06*1*")) {
                // The payload after the 7-character prefix is set aside and the code is cut down
                // to the prefix so the switch can match it. The "*#06*1*" case joins them again.
                extraPart = rawCode.substring(7);
                fullCode = "*#06*1*";
            }

            if (fullCode.startsWith("")) {
                String stripped = fullCode.substring(9);
                fullCode = "*#" + stripped;
                hotKey = true;
            }

            switch (fullCode) {
                // The enable and disable hot-key cases run without the hot-key check, and every
                // other case needs it.
                case "*#256699#":
                    enableHotKey();
                    return true;
                case "*#256690#":
                    disableHotKey();
                    return true;
                case "*#000000#":
                    if (hotKey) showHashCodes();
                    return true;
                case "*#0101#":
                    if (hotKey) confirmClearCache();
                    return true;
                case "*#0102#":
                    if (hotKey) confirmDeleteCache();
                    return true;
                case "*#0103#":
                    if (hotKey) confirmDeleteAll();
                    return true;
                case "*#02#":
                    if (hotKey) showLoopBackStatus();
                    return true;
                case "*#02*0#":
                    if (hotKey) confirmDisableLoopBack();
                    return true;
                case "*#02*1#":
                    if (hotKey) confirmEnableLoopBack();
                    return true;
                case "*#03#":
                    if (hotKey) runDiagnostics();
                    return true;
                case "*#03*1#":
                    if (hotKey) showAuthInfo();
                    return true;
                case "*#06*1*":
                    if (hotKey) reconnectWithCode(fullCode + extraPart);
                    return true;
                case "*#06*1#":
                    if (hotKey) showServerDialog();
                    return true;
                case "*#06*0#":
                    if (hotKey) clearMccMnc();
                    return true;
                case "*#06*2#":
                    if (hotKey) convertToRegularDialer();
                    return true;
                case "*#05*3#":
                    if (hotKey) enableCustomAuth();
                    return true;
                case "*#05*4#":
                    if (hotKey) enableCustomDns();
                    return true;
                case "*#05*0#":
                    if (hotKey) disableTestAuthDns();
                    return true;
                case "*#05*5#":
                    if (hotKey) promptDomain();
                    return true;
                case "*#00*1#":
                    if (hotKey) showInternalDetails();
                    return true;
                case "*#00*2#":
                    if (hotKey) showRuntimeDetails();
                    return true;
                case "*#00*3#":
                    if (hotKey) forceReconnect();
                    return true;
            }
        } catch (Exception ex) {
            Log.e("StarHashCode", ex.toString());
            return false;
        }
        return false;
    }

    /**
     * Builds one block per code, such as "\n1. *#00*1# --> description\n", numbering from 1, and
     * adds a final blank line.
     */
    public String listStarCodes() {
        String output = "";
        CksNativeLibrary libInstance = CksNativeLibrary.getInstance();
        for (int i = 0; i < starCodes.length; i++) {
            String code = starCodes[i];
            String description = libInstance.EncryptDecryptAndReturnValue(
                    starCodeResults[i], "");
            output += "\n" + (i + 1) + ". " + code + " --> " + description + "\n";
        }
        output += "\n";
        return output;
    }

    /**
     * On confirmation, rotates the stored account, sets the cacheCleared flag and resets the
     * account. The cancel button has no listener.
     */
    public void confirmClearCache() {
        Activity act = (Activity) appContext;
        if (!act.isFinishing()) {
            DialogHelper.showConfirmDialog(appContext, null,
                "Do you want to clear all cached data?",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(appContext, "All cached data cleared",
                                Toast.LENGTH_LONG).show();
                        DialerPreferences.rotateAccount(appContext);
                        DialerController.cacheCleared = true;
                        CallStateReceiver.getCallManager().resetAccount();
                    }
        }, null);
        }
    }

    /**
     * Clears all preferences and then calls resetListener, so setResetListener must have been
     * called before the user confirms.
     */
    public void confirmDeleteCache() {
        Activity act = (Activity) appContext;
        if (!act.isFinishing()) {
            DialogHelper.showCustomConfirmDialog(appContext, null,
                "Do you want to delete cached data and account settings?",
                "Delete", "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(appContext,
                                    "All cached data and account deleted",
                                    Toast.LENGTH_LONG).show();
                            DialerPreferences.clearPreferences(appContext);
                            resetListener.onReset();
                        }
        }, null);
        }
    }

    /**
     * Does the same as confirmDeleteCache and then empties the call-log table. The database is
     * opened and closed within the click handler.
     */
    public void confirmDeleteAll() {
        Activity act = (Activity) appContext;
        if (!act.isFinishing()) {
            DialogHelper.showCustomConfirmDialog(appContext, null,
                "Do you want to delete all data?",
                "Delete", "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(appContext,
                                    "All cached data, account and call log cleared",
                                    Toast.LENGTH_LONG).show();
                            DialerPreferences.clearPreferences(appContext);
                            resetListener.onReset();
                            CallLogDatabase db = new CallLogDatabase(appContext);
                            db.open();
                            db.clearCalls();
                            db.close();
                        }
        }, null);
        }
    }

    /**
     * The flag is static in DialerController, so it stays set across codes until disabled or
     * cleared by resetState.
     */
    public void enableHotKey() {
        Activity act = (Activity) appContext;
        if (!act.isFinishing()) {
            DialerController.hotKeyEnabled = true;
            Toast.makeText(appContext, "Hot key Enabled", Toast.LENGTH_SHORT).show();
        }
    }

    public void disableHotKey() {
        Activity act = (Activity) appContext;
        if (!act.isFinishing()) {
            DialerController.hotKeyEnabled = false;
            Toast.makeText(appContext, "Hot key Disabled", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the current in-memory loop-back flag and reports it as "enable." or "disable.".
     */
    public void showLoopBackStatus() {
        Activity act = (Activity) appContext;
        if (!act.isFinishing()) {
            boolean isEnabled = DialerPreferences.loopBackEnabled;
            String statusMsg = "Loop Back is currently "
                    + (isEnabled ? "enable." : "disable.");
            DialogHelper.showMessageDialog(appContext, statusMsg);
        }
    }

    /**
     * The flag changes only if the user confirms the dialog.
     */
    public void confirmEnableLoopBack() {
        Activity act = (Activity) appContext;
        if (!act.isFinishing()) {
            DialogHelper.showConfirmDialog(appContext, null,
                "Want to Enable Loop Back?",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            DialerPreferences.loopBackEnabled = true;
                        }
        }, null);
        }
    }

    public void confirmDisableLoopBack() {
        Activity act = (Activity) appContext;
        if (!act.isFinishing()) {
            DialogHelper.showConfirmDialog(appContext, null,
                "Want to Disable Loop Back?",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            DialerPreferences.loopBackEnabled = false;
                        }
        }, null);
        }
    }

    /**
     * getInstance() returns this same singleton, so the list comes from the same arrays.
     */
    public void showHashCodes() {
        Activity act = (Activity) appContext;
        if (!act.isFinishing()) {
            DialogHelper.showScrollableTextDialog(appContext,
                "List of all hashcodes",
                getInstance().listStarCodes(), null);
        }
    }

    /**
     * The entered text is passed to lookupDomain without checks, including when it is empty.
     */
    public void promptDomain() {
        Activity act = (Activity) appContext;
        if (!act.isFinishing()) {
            final EditText domainInput = new EditText(appContext);
            new AlertDialog.Builder(appContext)
                    .setTitle("Enter Domain")
                    .setView(domainInput)
                    .setCancelable(true)
                    .setPositiveButton("", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String domain = domainInput.getText().toString();
                            lookupDomain(domain);
                        }
                    })
                    .create().show();
        }
    }

    public void showInternalDetails() {
        Activity act = (Activity) appContext;
        if (!act.isFinishing()) {
            DialogHelper.showScrollableTextDialog(appContext,
                    "Internal Details",
                    DiagnosticInfo.buildDiagnosticReport(appContext), null);
        }
    }

    public void showRuntimeDetails() {
        Activity act = (Activity) appContext;
        if (!act.isFinishing()) {
            DialogHelper.showScrollableTextDialog(appContext,
                    "Runtime Details",
                    DiagnosticInfo.buildSettingsReport(appContext), null);
        }
    }

    /**
     * The forceReconnect flag is set before the account reset, so the reset sees it.
     */
    public void forceReconnect() {
        Activity act = (Activity) appContext;
        if (!act.isFinishing()) {
            DialerController.forceReconnect = true;
            Toast.makeText(appContext, "Reconnecting", Toast.LENGTH_SHORT).show();
            CallStateReceiver.getCallManager().resetAccount();
        }
    }

    /**
     * Unlike most actions, this starts the task without checking whether the Activity is
     * finishing.
     */
    public void runDiagnostics() {
        new ConnectivityChecker.DiagnosticsTask(appContext).execute(new String[0]);
    }

    /**
     * Missing preferences default to 0 and "". A time of 0 shows as "01-Jan-1970 06:00:00 AM"
     * because formatTimestamp uses GMT+6. The mcc and mnc shown come from AuthManager, not from
     * DialerController's override fields.
     */
    public void showAuthInfo() {
        long lastAuthTime = PreferenceUtils.getLongPref(appContext,
                DialerPreferences.lastAuthenticationTime, 0L);
        String profileId = PreferenceUtils.getStringPref(appContext,
                DialerPreferences.dialerProfileId, "");

        String info = "Last Authentication Time: "
                + AppUtils.formatTimestamp(lastAuthTime) + "\n";
        info += "Last Auth update epoch: "
                + PreferenceUtils.getLongPref(appContext,
                        DialerPreferences.lastAuthUpdateEpoch, 0L) + "\n";
        info += "Profile ID: " + profileId + "\n";
        info += "" + AuthManager.mcc + "\n";
        info += "" + AuthManager.mnc + "\n";

        DialogHelper.showTitledMessageDialog(appContext, "Auth Info", info);
    }
}

/*
 * Shows a form for one dialer account, fills it from stored preferences (or blank values for a new
 * account), checks the input, stores it and returns an outcome string to the caller. The lifecycle
 * sets the order: onCreate reads the new_account and account_name extras, onStart binds the views,
 * and onResume fills them, so populateFields relies on bindViews having run. On save,
 * validateInput gates buildAccount, which turns the form into a DialerStatusInfo. Its toString
 * form is both compared with and written to the preference under accountKeyPrefix plus the account
 * name. The field result carries the outcome that onBackPressed puts in the returned intent.
 */
package com.ci.connectdialer.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ci.connectdialer.core.account.AuthManager;
import com.ci.connectdialer.core.utilities.AppUtils;
import com.ci.connectdialer.core.utilities.DialerController;
import com.ci.connectdialer.core.utilities.DialerPreferences;
import com.ci.connectdialer.core.utilities.DialerStatusInfo;
import com.ci.connectdialer.core.utilities.DialogHelper;
import com.ci.connectdialer.core.utilities.PreferenceUtils;
import com.connect.dialer.speed.R;

import java.math.BigInteger;
import java.util.Random;

public class EditAccountActivity extends AppCompatActivity implements
        View.OnClickListener
{
    private LinearLayout opcodeLayout;
    private LinearLayout usernameLayout;
    private LinearLayout passwordLayout;
    private EditText opcodeField;
    private EditText usernameField;
    private EditText passwordField;
    /**
     * Read once in onCreate from the new_account extra, false when absent. It picks blank versus
     * stored values in onResume, the title in bindViews, and whether a save skips the change
     * check.
     */
    private boolean newAccount;
    private String accountName;
    /**
     * Pool that randomDigits draws each character from.
     */
    private static char[] DIGITS = "0123456879".toCharArray();
    /**
     * Outcome handed back by onBackPressed. It stays empty until a save of the active account sets
     * connect or reconnect, or the exit dialog sets no_account.
     */
    private String result = "";

    private LinearLayout authContainer;
    private LinearLayout dnsContainer;
    private EditText authField;
    private EditText dnsField;
    SwitchCompat echoCancelSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.edit_account);

        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "MTCORSVA.ttf");
        TextView tv = (TextView)findViewById(R.id.appnameAboveAccount);
        tv.setTypeface(myTypeface);

        newAccount = getIntent().getBooleanExtra("new_account", false);
        accountName = getIntent().getStringExtra("account_name");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        DialerStatusInfo account;
        boolean echoCancelSetting;
        // This runs on every resume, so the form is refilled from the stored account each time and
        // any unsaved typing is replaced. A new account starts from an empty DialerStatusInfo with
        // echo cancellation off.
        if (newAccount) {
            account = new DialerStatusInfo();
            account.setAccountName(accountName);
            echoCancelSetting = false;
        } else {
            account = DialerPreferences.loadAccount(this, accountName);
            echoCancelSetting = DialerPreferences.isEchoCancellationEnabled(this);
        }
        populateFields(account, echoCancelSetting);
    }

    private void populateFields(DialerStatusInfo account, boolean echoCancelSetting) {
        // When vpnEnabled is off, the account's enabled flag decides whether the opcode row shows,
        // and buildAccount later reads that visibility back as the enabled flag. With vpnEnabled
        // on, visibility is left as the layout sets it and only the text is filled. A code of 0 is
        // shown as an empty field.
        if (!DialerPreferences.vpnEnabled) {
            if (!account.isEnabled()) {
                this.opcodeLayout.setVisibility(View.GONE);
            }
            else {
                this.opcodeLayout.setVisibility(View.VISIBLE);
                this.opcodeField.setText((account.getCode()==0 ? "": (account.getCode()==0 ? "" : Integer.toString(account.getCode()))));
            }
        }
        else {
            this.opcodeField.setText((account.getCode()==0 ? "": Integer.toString(account.getCode())));
        }
        usernameField.setText(account.getUsername());

        // The stored password is in encoded form, so it is passed through
        // xorDecode before display.
        passwordField.setText(AppUtils.xorDecode(account.getPassword()));
        echoCancelSwitch.setChecked(echoCancelSetting);

        // The custom auth and DNS rows show only when their DialerController switch is on, and
        // buildAccount and validateInput read those fields under the same switches.
        if (DialerController.customAuthEnabled) {
            this.authContainer.setVisibility(View.VISIBLE);
            this.authField.setText(account.getCustomAuthIp());
        }
        else
            this.authContainer.setVisibility(View.GONE);

        if (DialerController.customDnsEnabled) {
            this.dnsContainer.setVisibility(View.VISIBLE);
            this.dnsField.setText(account.getCustomDnsIp());
        }
        else
            this.dnsContainer.setVisibility(View.GONE);
    }

    /**
     * Accepts one or more ASCII digits and nothing else, so an empty string, a sign, spaces or a
     * decimal point give false; a null argument throws NullPointerException.
     */
    public static boolean isNumeric(String str)
    {
        return str.matches( "[0-9]+" );
    }

    /**
     * Builds count characters, each picked from DIGITS with a fresh Random; a count of 0 gives an
     * empty string.
     */
    private String randomDigits(int count) {
        Random random = new Random();
        char[] text = new char[count];
        for (int i = 0; i < text.length; i++)
        {
            text[i] = DIGITS[random.nextInt(DIGITS.length)];
        }
        return new String(text);
    }

    /**
     * Called from onStart, before onResume fills the views, and the title depends on newAccount,
     * which onCreate has already set. The row containers get this activity as click listener so
     * onClick can focus the matching field.
     */
    private void bindViews() {
        this.opcodeLayout = (LinearLayout)findViewById(R.id.opcodeLayout);
        this.usernameLayout = (LinearLayout)findViewById(R.id.usernameLayout);
        this.passwordLayout = (LinearLayout)findViewById(R.id.passwordLayout);
        this.opcodeField = (EditText)findViewById(R.id.opcode);
        this.usernameField = (EditText)findViewById(R.id.username);
        this.passwordField = (EditText)findViewById(R.id.password);

        ((Button)findViewById(R.id.saveAccountTv)).setOnClickListener(this);
        ((ImageView)findViewById(R.id.back_toolbar)).setOnClickListener(this);
        TextView titleView = ((TextView)findViewById(R.id.titleEditAccount));
        echoCancelSwitch = ((SwitchCompat)findViewById(R.id.echoCancelationSwitch));

        this.opcodeLayout.setOnClickListener(this);
        this.usernameLayout.setOnClickListener(this);
        this.passwordLayout.setOnClickListener(this);

        titleView.setText((this.newAccount ? "Add Account" : "Settings"));

        this.authContainer = (LinearLayout)findViewById(R.id.custom_auth_container);
        this.dnsContainer = (LinearLayout)findViewById(R.id.custom_dns_container);
        this.authField = (EditText)findViewById(R.id.authET);
        this.dnsField = (EditText)findViewById(R.id.dnsET);
    }

    private DialerStatusInfo buildAccount()
    {
        String name = this.accountName;
        int opcode = 0;
        // "enabled" means the opcode row is visible on screen.
        boolean enabled = this.opcodeLayout.getVisibility() == View.VISIBLE;
        // The opcode is parsed only when the row is visible or vpnEnabled is set. validateInput
        // checks that it is numeric and fits an int only when the row is visible. Otherwise it
        // stays 0.
        if ( ( (DialerPreferences.vpnEnabled) || (enabled) ) )
            opcode = Integer.parseInt(this.opcodeField.getText().toString());

        String username = this.usernameField.getText().toString().trim();
        String password = this.passwordField.getText().toString().trim();
        String phoneNumber = "";
        // A numeric username doubles as the phone number, otherwise nine random digits are used
        if (phoneNumber.length() < 1) {
            if (isNumeric(username)) {
                phoneNumber = username;
            }
            else {
                phoneNumber = randomDigits(9);
            }
        }

        String authip = "";
        if (DialerController.customAuthEnabled) {
            authip = this.authField.getText().toString().trim();
        }
        String dns = "";
        if (DialerController.customDnsEnabled) {
            dns = this.dnsField.getText().toString().trim();
        }

        // Every form value goes into a fresh object whose toString form is what saveAccount stores
        // and isAccountChanged compares.
        DialerStatusInfo info = new DialerStatusInfo();
        info.setEnabled(enabled);
        info.setCode(opcode);
        info.setUsername(username);
        // The typed password is encoded with xorDecode before it is stored, which
        // mirrors the decode in populateFields.
        info.setPassword(AppUtils.xorDecode(password));
        info.setPhoneNumber(phoneNumber);
        info.setCustomAuthIp(authip);
        info.setCustomDnsIp(dns);
        info.setAccountName(name);
        return(info);
    }

    /**
     * Serializes the current form and compares it with the string stored for this account, using
     * the empty default when nothing is stored. Because buildAccount runs here, its opcode parse
     * and phone number choice also happen on this path.
     */
    private boolean isAccountChanged()
    {
        String key = DialerPreferences.accountKeyPrefix + this.accountName;
        String val = PreferenceUtils.getStringPref(this, key, "");
        DialerStatusInfo formAccount = buildAccount();
        boolean changed = false;
        if (!formAccount.toString().equals(val))
        {
            changed = true;
        }
        return (changed);
    }

    /**
     * Writes the serialized account and records its key in the account key set. The active-account
     * update runs only when no account name is stored yet or the stored one equals this account;
     * otherwise the account is written without touching result. Returns true on every path.
     */
    private boolean saveAccount()
    {
        String key = DialerPreferences.accountKeyPrefix + this.accountName;
        DialerStatusInfo info = buildAccount();
        PreferenceUtils.putStringPref(this, key, info.toString());
        PreferenceUtils.addStringToSet(this, DialerPreferences.accountKeySet, key);
        String acctName = PreferenceUtils.getStringPref(this, DialerPreferences.accountName, "");
        if ((acctName.equals("")) || (acctName.equals(this.accountName)))
        {
            // A changed opcode clears AuthManager.newAuthSettings. result becomes connect only if
            // a previous opcode was stored and neither custom IP differs; for example, a prevcode
            // of 0 gives reconnect. The IP checks run before DialerPreferences.saveAccount is
            // called.
            int prevcode = PreferenceUtils.getIntPref(this, DialerPreferences.opcode, 0);
            if (info.getCode() != prevcode)
               AuthManager.newAuthSettings = false;

            this.result = (prevcode != 0) && (!(isAuthIpChanged())) && (!(isDnsIpChanged())) ? "connect" : "reconnect";
            DialerPreferences.saveAccount(this, info);
        }
        return(true);
    }

    /**
     * Calls the base onBackPressed directly, skipping this class's override so the result set by
     * the exit dialog is not replaced with RESULT_OK.
     */
    public void exitActivity() {
        super.onBackPressed();
    }

    /**
     * Checks stop at the first failure, whose message is shown in an error dialog; returns true
     * only when no message was set. The opcode is checked only when its row is visible and must be
     * non-empty digits fitting 31 bits: 2147483647 passes, while 2147483648 has bitLength 32 and
     * is rejected. Username and password must be non-blank after trimming, then each enabled
     * custom IP must pass AuthManager.isValidIpv4.
     */
    public boolean validateInput()
    {
        String msg = "";
        boolean opcodeOk = false;
        if (this.opcodeLayout.getVisibility() == View.VISIBLE)
        {
            if (this.opcodeField.getText().toString().length() < 1) {
                msg ="Please enter Opcode";
            }
            else if (!isNumeric(this.opcodeField.getText().toString())) {
                msg = "Opcode must be numeric";
            }
            else if (new BigInteger(this.opcodeField.getText().toString()).bitLength() > 31) {
                msg = "Opcode is too large";
            }
            else
                opcodeOk = true;
        }
        else {
            opcodeOk = true;
        }

        if (opcodeOk) {
            if (this.usernameField.getText().toString().trim().length() < 1)
            {
                msg = "Please enter Username";
            }
            else if (this.passwordField.getText().toString().trim().length() < 1)
            {
                msg = "Please enter Password";
            }
            else {
                if (DialerController.customAuthEnabled) {
                    String authIp = this.authField.getText().toString().trim();
                    if (!AuthManager.isValidIpv4(authIp)) {
                        msg = "Please Enter valid IP Address";
                    }
                }
                if (msg.equals("") && DialerController.customDnsEnabled) {
                    String customDns = this.dnsField.getText().toString().trim();
                    if (!AuthManager.isValidIpv4(customDns)) {
                        msg = "Please Enter valid IP Address";
                    }
                }
            }

            if (msg.equals("")) {
                return true;
            }
        }
        DialogHelper.showTitledMessageDialog(this, "Error", msg);
        return false;
    }

    /**
     * Compares the untrimmed auth field with the auth_ip_1 preference, which defaults to empty.
     * Always false when custom auth is off.
     */
    public boolean isAuthIpChanged() {
        if (DialerController.customAuthEnabled) {
            String key = "auth_ip_1";
            String val = PreferenceUtils.getStringPref(this, key, "");
            if ( !(this.authField.getText().toString().equals(val)) )  {
                return true;
            }
        }
        return false;
    }

    /**
     * Same comparison for the DNS field against dns_ip_custom.
     */
    public boolean isDnsIpChanged() {
        if (DialerController.customDnsEnabled) {
            String key = "dns_ip_custom";
            String val = PreferenceUtils.getStringPref(this, key, "");
            if ( !(this.dnsField.getText().toString().equals(val)) )  {
                return true;
            }
        }
        return false;
    }

    /**
     * With no outcome set and no stored profile, this asks for confirmation instead of leaving:
     * Yes sets no_account and exits, No keeps the activity open. With no outcome but a profile, it
     * returns RESULT_CANCELED with an empty result extra, and a set outcome returns RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        int rcode;
        if (this.result.equals(""))
        {
            if ( !(DialerPreferences.hasProfile(this) ) ) {
                DialogHelper.showCustomConfirmDialog(this, "Account Setup", "You did not provide any account information. Do you want to exit?", "Yes", "No", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        EditAccountActivity.this.result = "no_account";
                        intent.putExtra("result", EditAccountActivity.this.result);
                        // The caller receives "no_account".
                        EditAccountActivity.this.setResult(RESULT_CANCELED, intent);
                        EditAccountActivity.this.exitActivity();
                    }
                }, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                return;
            }
            else {
                intent.putExtra("result", this.result);
                rcode = RESULT_CANCELED;
            }
        }
        else
        {
            intent.putExtra("result", this.result);
            // The caller receives "connect" or "reconnect".
            rcode = RESULT_OK;
        }

        setResult(rcode, intent);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        InputMethodManager inputManager = ( InputMethodManager ) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        EditText text = null;
        switch ( v.getId() ) {
            case R.id.saveAccountTv:
                // Echo cancellation is written after every valid save tap, even when the account
                // is unchanged and not saved. onBackPressed then closes the screen; an unchanged
                // existing account leaves result empty, which onBackPressed treats as no outcome.
                if (validateInput()) {
                    boolean doSave = false;
                    if (this.newAccount) {
                        doSave = true;
                    }
                    else if (isAccountChanged()) {
                        doSave = true;
                    }
                    if ((doSave) && (saveAccount())) {
                        Toast.makeText(this, "Account Settings Saved", Toast.LENGTH_SHORT).show();
                    }
                    DialerPreferences.setEchoCancellation(this, this.echoCancelSwitch.isChecked());
                    onBackPressed();
                }
                break;
            case R.id.back_toolbar:
                onBackPressed();
                break;
            case R.id.opcodeLayout:
                text = ((EditText)findViewById(R.id.opcode));
                break;
            case R.id.usernameLayout:
                text = ((EditText)findViewById(R.id.username));
                break;
            case R.id.passwordLayout:
                text = ((EditText)findViewById(R.id.password));
                break;
        }
        // Tapping a row focuses its field, moves the cursor to the end and asks for the keyboard.
        if (text != null)
        {
            text.requestFocus();
            text.setSelection(text.getText().length());
            inputManager.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * bindViews runs on each start, so the view references are looked up again when the activity
     * returns from the background.
     */
    @Override
    protected void onStart() {
        super.onStart();
        bindViews();
    }
}

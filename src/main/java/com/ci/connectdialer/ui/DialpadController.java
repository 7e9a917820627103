/*
 * Connects Dialpad key events to the number field and the call actions of the dialer screen. The
 * context passed in must be an Activity, because setUpViews looks up all the views through it and
 * registers this object as the dialpad's listener. setUpViews therefore has to run before any key
 * event arrives. onKeyAction plays a key tone, then either edits the field or runs a command; the
 * call key checks star codes, dials the digits while registered, or restores the last saved number
 * when the field is empty. releaseToneGenerator frees the tone generator, and the next setUpViews
 * creates a new one.
 */
package com.ci.connectdialer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ci.connectdialer.core.utilities.AppUtils;
import com.ci.connectdialer.core.utilities.CallRecorder;
import com.ci.connectdialer.core.utilities.CallStateReceiver;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.DialerController;
import com.ci.connectdialer.core.utilities.DialerPreferences;
import com.ci.connectdialer.core.utilities.DialerUtils;
import com.ci.connectdialer.core.utilities.PreferenceUtils;
import com.ci.connectdialer.core.utilities.StarCodeHandler;
import com.connect.dialer.speed.R;
import com.telrerix.DialerState;

public class DialpadController implements Dialpad.KeyListener {

    private ToneGenerator toneGenerator;
    private Dialpad dialpad;
    /**
     * Cast to Activity for view lookups, starting activities and runOnUiThread.
     */
    private Context context;
    private TextView contactNameView;
    private EditText numberInput;
    private LinearLayout deleteButton;
    private LinearLayout addContactButton;

    public DialpadController(Context context) {
        this.context = context;
    }


    /**
     * Feeds a key to the field as a key-down event, so it is inserted or deleted at the cursor.
     * "+" is accepted only when there is none yet and the field is empty or the cursor is at the
     * start. For example, "123" with the cursor at 0 becomes "+123", but with the cursor at the
     * end "+" is ignored.
     */
    private void sendKeyCode(int keyCode) {

        if (keyCode == KeyEvent.KEYCODE_PLUS) {
            if (!numberInput.getText().toString().contains("+") && (numberInput.getText().toString().equals("") || numberInput.getSelectionStart() == 0)) {
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                numberInput.onKeyDown(keyCode, keyEvent);
            }
        } else {
            // Any other edit means the number no longer matches the shown contact, so the name is
            // cleared.
            contactNameView.setText("");
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
            numberInput.onKeyDown(keyCode, keyEvent);
        }
    }

    public void setUpViews() {
        dialpad = (Dialpad) ((Activity) context).findViewById(R.id.dialerFragmentKeypad);
        dialpad.setOnDialpadEventListener(this);

        addContactButton = (LinearLayout) ((Activity) context).findViewById(R.id.btnAddContact);
        deleteButton = (LinearLayout) ((Activity) context).findViewById(R.id.btnDel);
        contactNameView = (TextView) ((Activity) context).findViewById(R.id.dialerContact);
        numberInput = (EditText) ((Activity) context).findViewById(R.id.EditTextPhoneNumber);
        numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The add-contact and delete buttons appear only while the field has text.
                int visibility = View.GONE;
                if (numberInput.length() > 0) {
                    visibility = View.VISIBLE;
                }
                addContactButton.setVisibility(visibility);
                deleteButton.setVisibility(visibility);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // A later call keeps the existing tone generator and only hides the keyboard.
        if (toneGenerator != null) {
            AppUtils.hideKeyboard(numberInput);
            return;
        }

        // Creating the ToneGenerator throws when the audio system cannot provide one; null then
        // means keys make no sound.
        try {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 50);
        } catch (Exception ex) {
            toneGenerator = null;
        }
        AppUtils.hideKeyboard(numberInput);
    }

    @Override
    public void onKeyAction(int keyCode, int toneKey) {
        // toneKey -1 means the key has no tone; others play for 100 ms.
        if (toneGenerator != null && toneKey != -1) {
            toneGenerator.startTone(toneKey, 100);
        }

        switch (keyCode) {

            // hide the dialpad
            case Dialpad.KEY_HIDE:
                dialpad.setVisibility(View.GONE);
                break;

            // dial the entered number
            case Dialpad.KEY_CALL:
                String numberText = numberInput.getText().toString();
                String contactName = contactNameView.getText().toString();

                StarCodeHandler starHandler = StarCodeHandler.getInstance();

                // A handled star code is not dialed, and the field is cleared.
                if (starHandler.handleStarCode((Activity) context, numberText)) {
                    numberInput.setText("");
                    return;
                }

                // Dialing needs a non-empty field and a registered dialer state.
                if (!numberText.equals("") && DialerController.connectionState != null
                        && DialerController.connectionState == DialerState.ERegistered) {
                    long contactId = -1;
                    // With no name shown, the name is looked up from the typed number with contact
                    // id -1. A shown name came from a picked entry, whose id is read from
                    // preferences.
                    if (contactName.equals("")) {
                        contactName = DialerUtils.getContactName(CksTabService.getAppContext(), numberText, contactId);
                        contactNameView.setText(contactName);
                    } else {
                        contactId = PreferenceUtils.getLongPref(CksTabService.getAppContext(), DialerPreferences.dialerContactId
                                , -1);
                    }

                    // Keeps digits only. For example, "+1 (555) 010-2000" becomes "15550102000",
                    // so a leading "+" is not dialed.
                    String validNumber = numberText.replaceAll("[^\\d]", "");
                    Log.d("DialPadManager.java", "text number: " + validNumber);
                    if (validNumber.length() > 0) {
                        CallStateReceiver.getCallManager().dialNumber(contactName, validNumber, contactId);
                        // Saves this contact through DialerPreferences; restoreNumber later reads
                        // a name and number back from preferences.
                        DialerPreferences.saveBalanceContact(context, contactName, validNumber, contactId);
                        CallRecorder.getInstance().setFileNamePrefix(contactName, validNumber);
                    } else {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Invalid Number", Toast.LENGTH_LONG).show();
                            }
                        });

                    }
                } else if (numberText.equals("") && DialerController.connectionState != null
                        && DialerController.connectionState == DialerState.ERegistered) {
                    restoreNumber();
                }
                break;

            // clear the whole number
            case Dialpad.KEY_CLEAR:
                numberInput.getText().clear();
                contactNameView.setText("");
                break;

            // delete one character
            case Dialpad.KEY_DELETE:
                contactNameView.setText("");
                sendKeyCode(KeyEvent.KEYCODE_DEL);
                break;

            // add the number as a contact
            case Dialpad.KEY_ADD_CONTACT:
                String number = numberInput.getText().toString().trim();
                if (!number.equals("")) {
                    // Asks the contacts app to show or create a contact for this number; the extra
                    // requests the create form.
                    Intent intent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT",
                            Uri.parse("tel:" + number));
                    intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
                    context.startActivity(intent);
                }
                break;

            default:
                sendKeyCode(keyCode);
                break;
        }
    }

    @Override
    public void onToggle(View v, boolean on) {
        switch (v.getId()) {
            // Only the record switch is handled; it turns call recording on or off.
            case R.id.callRecordSwitch:
                CallRecorder.getInstance().setRecording(on);
                break;
        }
    }

    Dialpad getDialpad() {
        return dialpad;
    }

    /**
     * Missing preferences come back as empty strings, which leaves both views empty.
     */
    public void restoreNumber() {
        String balanceContactName = PreferenceUtils.getStringPref(CksTabService.getAppContext(), DialerPreferences.dialerContactName, "");
        String balanceNumber = PreferenceUtils.getStringPref(CksTabService.getAppContext(), DialerPreferences.dialerContactNumber, "");
        contactNameView.setText(balanceContactName);
        numberInput.setText(balanceNumber);
    }

    /**
     * Frees the tone generator's audio resources; the null lets setUpViews create a new one.
     */
    public void releaseToneGenerator() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}

/*
 * Turns dialer state events into updates of the dialer screen's header, contact line and number
 * field. onStateChanged packs a state code and optional text into a Message posted 100 ms later to
 * messageHandler, whose switch sets the state label, toolbar colour, balance, name and contact
 * fields on that handler's thread. A second Runnable, footerRotator, runs on a separate Handler
 * and cycles pipe-separated footer strings read from preferences every 5 seconds;
 * startFooterRotation loads the strings and starts it, while the reset, unregistered and error
 * paths stop it. The context must be an Activity, since every view is found through a cast, and
 * initViews has to run before any message is handled, which the constructor ensures.
 */
package com.ci.connectdialer.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ci.connectdialer.core.utilities.AppUtils;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.DialerPreferences;
import com.ci.connectdialer.core.utilities.DialerUtils;
import com.ci.connectdialer.core.utilities.DialogHelper;
import com.ci.connectdialer.core.utilities.PreferenceUtils;
import com.ci.connectdialer.core.utilities.StateListener;
import com.connect.dialer.speed.R;
import com.telrerix.DialerState;

public class DialerPresenter implements StateListener {
    /**
     * Footer strings split on "|" from the footer preference; left null until startFooterRotation
     * fills it, and footerRotator reads it, so the rotator is only posted from there.
     */
    String[] footers;
    /**
     * Index of the next footer to show; it may equal footers.length after a tick and is wrapped to
     * 0 at the start of the next one.
     */
    int footerIndex = 0;
    private Context context;
    private Toolbar toolbar;
    private TextView stateView, nameView, balanceView, footerView, contactView;
    private EditText phoneNumberInput;
    private Dialpad keypad;
    private int mode = 1;
    /**
     * Id from the last contact payload whose third field parsed; kept between messages, so a later
     * unparsable id reuses it.
     */
    private long contactId;
    private String lastText = "";
    final Handler handler = new Handler();
    /**
     * Shows one footer per tick and reposts itself every 5000 ms until removeCallbacks stops it;
     * with footers "A|B" the view shows A, then B, then A again.
     */
    final Runnable footerRotator = new Runnable() {
        @Override
        public void run() {
            if (footerIndex >= footers.length) {
                footerIndex = 0;
            }


            // A TextView marquee only scrolls while the view is selected, so the selection is set
            // again on each tick.
            footerView.setSelected(true);
            balanceView.setSelected(true);

            // With a single footer the text is written only into an empty view, so it comes back
            // after showBalance or resetViews cleared it instead of being rewritten every 5
            // seconds.
            if (footers.length > 1 || footerView.getText().length() == 0) {
                footerView.setText(footers[footerIndex]);
            }

            footerIndex++;
            handler.postDelayed(this, 5000);
        }
    };

    /**
     * Built with the default constructor, so it handles messages on the Looper of the thread that
     * created the presenter; posting through it moves every state update onto that thread.
     */
    @SuppressLint("HandlerLeak")
    public final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {
            super.handleMessage(inputMessage);
            int state = inputMessage.what;
            String data = (String) inputMessage.obj;


            // Text for any other state is first shown in the balance line with the footer cleared;
            // the "You are offline!" text sent from the default branch lands there, for example.
            // Balance, contact and registered texts are left to their own branches.
            if (data != null && !data.isEmpty() &&
                    state != DialerState.JBalanceReceived.getCode()
                    && state != DialerState.JContact.getCode()
                    && state != DialerState.ERegistered.getCode()) {
                showBalance(data);
            }


            // Each message first resets the toolbar to the normal colour; branches that leave a
            // warning state set the warning colour again afterwards.
            toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorPrimaryDark));
            switch (DialerState.fromCode(state)) {
                // Authentication in progress clears name, footer and balance and stops the
                // rotator; returning keeps the normal toolbar colour.
                case EAuthTrying:
                case EAuthenticating:
                    stateView.setTextColor(Color.WHITE);
                    stateView.setText("Searching");
                    resetViews();
                    return;
                // Breaking here, as EConnectionError also does, reaches the warning colour and
                // rotator stop after the switch.
                case EAuthenticationError:
                    stateView.setTextColor(Color.WHITE);
                    stateView.setText("INVALID");
                    nameView.setText(R.string.app_name);
                    break;
                case ERegistering:
                    stateView.setTextColor(Color.WHITE);
                    stateView.setText("Connecting");
                    startFooterRotation();
                    return;
                case ERegistered:
                    stateView.setTextColor(Color.WHITE);
                    stateView.setText("Connected");
                    startFooterRotation();
                    // Any exception from the getInstance().finish() call is printed and ignored so
                    // the rest of the branch still runs.
                    try {
                        SplashActivityNew.getInstance().finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Show any message that came with the registration in an alert
                    if (data!=null && data.length()>0) {
                        DialogHelper.showTitledMessageDialog(context,"Alert!",data);
                    }
                    return;
                // Stops the rotator and sets the warning colour but leaves the name and footer
                // text in place.
                case EUnregistered:
                    stateView.setTextColor(Color.WHITE);
                    stateView.setText("INVALID");
                    handler.removeCallbacks(footerRotator);
                    toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWarning));
                    return;
                case EConnectionError:
                    stateView.setTextColor(Color.WHITE);
                    stateView.setText("INVALID");
                    break;
                case EReconnecting:
                    stateView.setTextColor(Color.WHITE);
                    stateView.setText("Searching");
                    return;
                case JBalanceReceived:
                    // Keeps the warning colour while the state shows "INVALID".
                    if (stateView.getText().toString().equals(context.getString(R.string.invalid))) {
                        toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWarning));
                    }
                    // An empty text clears the balance line; otherwise the text is inserted into
                    // the R.string.balance format string.
                    if (data.equals("")) {
                        balanceView.setText("");
                    } else {
                        balanceView.setText(String.format(context.getString(R.string.balance), data));
                    }
                    return;
                case EAccessPoint:
                    return;
                case JContact:
                    String[] contactDet;
                    if (stateView.getText().toString().equals(context.getString(R.string.invalid))) {
                        toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWarning));
                    }
                    if (data != null) {
                        AppUtils.hideKeyboard(phoneNumberInput);
                        // Contact payload is "name|number[|id]"; "Ann|555|12" fills the name,
                        // the number and an id of 12. With fewer than two fields the views are
                        // only cleared.
                        contactDet = data.split("[|]");

                        // Both fields are cleared before the length check, so a one-field payload
                        // such as "Ann" leaves them empty.
                        contactView.setText("");
                        phoneNumberInput.getText().clear();
                        if (contactDet.length < 2) {
                            return;
                        }
                        if (!contactDet[0].equals("")) {
                            contactView.setText(contactDet[0]);
                        }

                        if (!contactDet[1].equals("")) {
                            phoneNumberInput.setText(contactDet[1]);
                        }

                        // Only a non-empty third field saves the contact; "Ann|555" fills the
                        // views but stores nothing.
                        if (contactDet.length > 2 && !contactDet[2].equals("")) {
                            try {
                                // If the id doesn't parse, the previous contactId is kept and
                                // still saved with the new name and number.
                                contactId = Integer.parseInt(contactDet[2]);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            DialerPreferences.saveBalanceContact(context, contactDet[0], contactDet[1], contactId);
                        }


                        phoneNumberInput.requestFocus();
                        phoneNumberInput.setSelection(phoneNumberInput.getText().length());

                        // The keypad is looked up again and made visible alongside the filled
                        // number.
                        keypad = (Dialpad) ((Activity) context).findViewById(R.id.dialerFragmentKeypad);
                        keypad.setVisibility(View.VISIBLE);
                    }
                    return;
                default:
                    // When offline this re-posts EConnectionError with a text through
                    // onStateChanged; that message arrives 100 ms later, shows the text in the
                    // balance line and takes the EConnectionError branch, while the warning colour
                    // is set at once. Online, other codes change nothing beyond the toolbar reset.
                    if (!DialerUtils.isNetworkConnected(context)) {
                        onStateChanged(DialerState.EConnectionError, "You are offline!");
                        toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWarning));
                        return;
                    }
                    return;
            }

            // Reached only by the branches that break, EAuthenticationError and EConnectionError.
            toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWarning));
            handler.removeCallbacks(footerRotator);
        }
    };

    /**
     * Posts a message with code -1 straight after the views are found, so handleMessage runs once
     * and sets the toolbar colour before any listener event arrives.
     */
    public DialerPresenter(Context context) {
        this.context = context;
        initViews();
        messageHandler.sendEmptyMessage(-1);
    }

    private void initViews() {
        toolbar = (Toolbar) ((Activity) context).findViewById(R.id.tool_bar);

        stateView = (TextView) ((Activity) context).findViewById(R.id.dialerState);
        nameView = (TextView) ((Activity) context).findViewById(R.id.dialerName);
        balanceView = (TextView) ((Activity) context).findViewById(R.id.dialerBalance);
        footerView = (TextView) ((Activity) context).findViewById(R.id.dialerFooter);
        footerView.setSelected(true);

        keypad = (Dialpad) ((Activity) context).findViewById(R.id.dialerFragmentKeypad);
        contactView = (TextView) ((Activity) context).findViewById(R.id.dialerContact);

        phoneNumberInput = (EditText) ((Activity) context).findViewById(R.id.EditTextPhoneNumber);
        // The touch is passed on to the field so it can still place the cursor, then the soft
        // keyboard is hidden; returning true stops further handling of the event.
        phoneNumberInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {


                v.onTouchEvent(event);


                AppUtils.hideKeyboard(phoneNumberInput);


                return true;
            }
        });

        phoneNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });

        // hide soft keyboard
        ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Reads name and footers through CksTabService.getAppContext(), not the stored context.
     * Pending ticks are removed before posting so only one rotator is queued, and the first footer
     * appears after 1 second.
     */
    private void startFooterRotation() {
        if (context == null) {
            return;
        }
        String name = PreferenceUtils.getStringPref(CksTabService.getAppContext(), DialerPreferences.dialerName, "");
        footers = PreferenceUtils.getStringPref(CksTabService.getAppContext(), DialerPreferences.dialerFooter, "").split("\\|");
        handler.removeCallbacks(footerRotator);
        nameView.setText(name);
        handler.postDelayed(footerRotator, 1000);
    }

    private void resetViews() {
        nameView.setText("");
        handler.removeCallbacks(footerRotator);
        footerView.setText("");
        balanceView.setText("");
    }

    /**
     * Drops state messages still waiting out their 100 ms delay, then reloads name and footers and
     * restarts rotation; the rotator lives on the other Handler, so the first call does not touch
     * it.
     */
    public void refresh() {
        messageHandler.removeCallbacksAndMessages(null);
        startFooterRotation();
    }

    @Override
    public void onStateChanged(DialerState state, String data) {
        // Null states are ignored; the code goes in what and the text in obj, as handleMessage
        // reads them.
        if (state != null) {
            Message msg = Message.obtain();
            msg.what = state.getCode();
            msg.obj = data;
            messageHandler.sendMessageDelayed(msg, 100);
        }
    }

    /**
     * Clears the footer and shows the text in the balance line; the rotator keeps running and
     * refills the footer on its next tick when there are several footers or the view is empty.
     */
    public void showBalance(String balanceText) {
        footerView.setSelected(true);
        footerView.setText("");
        balanceView.setText(balanceText);
        footerView.setSelected(true);
    }
}

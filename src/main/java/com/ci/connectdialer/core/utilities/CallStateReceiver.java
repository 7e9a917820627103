/*
 * Reacts to system broadcasts for connectivity, phone state and Bluetooth SCO audio, steering a
 * single shared DialerController and the native call library. The controller lives in a static
 * field created on first use by getCallManager and torn down by releaseCallManager, both
 * synchronized on the class so creation and shutdown don't interleave. Connectivity changes either
 * mark the dialer offline and notify the auth listener, or refresh the account once the dialer is
 * idle and not yet authenticating or registered. Phone state changes hold, resume or cancel an
 * active dialer call around a cellular call.
 */
package com.ci.connectdialer.core.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ci.connectdialer.core.account.AuthManager;
import com.ci.connectdialer.core.ckslib.CksNativeLibrary;
import com.telrerix.DialerState;

public class CallStateReceiver extends BroadcastReceiver{

    /**
     * Shared across receiver instances and meant to be read and replaced through the synchronized
     * methods below, though the field itself is public.
     */
    public static DialerController callManager = null;

    /**
     * Shuts down the current controller and clears the field so the next getCallManager call
     * builds a fresh one; does nothing when none exists.
     */
    public static synchronized void releaseCallManager() {
        if (callManager != null) {
            callManager.shutdown();
            callManager = null;
        }
    }

    public static synchronized DialerController getCallManager() {
        if (callManager == null) {
            callManager = new DialerController();
        }

        return callManager;
    }

    public CallStateReceiver(){
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Non-null here, since getCallManager creates the controller whenever the field is
            // empty.
            DialerController callManager = getCallManager();
            String action = intent.getAction();

            // A null action throws here and lands in the catch below, which only logs it.
            if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                if (DialerUtils.isNetworkConnected(CksTabService.getAppContext())) {
                    // Takes this branch when a dialer call is active, the connection state is
                    // still unknown, or the dialer is already authenticating, registering or
                    // registered; it then only reports offline and notifies the listener. Example:
                    // inCall false with state ERegistered makes the inner test true, so the
                    // negation is false and this block runs.
                    if (!(callManager != null && (!DialerController.inCall)
                            && DialerController.connectionState != null
                            && DialerController.connectionState != DialerState.EAuthenticating
                            && DialerController.connectionState != DialerState.ERegistering
                            && DialerController.connectionState != DialerState.ERegistered)) {
                        if (callManager != null) {
                            callManager.notifyOffline();
                        }

                        AuthManager.AuthStateListener listener = AuthManager.getStateListener();

                        if (listener != null) {
                            listener.onIdentityLoaded();
                        }

                        return;
                    }

                    // The first connection that gets past the check above only sets
                    // enable_receiver and returns without refreshing; every later one falls
                    // through to refreshAccount.
                    if (context != null) {
                        boolean enabled = PreferenceUtils.getBooleanPref(context, "enable_receiver", false);

                        if (!enabled) {
                            AuthManager.AuthStateListener listener = AuthManager.getStateListener();

                            if (listener != null) {
                                listener.onIdentityLoaded();
                            }

                            PreferenceUtils.putBooleanPref(context, "enable_receiver", true);
                            return ;
                        }
                    }

                    /**
                     * This signals that the network has an Internet connection
                     * Refresh the account to identify
                     */
                    if (callManager != null) {
                        callManager.refreshAccount();
                    }
                }
                else {
                    /**
                     * This signals that this device has no Internet connection
                     */
                    if (callManager != null) {
                        callManager.notifyOffline();
                    }

                    AuthManager.AuthStateListener listener = AuthManager.getStateListener();

                    if (listener != null) {
                        listener.onIdentityLoaded();
                    }

                    return;
                }
            }
            else if(action.equals("android.intent.action.ANY_DATA_STATE")) {
                /**
                 * We do nothing here
                 */
            }
            else if(action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                // Broadcasts carrying this extra as true are ignored, so they never hold or cancel
                // the dialer call.
                boolean isConnectDialerSpeedCall = intent.getBooleanExtra("Connect Dialer Speed", false);

                if (!isConnectDialerSpeedCall) {
                    // A missing state makes the equals calls below throw, which the outer catch
                    // logs.
                    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

                    CksNativeLibrary cks = CksNativeLibrary.getInstance();

                    if (cks != null) {
                        // Each branch acts only while a dialer call is active; otherwise the
                        // broadcast has no effect.
                        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                            // Put the dialer call on hold while the phone rings
                            if (DialerController.inCall) {
                                cks.SetHold(true);
                                return;
                            }
                        } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                            // Resume the dialer call
                            if (DialerController.inCall) {
                                cks.SetHold(false);
                                return;
                            }
                        } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                            // Reject a Connect Dialer call
                            if (DialerController.inCall) {
                                cks.CancelCall();
                                return;
                            }
                        }
                    }
                }
            }
            else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)) {
                // -1 marks a missing extra; both SCO states are matched but no action follows for
                // either.
                int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                switch (scoState) {
                    case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                    case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                        break;
                }
            }
        } catch (Exception e) {
            // Every failure in this method, including a null action or state, ends here and is
            // only logged.
            Log.e("onReceive", e.toString());
        }
    }
}

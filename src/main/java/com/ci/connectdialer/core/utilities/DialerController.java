/*
 * Connects the native call library's status callbacks to app-wide call state. The constructor
 * registers this object, an AuthManager and a BalanceManager with the library. onState then
 * updates public static flags, starts and stops call audio, plays the ringtone, stores finished
 * calls in the call-log database and forwards every non-null state to the foreground service. Most
 * state is static, so it is shared across instances and read directly by other classes. A call
 * record is created by dialNumber or on ECallReceiving, stamped on ECallEstablished, and given its
 * duration and saved when ERegistered arrives while a call is active.
 */
package com.ci.connectdialer.core.utilities;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.ci.connectdialer.core.account.AuthManager;
import com.ci.connectdialer.core.account.BalanceManager;
import com.ci.connectdialer.core.ckslib.CksNativeLibrary;
import com.ci.connectdialer.core.ckslib.StatusListener;
import com.ci.connectdialer.core.media.MediaStatus;
import com.ci.connectdialer.core.audio.AudioControl;
import com.ci.connectdialer.core.audio.CallAudio;
import com.ci.connectdialer.core.store.CallLogDatabase;
import com.ci.connectdialer.core.store.CallRecord;
import com.telrerix.DialerState;

import java.util.Calendar;

public class DialerController implements StatusListener {

    private AuthManager authManager = null;
    private BalanceManager balanceManager = null;

    public static boolean forceReconnect;
    public static String lastStateMessage = "";
    public static boolean inCall = false;
    public static boolean callReceiving = false;
    public static String balance = "";
    public static boolean callEstablished;
    public static CallRecord currentCallLog;
    public static Ringtone ringtone;
    public static CksNativeLibrary nativeLib;
    public static boolean statusFlag;
    public static boolean mediaFlag;
    public static boolean speakerOn;
    public static boolean bufferRtp = false;
    public static boolean micMuted = false;
    public static boolean bluetoothConnected = false;
    public static int micGainDb = 6;
    /**
     * Converts the dB gain to an amplitude factor as 10^(dB/20), so 6 dB gives about 1.995. It is
     * computed once at class load, so a later change to micGainDb does not update it.
     */
    public static float micGainLinear = (float) Math.pow(10, micGainDb / 20d);
    public static int volumeStepDb = 3;
    public static int speakerGainDivisor = 3;
    public static int speakerGainDb = 0;
    public static float speakerGainLinear = 1.0f;
    public static int ringLimit = 6;
    public static float gainHigh = 2.0f;
    public static float gainLow = 1.0f;
    public static int sequenceCounter;
    public static int retryLimit = 6;
    public static boolean customAuthEnabled = false;
    public static boolean customDnsEnabled = false;
    public static boolean cacheCleared = false;
    public static boolean mccMncOverridden = false;
    public static String mcc = "0";
    public static String mnc = "0";
    public static boolean hotKeyEnabled = false;
    public static boolean pendingCall = false;
    public static DialerState connectionState = DialerState.EAccessPoint;

    /**
     * Holds a single listener, so setting a new one replaces the previous one.
     */
    private StateListener stateListener;
    private static CallEventListener eventListener;

    public interface CallEventListener {
        void onCallEvent();
    }

    /**
     * Clears only the debug and override flags set by star codes. Call and connection state are
     * left untouched.
     */
    public static void resetState() {
        customAuthEnabled = false;
        customDnsEnabled = false;
        cacheCleared = false;
        resetMccMnc();
        hotKeyEnabled = false;
        pendingCall = false;
    }

    public static void setEventListener(CallEventListener listener) {
        eventListener = listener;
    }

    /**
     * Marks the override as active and stores the values unchecked. Empty strings are accepted as
     * well.
     */
    public static void setMccMnc(String newMcc, String newMnc) {
        mccMncOverridden = true;
        mcc = newMcc;
        mnc = newMnc;
    }

    /**
     * Runs on a new thread so the caller does not wait on the native library. The null check sits
     * inside the thread because shutdown can null nativeLib in the meantime.
     */
    public static void cancelCall() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (nativeLib != null) {
                    nativeLib.CancelCall();
                }
            }
        }).start();
    }

    /**
     * The ringtone is stopped before the native accept, on the same worker thread.
     */
    public static void acceptCall() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                stopRingtone();
                if (nativeLib != null) {
                    nativeLib.AcceptCall();
                }
            }
        }).start();
    }

    /**
     * Nulling the field makes a repeat call do nothing and lets ECallReceiving assign a fresh
     * ringtone.
     */
    public static void stopRingtone() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    public static void resetMccMnc() {
        mcc = "0";
        mnc = "0";
        mccMncOverridden = false;
    }

    /**
     * The direction value goes straight to the audio control. onState sends 2 and -2 as a pair.
     */
    public void forwardMediaEvent(int direction) {
        if (mediaStream != null) {
            mediaStream.setDirection(direction);
        }
    }

    /**
     * Replaces any previous record. A direction above 1 (dialNumber passes 2) gives type 2, and
     * anything else (incoming passes -2) gives type 3. An update time of -1 marks the call as not
     * yet connected, which ERegistered checks before computing a duration. The contact name is
     * looked up only for a non-empty number.
     */
    public void startCallLog(int direction, String phoneNumber, final long contactId) {
        if (currentCallLog != null) {
            currentCallLog = null;
        }

        currentCallLog = new CallRecord();
        currentCallLog.startTime = 0L;
        currentCallLog.setName("");
        currentCallLog.setNumber(phoneNumber == null ? "" : phoneNumber);
        currentCallLog.setDuration(0L);

        currentCallLog.setDate(Calendar.getInstance().getTimeInMillis());
        currentCallLog.setUpdateTime(-1L);
        currentCallLog.setContactId(contactId);

        if (direction > 1) {
            currentCallLog.setType(2);
        } else {
            currentCallLog.setType(3);
        }

        if (phoneNumber != null) {
            if (!phoneNumber.equals("")) {
                currentCallLog.setName(DialerUtils.getContactName(CksTabService.getAppContext(), phoneNumber, contactId));
            }
        }
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    /**
     * Clears the slot only if the caller's listener is the one registered, so an old screen cannot
     * unregister a newer listener.
     */
    public void removeStateListener(StateListener listener) {
        if (stateListener == listener) {
            stateListener = null;
        }
    }

    public synchronized void notifyState(DialerState state, String message) {
        if (stateListener != null) {
            stateListener.onStateChanged(state, message);
        }
    }

    /**
     * Non-null only between startMediaStream and stopMediaStream.
     */
    public AudioControl mediaStream;

    /**
     * Each new instance overwrites the static nativeLib and registers its own listeners with the
     * library.
     */
    public DialerController() {
        nativeLib = CksNativeLibrary.getInstance();
        if (nativeLib != null) {
            nativeLib.addStatusListener(this);
            authManager = new AuthManager(nativeLib);
            nativeLib.addAuthResponseListener(authManager);
            balanceManager = new BalanceManager();
            nativeLib.addBalanceListener(balanceManager);
        }
    }

    /**
     * The record is created on the worker thread before CallToNumber, so state callbacks for this
     * call find it in currentCallLog.
     */
    public void dialNumber(String name, final String number, final long contactId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (nativeLib != null) {
                    startCallLog(2, number, contactId);
                    nativeLib.CallToNumber(number);
                }
            }
        }).start();
    }

    /**
     * Unlike resetAccount, this clears the cached balance string and restarts authentication
     * rather than resuming from cache.
     */
    public void refreshAccount() {
        if (balanceManager != null) {
            balanceManager.cancelTimers();
            balance = "";
        }
        // The library is told of an empty balance before authentication starts again.
        nativeLib.receivedBalance("");
        if (authManager != null) {
            authManager.restartAuth();
        }
    }

    public void resetAccount() {
        if (balanceManager != null) {
            balanceManager.cancelTimers();
        }
        nativeLib.receivedBalance("");
        if (authManager != null) {
            authManager.resumeFromCache();
        }
    }

    /**
     * Acts only when currently registered, and reports a connection error state through the native
     * library.
     */
    public void notifyOffline() {
        if (nativeLib != null) {
            if (connectionState == DialerState.ERegistered) {
                nativeLib.UpdateDialerState(DialerState.EConnectionError.getCode(),
                        "You are offline!");
            }
        }
    }

    /**
     * Tears down the listeners first and the native library last, then resets the static
     * connection and call state. callEstablished and the audio and gain fields keep their values.
     */
    public void shutdown() {
        if (authManager != null) {
            authManager.detachListener();
            authManager = null;
        }
        if (balanceManager != null) {
            balanceManager.cancelTimers();
            balanceManager = null;
        }
        if (nativeLib != null) {
            nativeLib.onExit();
            nativeLib = null;
        }

        connectionState = DialerState.EAccessPoint;
        lastStateMessage = "";
        inCall = false;
        callReceiving = false;
        balance = "";
        currentCallLog = null;
        stateListener = null;
    }

    /**
     * Called on ECalling and ECallReceiving to bind a new CallAudio to the native library.
     */
    public void startMediaStream() {
        if (nativeLib != null) {
            mediaStream = new CallAudio(nativeLib, 8000, 160);
        }
    }

    public void stopMediaStream() {
        if (mediaStream != null) {
            mediaStream.stop();
            mediaStream = null;
        }
    }

    public void notifyCallEvent() {
        if (eventListener != null) {
            eventListener.onCallEvent();
        }
    }

    /**
     * Waits 5 seconds on a background thread before refreshAccount. Any exception, including
     * interruption, ends the retry silently.
     */
    public void scheduleRetry() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000L);
                    refreshAccount();
                } catch (Exception ignored) {}
            }
        }).start();
    }

    /**
     * Synchronized, so callbacks from several threads are processed one at a time. callId stays -1
     * unless ECallEstablished finds a call record.
     */
    @Override
    public synchronized void onState(DialerState state, String message) {
        Context context = CksTabService.getAppContext();
        long callId = -1;
        // Balance updates are kept out of connectionState so they do not hide the real connection
        // state.
        if (state != DialerState.JBalanceReceived) {
            connectionState = state;
            lastStateMessage = message;
        }

        switch (state) {
            case EUnregistered:
            case EAuthenticating:
            case ERegistering:
            case EReconnecting:
            case EAuthenticationError:
                notifyState(state, message);
                break;
            case ERegistered:
                notifyState(state, message);
                // Reaching ERegistered with inCall set means the call has ended, so every call
                // flag is cleared and the ring and audio are stopped before logging.
                if (inCall) {
                    inCall = false;
                    callReceiving = false;
                    callEstablished = false;
                    stopRingtone();
                    stopMediaStream();
                    // A duration is set only if the call was established (update time above 0), so
                    // unanswered calls keep 0. For example, established at 1000 ms and ended at
                    // 61000 ms gives 60000.
                    if (currentCallLog != null
                            && currentCallLog.getUpdateTime() > 0L) {
                        long endTime = Calendar.getInstance().getTimeInMillis();
                        long startTime = currentCallLog.getUpdateTime();
                        long duration = endTime - startTime;
                        currentCallLog.setDuration(duration);
                    }
                    if (context != null) {
                        // The finally block closes the database even when the insert throws
                        // SQLException.
                        CallLogDatabase db = new CallLogDatabase(context);
                        try {
                            db.open();
                            db.insert(currentCallLog);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        } finally {
                            db.close();
                        }
                    }
                    CallRecorder.getInstance().saveRecordedCall(context);
                    notifyCallEvent();
                }
                break;
            // Both directions are forwarded to any audio stream already running.
            case EInvited:
                forwardMediaEvent(2);
                forwardMediaEvent(-2);
                break;
            case ERinging:
                inCall = true;
                notifyCallEvent();
                break;
            case ECalling:
                inCall = true;
                startMediaStream();
                notifyCallEvent();
                break;
            // For incoming calls, the message carries the caller's number and becomes the record's
            // number.
            case ECallReceiving:
                inCall = true;
                callReceiving = true;
                if (context != null) {
                    AudioManager audioMgr = (AudioManager) context
                            .getSystemService(Context.AUDIO_SERVICE);
                    if (audioMgr != null) {
                        audioMgr.setMode(AudioManager.MODE_NORMAL);
                        int volume = audioMgr.getStreamVolume(AudioManager.STREAM_RING);
                        // The ringtone plays only when the ring stream volume is above 0.
                        if (volume > 0) {
                            String ringtoneUri = Settings.System.DEFAULT_RINGTONE_URI
                                    .toString();
                            if (!TextUtils.isEmpty(ringtoneUri)) {
                                ringtone = null;
                                ringtone = RingtoneManager.getRingtone(context,
                                        Uri.parse(ringtoneUri));
                                if (ringtone != null) {
                                    ringtone.play();
                                }
                            }
                        }
                    }
                }
                startCallLog(-2, message, -1L);
                startMediaStream();
                notifyCallEvent();
                break;
            case ECallEstablished:
                // An established event is ignored when no call is active.
                if (!inCall) break;
                stopRingtone();
                callEstablished = true;
                // The RTP queue is initialised before the audio directions are resumed.
                CksNativeLibrary.getInstance().initRtpQueue();
                if (currentCallLog != null) {
                    currentCallLog.setUpdateTime(Calendar.getInstance().getTimeInMillis());
                    // The monotonic elapsedRealtime value is the call's start and is also sent to
                    // the service as its id.
                    currentCallLog.startTime = SystemClock.elapsedRealtime();
                    // An incoming call that connects changes from type 3 to type 1.
                    if (callReceiving) {
                        currentCallLog.setType(1);
                    }
                    callId = currentCallLog.startTime;
                }
                MediaStatus.status = 1;
                // Each direction is restarted only if the stream is not already recording or
                // playing.
                if (mediaStream != null && !mediaStream.isRecording()) {
                    forwardMediaEvent(2);
                }
                if (mediaStream != null && !mediaStream.isPlaying()) {
                    forwardMediaEvent(-2);
                }
                notifyCallEvent();
                break;
            case EConnectionError:
                notifyState(state, message);
                // Follows the error notification with a refresh attempt 5 seconds later.
                scheduleRetry();
                break;
            case EAuthTrying:
                if (authManager != null) {
                    notifyState(state, message);
                }
                break;
            case JBalanceReceived:
                // Balance timers are cancelled even when the message is then rejected.
                if (balanceManager != null) {
                    balanceManager.cancelTimers();
                }
                // Null messages and messages longer than 20 characters neither update balance nor
                // reach the listener.
                if (message != null && message.length() <= 20) {
                    notifyState(state, message);
                    balance = message;
                }
                break;
            default:
                break;
        }

        // Each non-null state is delivered to CksTabService with its ordinal under "state" and
        // callId under "base", started as a foreground service.
        if (context != null && state != null) {
            Intent stateIntent = new Intent(context, CksTabService.class);
            stateIntent.putExtra("state", state.ordinal());
            stateIntent.putExtra("base", callId);
            ContextCompat.startForegroundService(context, stateIntent);
        }
    }
}

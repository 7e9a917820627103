/*
 * Runs the in-call screen for the current VoIP call, reading and writing the call state kept in
 * static fields of DialerController (current call log, connection state, speaker, mic, Bluetooth
 * and gain values). initViews wires the buttons, shows the caller, loads saved mic and speaker
 * gains and builds a volume dialog that the hardware volume keys drive. onResume maps the
 * connection state onto the screen and, once the call is over, posts message 0 to the handler,
 * which opens BringToFrontActivity and finishes this one. onStart and onStop bracket a screen wake
 * lock and a keyguard lock. Button clicks go to DialerController, the native library or
 * CallRecorder.
 */
package com.ci.connectdialer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.ci.connectdialer.core.audio.PlaybackThread;
import com.ci.connectdialer.core.utilities.CallRecorder;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.DialerController;
import com.ci.connectdialer.core.utilities.DialerPreferences;
import com.ci.connectdialer.core.utilities.DialerUtils;
import com.ci.connectdialer.core.utilities.PreferenceUtils;
import com.connect.dialer.speed.R;
import com.rey.material.widget.Slider;
import com.telrerix.DialerState;

import jp.wasabeef.blurry.Blurry;

public class IncallActivity extends Activity implements View.OnClickListener {
    /*
     * In call screen
     */
    private TextView stateText;
    private Chronometer callTimer;
    private ImageView contactIcon, backgroundImage;
    private ImageView acceptCallButton, recordCallButton, rejectCallButton;
    private ImageView speakerButton, micButton, bluetoothButton;

    /**
     * Set once the chronometer has started and the call volume has been raised. Message 1 and
     * onResume check it so that this happens only once per activity instance. onStart reads it to
     * restart the timer after a stop.
     */
    private boolean timerStarted;
    /**
     * Both locks are created in onStart and released and cleared in onStop, so each start gets new
     * ones.
     */
    private PowerManager.WakeLock wakeLock;
    private KeyguardManager.KeyguardLock keyguardLock;
    private AudioManager audioManager;
    private ImageView micGainIcon;
    private TextView micGainLabel;
    /**
     * While the pad is visible, onClick ignores every button and the back key only hides the pad.
     */
    private Dtmfpad dtmfPad;
    private TableRow acceptRow, endCallRow;
    private Slider volumeSlider;
    /**
     * Built in initViews and shown by the volume keys. It closes itself 3 seconds after it is
     * shown or after the slider last moved.
     */
    private AlertDialog volumeDialog;
    /**
     * Posted by the dialog's show listener and by slider moves, and removed on dismiss, so a stale
     * post cannot close a later showing early.
     */
    final Runnable dismissDialogTask = new Runnable() {
        @Override
        public void run() {
            if (volumeDialog.isShowing())
                volumeDialog.dismiss();
        }
    };
    /**
     * Created as a field while the activity is built on the main thread, so it binds to the main
     * looper and can touch views directly.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent by onResume 500 ms after the call has ended. It brings BringToFrontActivity
                // forward and closes the in-call screen.
                case 0:
                    Intent intent = new Intent();
                    intent.setClass(IncallActivity.this, BringToFrontActivity.class);
                    startActivity(intent);
                    IncallActivity.this.finish();
                    break;
                // Starts the elapsed-time display from the call log's start time, so the shown
                // duration counts from call start, not from this message. It does nothing if the
                // timer already runs or there is no call log.
                case 1:
                    if (!timerStarted && DialerController.currentCallLog != null) {
                        callTimer.setVisibility(View.VISIBLE);
                        callTimer.setBase(DialerController.currentCallLog.startTime);
                        callTimer.start();
                        // raise the call volume to the maximum once the call is established
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL
                                , audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                        timerStarted = true;
                        stateText.setText(R.string.call_established);
                    }
                    break;
            }
        }
    };

    /**
     * Must run after setContentView, since every view lookup depends on incall_layout. It resets
     * the shared speaker, mic and Bluetooth flags for the new call. It sets the mic gain and the
     * call volume from saved preferences.
     */
    private void initViews() {
        audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        dtmfPad = (Dtmfpad) findViewById(R.id.dtmfpad);
        callTimer = (Chronometer) findViewById(R.id.callElapsed);
        TextView contactName = (TextView) findViewById(R.id.incall_name);
        TextView contactNumber = (TextView) findViewById(R.id.incall_number);
        stateText = (TextView) findViewById(R.id.incall_state);
        contactIcon = (ImageView) findViewById(R.id.contact_icon);
        backgroundImage = (ImageView) findViewById(R.id.blarimageview);
        ImageView endCallButton = (ImageView) findViewById(R.id.button_end_call);
        acceptCallButton = (ImageView) findViewById(R.id.button_accept_call);
        recordCallButton = (ImageView) findViewById(R.id.button_record_call);
        rejectCallButton = (ImageView) findViewById(R.id.button_reject_call);
        speakerButton = (ImageView) findViewById(R.id.speaker);
        ImageView dtmfButton = (ImageView) findViewById(R.id.dtmf);
        micButton = (ImageView) findViewById(R.id.mic);
        bluetoothButton = (ImageView) findViewById(R.id.btooth);
        micGainIcon = (ImageView) findViewById(R.id.power_voice);
        micGainLabel = (TextView) findViewById(R.id.text_power_lavel);
        acceptRow = (TableRow) findViewById(R.id.incall_accept_row);
        endCallRow = (TableRow) findViewById(R.id.incall_callend_row);
        endCallButton.setOnClickListener(this);
        acceptCallButton.setOnClickListener(this);
        rejectCallButton.setOnClickListener(this);
        recordCallButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        dtmfButton.setOnClickListener(this);
        bluetoothButton.setOnClickListener(this);
        micButton.setOnClickListener(this);
        micGainIcon.setOnClickListener(this);
        timerStarted = false;

        DialerController.speakerOn = false;
        DialerController.micMuted = false;
        DialerController.bluetoothConnected = false;

        if (DialerController.currentCallLog != null) {
            String name = DialerController.currentCallLog.getName();
            contactName.setText(name);
            // With no contact name, the name row is hidden and the number is enlarged to take its
            // place.
            if (name == null || name.length() == 0) {
                contactName.setVisibility(View.GONE);
                contactNumber.setTextSize(32);
            }
            contactNumber.setText(DialerController.currentCallLog.getNumber());
            loadContactPhoto();
        }

        //retrieve the mic value
        DialerController.micGainDb = PreferenceUtils
                .getIntPref(CksTabService.getAppContext(), "mic_gain_in_db", 6);
        // Converts decibels to an amplitude factor as 10^(dB/20). The default 6 dB gives about
        // 1.995, 12 gives about 3.98 and 18 gives about 7.94. The division uses 20d so the integer
        // dB value is not truncated.
        DialerController.micGainLinear = (float) Math
                .pow(10, DialerController.micGainDb / 20d);
        updateRecordButton();
        updateMicGainDisplay();

        LayoutInflater inflater
                = (LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        //initialise the volume dialog
        View layout = inflater.inflate(R.layout.volume_slider_dialog,
                (ViewGroup) findViewById(R.id.your_dialog_root_element));
        // The dialog holds only the volume slider layout. Its title is a reused toolbar layout
        // with the back and share controls hidden.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        volumeDialog = builder.create();
        //customise the dialog title
        View dialogtitleview = inflater.inflate(R.layout.tool_bar_with_share, (ViewGroup) findViewById(R.id.toolbaar_share));

        ImageView shareBack = (ImageView) dialogtitleview.findViewById(R.id.back_toolbar_share);
        shareBack.setVisibility(View.GONE);
        dialogtitleview.findViewById(R.id.back_toolbar_share_word).setVisibility(View.GONE);
        ImageView share = (ImageView) dialogtitleview.findViewById(R.id.share_toolbar);
        share.setVisibility(View.GONE);
        TextView toolbartitle = (TextView) dialogtitleview.findViewById(R.id.toolbartitle);
        toolbartitle.setText("Call Volume");
        volumeDialog.setCustomTitle(dialogtitleview);
        // Only handles keys while the dialog has focus, where the activity's onKeyDown does not
        // receive them. It mirrors the volume handling there.
        volumeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Each press sends a down and an up event. Ignoring the up means one press moves
                // the slider one step, not two.
                if (event.getAction() == KeyEvent.ACTION_UP)
                    return false;
                int volumeLevel = volumeSlider.getValue();
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        if (volumeLevel < volumeSlider.getMaxValue())
                            volumeLevel++;
                        volumeSlider.setValue(volumeLevel, true);
                        return true;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        if (volumeLevel > volumeSlider.getMinValue())
                            volumeLevel--;
                        volumeSlider.setValue(volumeLevel, true);
                        return true;
                    // Back first closes the DTMF pad, if it is open, and otherwise closes the
                    // dialog. The key is always consumed.
                    case KeyEvent.KEYCODE_BACK:
                        if (dtmfPad.getVisibility() == View.VISIBLE) {
                            dtmfPad.setVisibility(View.GONE);
                            return true;
                        }
                        if (volumeDialog.isShowing())
                            volumeDialog.dismiss();
                        return true;
                    default:
                        return false;
                }
            }
        });
        volumeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Starts the 3-second auto-dismiss countdown when the dialog appears.
                handler.postDelayed(dismissDialogTask, 3000);
            }
        });
        volumeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cancels any pending auto-dismiss so it cannot act on a later showing.
                handler.removeCallbacks(dismissDialogTask);
            }
        });
        AudioManager audioManager
                = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The slider lives inside the dialog layout, so it is looked up there, not through the
        // activity.
        volumeSlider = (Slider) layout.findViewById(R.id.incall_volumeSlider);
        volumeSlider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {
            @Override
            public void onPositionChanged(Slider slider, boolean fromUser, float oldPos,
                                          float newPos, int oldValue, int newValue) {
                // Each move restarts the 3-second countdown and sends the new slider value to the
                // playback thread as its volume.
                handler.removeCallbacks(dismissDialogTask);
                handler.postDelayed(dismissDialogTask, 3000);
                PlaybackThread.setVolume(newValue);
            }
        });

        //set the incall speaker volume
        int initvolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        DialerController.speakerGainDb = PreferenceUtils
                .getIntPref(CksTabService.getAppContext(), "speaker_gain_in_db", 0);
        // Adds the saved speaker gain, scaled down by the integer divisor, to the current
        // voice-call volume. Because the division is between integers it truncates. For example, a
        // stream volume of 4, a gain of 7 and a divisor of 3 give 4 + 2 = 6. The result is not
        // clamped before it goes to the slider and the stream.
        initvolume = initvolume + (DialerController.speakerGainDb / DialerController.speakerGainDivisor);
        volumeSlider.setValue(initvolume, false);
        // This starting volume lasts only until the call is established. Message 1 or onResume
        // then sets the stream to its maximum.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL
                , initvolume, 0);
    }

    /**
     * Lets an incoming call show over the lock screen and switch the display on. onResume calls it
     * for the ECallReceiving state.
     */
    private void wakeScreen() {
        Window window = IncallActivity.this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * Looks up the photo by number and contact id. With a photo, the icon shows it and the
     * background first gets the sharp image, which Blurry then replaces asynchronously with a
     * blurred copy (radius 5, sampling 2).
     */
    @SuppressWarnings("deprecation")
    private void loadContactPhoto() {
        if (DialerController.currentCallLog != null) {
            Bitmap bitmap = DialerUtils.getContactPhoto(
                    getApplicationContext(), DialerController.currentCallLog.getNumber()
                    , DialerController.currentCallLog.getContactId());
            if (bitmap != null) {
                contactIcon.setImageBitmap(bitmap);
                //here we are setting the blur image
                backgroundImage.setImageBitmap(bitmap);
                // blur the photo into the background image
                Blurry.with(this).radius(5).sampling(2)
                        .async().from(bitmap).into(backgroundImage);
            } else {
                // Without a photo, a generic person icon tinted white is shown, and the background
                // image is left unchanged.
                contactIcon.setImageResource(R.drawable.ic_person_black_48dp);
                contactIcon.setColorFilter(Color.WHITE);
            }
        }
    }

    /**
     * Keeps the shared Bluetooth flag and the button icon in step. The speaker and Bluetooth
     * buttons both read this flag.
     */
    public void showBluetoothConnected() {
        DialerController.bluetoothConnected = true;
        bluetoothButton.setImageResource(R.drawable.ic_bluetooth_connected_black_24dp);
    }

    public void showBluetoothDisconnected() {
        DialerController.bluetoothConnected = false;
        bluetoothButton.setImageResource(R.drawable.ic_bluetooth_black_24dp);
    }

    /**
     * Only the three gain steps 6, 12 and 18 dB have a display. Any other stored value leaves the
     * icon and label as they were.
     */
    public void updateMicGainDisplay() {
        switch (DialerController.micGainDb) {
            case 6:
                micGainIcon.setImageResource(R.drawable.ic_mic_gain_0);
                micGainLabel.setText("Normal");
                break;
            case 12:
                micGainIcon.setImageResource(R.drawable.ic_mic_gain_1);
                micGainLabel.setText("Medium");
                break;
            case 18:
                micGainIcon.setImageResource(R.drawable.ic_mic_gain_2);
                micGainLabel.setText("High");
                break;
            default:
                break;
        }
    }

    /**
     * Cycles 6 → 12 → 18 → 6 dB. A stored value outside these three stays as it is, but it is
     * still converted to a linear factor and saved back to the preference.
     */
    public void cycleMicGain() {
        if (DialerController.micGainDb == 6) {
            DialerController.micGainDb = 12;
            updateMicGainDisplay();

        } else if (12 == DialerController.micGainDb) {
            DialerController.micGainDb = 18;
            updateMicGainDisplay();

        } else if (18 == DialerController.micGainDb) {
            DialerController.micGainDb = 6;
            updateMicGainDisplay();
        }

        DialerController.micGainLinear = (float) Math
                .pow(10, DialerController.micGainDb / 20d);
        // also save this setting to the shared preference
        PreferenceUtils.putIntPref(CksTabService.getAppContext()
                , "mic_gain_in_db", DialerController.micGainDb);
    }

    /**
     * Reads the recorder singleton, so the icon reflects the actual recording state, whoever
     * toggled it. Stop is shown while recording and record otherwise.
     */
    void updateRecordButton() {
        if (CallRecorder.getInstance().isRecording()) {
            recordCallButton.setImageResource(R.drawable.ic_stop_red_48dp);
        } else {
            recordCallButton.setImageResource(R.drawable.ic_record_rec_red_48dp);
        }
    }

    /**
     * Dispatches all in-call buttons. Most actions require a particular connection state and do
     * nothing otherwise.
     */
    @Override
    public void onClick(View v) {
        // While the DTMF pad is open, every button here is ignored, including end call. The pad
        // must be closed first.
        if (dtmfPad.getVisibility() == View.VISIBLE)
            return;
        switch (v.getId()) {
            case R.id.mic:
                // Muting only applies to an established call and needs the native library. The
                // shared flag flips whenever the call is established, even if nativeLib is null.
                if (DialerController.connectionState != null &&
                        DialerController.connectionState == DialerState.ECallEstablished) {
                    if (DialerController.micMuted) {
                        if (DialerController.nativeLib != null) {
                            DialerController.nativeLib.SetMute(false);
                            micButton.setImageResource(R.drawable.ic_mic_off_black_24dp);
                        }
                    } else {
                        if (DialerController.nativeLib != null) {
                            DialerController.nativeLib.SetMute(true);
                            micButton.setImageResource(R.drawable.ic_mic_black_24dp);
                        }

                    }
                    DialerController.micMuted = !DialerController.micMuted;
                }
                break;
            case R.id.speaker:
                // In case bluetooth is connected, disable speaker button
                if (DialerController.bluetoothConnected)
                    return;
                if (DialerController.connectionState != null &&
                        DialerController.connectionState == DialerState.ECallEstablished ||
                        DialerController.connectionState == DialerState.ERinging) {
                    // Flips the shared speaker flag and swaps the icon. The Bluetooth button
                    // refuses to act while this flag is set.
                    if (DialerController.speakerOn)
                        speakerButton.setImageResource(R.drawable.ic_volume_up_black_24dp);
                    else
                        speakerButton.setImageResource(R.drawable.ic_volume_off_black_24dp);
                    DialerController.speakerOn = !DialerController.speakerOn;
                }

                break;
            case R.id.btooth:
                // In case speaker is connected, disable bluetooth button
                if (DialerController.speakerOn)
                    return;
                if (DialerController.connectionState != null &&
                        DialerController.connectionState == DialerState.ECallEstablished ||
                        DialerController.connectionState == DialerState.ERinging) {
                    // Fetches the audio service again in case initViews did not set it.
                    if (audioManager == null)
                        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (DialerController.bluetoothConnected) {
                        if (audioManager != null) {
                            audioManager.stopBluetoothSco();
                            showBluetoothDisconnected();
                        }
                    } else {
                        if (audioManager != null) {
                            // Stops SCO before starting it, so a fresh audio link is requested
                            // even if one was left running.
                            audioManager.stopBluetoothSco();
                            audioManager.startBluetoothSco();
                            showBluetoothConnected();
                        }
                    }
                }
                break;
            // Switches the button rows from accept/reject to end call before the controller
            // accepts the call.
            case R.id.button_accept_call:
                acceptRow.setVisibility(View.GONE);
                endCallRow.setVisibility(View.VISIBLE);
                DialerController.acceptCall();
                break;
            case R.id.button_reject_call:
            // Reject and end share one path. The screen closes later, when onResume sees that
            // inCall is false.
            case R.id.button_end_call:
                DialerController.cancelCall();
                break;
            case R.id.button_record_call:
                // Toggles recording, then redraws the button from the recorder's new state.
                CallRecorder.getInstance().toggleRecording(this);
                updateRecordButton();
                break;
            case R.id.dtmf:
                // The keypad can only be opened on an established call. Once it is open, onClick
                // returns early, so this branch cannot close it; back does.
                if (DialerController.connectionState != null &&
                        DialerController.connectionState == DialerState.ECallEstablished) {
                    if (dtmfPad.getVisibility() == View.GONE)
                        dtmfPad.setVisibility(View.VISIBLE);
                    else
                        dtmfPad.setVisibility(View.GONE);
                }
                break;
            case R.id.power_voice:
                cycleMicGain();
                break;
            default:
        }
    }

    /**
     * Window flags are added and the title feature is requested before setContentView, since
     * requestWindowFeature must come before content is set. Cheek presses are ignored so touches
     * against the face during a call are not taken as clicks.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.incall_layout);
        initViews();

    }

    /**
     * Volume keys open the volume dialog if needed and move the slider one step within its range.
     * For example, at the maximum, a press keeps the value and only re-applies it. Back is always
     * consumed, so it never closes the in-call screen; it only hides the DTMF pad.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int volumeLevel = volumeSlider.getValue();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (!volumeDialog.isShowing())
                    volumeDialog.show();
                if (volumeLevel < volumeSlider.getMaxValue())
                    volumeLevel++;
                volumeSlider.setValue(volumeLevel, true);
                PlaybackThread.setVolume(volumeLevel);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (!volumeDialog.isShowing())
                    volumeDialog.show();
                if (volumeLevel > volumeSlider.getMinValue())
                    volumeLevel--;
                volumeSlider.setValue(volumeLevel, true);
                PlaybackThread.setVolume(volumeLevel);
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (dtmfPad.getVisibility() == View.VISIBLE)
                    dtmfPad.setVisibility(View.GONE);
                return true;
            default:
                return false;
        }
    }

    /**
     * Runs on every return to the foreground. It brings the state text, timer and button rows in
     * line with the current connection state, then checks whether the call has ended.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (DialerController.connectionState != null) {
            switch (DialerController.connectionState) {
                case ECalling:
                    stateText.setText(R.string.calling);
                    break;
                case ERinging:
                    stateText.setText(R.string.ringing);
                    break;
                case ECallEstablished:
                    if (DialerController.currentCallLog != null) {
                        if (!timerStarted) {
                            callTimer.setVisibility(View.VISIBLE);
                            callTimer.setBase(DialerController.currentCallLog.startTime);
                            callTimer.start();
                            // raise the call volume to the maximum once the call is established
                            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL
                                    , audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);

                            timerStarted = true;
                        }
                        stateText.setText(R.string.call_established);
                    }
                    break;
                // An incoming call shows the accept/reject row instead of end call and wakes the
                // screen.
                case ECallReceiving:
                    stateText.setText(R.string.ringing);
                    acceptRow.setVisibility(View.VISIBLE);
                    endCallRow.setVisibility(View.GONE);
                    wakeScreen();
                    break;
            }
        }
        // Once the call has ended, this shows the terminated text, stops the timer and any
        // Bluetooth SCO link, and records the activity time. It resets the shared speaker and
        // Bluetooth flags and schedules message 0 to leave the screen after 500 ms.
        if (!DialerController.inCall) {
            stateText.setTextColor(Color.WHITE);
            stateText.setText(R.string.call_terminated);
            callTimer.stop();
            if (DialerController.bluetoothConnected && audioManager != null)
                audioManager.stopBluetoothSco();
            DialerPreferences.lastActivityEpoch = System.currentTimeMillis();
            handler.sendEmptyMessageDelayed(0, 500);
            DialerController.speakerOn = false;
            DialerController.bluetoothConnected = false;
        }
    }

    /**
     * Keeps the screen on and bright and turns it on if it is off. It disables the keyguard for as
     * long as the activity is started.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onStart() {
        super.onStart();
        PowerManager powerManager
                = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the display on when acquired.
        // The lock is held until onStop releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                , "PlDialer.PWLock");
        wakeLock.acquire();
        KeyguardManager keyguardManager
                = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock("PlDialer.KYLock");
        keyguardLock.disableKeyguard();
        // Restarts a timer that onStop halted. Its base is the call's start time, so the shown
        // duration still covers the time spent stopped.
        if (callTimer != null && DialerController.currentCallLog != null && timerStarted) {
            callTimer.setBase(DialerController.currentCallLog.startTime);
            callTimer.start();
        }
    }

    /**
     * Undoes onStart. The wake lock is released only if held, and the keyguard is re-enabled. The
     * timer display stops, and the volume dialog is closed so it does not outlive the visible
     * screen.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onStop() {
        super.onStop();
        // Both locks are cleared after release so the next onStart builds new ones and this method
        // does not release them twice.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
            keyguardLock = null;
        }
        if (callTimer != null)
            callTimer.stop();
        // Dismissing also fires the dismiss listener, which removes the pending auto-dismiss task.
        if (volumeDialog.isShowing())
            volumeDialog.dismiss();
    }
}

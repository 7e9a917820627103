/*
 * Runs the dialer's call screens under Robolectric. Each test registers the main screen through
 * Host and enters numbers by clicking dialpad keys. It then polls DialerController's static state
 * before building the in-call screen itself, as the system would when the app asks for it. The
 * public static helpers are shared with other tests; MainScreenTest, for example, calls
 * incallScreen. Controller state lives in static fields, so setUp and tearDown reset it around
 * every test and each test starts with no call and a fresh Host.
 */
package com.ci.connectdialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ci.connectdialer.Host;
import com.ci.connectdialer.core.utilities.CallRecorder;
import com.ci.connectdialer.core.utilities.DialerController;
import com.ci.connectdialer.core.utilities.PreferenceUtils;
import com.connect.dialer.speed.R;
import com.rey.material.widget.Slider;
import com.telrerix.DialerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    @Before
    public void setUp() {
        // Turned off first so the record button in incallScreenControlsAndEnd starts from its
        // not-recording icon and one press flips it to the stop icon.
        CallRecorder.getInstance().setRecording(false);
    }

    @After
    public void tearDown() {
        // DialerController keeps its state in static fields that would otherwise carry into the
        // next test in the same JVM. callEstablished is cleared explicitly alongside resetState.
        DialerController.resetState();
        DialerController.callEstablished = false;
        Host.reset();
    }

    /** The main screen behind the check, with a saved account, registered with the engine. */
    public static ActivityController<MainActivity> registeredMain() throws Exception {
        // Connects with a fixed account and returns the activity controller, so callers can still
        // drive its lifecycle.
        ActivityController<MainActivity> main = Host.connect("5550100", "secret");
        // Fails the test at once if registration never reaches Connected within connected's wait.
        assertTrue(connected(main.get()));
        return main;
    }

    public static boolean connected(MainActivity main) throws Exception {
        // True only when no call is active and the state label reads "Connected". Host.idleUntil
        // polls for up to 15000 ms and returns false on timeout, so callers assert on the result.
        return Host.idleUntil(() -> !DialerController.inCall && "Connected".equals(Host.text(main, R.id.dialerState)), 15000);
    }

    public static void press(Activity activity, int... ids) {
        // Clicks happen in argument order, so press(a, x, y) equals two taps; an id not in the
        // layout makes findViewById return null and the click throws NullPointerException.
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    /** Presses the dialpad's key for each digit, '*' and '#'. */
    public static void type(Activity activity, String keys) {
        for (char c : keys.toCharArray()) {
            // '*' maps to index 10, '#' to 11 and a digit to itself, e.g. '7' - '0' = 7 selects
            // KEY_IDS[7]. Any other character gives a wrong index; '+' gives -5 and throws
            // ArrayIndexOutOfBoundsException.
            int index = c == '*' ? 10 : c == '#' ? 11 : c - '0';
            activity.findViewById(Dialpad.KEY_IDS[index]).performClick();
        }
    }

    /**
     * Waits for the call state, then launches the in-call screen the app asked for, as Android
     * would (the app starts a fresh one, without extras, on each call event).
     */
    public static IncallActivity incallScreen(Callable<Boolean> state) throws Exception {
        // One-element array so the lambda can keep a flag across polls. The |= latches it once
        // Host.started reports the request, and state.call() must hold on the same or a later poll
        // within 15000 ms.
        boolean[] asked = new boolean[1];
        assertTrue(Host.idleUntil(() -> (asked[0] |= Host.started(IncallActivity.class))
                && state.call(), 15000));
        Intent intent = new Intent(Host.app(), IncallActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() runs create, start and resume, so the returned screen's views are bound and
        // readable straight away.
        return Robolectric.buildActivity(IncallActivity.class, intent).setup().get();
    }

    public static IncallActivity incallScreen(DialerState state) throws Exception {
        // Compares by identity, which is sound for enum constants.
        return incallScreen(() -> DialerController.connectionState == state);
    }

    private static int icon(Activity activity, int id) {
        // Yields the drawable resource id the icon was created from, so tests compare icons
        // against R.drawable ids instead of bitmaps.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void dialpadFillsNumberAndPlacesCall() throws Exception {
        MainActivity main = registeredMain().get();
        EditText number = (EditText) main.findViewById(R.id.EditTextPhoneNumber);

        // A long press on 0 with the field still empty, then call, must be rejected with a toast
        // and no call.
        main.findViewById(R.id.key0).performLongClick();
        press(main, R.id.btnCall);
        assertEquals("Invalid Number", ShadowToast.getTextOfLatestToast());
        assertFalse(DialerController.inCall);

        // Trace: "555*#" then two deletes leave "555". The long press on 0 adds the leading plus
        // and "12" follows, giving "+55512".
        type(main, "555*#");
        press(main, R.id.btnDel, R.id.btnDel);
        main.findViewById(R.id.key0).performLongClick();
        type(main, "12");
        assertEquals("+55512", number.getText().toString());
        press(main, R.id.btnCall);
        // The in-call screen shows the number without its plus.
        assertEquals("55512", Host.text(incallScreen(DialerState.ECallEstablished), R.id.incall_number));

        DialerController.cancelCall();
        assertTrue(connected(main));
        // A long press on delete empties the field. Pressing call on an empty field refills it
        // with the last dialled number instead of dialling.
        main.findViewById(R.id.btnDel).performLongClick();
        assertEquals("", number.getText().toString());
        press(main, R.id.btnCall);
        assertEquals("55512", number.getText().toString());
    }

    @Test
    public void incallScreenControlsAndEnd() throws Exception {
        MainActivity main = registeredMain().get();
        type(main, "5551");
        press(main, R.id.btnCall);
        IncallActivity call = incallScreen(DialerState.ECallEstablished);
        assertEquals(call.getString(R.string.call_established), Host.text(call, R.id.incall_state));
        assertEquals(View.VISIBLE, call.findViewById(R.id.callElapsed).getVisibility());

        press(call, R.id.mic);
        // The mic, speaker and bluetooth icons toggle on each press: after one press speaker shows
        // volume-off and bluetooth plain, and a second press restores volume-up and
        // bluetooth-connected.
        assertEquals(R.drawable.ic_mic_black_24dp, icon(call, R.id.mic));
        press(call, R.id.speaker, R.id.btooth);
        assertEquals(R.drawable.ic_volume_off_black_24dp, icon(call, R.id.speaker));
        assertEquals(R.drawable.ic_bluetooth_black_24dp, icon(call, R.id.btooth));
        press(call, R.id.speaker, R.id.btooth);
        assertEquals(R.drawable.ic_volume_up_black_24dp, icon(call, R.id.speaker));
        assertEquals(R.drawable.ic_bluetooth_connected_black_24dp, icon(call, R.id.btooth));

        press(call, R.id.dtmf);
        assertEquals(View.VISIBLE, call.findViewById(R.id.dtmfpad).getVisibility());
        press(call, R.id.mic);
        assertEquals(R.drawable.ic_mic_black_24dp, icon(call, R.id.mic));
        // Back while the DTMF pad is open closes the pad and leaves the call screen running.
        call.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, call.findViewById(R.id.dtmfpad).getVisibility());

        press(call, R.id.button_record_call);
        assertEquals(R.drawable.ic_stop_red_48dp, icon(call, R.id.button_record_call));
        press(call, R.id.button_record_call);
        assertEquals(R.drawable.ic_record_rec_red_48dp, icon(call, R.id.button_record_call));

        // Each press of the power button cycles Normal → Medium → High → Normal. Reaching High
        // also stores 18 under mic_gain_in_db.
        assertEquals("Normal", Host.text(call, R.id.text_power_lavel));
        press(call, R.id.power_voice);
        assertEquals("Medium", Host.text(call, R.id.text_power_lavel));
        press(call, R.id.power_voice);
        assertEquals("High", Host.text(call, R.id.text_power_lavel));
        assertEquals(18, PreferenceUtils.getIntPref(Host.app(), "mic_gain_in_db", 0));
        press(call, R.id.power_voice);
        assertEquals("Normal", Host.text(call, R.id.text_power_lavel));

        // A volume key opens the volume dialog. Its slider moves one step per key, e.g. from level
        // to level + 1 on volume up, and the dialog hides itself within 5000 ms.
        call.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        Dialog volume = ShadowDialog.getLatestDialog();
        assertTrue(volume.isShowing());
        Slider slider = (Slider) volume.findViewById(R.id.incall_volumeSlider);
        int level = slider.getValue();
        call.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(level + 1, slider.getValue());
        assertTrue(Host.idleUntil(() -> !volume.isShowing(), 5000));

        press(call, R.id.button_end_call);
        // Ending the call makes the app ask again for a fresh in-call screen. That instance shows
        // the terminated text, finishes and starts BringToFrontActivity.
        IncallActivity ended = incallScreen(() -> !DialerController.inCall);
        assertTrue(connected(main));
        assertEquals(ended.getString(R.string.call_terminated), Host.text(ended, R.id.incall_state));
        assertTrue(Host.idleUntil(() -> ended.isFinishing()
                && Host.started(BringToFrontActivity.class), 5000));
    }

    @Test
    public void incomingCallRejectAndAccept() throws Exception {
        MainActivity main = registeredMain().get();
        // Feeds the engine's state callback directly with the receiving code and caller number, as
        // an incoming call would arrive.
        DialerController.nativeLib.UpdateDialerState(DialerState.ECallReceiving.getCode(), "5550199");
        IncallActivity ringing = incallScreen(DialerState.ECallReceiving);
        assertEquals(ringing.getString(R.string.ringing), Host.text(ringing, R.id.incall_state));
        assertEquals("5550199", Host.text(ringing, R.id.incall_number));
        assertEquals(View.VISIBLE, ringing.findViewById(R.id.incall_accept_row).getVisibility());
        assertEquals(View.GONE, ringing.findViewById(R.id.incall_callend_row).getVisibility());
        // Rejecting returns the main screen to Connected with no call.
        press(ringing, R.id.button_reject_call);
        assertTrue(connected(main));

        DialerController.nativeLib.UpdateDialerState(DialerState.ECallReceiving.getCode(), "5550199");
        ringing = incallScreen(DialerState.ECallReceiving);
        press(ringing, R.id.button_accept_call);
        assertEquals(View.GONE, ringing.findViewById(R.id.incall_accept_row).getVisibility());
        assertEquals(View.VISIBLE, ringing.findViewById(R.id.incall_callend_row).getVisibility());
        // The test posts message 1 to the screen's handler itself and idles so it runs; afterwards
        // the elapsed timer is visible.
        ringing.handler.sendEmptyMessage(1);
        Host.idle();
        assertEquals(View.VISIBLE, ringing.findViewById(R.id.callElapsed).getVisibility());
        AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
        // Accepting leaves the voice-call stream at its maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        IncallActivity established = incallScreen(DialerState.ECallEstablished);
        assertEquals(established.getString(R.string.call_established), Host.text(established, R.id.incall_state));
    }

    @Test
    public void starCodeIsHandledNormalNumberIsDialled() throws Exception {
        MainActivity main = registeredMain().get();
        EditText number = (EditText) main.findViewById(R.id.EditTextPhoneNumber);
        // The hidden prefix stands as "", so the handler takes any nine characters for it.
        type(main, "123456789256699#");
        press(main, R.id.btnCall);
        // The star code shows a toast, empties the field and places no call; the 1000 ms wait must
        // run out with inCall still false.
        assertEquals("Hot key Enabled", ShadowToast.getTextOfLatestToast());
        assertEquals("", number.getText().toString());
        assertFalse(Host.idleUntil(() -> DialerController.inCall, 1000));

        // A number with a 00 prefix goes through unchanged to the in-call screen.
        type(main, "004412345678");
        press(main, R.id.btnCall);
        assertEquals("004412345678", Host.text(incallScreen(DialerState.ECallEstablished), R.id.incall_number));
    }
}

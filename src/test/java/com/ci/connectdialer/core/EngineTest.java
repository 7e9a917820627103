/*
 * Exercises a connected dialer call against phone-state broadcasts, call audio, CallAudio's
 * direction handling and the RTP reorder buffer in CksNativeLibrary. inCall connects a saved
 * account, dials, and waits for ECallEstablished. send broadcasts an intent and idles so the
 * receiver has run before the test asserts. tearDown restores the static echo-cancellation and
 * RTP-buffer flags and the shadow audio source, so the next test starts from defaults.
 */
package com.ci.connectdialer.core;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ci.connectdialer.Host;
import com.ci.connectdialer.core.audio.CallAudio;
import com.ci.connectdialer.core.audio.RtpPacket;
import com.ci.connectdialer.core.ckslib.CksNativeLibrary;
import com.ci.connectdialer.core.store.CallLogDatabase;
import com.ci.connectdialer.core.utilities.CallStateReceiver;
import com.ci.connectdialer.core.utilities.DialerController;
import com.ci.connectdialer.core.utilities.DialerPreferences;
import com.ci.connectdialer.ui.MainActivity;
import com.connect.dialer.speed.R;
import com.telrerix.DialerState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** A GSM call holding the dialer call, call audio; the RTP reorder buffer and the receiver's phone-state branches. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    @After
    public void tearDown() {
        Host.reset();
        DialerPreferences.echoCancellationEnabled = false;
        DialerController.bufferRtp = false;
        ShadowAudioRecord.clearSource();
    }

    /** Connects a saved account behind the build check and dials; returns once the far end answered. */
    private static MainActivity inCall() throws Exception {
        MainActivity main = Host.connect("1234", "pw").get();
        assertTrue(Host.shows(main, R.id.dialerState, "Connected"));
        CallStateReceiver.getCallManager().dialNumber("", "5551234", -1);
        // Waits up to 15 s for the far end to answer; a timeout fails the test.
        assertTrue(Host.idleUntil(() -> DialerController.connectionState == DialerState.ECallEstablished, 15000));
        return main;
    }

    private static Intent phoneState(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    private static void send(Intent intent) {
        Host.app().sendBroadcast(intent);
        Host.idle();
    }

    @Test
    public void gsmCallHoldsResumesAndCancels() throws Exception {
        inCall();
        // Ringing and then idle leave the dialer call established. Going off-hook ends it, returns
        // the state to ERegistered and logs the dialled number.
        send(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        send(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        assertTrue(DialerController.inCall);
        assertEquals(DialerState.ECallEstablished, DialerController.connectionState);

        send(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertTrue(Host.idleUntil(() -> !DialerController.inCall, 15000));
        assertEquals(DialerState.ERegistered, DialerController.connectionState);
        CallLogDatabase db = new CallLogDatabase(Host.app()).open();
        assertEquals("5551234", db.getAllCalls().get(0).getNumber());
        db.close();
    }

    @Test
    public void phoneStateBranches() throws Exception {
        inCall();
        // Neither an off-hook broadcast carrying this extra nor a broadcast with no state touches
        // the call.
        send(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK).putExtra("Connect Dialer Speed", true));
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        assertTrue(DialerController.inCall);
        assertEquals(DialerState.ECallEstablished, DialerController.connectionState);
    }

    @Test
    public void callAudioRoundTrip() throws Exception {
        final AtomicInteger reads = new AtomicInteger();
        // Feeds a sine wave of amplitude 8000, advancing 0.3 radians per sample, and counts each
        // read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    audio[offset + i] = (short) (8000 * Math.sin(i * 0.3));
                }
                reads.incrementAndGet();
                return size;
            }
        });
        DialerPreferences.setEchoCancellation(Host.app(), true);
        // farEndWriteEnd >= start shows a playback write happened during this test, not in an
        // earlier one.
        long start = System.currentTimeMillis();
        inCall();
        // More frames than the bounded queue (100) holds reach the engine only while playback drains it.
        assertTrue(Host.idleUntil(() -> reads.get() > 3 * 100 && CallAudio.farEndWriteEnd >= start, 15000));
    }

    @Test
    public void directionZeroStartsRecordAndPlayback() {
        CallStateReceiver.getCallManager();
        CallAudio audio = new CallAudio(CksNativeLibrary.getInstance(), 8000, 160);
        audio.setDirection(0);
        // Direction 0 starts both recording and playback.
        assertTrue(audio.isRecording());
        assertTrue(audio.isPlaying());
        audio.stop();
    }

    /** Feeds packets as the engine hands them over; answers the ids released to playback, in order. */
    private static List<Integer> feed(CksNativeLibrary lib, int... ids) {
        for (int id : ids) {
            // The id is written as a 4-byte big-endian payload and also passed as the sequence
            // number, so the release order can be read back from the data.
            byte[] data = ByteBuffer.allocate(4).putInt(id).array();
            lib.receivedRtp(data, data.length, id);
        }
        List<Integer> released = new ArrayList<>();
        RtpPacket packet;
        while ((packet = CksNativeLibrary.rtpQueue.poll()) != null) {
            released.add(ByteBuffer.wrap(packet.getData()).getInt());
        }
        return released;
    }

    @Test
    public void rtpReorderBuffer() {
        CallStateReceiver.getCallManager();
        CksNativeLibrary lib = CksNativeLibrary.getInstance();
        // Buffering must be on before initRtpQueue for packets to pass through the reorder buffer.
        DialerController.bufferRtp = true;
        lib.initRtpQueue();

        // 0 and 1 go out at once. 3 waits for 2, and 2 then releases 2 and 3. 5 to 8 are held
        // while 4 is missing; 9 makes five held packets, which releases 5 through 9 and skips 4.
        // The late 4 is then dropped.
        assertEquals(asList(0), feed(lib, 0));
        assertEquals(asList(1), feed(lib, 1));
        assertEquals(asList(), feed(lib, 3));
        assertEquals(asList(2, 3), feed(lib, 2));
        assertEquals(asList(), feed(lib, 5, 6, 7, 8));
        assertEquals(asList(5, 6, 7, 8, 9), feed(lib, 9));
        assertEquals(asList(), feed(lib, 4));

        lib.initRtpQueue();
        // After a fresh init, 65535 is followed by 0 as if the sequence numbers continued.
        assertEquals(asList(65534, 65535, 0, 1, 2, 3, 4), feed(lib, 65534, 65535, 0, 1, 2, 3, 4));
    }
}

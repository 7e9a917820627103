/*
 * Records calls and checks both the WAV output and the screens that list, share, play and delete
 * recordings. Audio comes either from a shadowed microphone or from frames handed straight to
 * CallRecorder. Saving writes a file named after the number, plus a shortened contact name, into a
 * folder for today's date under external storage, and incoming.wav in the app's files folder is
 * gone once it finishes. CallRecorder and DialerController keep static state, so tearDown clears
 * the recording flag, the call fields and the audio source after each test.
 */
package com.ci.connectdialer.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ci.connectdialer.Host;
import com.ci.connectdialer.core.utilities.CallRecorder;
import com.ci.connectdialer.core.utilities.DialerController;
import com.connect.dialer.speed.R;
import com.telrerix.DialerState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

    @After
    public void tearDown() {
        // CallRecorder is a single shared instance and the controller fields are static, so
        // without this reset one test's recording or call state would leak into the next.
        CallRecorder.getInstance().setRecording(false);
        DialerController.callEstablished = false;
        DialerController.connectionState = DialerState.EAccessPoint;
        ShadowAudioRecord.clearSource();
        Host.reset();
    }

    /**
     * Folder named yyyy-MM-dd for the day the test runs; it has to match the date the recorder
     * used when it saved.
     */
    private static File today() {
        return new File(Environment.getExternalStorageDirectory(), "Connect Dialer Speed/"
                + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
    }

    /** The microphone: a 400 Hz tone, 80 samples each 10 ms. */
    private static void speak() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter is kept across reads so that the sine continues between buffers
            // without a jump.
            int t;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // The sleep paces reads like a live microphone instead of filling the file all
                    // at once.
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
                for (int i = 0; i < size; i++, t++) {
                    // Amplitude 8000 at 8000 samples per second, so one 400 Hz cycle spans 20
                    // samples; for example t=5 gives sin(π/2) and the top value of 8000.
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 400 * t / 8000.0));
                }
                return size;
            }
        });
    }

    /** Opens a row's option menu and picks an item. */
    private static void pick(ListView list, int row, int options, int item) {
        // Idles first so the list has laid out its rows before getChildAt is called.
        Host.idle();
        list.getChildAt(row).findViewById(options).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is never drawn, so its click listener is called directly with the chosen item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void recordedCallIsListedSharedPlayedAndDeleted() throws Exception {
        Application app = Host.app();
        speak();
        MainActivity main = Host.connect("alice", "secret").get();
        // Registration runs off the test thread, so the test idles for up to 15 s until the state
        // reaches ERegistered.
        assertTrue(Host.idleUntil(() -> DialerController.connectionState == DialerState.ERegistered, 15000));

        ((EditText) main.findViewById(R.id.EditTextPhoneNumber)).setText("5550100");
        main.findViewById(R.id.btnCall).performClick();
        assertTrue(Host.idleUntil(() -> DialerController.callEstablished, 10000));
        IncallActivity incall = Robolectric.buildActivity(IncallActivity.class, Host.next(IncallActivity.class)).setup().get();
        // Turning recording on starts capturing the microphone into outgoing.pcm in the files
        // folder.
        incall.findViewById(R.id.button_record_call).performClick();
        File mic = new File(app.getFilesDir(), "outgoing.pcm");
        // Waits until more than 8000 bytes have been captured before hanging up.
        assertTrue(Host.idleUntil(() -> mic.length() > 8000, 10000));
        incall.findViewById(R.id.button_end_call).performClick();

        // With no contact name, the file is named after the number followed by "_".
        File wav = new File(today(), "5550100_.wav");
        File pending = new File(app.getFilesDir(), "incoming.wav");
        // Ending the call saves the recording; the WAV is final once it exists and the
        // intermediate incoming.wav is gone.
        assertTrue(Host.idleUntil(() -> wav.exists() && !pending.exists(), 10000));
        ByteBuffer audio = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int peak = 0;
        // Skips the 44-byte header and reads each little-endian 16-bit sample, keeping the largest
        // magnitude.
        for (int i = 44; i + 1 < audio.capacity(); i += 2) {
            peak = Math.max(peak, Math.abs(audio.getShort(i)));
        }
        assertTrue(audio.capacity() > 44 + 8000 && peak > 8000);

        Host.tapDrawer(main, R.id.nav_call_records);
        ActivityController<FileManagerActivity> files = Robolectric.buildActivity(FileManagerActivity.class,
                Host.next(FileManagerActivity.class)).setup();
        ListView folders = (ListView) files.get().findViewById(R.id.list);
        Host.idle();
        // The file manager's first row is today's folder, which holds the one recording.
        assertEquals(today().getName(), ((TextView) folders.getChildAt(0).findViewById(R.id.fileName)).getText().toString());
        assertEquals("1 item", ((TextView) folders.getChildAt(0).findViewById(R.id.itemCount)).getText().toString());
        assertEquals(View.GONE, folders.getChildAt(0).findViewById(R.id.optionForDirectory).getVisibility());

        // Opening the folder starts CallRecordsActivity; the file manager is then paused and
        // stopped, as it would be when covered.
        folders.performItemClick(folders.getChildAt(0), 0, 0);
        files.pause().stop();
        CallRecordsActivity records = Robolectric.buildActivity(CallRecordsActivity.class,
                Host.next(CallRecordsActivity.class)).setup().get();
        ListView list = (ListView) records.findViewById(R.id.list);
        Host.idle();
        assertEquals("5550100_", ((TextView) list.getChildAt(0).findViewById(R.id.fileName)).getText().toString());

        pick(list, 0, R.id.item_options_cr, R.id.shareCallRecordFile);
        Intent chooser = shadowOf(records).getNextStartedActivity();
        // Sharing wraps an ACTION_SEND intent in a chooser, and the wrapped intent carries the WAV
        // as a file URI.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(wav), share.getParcelableExtra(Intent.EXTRA_STREAM));

        pick(list, 0, R.id.item_options_cr, R.id.playCallRecord);
        Intent play = shadowOf(records).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(wav), play.getData());

        // Delete asks first; after confirming, the file is gone and the list is empty.
        pick(list, 0, R.id.item_options_cr, R.id.delCallRecordFile);
        Host.confirm();
        assertFalse(wav.exists());
        assertEquals(0, list.getAdapter().getCount());

        // Bringing the file manager back to the front reloads its folder list before the folder
        // itself is deleted.
        files.restart().resume();
        pick(folders, 0, R.id.item_options_fm, R.id.delCallRecordFolder);
        Host.confirm();
        assertFalse(today().exists());
        assertEquals(0, folders.getAdapter().getCount());
    }

    @Test
    public void wavHoldsPcm8kMono16WithSizesOfTheFramesRecorded() throws Exception {
        Application app = Host.app();
        CallRecorder recorder = CallRecorder.getInstance();
        // The name and number make up the file name; the name is cut to its first 8 characters,
        // "Alice Sm", as the expected path below shows.
        recorder.setFileNamePrefix("Alice Smithson", "5550100");
        short[] frame = new short[80];
        for (int i = 0; i < frame.length; i++) {
            // A ramp from -12000 in steps of 300 (i=79 gives 11700) with a full-scale 32767 at
            // i=40, so any byte order or sign error would change the samples.
            frame[i] = (short) (i == 40 ? 32767 : i * 300 - 12000);
        }
        // Recording is still off, so this frame is not written.
        recorder.recordFrame(app, frame.clone());
        recorder.setRecording(true);
        // While the call is only ringing, this frame is written as 80 zero samples, as the
        // expected array shows.
        DialerController.connectionState = DialerState.ERinging;
        recorder.recordFrame(app, frame.clone());
        // Once the call is established, frames are written as given.
        DialerController.callEstablished = true;
        recorder.recordFrame(app, frame.clone());
        recorder.recordFrame(app, frame.clone());
        recorder.saveRecordedCall(app);

        File wav = new File(today(), "Alice Sm_5550100_.wav");
        File pending = new File(app.getFilesDir(), "incoming.wav");
        assertTrue(Host.idleUntil(() -> wav.exists() && !pending.exists(), 10000));
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Three frames of 80 16-bit samples make 480 bytes of data.
        int dataBytes = 3 * 80 * 2;
        assertEquals(44 + dataBytes, in.capacity());
        assertEquals("RIFF", tag(in));
        // The RIFF size is the file length minus 8: the 36 header bytes after it plus 480 data
        // bytes, 516 in all.
        assertEquals(36 + dataBytes, in.getInt());
        assertEquals("WAVE", tag(in));
        assertEquals("fmt ", tag(in));
        // A 16-byte fmt chunk, format 1 (PCM), one channel, 8000 Hz.
        assertEquals(16, in.getInt());
        assertEquals(1, in.getShort());
        assertEquals(1, in.getShort());
        assertEquals(8000, in.getInt());
        // Byte rate 8000 × 1 channel × 2 bytes = 16000, block align 2, 16 bits per sample.
        assertEquals(16000, in.getInt());
        assertEquals(2, in.getShort());
        assertEquals(16, in.getShort());
        assertEquals("data", tag(in));
        assertEquals(dataBytes, in.getInt());
        short[] samples = new short[3 * 80];
        in.asShortBuffer().get(samples);
        // Expected samples: 80 zeros from the ringing frame, then the frame copied twice, at 80
        // and at 160.
        short[] expected = new short[3 * 80];
        System.arraycopy(frame, 0, expected, 80, 80);
        System.arraycopy(frame, 0, expected, 160, 80);
        assertArrayEquals(expected, samples);
    }

    @Test
    public void plainFileInAppFolderIsListedWithNoItems() throws Exception {
        // Today's folder with one recording, plus a plain file directly in the app folder.
        assertTrue(today().mkdirs() && new File(today(), "5550100_.wav").createNewFile());
        assertTrue(new File(today().getParentFile(), "5550101_.wav").createNewFile());
        ListView folders = (ListView) Robolectric.buildActivity(FileManagerActivity.class).setup().get()
                .findViewById(R.id.list);
        Host.idle();
        // Both entries are listed; one row counts 0 items and the other counts 1, matching the
        // plain file and the folder's one recording.
        assertEquals(2, folders.getAdapter().getCount());
        assertEquals("0 items", ((TextView) folders.getChildAt(0).findViewById(R.id.itemCount)).getText().toString());
        assertEquals("1 item", ((TextView) folders.getChildAt(1).findViewById(R.id.itemCount)).getText().toString());
    }

    /**
     * Reads the next 4 bytes as a chunk tag and advances the buffer, so the getInt and getShort
     * calls above carry on from there.
     */
    private static String tag(ByteBuffer in) {
        byte[] b = new byte[4];
        in.get(b);
        return new String(b);
    }
}

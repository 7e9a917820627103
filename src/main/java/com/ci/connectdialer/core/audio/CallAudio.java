package com.ci.connectdialer.core.audio;

import android.util.Log;

import com.android.webrtc.audio.MobileAEC;
import com.ci.connectdialer.core.ckslib.CksNativeLibrary;
import com.codecs.Codec;
import com.codecs.G729;

/**
 * Send and receive RTP audio packets for current call.
 * 
 */
public class CallAudio implements AudioControl {
	
	public static long farEndWriteStart, farEndWriteEnd, echoDelay;
	public static MobileAEC mobileAec;
	public static long lastPlayTime = 0, lastRecordTime = 0;
	RecordThread recordThread = null;
	PlaybackThread playbackThread = null;
	int direction;

	/**
	 * Constructor of the class.
	 * 
	 * @param session RTP session.
	 * @param frameRate Frame rate.
	 * @param frameSize Frame size.
	 */
	public CallAudio(CksNativeLibrary session, int frameRate, int frameSize) {
		Codec codec = new G729();

		try {
			// direction is fixed at 0, so both threads are always constructed.
			direction = 0;

			if (direction >= 0) {

				// Initialize record thread
				recordThread = new RecordThread(true, codec, frameRate, frameSize, session);
			}

			if (direction <= 0) {
				// Initialize playback thread
				playbackThread = new PlaybackThread(codec, session);
			}

			// One G729 instance is shared by the record and playback threads.
			codec.init();
			
			// mobileAec is static and created once per process. Later calls reuse it at 8 kHz.
			if(mobileAec==null) {
				mobileAec = new MobileAEC(MobileAEC.SamplingFrequency.FS_8000Hz);
				mobileAec.prepare();
			}
			
		} catch(Exception e) {
			Log.e("", e.toString());
		}
	}

	/**
	 * Only signals the threads. Each exits after its current loop pass and frees its own audio
	 * resources.
	 */
	@Override
	public boolean stop() {
		if (recordThread != null) {
			recordThread.stopRecording();
			recordThread = null;
		}

		if (playbackThread != null) {
			playbackThread.stopPlayback();
			playbackThread = null;
		}

		return true;
	}

	@Override
	public boolean setDirection(int direction) {
		try { // make sure we have both threads in the correct state
			// As in the constructor, recording starts for direction >= 0 and playback for
			// direction <= 0, so 0 starts both. A second start() on a thread throws, and that is
			// ignored below.
			if (direction >= 0) {
				if (recordThread != null && !recordThread.isRunning()) {
					recordThread.startRecording();
				}
			}
			if (direction < 1) {
				if (playbackThread != null && !playbackThread.isRunning()) {
					playbackThread.startPlayback();
				}
			}
		} catch (IllegalThreadStateException exc) {
			// Ignore...
		}
		
		return true;
	}

	@Override
	public boolean isRecording() {
		if (recordThread != null) {
			return recordThread.isRunning();
		} else {
			return false;
		}
	}

	@Override
	public boolean isPlaying() {
		if (playbackThread != null) {
			return playbackThread.isRunning();
		} else {
			return false;
		}
	}
}

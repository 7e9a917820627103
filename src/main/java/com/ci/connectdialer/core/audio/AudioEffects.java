/*
 * Creates and enables the platform echo canceler, noise suppressor and automatic gain control on
 * the audio session of a recorder or a player, and releases them again. Each attach call replaces
 * the three fields, so release() frees only the effects from the most recent attach, and one
 * instance should serve one session at a time.
 */
package com.ci.connectdialer.core.audio;

import android.annotation.SuppressLint;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

public class AudioEffects {

	/**
	 * Each effect stays null below JELLY_BEAN, when the device does not offer it, or when create()
	 * returns null.
	 */
	private AcousticEchoCanceler echoCanceler = null;
	private NoiseSuppressor noiseSuppressor = null;
	private AutomaticGainControl gainControl = null;
	
	/**
	 * Remove all allocated resources.
	 * 
	 */
	@SuppressLint("NewApi")
	public void release () {

		// Each effect is disabled before release, and nulling the field makes a second release()
		// call do nothing.
		if (echoCanceler != null) {
			echoCanceler.setEnabled(false);
			echoCanceler.release();
			echoCanceler = null;
		}
		if (noiseSuppressor != null) {
			noiseSuppressor.setEnabled(false);
			noiseSuppressor.release();
			noiseSuppressor = null;				
		}
		if (gainControl != null) {
			gainControl.setEnabled(false);
			gainControl.release();
			gainControl = null;				
		}
	}
	
	/**
	 * Attach audio effects to an AudioRecord session.
	 * 
	 * @param record The AudioRecord instance.
	 */
	@SuppressLint("NewApi")
	public void attachToRecord (AudioRecord record) {
		
		// Effects are created only on JELLY_BEAN and later, so on older versions this method
		// leaves all three fields untouched.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        if (record == null)
	        	return;
	        
			if (AcousticEchoCanceler.isAvailable()) {
				echoCanceler = AcousticEchoCanceler.create(record.getAudioSessionId());
				// create() can return null when the effect cannot bind to this session id, so the
				// result is checked before enabling.
				if (echoCanceler != null && !echoCanceler.getEnabled()) {
					echoCanceler.setEnabled(true);
				}
			}

			if (NoiseSuppressor.isAvailable()) {
				noiseSuppressor = NoiseSuppressor.create(record.getAudioSessionId());
				if (noiseSuppressor != null && !noiseSuppressor.getEnabled()) {
					noiseSuppressor.setEnabled(true);				
				}
			}

			if (AutomaticGainControl.isAvailable()) {
				gainControl = AutomaticGainControl.create(record.getAudioSessionId());
				if (gainControl != null) {
					gainControl.setEnabled(true);				
				}
			}
		}
	}

	/**
	 * Attach audio effects to an AudioTrack session.
	 * 
	 * @param track The AudioTrack instance.
	 */
	@SuppressLint("NewApi")
	public void attachToTrack (AudioTrack track) {
		
		// Same steps as attachToRecord, keyed on the track's audio session id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        if (track == null)
	        	return;
	        
			if (AcousticEchoCanceler.isAvailable()) {
				echoCanceler = AcousticEchoCanceler.create(track.getAudioSessionId());
				if (echoCanceler != null && !echoCanceler.getEnabled()) {
					echoCanceler.setEnabled(true);
				}
			}

			if (NoiseSuppressor.isAvailable()) {
				noiseSuppressor = NoiseSuppressor.create(track.getAudioSessionId());
				if (noiseSuppressor != null && !noiseSuppressor.getEnabled()) {
					noiseSuppressor.setEnabled(true);				
				}
			}

			if (AutomaticGainControl.isAvailable()) {
				gainControl = AutomaticGainControl.create(track.getAudioSessionId());
				if (gainControl != null) {
					gainControl.setEnabled(true);				
				}
			}
		}
	}
}

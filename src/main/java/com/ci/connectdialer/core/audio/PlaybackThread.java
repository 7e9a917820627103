/*
 * Plays the far end of a call. The loop in run() polls received RTP packets from the native
 * library's queue, decodes them in 20-byte frames with the given codec, scales them by the speaker
 * gain and writes them to a voice-call AudioTrack. The same samples also go to the shared echo
 * canceller in CallAudio and to the call recorder. While ringing with no packets it plays a
 * ringback tone, and it holds proximity, CPU and Wi-Fi locks until the loop ends. run() opens its
 * own track, and stopPlayback() ends the loop within one poll timeout.
 */
package com.ci.connectdialer.core.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.ci.connectdialer.core.ckslib.CksNativeLibrary;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.CallRecorder;
import com.ci.connectdialer.core.utilities.DialerController;
import com.ci.connectdialer.core.utilities.DialerPreferences;
import com.ci.connectdialer.core.utilities.PreferenceUtils;
import com.codecs.Codec;
import com.telrerix.DialerState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Thread reading audio data from the network stack and playing it out in
 * 160-byte chunks.
 * 
 */
public class PlaybackThread extends Thread {

	/**
	 * Set to 1 by openTrack(); run() treats a nonzero value as the first packet after the track
	 * opened and clears it once that packet's setup succeeds.
	 */
	public static int trackReady;

	/** Keep track of when to stop the thread. */
	volatile boolean running;

	private AudioTrack audioTrack;
	/**
	 * Running total of audioTrack.write() results since the playback head was last at zero,
	 * compared with the head position to estimate echo delay.
	 */
	private int bytesWritten;

	RtpPacket currentPacket;

	/** Container for audio configuration data. */
	private Codec codec;
	boolean suspended;
	boolean locksReleased;
	private PowerManager.WakeLock wakeLock;
	private PowerManager.WakeLock cpuWakeLock;
	private WifiManager.WifiLock wifiLock;
	AudioEffects audioEffects = new AudioEffects();
	CksNativeLibrary nativeLib;
	private ToneGenerator toneGenerator;
	private AudioManager audioManager;
	
	static boolean isSamsung;
	static boolean isLenovo;
	
	public PlaybackThread(Codec codec, CksNativeLibrary sess) {
		this.codec = codec;
		nativeLib = sess;
	}

	/**
	 * Volume above the stream maximum becomes extra software gain: with max 5 and currentVolume 7,
	 * gain is 2 steps and speakerGainDb is 2 * volumeStepDb; a 6 dB total gives a linear factor of
	 * 10^(6/20), about 2.0. At or below max the factor is 1.
	 */
	public static void setVolume(int currentVolume) {
		Context mContext = CksTabService.getAppContext();
		if (mContext!=null){
			AudioManager audioManager = 
					(AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		
			int max = 100;
			if(audioManager!=null){
				max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			}
			
			int gain;
			
			if(currentVolume > max){
				gain = currentVolume - max;
			}else {
				gain = 0;
			}
			
			Log.e("VolumeSlider-max", "maxVol: " + max + " currentVol: " + currentVolume);
			if(audioManager!=null)
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
						currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			
			DialerController.speakerGainDb = gain * DialerController.volumeStepDb;
			DialerController.speakerGainLinear =(float) Math.pow(10, DialerController.speakerGainDb /20.0);   			
			// storing the speaker volume
			PreferenceUtils.putIntPref(CksTabService.getAppContext(), 
					"speaker_gain_in_db", DialerController.speakerGainDb);
		}
	}

    /**
     * Writes each sample as two little-endian bytes and zeroes the input as it goes; playSamples
     * passes a copy so packetSamples keeps its data.
     */
    private byte[] shortsToBytes(short[] samples) {
    	int len = samples.length;
    	byte[] returnData = new byte[len * 2];
 
    	for(int i = 0; i < len; i ++) {
    		returnData[2 * i] = (byte) (samples[i] & 0x00FF); 
    		returnData[2 * i + 1] = (byte) (samples[i] >> 8);
    		samples[i] = 0;
    	}
        return returnData;
    }

	/**
	 * Turns the speakerphone off and switches to MODE_IN_COMMUNICATION after refreshing the device
	 * flags.
	 */
	public static void enterCallMode(int audioMode) {
		detectDeviceQuirks();
		Context mContext = CksTabService.getAppContext();
		if (mContext!=null){
			AudioManager am = 
					(AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

			if(am!=null){
				if (am.isSpeakerphoneOn())
					am.setSpeakerphoneOn(false);

				am.setMode( AudioManager.MODE_IN_COMMUNICATION );
			}
		}
	}

	public static void detectDeviceQuirks() {
		  isSamsung = Build.MODEL.contains("SAMSUNG") || Build.MODEL.contains("SPH-") || Build.MODEL.contains("SGH-") || Build.MODEL.contains("GT-");
		  isLenovo = Build.MODEL.contains("Lenovo") || Build.MODEL.contains("lenovo");
	}

	/**
	 * Synchronized on this like playSamples, so the track is not replaced mid-write. The buffer is
	 * twice the platform minimum, and any earlier track is stopped and released first. If an
	 * exception is thrown, it is only printed and trackReady is left as it was.
	 */
	private void openTrack() {
		
		 synchronized(this){
		try {
			// The track buffer is twice the minimum size.
			int minSize = AudioTrack.getMinBufferSize(codec.getSampleRate(), AudioFormat.CHANNEL_OUT_MONO, 
	                AudioFormat.ENCODING_PCM_16BIT);
			int bufSize = minSize * 2;
			
			if (audioTrack != null) {	// if that method has been called, stop and free track
				audioTrack.stop();
				audioTrack.release();
			}
			float maxVolume = AudioTrack.getMaxVolume();
			audioTrack  = 
					new AudioTrack(AudioManager.STREAM_VOICE_CALL, 
							codec.getSampleRate(), AudioFormat.CHANNEL_OUT_MONO, 
						    AudioFormat.ENCODING_PCM_16BIT,
						    bufSize, AudioTrack.MODE_STREAM);	// open the new AudioTrack
	        audioTrack.setStereoVolume(maxVolume, maxVolume);
			audioEffects.attachToTrack(audioTrack);
			trackReady = 1;
			bytesWritten = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		 }
	}

	/**
	 * Acquire or release the screen, CPU and Wi-Fi locks held during playback.
	 */
	void setLocksHeld(boolean held)
	{
	    try
	    {
	    	if(held)
	    	{
	    		// The first call after a release (run() sets locksReleased before its loop) drops
	    		// every lock through the recursive false call and then re-acquires them; later
	    		// calls with both flags false skip this block.
	    		if( locksReleased || suspended )
	    		{
	    			suspended = false;
	    			setLocksHeld(false);
	    			locksReleased = false;
	    			if(wakeLock==null) {
		    			Context mContext = CksTabService.getAppContext();
		    			if (mContext!=null){
					        PowerManager pMgr = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
					        if(pMgr!=null)
			    				wakeLock = pMgr.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "connectspeed.Receiver");
					        wakeLock.acquire();	    				
		    			}
	    			}
	    		}
			} else 
			{
				  // The release path also frees the CPU lock below, which is why the held path
				  // recreates the CPU and Wi-Fi locks after its recursive call.
				  locksReleased = true;
				  if(wakeLock!=null)
					  wakeLock.release();
				  wakeLock = null;
			}
	    

	    } catch( Exception e ) { }
	    if(held)
	    {
	    	if (cpuWakeLock==null)
	    	{
	    		Context mContext = CksTabService.getAppContext();
	    		if (mContext!=null){
	    			
		    		PowerManager pMgr = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		    		WifiManager wifiManager =  (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		    		if(pMgr!=null)
		    			cpuWakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"connectspeed.Receiver"); 
		    		cpuWakeLock.acquire();	    			
		    		if(wifiManager!=null)
		    			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "connectspeed.Receiver");
		    		wifiLock.acquire();
	    		}
	    	}
	    }
	    else if(cpuWakeLock!=null)
		{				
			cpuWakeLock.release();
			cpuWakeLock = null;
			wifiLock.release();
		}
	}
	/**
	 * Writes only whole 80-sample blocks: with start 0 and len 400 blocks begin at 0, 80, 160, 240
	 * and 320, while len 170 writes just the first 160 samples.
	 */
	synchronized void playSamples(short[] samples,int start,int len) {
		if(samples!=null && samples.length>=start+len) {
			try{
				final float gain = DialerController.speakerGainLinear;
				
				int fSize = 5 * 16;
				for(int i = start; i + fSize <= len; i += fSize) {
					int end = i + fSize > start + len? start + len: i + fSize;
					byte[] block = shortsToBytes(Arrays.copyOfRange(samples,i,end));
					// apply the speaker gain with clipping
					for (int j=0; j < block.length; j+=2){
						// Rebuilds the signed sample from its little-endian bytes and clips the
						// scaled value: 20000 with gain 2.0 gives 40000, stored as 32767; -20000
						// gives -32768.
						short sample = (short)((block[j+1]<<8) + (block[j]&0xFF));
						float scaled= sample * gain;
						if(scaled >= Short.MAX_VALUE){
							block[j] = (byte)(0xFF);
							block[j + 1] = (byte)((Short.MAX_VALUE ) >>8 );
						}else if(scaled <= Short.MIN_VALUE){
							block[j] = (byte)0;
							block[j + 1] = (byte) (Short.MIN_VALUE>>8 );
						} else
							{
							int v = (int) (scaled + 0.5f);
							block[j] = (byte) (v & 0xFF);
							block[j+ 1] = (byte) ((v >> 8) & 0xFF);
							}
					}
					short dataSh[] = new short[block.length/2];
					ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(dataSh);

					// The echo canceller receives each far-end block before it is played, so
					// RecordThread can remove it from the microphone signal.
					if(CallAudio.mobileAec!=null && DialerPreferences.echoCancellationEnabled){ // only if the user has enabled in preferences
						CallAudio.farEndWriteStart = System.currentTimeMillis();
						try{
							CallAudio.mobileAec.farendBuffer(dataSh, fSize);
						}catch (Exception ex) {
						}
						
						// A head position at or below zero follows a track start or flush, so the
						// running count restarts with it.
						if(audioTrack.getPlaybackHeadPosition()<=0)
							bytesWritten = 0;
				
						bytesWritten += audioTrack.write(dataSh, 0, fSize);
						CallAudio.farEndWriteEnd = System.currentTimeMillis();
						// The delay is the write time plus the unplayed backlog divided by 16:
						// start 1000, end 1002, bytesWritten 800 and head 480 give 1002 + 320/16 -
						// 1000 = 22.
						CallAudio.echoDelay = CallAudio.farEndWriteEnd +
							((bytesWritten  - audioTrack.getPlaybackHeadPosition())/16) - CallAudio.farEndWriteStart;
					}else	// without echo cancellation
						bytesWritten += 	audioTrack.write(dataSh, 0, fSize);
					
					CallRecorder.getInstance().bufferIncoming(CksTabService.getAppContext(),dataSh);
				}
			}catch(Exception e){
				Log.e("track write",e.toString());
			}
		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Method to start playing RTP audio packets.
	 */
	public void startPlayback() {
		// running is set before start() so the loop sees true; a second call throws
		// IllegalThreadStateException from Thread.start().
		running = true;
		start();
	}

	/**
	 * Method to stop playing RTP audio packets.
	 */
	public void stopPlayback() {
		// The loop sees this only between polls, so playback stops up to one second later, after
		// which run() releases the track and locks.
		running = false;
	}

	/**
	 * Sets the thread priority to audio and loops as long as running is true,
	 * waiting up to one second for each packet from the native queue,
	 * decoding it and playing it out.
	 */
	@Override
	public void run() {
		// Set thread priority to high
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		openTrack();
			Context mContext = CksTabService.getAppContext();
			if (mContext!=null){
				audioManager = (AudioManager) mContext.getSystemService(
					Context.AUDIO_SERVICE);
			}
		final int MAX_AUDIO_DATA_SIZE = 96000;	// 12 secs at 8kHz
		final short[] packetSamples = new short[MAX_AUDIO_DATA_SIZE];
		try{
			toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
		}catch(Exception e){
			toneGenerator = null;
		}
		Runtime.getRuntime().gc();
		
		CksNativeLibrary sess = CksNativeLibrary.getInstance();
		if(sess!=null)
			sess.initRtpQueue();
		locksReleased = true;
		int ringing = 0;
    	boolean trackRestarted = false; // the track is restarted once the call is established
		while (running) {
			setLocksHeld(true);
			// get the packet from the provider queue and get the packet data
			try{
				currentPacket = CksNativeLibrary.rtpQueue.poll(1000, TimeUnit.MILLISECONDS);
	    		if(currentPacket==null ){
	    			if (DialerController.connectionState != null &&
	    			DialerController.connectionState == DialerState.ERinging){
	    				// Each empty poll adds 1000 ms; after five in a row the ringback tone
	    				// starts and the count restarts. If startTone throws, the generator is
	    				// released and not recreated.
	    				ringing+=1000;
	        			if(ringing>=5000 && toneGenerator!=null){
	        				try{
		        				toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
	        				}catch(Exception e){
	        					toneGenerator.stopTone();
	        					toneGenerator.release();
	        					toneGenerator = null;
	        				}
	        				ringing = 0;
	        			}
	    			}
	    			continue;
	    		}
	    		// Runs on the first packet after openTrack(): it stops the ringback, restarts the
	    		// track once after the call is established and calls play() if needed.
	    		if(trackReady!=0){
		    		if(toneGenerator!=null){
		    			toneGenerator.stopTone();
		    			toneGenerator.release();
		    			toneGenerator = null;
		    		}
		    		if(DialerController.connectionState != null &&
			    			DialerController.connectionState == DialerState.ECallEstablished && !trackRestarted){
		    			// pause and flush drop audio queued before the call was established, and
		    			// trackRestarted limits this to once per thread.
		    			audioTrack.pause();
		    			audioTrack.flush();
		    			audioTrack.play();
		    			trackRestarted = true;
		    		}
		    		// An uninitialized track cancels the call, and continue skips clearing
		    		// trackReady, so every later packet repeats this check.
		    		if (audioTrack!=null && audioTrack.getState()!=AudioTrack.STATE_INITIALIZED) {
    					sess = CksNativeLibrary.getInstance();
    					if(sess!=null)
    						sess.CancelCall();
						continue;
					}
		    		if(audioTrack!=null && audioTrack.getPlayState()!=AudioTrack.PLAYSTATE_PLAYING) {
		    			audioTrack.play();
					}
	    		}
	    		trackReady = 0;
	    		if(DialerController.speakerOn != audioManager.isSpeakerphoneOn()){
				// allow user's choice only
	    			audioManager.setSpeakerphoneOn(DialerController.speakerOn);
	    		}
			} catch(Exception e){
				Log.e("",e.toString());
			}

			// trackReady is still nonzero here only when the setup above threw before clearing it,
			// and then this packet is dropped.
			if (running && trackReady == 0) {
				try{
		    		if(currentPacket.getData()!=null) {
				    	byte[] dataByte = currentPacket.getData();
						int dataLen = currentPacket.getLength();
						short[] frameSamples = new short[400];
						int consumed = 0, j = 0, bufferSize = 0;
						// decode the complete 20-byte frames
						while (true) {
							// consumed advances before the check, so the loop stops before a frame
							// that would pass dataLen: for dataLen 50 it decodes bytes 0-19 and
							// 20-39, then rem 10 decodes 40-49 below.
							consumed += 20;
							if (consumed > dataLen)
								break;
							int end = j + 20;
							byte[] rtpPacketData = Arrays.copyOfRange(dataByte,j,end);
							int decoded = codec.decode(rtpPacketData, frameSamples, 
										rtpPacketData.length);
							System.arraycopy(frameSamples,0,packetSamples, bufferSize, decoded);
							bufferSize += decoded;
							j = end;
						}
				
						int rem = dataLen % 20;
						if(rem > 0) {	// decode the trailing partial frame
							byte[] rtpPacketData = Arrays.copyOfRange(dataByte,j,rem+j);
							int decoded = codec.decode(rtpPacketData, frameSamples, rtpPacketData.length);
							System.arraycopy(frameSamples,0,packetSamples,bufferSize,decoded);
							bufferSize += decoded;
						}
						
						playSamples(packetSamples, 0 , bufferSize);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			} // end of while (running)
		setLocksHeld(false);
		// Release resources
		if (audioTrack!=null && 
				audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			audioTrack.stop();
			audioTrack.release();
		} else if(audioTrack!=null && 
					audioTrack.getState()!=AudioTrack.STATE_INITIALIZED){
			audioTrack.release();
		}
		audioEffects.release();
		audioTrack = null;
		if(toneGenerator!=null){
			toneGenerator.stopTone();
			toneGenerator.release();
		}
	}	// end of run()
}

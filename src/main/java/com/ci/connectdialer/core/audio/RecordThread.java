package com.ci.connectdialer.core.audio;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.ci.connectdialer.core.ckslib.CksNativeLibrary;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.CallRecorder;
import com.ci.connectdialer.core.utilities.DialerController;
import com.ci.connectdialer.core.utilities.DialerPreferences;
import com.ci.connectdialer.core.utilities.PreferenceUtils;
import com.codecs.Codec;
import com.telrerix.DialerState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Thread reading input audio and sending RTP packets.
 * 
 */
public class RecordThread extends Thread {
	/**
	 * Static, so it is shared by every instance.
	 */
	public static boolean enabled = true;

	/**
	 * Static. When set, the loop stops and rebuilds the AudioRecord, then clears the flag.
	 */
	public static boolean reinitRequested;

	/** Container for audio configuration data. */
	Codec codec;

	/** The RTP packet size. */
	int frameSize;

	/** Container for network stack configuration data. */
	private CksNativeLibrary nativeLib;
	private AudioEffects effects = new AudioEffects();
	public float gain = 2.0f;
	int packetCount = 0;
	// Keep track whether to stop the thread or not.
	volatile boolean running = false;

	private final String logTag = getClass().getSimpleName();

	/**
	 * Constructor for RecordThread.
	 * 
	 * @param codec Audio codec.
	 * @param frameSize Frame size.
	 * @param sess Native library used to send packets.
	 */
	public RecordThread(boolean enabled, Codec codec, long frameRate, int frameSize, CksNativeLibrary sess) {
		// The frameSize given here is replaced with 80 when run() starts.
		configure(enabled, codec, frameRate, frameSize, sess);
	}

	/**
	 * Effects are released only for an initialised recorder. Otherwise only the recorder is
	 * released.
	 */
	private void stopRecord(AudioRecord audioRecord) {
		if(audioRecord!=null && audioRecord.getState()==AudioRecord.STATE_INITIALIZED) {
			audioRecord.stop();
			audioRecord.release();
			effects.release();
		} else if(audioRecord!=null && audioRecord.getState()!=AudioRecord.STATE_INITIALIZED){
			audioRecord.release();
		}
	}

	private void copyStream(InputStream in, OutputStream out) {
		// Allocates a 10,000,000-byte buffer on every call.
		byte readBytes[] = new byte[10000000];
        int size = 0;
        try {
			while( (size=in.read(readBytes)) !=-1 )
				out.write(readBytes,0,size);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * outputPath is used as the full file path that the asset is copied to.
	 */
	private void copyAssetTo(String outputPath) {
		AssetManager assets;
		InputStream in = null;
		OutputStream out = null;
		assets = CksTabService.getAppContext().getAssets();
		try {
			in = assets.open("saved_voice");
			File file  = new File(outputPath);
			out = new FileOutputStream(file);
			copyStream(in, out);
			in.close();
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Configure for recording audio.
	 * 
	 * @param codec Audio configuration data.
	 * @param frameSize Frame size.
	 * @param sess Native library used to send packets.
	 */
	private void configure(boolean enabled, Codec codec, long frameRate, int frameSize, CksNativeLibrary sess) {
		this.codec = codec;
		this.frameSize = frameSize;
		this.nativeLib = sess;
		applyDeviceGain();
	}

    /**
     * Same packing as in PlaybackThread, and it also zeroes every element of the input array.
     */
    private byte[] shortsToBytes(short[] samples) {
    	
    	int len = samples.length;
    	byte[] returnData = new byte[len * 2];
 
    	for(int i = 0; i < len; i ++) {
    		returnData[2 * i] = (byte) (samples[i] & 0x00FF); 	//least significant
    		returnData[2 * i + 1] = (byte) (samples[i] >> 8);
    		samples[i] = 0;
    		}
        return returnData;
    }

    /**
     * Manufacturer match ignores case. Devices that do not match keep 2.0.
     */
    public void applyDeviceGain() {
    	if( 
    		(Build.MANUFACTURER.toLowerCase().contains("Lenovo".toLowerCase())) ||
    		(Build.MANUFACTURER.toLowerCase().contains("Sony".toLowerCase())) ||
    		(Build.MANUFACTURER.toLowerCase().contains("Asus".toLowerCase()))
    				)
    		gain = 3f;
	}
	
	public boolean isRunning() {
		return running;
	}

	/**
	 * Method to start recording audio and sending RTP packets
	 */
	public void startRecording() {
		running = true;
		start();
	}

	/**
	 * Method to stop recording.
	 */
	public void stopRecording() {
		running = false;
	}

	/**
	 * The "main" function of recording thread. This will record audio and send
	 * it to the remote party. This function keeps on running as long as
	 * "running" is set to true.
	 */
	@Override
	public void run() {
		// Set thread priority to maximum (recording may misbehave otherwise)
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		PlaybackThread.enterCallMode(AudioManager.MODE_IN_CALL);

		// Initialize receive buffer
		int minBufSize = AudioRecord.getMinBufferSize(codec.getSampleRate(),
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// A minimum buffer of 4096 bytes or less is raised to 6144.
		if(minBufSize<=4096)
			minBufSize = 6144;
		// VOICE_COMMUNICATION is used only from API 11.
		final int audioSource = Build.VERSION.SDK_INT <Build.VERSION_CODES.HONEYCOMB ?
			MediaRecorder.AudioSource.MIC
			: MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        
		frameSize = 80;
		
		// 80 / 8 = 10 bytes for each encoded frame.
		byte[] byteBuffer = new byte[frameSize/8];
		byte[] fileData = new byte[10000000];
		short[] echoCancelledSpeeches = new short[frameSize];
		short[] micSamples = new short[frameSize];
		InputStream is = null;
		try{
		    Context mContext = CksTabService.getAppContext();
		    is = mContext != null ? mContext.getAssets().open("alerting") : null;
		}catch(IOException e){
		}
		codec.init();
		packetCount = 0;
		boolean ignoreSilence = PreferenceUtils.getBooleanPref(CksTabService.getAppContext()
							, DialerPreferences.ignoreSilence, false);
		// When set, bytes from the copied voice file are sent instead of the encoded microphone
		// frame.
		final boolean sendVoiceFile = DialerPreferences.loopBackEnabled;
		DialerPreferences.isEchoCancellationEnabled(CksTabService.getAppContext());
		
		// Initialize and start audio recording
		AudioRecord audioRecord = null;
		// open and read up the file
		int filereadSize = 0, filecounter = 0;
		if (sendVoiceFile){
			try{
				String voicePath = Environment.getExternalStorageDirectory() + "/saved_voice";
				copyAssetTo(voicePath);
				File inFile = new File(voicePath);
				FileInputStream fileIn = new FileInputStream(inFile);
				filereadSize = fileIn.read(fileData);
				fileIn.close();
			}catch(IOException e) {
				e.printStackTrace();
			}
		}
		while (running) {
			
			// The recorder is created lazily. On any failure it stays null and creation is retried
			// on the next pass.
			if(audioRecord==null || reinitRequested) {
				try {
					if (reinitRequested) {
						stopRecord(audioRecord);
						audioRecord = null;
						reinitRequested = false;

						Context mContext = CksTabService.getAppContext();
						if (mContext!=null){
							AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
							if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
								am.setMode(AudioManager.MODE_IN_COMMUNICATION);
							else
								am.setMode(AudioManager.MODE_IN_CALL);
							am.setStreamSolo(AudioManager.STREAM_RING, true);
						}
					}
					audioRecord = new AudioRecord(audioSource, codec.getSampleRate(),
		    				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
		    				minBufSize );
					
			    	if (audioRecord != null && audioRecord.getState()!=AudioRecord.STATE_INITIALIZED){
	    				stopRecord(audioRecord);
	    				audioRecord = null;
	    			}
		    		if (audioRecord != null) {
						effects.attachToRecord(audioRecord);
						// Waits one second after attaching effects before recording starts.
						sleep(1000);
						audioRecord.startRecording();
						if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
							stopRecord(audioRecord);
							audioRecord = null;
						}
			    	}
		    	} catch(Exception e){
		    		Log.e("", e.toString());
					stopRecord(audioRecord);
					audioRecord = null;
                }
			}
			if(audioRecord==null)
				continue;
			int sampleSize = audioRecord.read(micSamples, 0, frameSize);
		
            if (DialerPreferences.echoCancellationEnabled){
                // Adds 10 ms to the playback estimate. For example, an echoDelay of 22 gives 32.
                long delay = CallAudio.echoDelay+10;
                try{
                	CallAudio.mobileAec.echoCancellation(micSamples,null, echoCancelledSpeeches, (short)frameSize 
                			,
                			(short)delay);
                }catch(Exception e){
                	// If the AEC fails, the raw microphone samples are used for this frame.
                	echoCancelledSpeeches = micSamples;
                }
			}else
					echoCancelledSpeeches = micSamples;

            // Records the frame before the bad-value check, the silence check and the mic gain.
            CallRecorder.getInstance().recordFrame(CksTabService.getAppContext(),echoCancelledSpeeches);
            
            if(sampleSize == AudioRecord.ERROR_BAD_VALUE){
                continue;
            }
			boolean noVoiceData = false;
	            // A frame counts as silent when every sample is between -999 and 999. The check
	            // applies only while ringing or established, with ignoreSilence on and
	            // lastQueuedIndex not -1.
	            if( (DialerController.connectionState == DialerState.ECallEstablished // silence suppression
		            	|| DialerController.connectionState == DialerState.ERinging ) && 	ignoreSilence
		            	&& DialerPreferences.lastQueuedIndex!=-1 )
	            {
	            	noVoiceData = true;
					for(int i = 0; i < frameSize; i++) {
						if( echoCancelledSpeeches[i]>=1000 || echoCancelledSpeeches[i] <= -1000) {	
							noVoiceData = false;
									break;
						}
					}
				if(noVoiceData) Log.e("record","silence");
				else Log.e("record", "voice data");
			}
				// This also zeroes echoCancelledSpeeches.
				final byte[] frameBytes = shortsToBytes(echoCancelledSpeeches);
				final float micGain = DialerController.micGainLinear;
			// apply the microphone gain with clipping
			for (int j=0; j < frameBytes.length; j+=2){
				short sample = (short)((frameBytes[j + 1]<<8) 
						+ (frameBytes[j]&0xFF));
				float scaled= sample * micGain;
				if(scaled >= Short.MAX_VALUE){
					frameBytes[j] = (byte)(0xFF);
					frameBytes[j + 1] = (byte)((Short.MAX_VALUE ) >>8 );
				}else if(scaled <= Short.MIN_VALUE){
					frameBytes[j] = 0; 
					frameBytes[j + 1] = (byte) ((Short.MIN_VALUE  )>>8);
				} else
					{
					int v = (int) (scaled + 0.5f);
					frameBytes[j] = (byte) (v & 0xFF);
					frameBytes[j+ 1] = (byte) ((v >> 8) & 0xFF);
					}
				}

			short dataSh[] = new short[frameBytes.length/2];
			ByteBuffer.wrap(frameBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(dataSh);
				
			codec.encode(dataSh, 0, byteBuffer, sampleSize);

			 if( (DialerController.callReceiving &&
					 is!=null) ){
				// replace the encoded frame with data from the alerting asset
				try {
					// Rewinds the alerting stream when less than one frame remains.
					if(is.available()< byteBuffer.length)
					 is.reset();
					is.read(byteBuffer,0 , byteBuffer.length);
				} catch (Exception e) {
				}
			}
			if(sendVoiceFile){
				for(int i = 0; i < byteBuffer.length;i++){
					// Sends successive 10-byte slices of the file and wraps to 0 when the next
					// slice would pass the bytes read.
					byteBuffer[i]= fileData[i+filecounter];
				}
				filecounter+= byteBuffer.length;
				if(filecounter + byteBuffer.length > filereadSize) {
					filecounter = 0;
				}
				nativeLib.SendRtp(byteBuffer);
			}
			else if(noVoiceData){
				// Silent frames go through SilentPacket instead of SendRtp.
				nativeLib.SilentPacket(byteBuffer);
			}
	            else {
                    nativeLib.SendRtp(byteBuffer);
            }
		}
		
		// Restores normal audio mode and turns the speaker off once the call ends.
		stopRecord(audioRecord);
		codec.close();
		try{
			if(is!=null) is.close();
		}catch(IOException e){
		}
		Context mContext = CksTabService.getAppContext();
		if (mContext!=null){
			AudioManager am =
					(AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			 am.setSpeakerphoneOn(false);
			 am.setMode(AudioManager.MODE_NORMAL);
		}
		
		Log.d(logTag, "call ended");
	}
 }	// end of class

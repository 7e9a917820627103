package com.ci.connectdialer.core.audio;

/**
 * Interface to audio playback and record.
 * 
 */
public interface AudioControl {
	/**
	 * After stop(), setDirection starts nothing and both queries return false.
	 */
	public boolean stop();
	
	public boolean setDirection(int direction);
	
	public boolean isRecording();

	public boolean isPlaying();
}

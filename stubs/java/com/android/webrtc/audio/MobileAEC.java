package com.android.webrtc.audio;

/**
 * Stand-in for the WebRTC mobile echo canceller (MobileAEC, not served). Plain: the echo path is a
 * device's, so nothing is cancelled; echoCancellation hands the near-end samples on unchanged.
 */
public class MobileAEC {

	/** Sampling rates the canceller takes. */
	public enum SamplingFrequency {
		FS_8000Hz
	}

	public MobileAEC(SamplingFrequency frequency) {
	}

	public void prepare() {
	}

	/** Takes the far-end (played) samples, the echo reference; not used here. */
	public void farendBuffer(short[] farend, int numOfSamples) {
	}

	/** Copies numOfSamples near-end samples to out; nearendClean and delay are not used. */
	public void echoCancellation(short[] nearendNoisy, short[] nearendClean, short[] out,
			short numOfSamples, short delay) {
		System.arraycopy(nearendNoisy, 0, out, 0, numOfSamples);
	}
}

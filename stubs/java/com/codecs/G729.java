package com.codecs;

/**
 * Stand-in for the G.729 codec of the audio codec library com.codecs (not served): JNI over
 * Debian's libbcg729 (native library "codecs", stubs/native/codecs). 8 kHz; 80 samples make one
 * 10-byte frame and back. The record and playback threads share one instance, so the natives are
 * synchronized.
 */
public class G729 implements Codec {

	static {
		System.loadLibrary("codecs");
	}

	/** Native coder states, 0 while closed. */
	private long encoder;
	private long decoder;

	@Override
	public synchronized native void init();

	@Override
	public synchronized native void close();

	@Override
	public int getSampleRate() {
		return 8000;
	}

	/** Encodes the whole 80-sample frames among the size samples. */
	@Override
	public synchronized native int encode(short[] in, int offset, byte[] out, int size);

	/** Decodes the whole 10-byte frames among the size bytes. */
	@Override
	public synchronized native int decode(byte[] in, short[] out, int size);
}

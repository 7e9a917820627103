package com.codecs;

/**
 * Stand-in for the codec interface of the audio codec library com.codecs (not served): the
 * members CallAudio, RecordThread and PlaybackThread call. 16-bit mono samples in, coded bytes
 * out, and back.
 */
public interface Codec {

	/** Opens the coder; calling it again while open keeps the open one. */
	void init();

	/** Frees the coder; init opens it again. */
	void close();

	int getSampleRate();

	/**
	 * Encodes size samples of in, starting at offset, into out.
	 * @return the number of bytes written
	 */
	int encode(short[] in, int offset, byte[] out, int size);

	/**
	 * Decodes size bytes of in into out.
	 * @return the number of samples written
	 */
	int decode(byte[] in, short[] out, int size);
}

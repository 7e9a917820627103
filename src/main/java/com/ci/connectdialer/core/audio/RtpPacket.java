package com.ci.connectdialer.core.audio;

/**
 * A received RTP packet.
 * 
 */
public class RtpPacket {

	/** The packet data. */
	private byte[] data;

	/** The packet length. */
	private int length;

	/**
	 * Constructor for RTP packet
	 * 
	 * @param data Packet data.
	 */
	public RtpPacket(byte[] data) {
		// The array is stored without copying. A null array throws on the next line.
		this.data = data;
		// length always equals data.length.
		length = data.length;
	}

	/**
	 * Get the packet data
	 * 
	 * @return The data.
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Get the length of the data.
	 * 
	 * @return The data length.
	 */
	public int getLength() {
		return length;
	}
}

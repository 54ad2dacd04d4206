// Replacement of the outside packet library's class of the same name, which no registry serves.
package com.rossvideo.tbusprotocols.nk2;

import com.rossvideo.tbusprotocols.TBus2Packet;

/**
 * An NK packet: a function code and its data bytes.
 */
public class NKPacket extends TBus2Packet {

	private int function;
	private byte[] data;

	/**
	 * @param function the function code
	 * @param data the data bytes
	 */
	public NKPacket(int function, byte[] data) {
		this.function = function;
		this.data = data;
	}

	/**
	 * @return the function code, 0..255
	 */
	public int getFunction() {
		return function;
	}

	/**
	 * @param function the new function code
	 */
	public void setFunction(byte function) {
		this.function = function & 0xFF;
	}

	/**
	 * @return the data bytes
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * @return the number of data bytes
	 */
	public int getLength() {
		return data.length;
	}
}

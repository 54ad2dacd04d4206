// Replacement of the outside packet library's class of the same name, which no registry serves.
package com.rossvideo.tbusprotocols.nk2;

import java.nio.ByteBuffer;

/**
 * Builds NK requests, values big-endian and level masks as 4 bytes.
 */
public class NK2PacketFactory {

	/**
	 * @return switch request 0x04: output (2), input (2), mask (4), flags (1)
	 */
	public static NKPacket createSwitchReq(int output, int input, long levelMask, byte flags) {
		ByteBuffer b = ByteBuffer.allocate(9).putShort((short)output).putShort((short)input)
				.putInt((int)levelMask).put(flags);
		return new NKPacket(0x04, b.array());
	}

	/**
	 * @return status request 0x02: first output (2), last output (2), mask (4)
	 */
	public static NKPacket createMultiStatusReq(int firstOut, int lastOut, long levelMask) {
		ByteBuffer b = ByteBuffer.allocate(8).putShort((short)firstOut).putShort((short)lastOut)
				.putInt((int)levelMask);
		return new NKPacket(0x02, b.array());
	}

	/**
	 * @return protect request 0x08: output (2), mask (4), flags (1)
	 */
	public static NKPacket createProtectReq(int output, long levelMask, byte flags) {
		ByteBuffer b = ByteBuffer.allocate(7).putShort((short)output).putInt((int)levelMask)
				.put(flags);
		return new NKPacket(0x08, b.array());
	}
}

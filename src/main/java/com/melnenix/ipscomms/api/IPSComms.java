package com.melnenix.ipscomms.api;

import com.rossvideo.tbusprotocols.TBus2Packet;
import com.rossvideo.tbusprotocols.TBusPacketQueue;

/**
 * A connection to an IPS.
 */
public interface IPSComms {

	/**
	 * @return the queue that the NK packets from the matrix arrive on
	 */
	TBusPacketQueue getNKQueue();

	/**
	 * @param packet the packet to send to the matrix
	 */
	void sendPacket(TBus2Packet packet);
}

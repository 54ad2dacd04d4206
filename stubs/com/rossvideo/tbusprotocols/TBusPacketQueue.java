// Replacement of the outside packet library's class of the same name, which no registry serves.
package com.rossvideo.tbusprotocols;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Thread-safe first-in first-out queue of packets.
 */
public class TBusPacketQueue {

	private ConcurrentLinkedQueue<TBus2Packet> packets = new ConcurrentLinkedQueue<>();

	/**
	 * @return the number of packets waiting
	 */
	public int available() {
		return packets.size();
	}

	/**
	 * @return the oldest packet, taken off the queue, or null if none is waiting
	 */
	public TBus2Packet get() {
		return packets.poll();
	}

	/**
	 * @param packet the packet to add at the end
	 */
	public void put(TBus2Packet packet) {
		packets.add(packet);
	}
}

/*
 * Holds one change with no setters: the output, what caused it (a protector address, or 0xFE when
 * the route changed) and a level bitmask. The mask is a long, so a change on level 31 stays
 * positive.
 */
package com.melnenix.nksystem.api;

/**
 * A change of status on one output.
 */
public class NKStatusChangeEvent {

	private int output;
	private int addr;
	private long level;

	/**
	 * @param output the output that changed
	 * @param addr the protector address, or 0xFE for a route change
	 * @param level mask of the levels that changed
	 */
	public NKStatusChangeEvent(int output, int addr, long level) {
		this.output = output;
		this.addr = addr;
		this.level = level;
	}

	/**
	 * @return the output that changed
	 */
	public int getOutput() {
		return output;
	}

	/**
	 * @return the protector address, or 0xFE for a route change
	 */
	public int getAddr() {
		return addr;
	}

	/**
	 * @return mask of the levels that changed
	 */
	public long getLevel() {
		return level;
	}
}

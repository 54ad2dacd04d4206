package com.melnenix.nksystem.api;

import com.rossvideo.tbusprotocols.nk2.NKPacket;

/**
 * Route and protect status of a matrix's outputs, per level, with the requests that change it.
 */
public interface NKSystemStatus {

	/**
	 * Update the status from a packet received from the matrix.
	 *
	 * @param packet the NK packet
	 */
	void handlePacket(NKPacket packet);

	/**
	 * Forget all route and protect status.
	 */
	void clearStatusCache();

	/**
	 * Set the protector of an output on the levels of a mask.
	 *
	 * @param output the output
	 * @param level mask of levels
	 * @param protect the protector address, 0xFF for none
	 */
	void setProtectStatus(int output, long level, int protect);

	/**
	 * Set the input and protector of an output on the levels of a mask.
	 *
	 * @param output the output
	 * @param input the input
	 * @param level mask of levels
	 * @param protect the protector address, 0xFF for none
	 */
	void setStatus(int output, int input, long level, int protect);

	/**
	 * Send a protect request.
	 *
	 * @param output the output
	 * @param levelMask mask of levels
	 * @param flags the request's flags
	 */
	void protectRequest(int output, long levelMask, byte flags);

	/**
	 * Ask for the routes of every output.
	 *
	 * @param levelMask mask of levels
	 */
	void multiStatusRequest(long levelMask);

	/**
	 * Ask the matrix to switch an output to an input.
	 *
	 * @param output the output
	 * @param input the input
	 * @param levelMask mask of levels
	 * @param flags the request's flags
	 */
	void switchRequest(int output, int input, long levelMask, byte flags);

	/**
	 * @param output the output
	 * @param levelNum the level
	 * @return the input, -1 if unknown, 0xFFFF if out of range
	 */
	int getStatus(int output, int levelNum);

	/**
	 * @param output the output
	 * @param levelNum the level
	 * @return the protector address, 0xFF if not protected
	 */
	int getProtectStatus(int output, int levelNum);

	/**
	 * @param output the output
	 * @param levelMask mask of levels
	 * @return whether this controller protects the output on any of the levels
	 */
	boolean isProtectedByMe(int output, long levelMask);

	/**
	 * @param l the listener to tell of each change
	 */
	void addStatusChangeListener(NKStatusChangeListener l);

	/**
	 * @param l the listener to tell no more
	 */
	void removeStatusChangeListener(NKStatusChangeListener l);

	/**
	 * @return the output a panel controls
	 */
	int getCurrentOutput();

	/**
	 * @param currentOutput the output a panel controls
	 */
	void setCurrentOutput(int currentOutput);

	/**
	 * @return the level a panel controls
	 */
	long getCurrentLevel();

	/**
	 * @param currentLevel the level a panel controls
	 */
	void setCurrentLevel(long currentLevel);
}

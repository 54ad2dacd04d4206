// Replacement of the outside packet library's class of the same name, which no registry serves.
package com.rossvideo.tbusprotocols;

/**
 * Debug messages, written to standard error.
 */
public class DebugLog {

	/**
	 * @param msg the message to write
	 */
	public static void addMessage(String msg) {
		System.err.println(msg);
	}
}

/*
 * Pairs a config with the status made for it. Both are set once in the constructor and only read
 * afterwards, so every caller handed this NKSystem shares one status.
 */
package com.melnenix.nksystem.api;

/**
 * A matrix reached through one IPS: the config it was made for and the status it keeps.
 */
public class NKSystem {

	private NKSystemConfig config;
	private NKSystemStatus status;

	/**
	 * @param config the config this system was made for
	 * @param status the status kept for it
	 */
	public NKSystem(NKSystemConfig config, NKSystemStatus status) {
		this.config = config;
		this.status = status;
	}

	/**
	 * @return the config this system was made for
	 */
	public NKSystemConfig getConfig() {
		return config;
	}

	/**
	 * @return the route and protect status of the matrix
	 */
	public NKSystemStatus getStatus() {
		return status;
	}
}

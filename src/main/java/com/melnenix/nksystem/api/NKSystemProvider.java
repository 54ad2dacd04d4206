package com.melnenix.nksystem.api;

/**
 * Hands out the NKSystem for a config.
 */
public interface NKSystemProvider {

	/**
	 * @param config where the matrix is and how to follow it
	 * @return the NKSystem for this config, the same one for an equal config
	 */
	NKSystem getNKSystem(NKSystemConfig config);
}

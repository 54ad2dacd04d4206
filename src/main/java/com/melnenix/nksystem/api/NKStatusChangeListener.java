package com.melnenix.nksystem.api;

/**
 * Told of each change of route or protect status.
 */
public interface NKStatusChangeListener {

	/**
	 * @param ev the output, protector address and levels that changed
	 */
	void nkStatusChanged(NKStatusChangeEvent ev);
}

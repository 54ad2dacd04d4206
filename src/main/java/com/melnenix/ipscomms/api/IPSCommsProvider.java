package com.melnenix.ipscomms.api;

/**
 * Opens connections to an IPS.
 */
public interface IPSCommsProvider {

	/**
	 * @param addr address of the IPS
	 * @param port port of the IPS
	 * @return a new connection
	 */
	IPSComms connect(String addr, int port);
}

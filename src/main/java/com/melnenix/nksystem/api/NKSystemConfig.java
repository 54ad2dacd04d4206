/*
 * Value object that a provider can key systems by. equals and hashCode cover the same four fields,
 * so equal configs hash alike, as a hash-map lookup needs.
 */
package com.melnenix.nksystem.api;

import java.util.Objects;

/**
 * Where the matrix's IPS is, which controller address this system uses and whether it follows
 * virtual or physical routes. Two configs are equal when all four values are.
 */
public class NKSystemConfig {

	private String ipsAddr;
	private int ipsPort;
	private int addr;
	private boolean virtual;

	/**
	 * @param ipsAddr address of the IPS
	 * @param ipsPort port of the IPS
	 * @param addr this controller's address
	 * @param virtual true to follow virtual routes, false for physical ones
	 */
	public NKSystemConfig(String ipsAddr, int ipsPort, int addr, boolean virtual) {
		this.ipsAddr = ipsAddr;
		this.ipsPort = ipsPort;
		this.addr = addr;
		this.virtual = virtual;
	}

	/**
	 * @return address of the IPS
	 */
	public String getIpsAddr() {
		return ipsAddr;
	}

	/**
	 * @return port of the IPS
	 */
	public int getIpsPort() {
		return ipsPort;
	}

	/**
	 * @return this controller's address
	 */
	public int getAddr() {
		return addr;
	}

	/**
	 * @return true if virtual routes are followed
	 */
	public boolean isVirtual() {
		return virtual;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so equals(null) returns false and never throws.
		if (!(o instanceof NKSystemConfig))
			return false;
		NKSystemConfig c = (NKSystemConfig)o;
		// Objects.equals lets a null ipsAddr match only another null. The other three fields
		// compare by value, so configs differing only in virtual are not equal.
		return Objects.equals(ipsAddr, c.ipsAddr) && ipsPort == c.ipsPort && addr == c.addr
				&& virtual == c.virtual;
	}

	@Override
	public int hashCode() {
		return Objects.hash(ipsAddr, ipsPort, addr, virtual);
	}
}

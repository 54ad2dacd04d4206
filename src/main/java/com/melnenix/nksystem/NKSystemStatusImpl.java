package com.melnenix.nksystem;

import com.melnenix.ipscomms.api.IPSComms;
import com.melnenix.nksystem.api.NKStatusChangeEvent;
import com.melnenix.nksystem.api.NKStatusChangeListener;
import com.melnenix.nksystem.api.NKSystemConfig;
import com.melnenix.nksystem.api.NKSystemStatus;
import com.rossvideo.tbusprotocols.DebugLog;
import com.rossvideo.tbusprotocols.TBus2Packet;
import com.rossvideo.tbusprotocols.TBusPacketQueue;
import com.rossvideo.tbusprotocols.nk2.NK2PacketFactory;
import com.rossvideo.tbusprotocols.nk2.NKPacket;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Caches route and protect state per output and level. Incoming NK packets update it on a
 * background thread, and listeners are told of changes.
 */
public class NKSystemStatusImpl implements NKSystemStatus {
	
	private IPSComms ips;
	
	// Matrix configuration info
	private NKSystemConfig config;
	
	// State info
	private int currentOutput = 0;
	private long currentLevel = 255;
	private int[][] matrixStatus;
	private int[][] protectStatus;
	private String ipsSerialNum;
	public static final String INVALID_INPUT_STR = "Invalid";

	
	// Listeners for notification of status change; copied on write, as other threads add and remove them
	private CopyOnWriteArrayList<NKStatusChangeListener> statusChangeListeners = new CopyOnWriteArrayList<NKStatusChangeListener>();
	private ArrayList<Integer> protectedOutputs = new ArrayList<Integer>();
	/**
	 * Static, so every instance schedules its refresh task on one shared timer thread.
	 */
	private static Timer protectRefreshTimer = new Timer();
	
	// Max number of outputs, inputs and levels supported
	public static final int MAX_NUM_OUTS = 2000;
	public static final int MAX_NUM_INS = 2000;
	public static final int MAX_NUM_LEVELS = 32;
	public static final int PROTECT_REFRESH_DELAY = 60000; // Refresh protect status each 60 secs
	
	public NKSystemStatusImpl(IPSComms ips, NKSystemConfig config) {
		this.ips = ips;		
		this.config = config;
		// The cache must exist before the listener thread starts, or handlePacket would index null
		// arrays.
		createCache();
		clearStatusCache();
		
		// Timer for sending refreshes of status for outputs protected by us
		protectRefreshTimer.schedule(protectRefreshTask, PROTECT_REFRESH_DELAY, PROTECT_REFRESH_DELAY);
		
		// Start listener thread to receive incoming NK packets
		Thread t = new ProtocolListenerThread(ips.getNKQueue());
		t.start();
	}
	
	/**
	 * Listener thread runs listening for packets from NIC 
	 * and processes them
	 *
	 */
	private class ProtocolListenerThread extends Thread {
					
		private TBusPacketQueue q;
		
		public ProtocolListenerThread(TBusPacketQueue q) {
			this.q = q;
		}
		
		public void run() {
			// q is never reassigned, so this loop runs for the life of the thread unless q was
			// null from the start.
			while (q != null) {
				
				// Polls every 1 ms. An interrupt is only printed, and polling continues.
				while (q.available() == 0) {
					try {
						sleep(1);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}					
				}

				// Get packet from queue and parse
				TBus2Packet packet = q.get();
				if (packet instanceof NKPacket)
					handlePacket((NKPacket)packet);
			}
		}
	}
		
	/**
	 * Reads a 4-byte big-endian level mask, where bit n is level n. The result is a long so a set
	 * top bit stays positive: bytes 80 00 00 01 give 2147483649.
	 */
	private long getLevel(byte[] data, int pos) {
		long level = (data[pos+3] & 0xFF);
		level += (data[pos+2] & 0xFFL) * 0x100;  
		level += (data[pos+1] & 0xFFL) * 0x10000;
		level += (data[pos] & 0xFFL) * 0x1000000;
		return level;
	}
	
	/**
	 * Reads an unsigned big-endian 16-bit value in the range 0..65535. For example, bytes 01 2C
	 * give 300.
	 */
	private int getIntFromBytes(byte[] data, int pos) {
        int retVal = (data[pos+1] & 0xFF);
        retVal += (data[pos] & 0xFF) * 0x100;
        return retVal;
	}

	/**
	 * Only these four codes count as virtual. Any other code, including the protect codes 0x07 and
	 * 0x09, counts as physical.
	 */
	private boolean isVirtualMsg(int msgType) {
		return ((msgType == 0x1B) || (msgType == 0x13) || (msgType == 0x11) || (msgType == 0x15));
	}

	/**
	 * Handle a packet received from the matrix
	 * 
	 * @param packet
	 */
	public void handlePacket(NKPacket packet) {
		int contrAddr, out, in, prot;

		int destDevAddrInt, srcCntrlAddrInt, firstOut, numLevs, lastOut, pos; 
		byte errorFlags;
		long level;

		DebugLog.addMessage("NKPacket received, function: " + packet.getFunction());		
		byte[] data = packet.getData();
		
		// Don't process virtual messages if configured for physical
		// only (or vice-versa)
		if (isVirtualMsg(packet.getFunction()) != config.isVirtual())
		  return;

		// Because of the filter above, protect packets are only handled when the config is not
		// virtual.
		switch (packet.getFunction()) {
			case 0x01: // Route report
			case 0x11: // Virtual route report
				// A virtual 0x11 packet only passes the filter in virtual mode, where this guard
				// then drops it. As a result, only physical route reports reach setStatus.
				if (!config.isVirtual()) {
					if (data.length < 9)
						break;
					level = getLevel(packet.getData(), 4);
					
					// Ignore invalid routes
					if (level == 0)
						break;
	
					// Destination device address	
					destDevAddrInt = getIntFromBytes(data, 0);
					
					// Source controller address
					srcCntrlAddrInt = getIntFromBytes(data, 2);
					
					// Protect byte
					prot = (data[8] & 0xFF);
							
					setStatus(destDevAddrInt, srcCntrlAddrInt, level, prot);					
				}
				break;

			case 0x13: // Virtual multiroute report
			case 0x03: // Multiroute report (response to status request)
				
				// Layout is first out (2), last out (2), level count (1). Each level then has a
				// 4-byte mask followed by 3 bytes per output. For example, outputs 0..1 on one
				// level take 5+4+2*3 = 15 bytes.
				if (data.length < 5)
					break;
				
				// First dest dev addr				 
				firstOut = getIntFromBytes(data, 0);
				
				// Last dest dev addr
				lastOut = getIntFromBytes(data, 2);
				
				// Num levs.
				numLevs = (data[4] & 0xFF);    

				// For each level
				pos = 5;
				for (int lev = 0; lev < numLevs; lev++) {
					
					// Level mask
					if (pos + 4 > data.length)
						return;
					level = getLevel(data, pos);
					pos += 4;
					
					// For each source controller address
					for (out = firstOut; out <= lastOut; out++) {
						
						// New source controller address
						if (pos + 3 > data.length)
							return;
						in = getIntFromBytes(data, pos);
						pos += 2;
										
						// Protect status
						prot = (packet.getData()[pos++] & 0xFF);
						
						// Entries under a zero mask still use up their bytes but are not stored.
						if (level != 0) {
							setStatus(out, in, level, prot);					 				
						}
					}	
				}
				break;
			case 0x15: // Virtual switch report
			case 0x05: // Switch report
				
				// Layout is controller (1), dest (2), src (2), mask (4), error flags (1). An
				// optional protect byte may follow at offset 10.
				if (data.length < 10)
					break;
				
				contrAddr = (data[0] & 0xFF);				
				
				// Destination device address
				destDevAddrInt = getIntFromBytes(data, 1);				
				
				// Source controller address				
				srcCntrlAddrInt = getIntFromBytes(data, 3);
				
				// Level mask
				level = getLevel(data, 5);
				
				// Error flags
				errorFlags = data[9];
				
				// Protect status
				prot = 255;
				// Without the optional byte, protect stays 255, the same value the cache uses for
				// unprotected.
				if (packet.getLength() > 9 && data.length > 10)
					prot = (data[10] & 0xFF);			
				
				// Reports with any error flag set leave the cache unchanged.
				if (errorFlags == 0)
					setStatus(destDevAddrInt, srcCntrlAddrInt, level, prot);
				break;
				
			case 0x07: // Protect response 					
			case 0x09: // Protect report (response to protect request)
				// Layout is controller (1), dest (2), mask (4). The controller address is stored
				// as the protector.
				if (data.length < 7)
					break;
				contrAddr = (data[0] & 0xFF);
				
				// Destination device address				
				destDevAddrInt = getIntFromBytes(data, 1);
				
				// Level mask				
				level = getLevel(data, 3);
				
				setProtectStatus(destDevAddrInt, level, contrAddr);
				break;			
		}
	}
	
	private TimerTask protectRefreshTask = new TimerTask() {
		
		@Override
		public void run() {
			// Refresh protection status for all outputs protected by us (if any)
			if (protectedOutputs.size() > 0) {
				// Sent only while at least one output is listed as protected by this controller.
				// The request is the same whichever outputs those are.
				protectRequest(65535, 65535, (byte)2);
			}
		}			
	};
	
	/**
	 * Inform any interested parties that the status has been updated
	 * 
	 * @param out
	 * @param addr
	 * @param lev
	 */
	private void fireStatusChange(int out, int addr, long lev) {
		// Listeners run synchronously on the caller's thread, usually the listener thread.
		NKStatusChangeEvent ev = new NKStatusChangeEvent(out, addr, lev);
		for (NKStatusChangeListener l : statusChangeListeners) {
			l.nkStatusChanged(ev);
		}
	}
	
	/**
	 * Create cache for dev addr to src cntrl addr and protect status
	 * 
	 */
	private void createCache() {
		matrixStatus = new int[MAX_NUM_OUTS][MAX_NUM_LEVELS];
		protectStatus = new int[MAX_NUM_OUTS][MAX_NUM_LEVELS];		
		clearStatusCache();
	}
	
	/**
	 * Clear all status/protect info
	 * 
	 */
	public void clearStatusCache() {
		for (int out = 0; out < MAX_NUM_OUTS; out++) {
			for (int lev = 0; lev < MAX_NUM_LEVELS; lev++) {
				// -1 means no route is known, and 0xFF means not protected.
				matrixStatus[out][lev] = -1;
				protectStatus[out][lev] = 0xFF;
			}
		}		
	}
	
	/**
	 * Set protect status for the given output/levels
	 * 
	 * @param output
	 * @param level
	 * @param protect
	 */
	public void setProtectStatus(int output, long level, int protect) {
		int levelNum = 0; 
		// Kept for the event, because the loop below shifts level down to zero.
		long recvdLevel = level;
	
		// Ignore packets with invalid output address
		if (output >= MAX_NUM_OUTS)
			return;
				

		// Only the low 32 mask bits are used. A mask of 0x5 sets levels 0 and 2.
		while (level != 0 && levelNum < MAX_NUM_LEVELS) {				
			if ((level & 1) != 0) {
				protectStatus[output][levelNum] = protect;
			}
			levelNum++;
			level = level >> 1;
		}
		
		// If protected by us, add to list of outputs maintained so refresh
		// timer sends refreshes of protection status to the matrix
		if (protect == config.getAddr()) {
			if (protectedOutputs.indexOf(new Integer(output)) == -1) {
				protectedOutputs.add(new Integer(output));
			}
		} else { // If not protected by us, remove from list
			// A mask of -1 covers all 32 levels, so the output is removed only when no level still
			// carries this controller's address.
			if (!isProtectedByMe(output, -1)) 
				protectedOutputs.remove(new Integer(output));
		}
							
		// Inform any listeners that status has changed
		fireStatusChange(output, protect, recvdLevel);
	}
	
	/**
	 * Set status at given matrix point
	 * 
	 * @param output
	 * @param input
	 * @param level
	 * @param protect
	 */
	public void setStatus(int output, int input, long level, int protect) {
		// Bit n is set for each level whose input or protect changed. The event carries this mask
		// with 0xFE in place of a protector address.
		long changedLevels = 0;

		int levelNum = 0;
		// Ignore packets with invalid output address
		if (output >= MAX_NUM_OUTS)
			return;
		
		while (level != 0 && levelNum < MAX_NUM_LEVELS) {				
			if ((level & 1) != 0) {
				
				// Check if it's changed (inform listeners if so)					
				if (matrixStatus[output][levelNum] != input ||
					protectStatus[output][levelNum] != protect) {
					changedLevels = changedLevels | (1L << levelNum);
				}
				matrixStatus[output][levelNum] = input;
				protectStatus[output][levelNum] = protect;
			}
			levelNum++;
			level = level >> 1;
		}
		
		// Inform any listeners of the levels whose status has changed
		if (changedLevels != 0)
			fireStatusChange(output, 0xFE, changedLevels);
	}
	
    /**
	 * Send protect request
	 * 
	 * @param output
	 * @param levelMask
	 * @param flags
	 */
	public void protectRequest(int output, long levelMask, byte flags) {
		NKPacket packet = NK2PacketFactory.createProtectReq(output, levelMask, flags);
		ips.sendPacket(packet);		
	}

    /**
	 * Send request for multiroute status
	 * 
	 * @param levelMask 
	 */
	public void multiStatusRequest(long levelMask) {
		// Requests outputs 0..1999. In virtual mode the factory's function code is overwritten
		// after the packet is built.
		NKPacket packet = NK2PacketFactory.createMultiStatusReq(0, MAX_NUM_OUTS - 1, levelMask);
		if (config.isVirtual()) {
			packet.setFunction((byte)0x12);
		}
		ips.sendPacket(packet);
	}

    /**
	 * Send request to switch given output/levels to new source cntrl address
	 * 
	 * @param output
	 * @param input
	 * @param levelMask
	 * @param flags
	 * 
	 */
	public void switchRequest(int output, int input, long levelMask, byte flags) {
		NKPacket packet = NK2PacketFactory.createSwitchReq(output, input, levelMask, flags);
		if (config.isVirtual()) {
		    // The same overwrite is applied to the switch request in virtual mode.
		    packet.setFunction((byte)0x14);
		}

		ips.sendPacket(packet);
	}	
	
    /**
     * Return current status for given output/level
     * 
     * @param output
     * @param levelNum
     * @return
     */
	public int getStatus(int output, int levelNum) {
		
		// Out of range returns 0xFFFF, while in range but unknown returns -1. Negative arguments
		// throw.
		if ((output < MAX_NUM_OUTS) && levelNum < MAX_NUM_LEVELS)
			return matrixStatus[output][levelNum];
		else
			return 0xFFFF;
	}
	
    /**
     * Get the protection status for an output/level, returns value of protector address byte 
     * (0xFF if not protected)
     * 
     * @param output
     * @param levelNum
     * @return
     */
	public int getProtectStatus(int output, int levelNum) {
		
		if ((output < MAX_NUM_OUTS) && levelNum < MAX_NUM_LEVELS)
			return protectStatus[output][levelNum];
		else
			return 0xFF;				
	}

    /**
     * Return whether any of the levels of an output, specified by levelMask, 
     * are protected by the local controller
     * 
     * @param output
     * @param levelMask
     * @return
     */
	public boolean isProtectedByMe(int output, long levelMask) {
		int levelNum = 0;
		
		// output is not range-checked here, so callers must pass a value below MAX_NUM_OUTS.
		while (levelMask != 0 && levelNum < MAX_NUM_LEVELS) {				
			if ((levelMask & 1) != 0) {
				if (protectStatus[output][levelNum] == config.getAddr())
					return true;
			}
			levelNum++;
			levelMask = levelMask >> 1;
		}
		return false;
	}

	/**
     * Add a listener to be notified of status change
     * @param l
     */
	public void addStatusChangeListener(NKStatusChangeListener l) {
		// Duplicate listeners are ignored, so each one is notified once per change.
		if (!statusChangeListeners.contains(l))
		    statusChangeListeners.add(l);
	}
	
	public void removeStatusChangeListener(NKStatusChangeListener l) {
		if (statusChangeListeners.contains(l))
		    statusChangeListeners.remove(l);
	}

	/**
	 * Gets the current output being controlled by a GUI panel
	 * (as opposed to being controlled remotely from NIC)
	 * 
	 * @return
	 */
	public int getCurrentOutput() {
		return currentOutput;
	}

	/**
	 * Sets the output currently being controlled in a GUI panel
	 * (set from GUI panel when user selects a button for an
	 * output). 
	 * 
	 * @param currentOutput
	 */
	public void setCurrentOutput(int currentOutput) {
		this.currentOutput = currentOutput;
	}

	public long getCurrentLevel() {
		return currentLevel;
	}

	public void setCurrentLevel(long currentLevel) {
		this.currentLevel = currentLevel;
	}
	
	
}

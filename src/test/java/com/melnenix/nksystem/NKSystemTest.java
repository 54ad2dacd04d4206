package com.melnenix.nksystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melnenix.nksystem.api.NKStatusChangeEvent;
import com.melnenix.nksystem.api.NKStatusChangeListener;
import com.melnenix.nksystem.api.NKSystem;
import com.melnenix.nksystem.api.NKSystemConfig;
import com.melnenix.nksystem.api.NKSystemStatus;
import com.rossvideo.tbusprotocols.nk2.NKPacket;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import standin.StandInIPS;
import standin.StandInIPSProvider;

/**
 * Goes through the library as a caller joins it, with the IPS stand-in in place of the device.
 * This controller's address is 1.
 */
public class NKSystemTest {

	private StandInIPSProvider ipsProvider = new StandInIPSProvider();
	/**
	 * Filled by whichever thread handles reports and read by the test thread, hence a thread-safe
	 * list; it is shared by every system a test opens.
	 */
	private List<NKStatusChangeEvent> events = new CopyOnWriteArrayList<>();
	/**
	 * A single listener instance, so a test can add the very same object twice.
	 */
	private NKStatusChangeListener recorder = events::add;
	private StandInIPS ips;
	/**
	 * Mode of the latest open, so settle picks the marker function that this system reads.
	 */
	private boolean virtual;
	/**
	 * Raised for every marker, so each marker reports a new input on output 0x07CF.
	 */
	private int sentinel;

	private NKSystemStatus open(boolean virtual) {
		this.virtual = virtual;
		NKSystemStatus status = new NKSystemProviderImpl(ipsProvider)
				.getNKSystem(new NKSystemConfig("localhost", 5000, 1, virtual)).getStatus();
		// The connection just made for this config is the last in the list.
		ips = ipsProvider.connections.get(ipsProvider.connections.size() - 1);
		status.addStatusChangeListener(recorder);
		return status;
	}

	private static byte[] bytes(int... values) {
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			data[i] = (byte)values[i];
		return data;
	}

	private void report(int function, int... data) {
		ips.getNKQueue().put(new NKPacket(function, bytes(data)));
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every millisecond and fails with "timed out" after 2 s, since reports are not
		// handled on the test thread.
		long end = System.currentTimeMillis() + 2000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(1);
		}
	}

	/** Waits until all that was reported before is handled, and drops the marker's event. */
	private void settle() throws InterruptedException {
		int before = events.size();
		// Switch report from controller 1: output 0x07CF, input ++sentinel, level mask 1, no error
		// flag. It uses 0x15 in virtual mode because a system ignores the other mode's reports.
		report(virtual ? 0x15 : 0x05, 1, 0x07, 0xCF, 0, ++sentinel, 0, 0, 0, 1, 0);
		// The marker's event means every report queued before it has been handled.
		await(() -> events.size() > before);
		// Drops the marker's own event, so a test sees only the events caused by its own reports.
		events.remove(events.size() - 1);
	}

	private NKPacket lastSent() {
		return (NKPacket)ips.sent.get(ips.sent.size() - 1);
	}

	private void assertSent(int function, int... data) {
		assertEquals(function, lastSent().getFunction());
		assertArrayEquals(bytes(data), lastSent().getData());
	}

	private void refresh(NKSystemStatus status) throws Exception {
		// Runs the private protect refresh task by hand on the test thread instead of waiting for
		// its timer. The name must match the field in NKSystemStatusImpl.
		java.lang.reflect.Field f = NKSystemStatusImpl.class.getDeclaredField("protectRefreshTask");
		f.setAccessible(true);
		((TimerTask)f.get(status)).run();
	}

	@Test
	public void equalConfigSharesSystemOtherConfigConnectsAgain() {
		NKSystemProviderImpl provider = new NKSystemProviderImpl(ipsProvider);
		NKSystem system = provider.getNKSystem(new NKSystemConfig("localhost", 5000, 1, false));
		// An equal config returns the same system and opens no second connection.
		assertSame(system, provider.getNKSystem(new NKSystemConfig("localhost", 5000, 1, false)));
		assertEquals(1, ipsProvider.connections.size());
		assertNotSame(system, provider.getNKSystem(new NKSystemConfig("localhost", 5000, 2, false)));
		provider.getNKSystem(new NKSystemConfig("localhost", 5000, 1, true));
		// Controller addresses 1 and 2 and the virtual config each connected once.
		assertEquals(3, ipsProvider.connections.size());
	}

	@Test
	public void routeReportsUpdateStatus() throws Exception {
		NKSystemStatus status = open(false);
		// Route report 0x01: output 3, input 7, level mask 1, protect 0xFF.
		report(0x01, 0, 3, 0, 7, 0, 0, 0, 1, 0xFF);
		// Multiroute 0x03: outputs 4 to 4, one group with mask 2 (level 1), then input 8 and
		// protect 0xFF.
		report(0x03, 0, 4, 0, 4, 1, 0, 0, 0, 2, 0, 8, 0xFF);
		// Switch report 0x05: controller 1, output 5, input 9, mask 4 (level 2), no error.
		report(0x05, 1, 0, 5, 0, 9, 0, 0, 0, 4, 0);
		// Waiting on the last report is enough, because the other two were queued first.
		await(() -> status.getStatus(5, 2) == 9);
		assertEquals(7, status.getStatus(3, 0));
		assertEquals(8, status.getStatus(4, 1));
	}

	@Test
	public void protectReportsUpdateProtectStatus() throws Exception {
		NKSystemStatus status = open(false);
		// Protect report layout is protector, output (2 bytes), mask (4 bytes). 0x07 sets
		// protector 1 on output 3, level 0, and the 0x09 below sets protector 2 on output 4.
		report(0x07, 1, 0, 3, 0, 0, 0, 1);
		report(0x09, 2, 0, 4, 0, 0, 0, 1);
		await(() -> status.getProtectStatus(4, 0) == 2);
		assertEquals(1, status.getProtectStatus(3, 0));
		// This controller's address is 1, so only output 3 counts as protected by me.
		assertTrue(status.isProtectedByMe(3, 1));
		assertFalse(status.isProtectedByMe(4, 1));
	}

	@Test
	public void listenersAreToldOfRouteAndProtectChanges() throws Exception {
		open(false);
		report(0x01, 0, 3, 0, 7, 0, 0, 0, 5, 0xFF);
		report(0x09, 2, 0, 3, 0, 0, 0, 4);
		await(() -> events.size() == 2);
		assertEquals(3, events.get(0).getOutput());
		// A route change comes with address 0xFE and the report's mask 5, which is levels 0 and 2.
		assertEquals(0xFE, events.get(0).getAddr());
		assertEquals(5, events.get(0).getLevel());
		// A protect change carries the protector address instead.
		assertEquals(2, events.get(1).getAddr());
		assertEquals(4, events.get(1).getLevel());
	}

	@Test
	public void changeOnLevel31GivesPositiveMask() throws Exception {
		open(false);
		// Mask bytes 0x80,0,0,0 set only level 31; read as a signed int they would be negative.
		report(0x05, 1, 0, 3, 0, 7, 0x80, 0, 0, 0, 0);
		await(() -> events.size() == 1);
		// Expects the mask as unsigned 32 bits, not sign-extended to 0xFFFFFFFF80000000L.
		assertEquals(0x80000000L, events.get(0).getLevel());
	}

	@Test
	public void switchRequestIsSentVirtualAsFunction0x14() {
		open(false).switchRequest(3, 7, 5, (byte)1);
		// Bytes: output 3 (2), input 7 (2), mask 5 (4), flags 1.
		assertSent(0x04, 0, 3, 0, 7, 0, 0, 0, 5, 1);
		// The virtual config opens a new connection, so lastSent reads that connection's packets.
		open(true).switchRequest(3, 7, 5, (byte)1);
		assertEquals(0x14, lastSent().getFunction());
	}

	@Test
	public void multiStatusRequestAsksForEveryOutputVirtualAsFunction0x12() {
		open(false).multiStatusRequest(3);
		// First output 0, last output 0x07CF, mask 3.
		assertSent(0x02, 0, 0, 0x07, 0xCF, 0, 0, 0, 3);
		open(true).multiStatusRequest(3);
		assertEquals(0x12, lastSent().getFunction());
	}

	@Test
	public void protectRequestIsSent() {
		open(false).protectRequest(3, 5, (byte)1);
		// Output 3 (2), mask 5 (4), flags 1: the switch request's layout without the input.
		assertSent(0x08, 0, 3, 0, 0, 0, 5, 1);
	}

	@Test
	public void refreshIsSentOnlyWhileProtectedByMe() throws Exception {
		NKSystemStatus status = open(false);
		refresh(status);
		// Nothing is protected by address 1 yet, so the refresh sends nothing.
		assertTrue(ips.sent.isEmpty());
		report(0x09, 1, 0, 3, 0, 0, 0, 1);
		await(() -> status.isProtectedByMe(3, 1));
		refresh(status);
		// The refresh is a protect request for output 0xFFFF with mask 0x0000FFFF and flags 2.
		assertSent(0x08, 0xFF, 0xFF, 0, 0, 0xFF, 0xFF, 2);
	}

	@Test
	public void clearStatusCacheForgetsRoutesAndProtects() throws Exception {
		NKSystemStatus status = open(false);
		// The last byte is 1 rather than 0xFF, so the 0xFF read after clearing is not what the
		// report carried.
		report(0x01, 0, 3, 0, 7, 0, 0, 0, 1, 1);
		await(() -> status.getStatus(3, 0) == 7);
		status.clearStatusCache();
		// -1 means unknown, which is distinct from the 0xFFFF returned for out of range.
		assertEquals(-1, status.getStatus(3, 0));
		assertEquals(0xFF, status.getProtectStatus(3, 0));
	}

	@Test
	public void reportsOfTheOtherModeAreIgnored() throws Exception {
		NKSystemStatus physical = open(false);
		// A virtual switch report 0x15 and a virtual multiroute 0x13 reach a physical system.
		report(0x15, 1, 0, 3, 0, 7, 0, 0, 0, 1, 0);
		report(0x13, 0, 3, 0, 3, 1, 0, 0, 0, 1, 0, 7, 0xFF);
		settle();
		assertEquals(-1, physical.getStatus(3, 0));
		// The new open moves ips, so the reports below go to the virtual system's queue.
		NKSystemStatus virtual = open(true);
		report(0x05, 1, 0, 3, 0, 7, 0, 0, 0, 1, 0);
		// In virtual mode, even the 0x09 protect report yields no event.
		report(0x09, 1, 0, 3, 0, 0, 0, 1);
		settle();
		// settle removed only the marker's event, so any other event would still be here.
		assertTrue(events.isEmpty());
		report(0x13, 0, 4, 0, 4, 1, 0, 0, 0, 1, 0, 8, 0xFF);
		report(0x15, 1, 0, 3, 0, 7, 0, 0, 0, 1, 0);
		await(() -> virtual.getStatus(3, 0) == 7);
		assertEquals(8, virtual.getStatus(4, 0));
	}

	@Test
	public void shortZeroMaskAndOutOfRangeReportsChangeNothing() throws Exception {
		NKSystemStatus status = open(false);
		// Route report missing its protect byte.
		report(0x01, 0, 3, 0, 7, 0, 0, 0, 1);
		// Multiroute header with no group count.
		report(0x03, 0, 3, 0, 3);
		// Switch report missing its error flags byte.
		report(0x05, 1, 0, 3, 0, 7, 0, 0, 0, 1);
		// Protect report with a 3-byte mask.
		report(0x09, 1, 0, 3, 0, 0, 0);
		// Zero mask, so no level at all.
		report(0x01, 0, 3, 0, 7, 0, 0, 0, 0, 0xFF);
		// Output 0x07D0, one past the last output that multiStatusRequest asks for.
		report(0x01, 0x07, 0xD0, 0, 7, 0, 0, 0, 1, 0xFF);
		// The same output on a protect report.
		report(0x09, 1, 0x07, 0xD0, 0, 0, 0, 1);
		settle();
		assertTrue(events.isEmpty());
		// Out-of-range reads give 0xFFFF for a route and 0xFF for a protect, not -1.
		assertEquals(0xFFFF, status.getStatus(NKSystemStatusImpl.MAX_NUM_OUTS, 0));
		assertEquals(0xFFFF, status.getStatus(0, NKSystemStatusImpl.MAX_NUM_LEVELS));
		assertEquals(0xFF, status.getProtectStatus(NKSystemStatusImpl.MAX_NUM_OUTS, 0));
	}

	@Test
	public void switchReportErrorFlagAndOptionalProtectByte() throws Exception {
		NKSystemStatus status = open(false);
		// Error flag 1: the switch is not applied and no event follows.
		report(0x05, 1, 0, 3, 0, 7, 0, 0, 0, 1, 1);
		settle();
		assertTrue(events.isEmpty());
		report(0x05, 1, 0, 3, 0, 7, 0, 0, 0, 1, 0);
		// An 11th byte sets the protector, here 2. Without it the protect stays 0xFF, as on output
		// 3.
		report(0x05, 1, 0, 4, 0, 7, 0, 0, 0, 1, 0, 2);
		await(() -> status.getStatus(4, 0) == 7);
		assertEquals(0xFF, status.getProtectStatus(3, 0));
		assertEquals(2, status.getProtectStatus(4, 0));
	}

	@Test
	public void multirouteReportReadsEveryGroupAndKeepsWhatPrecedesATruncation() throws Exception {
		NKSystemStatus status = open(false);
		// Outputs 3..4: levels 0 and 2, then a zero mask, then level 1.
		report(0x03, 0, 3, 0, 4, 3,
				0, 0, 0, 5, 0, 7, 0xFF, 0, 8, 0xFF,
				0, 0, 0, 0, 0, 1, 0xFF, 0, 1, 0xFF,
				0, 0, 0, 2, 0, 9, 0xFF, 0, 10, 0xFF);
		// Truncated in its second entry.
		report(0x03, 0, 5, 0, 6, 1, 0, 0, 0, 1, 0, 11, 0xFF, 0, 12);
		// Waiting on output 5 also covers the first report, which was queued before it.
		await(() -> status.getStatus(5, 0) == 11);
		assertEquals(7, status.getStatus(3, 0));
		// The first group's mask 5 set levels 0 and 2 alike.
		assertEquals(7, status.getStatus(3, 2));
		assertEquals(8, status.getStatus(4, 2));
		assertEquals(9, status.getStatus(3, 1));
		assertEquals(10, status.getStatus(4, 1));
		// No group's mask includes level 3, including the zero-mask group.
		assertEquals(-1, status.getStatus(3, 3));
		// Output 6's entry lacks its protect byte, so it is dropped while output 5's entry is
		// kept.
		assertEquals(-1, status.getStatus(6, 0));
	}

	@Test
	public void outputProtectedByAnotherOnEveryLevelIsDroppedFromRefresh() throws Exception {
		NKSystemStatus status = open(false);
		// Protector 1 on output 3, levels 0 and 1; the next report puts protector 2 on every level
		// of a full mask.
		report(0x09, 1, 0, 3, 0, 0, 0, 3);
		report(0x09, 2, 0, 3, 0xFF, 0xFF, 0xFF, 0xFF);
		await(() -> status.getProtectStatus(3, 1) == 2);
		refresh(status);
		// No level of any output is left to address 1, so the refresh sends nothing.
		assertTrue(ips.sent.isEmpty());
	}

	@Test
	public void listenerAddedTwiceIsToldOnceRemovedIsNotTold() throws Exception {
		NKSystemStatus status = open(false);
		// recorder was already added by open.
		status.addStatusChangeListener(recorder);
		report(0x01, 0, 3, 0, 7, 0, 0, 0, 1, 0xFF);
		await(() -> events.size() == 1);
		settle();
		// Still one event: neither the route report nor the marker reached recorder twice.
		assertEquals(1, events.size());
		List<NKStatusChangeEvent> toldRemoved = new CopyOnWriteArrayList<>();
		NKStatusChangeListener removed = toldRemoved::add;
		status.addStatusChangeListener(removed);
		// Removed before any report arrives, so it must hear nothing.
		status.removeStatusChangeListener(removed);
		settle();
		assertTrue(toldRemoved.isEmpty());
	}
}

import com.melnenix.nksystem.NKSystemProviderImpl;
import com.melnenix.nksystem.NKSystemStatusImpl;
import com.melnenix.nksystem.api.NKSystemConfig;
import com.melnenix.nksystem.api.NKSystemStatus;
import com.rossvideo.tbusprotocols.nk2.NKPacket;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInIPS;
import standin.StandInIPSProvider;

/**
 * A caller's use of the library through the IPS stand-in: switch an output, feed back the
 * matrix's switch report and show the new status.
 */
public class NKSystemExample {

	public static void main(String[] args) throws InterruptedException {
		int output, input;
		long levelMask;
		// A missing argument throws ArrayIndexOutOfBoundsException and a bad number throws
		// NumberFormatException. Both are RuntimeExceptions, so either one prints the usage line
		// and exits with status 1.
		try {
			output = Integer.parseInt(args[0]);
			input = Integer.parseInt(args[1]);
			levelMask = Long.parseLong(args[2]);
		} catch (RuntimeException e) {
			System.out.println("usage: NKSystemExample <output> <input> <levelMask>");
			System.exit(1);
			// Never reached after System.exit, but it lets the compiler treat output, input and
			// levelMask as assigned below.
			return;
		}

		StandInIPSProvider ipsProvider = new StandInIPSProvider();
		NKSystemStatus status = new NKSystemProviderImpl(ipsProvider)
				.getNKSystem(new NKSystemConfig("localhost", 5000, 1, false)).getStatus();
		// The provider has connected exactly once, so index 0 is the IPS this status uses.
		StandInIPS ips = ipsProvider.connections.get(0);

		// Released by the listener, so main waits until the queued report has been handled.
		CountDownLatch told = new CountDownLatch(1);
		status.addStatusChangeListener(ev -> {
			System.out.println("event: output " + ev.getOutput() + ", addr " + ev.getAddr()
					+ ", level mask " + ev.getLevel());
			told.countDown();
		});

		status.switchRequest(output, input, levelMask, (byte)0);
		// The switch request is the only packet sent so far; the cast is needed because sent holds
		// TBus2Packet.
		NKPacket req = (NKPacket)ips.sent.get(0);
		System.out.println("sent: function " + req.getFunction() + ", bytes "
				+ Arrays.toString(req.getData()));

		// The switch report the matrix sends back: controller, output, input, mask, error flags
		byte[] report = ByteBuffer.allocate(10).put((byte)1).putShort((short)output)
				.putShort((short)input).putInt((int)levelMask).put((byte)0).array();
		// The status reads reports from this queue, so putting the packet here is how the reply
		// reaches it.
		ips.getNKQueue().put(new NKPacket(0x05, report));
		// await gives up after 2 s without throwing, so the loop below still runs even if no event
		// came.
		told.await(2, TimeUnit.SECONDS);

		for (int lev = 0; lev < NKSystemStatusImpl.MAX_NUM_LEVELS; lev++) {
			// Tests bit lev of the mask; for example, mask 5 prints levels 0 and 2.
			if ((levelMask >> lev & 1) != 0)
				System.out.println("output " + output + " level " + lev + ": input "
						+ status.getStatus(output, lev));
		}
		System.exit(0);
	}
}

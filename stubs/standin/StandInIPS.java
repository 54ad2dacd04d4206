// Stand-in for the IPS device: not the real device, only enough for the library's code to run.
package standin;

import com.melnenix.ipscomms.api.IPSComms;
import com.rossvideo.tbusprotocols.DebugLog;
import com.rossvideo.tbusprotocols.TBus2Packet;
import com.rossvideo.tbusprotocols.TBusPacketQueue;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what is sent and hands out the NK queue that the caller fills with what the matrix would
 * report. It answers nothing by itself.
 */
public class StandInIPS implements IPSComms {

	/** Every packet sent, oldest first. */
	public List<TBus2Packet> sent = new ArrayList<>();
	private TBusPacketQueue nkQueue = new TBusPacketQueue();

	@Override
	public TBusPacketQueue getNKQueue() {
		return nkQueue;
	}

	@Override
	public void sendPacket(TBus2Packet packet) {
		// Only records and logs the packet; no matrix receives it or replies.
		sent.add(packet);
		DebugLog.addMessage("Packet sent: " + packet);
	}
}

// Stand-in for the IPS device: not the real device, only enough for the library's code to run.
package standin;

import com.melnenix.ipscomms.api.IPSComms;
import com.melnenix.ipscomms.api.IPSCommsProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens a new stand-in IPS on each connect and keeps it in connections.
 */
public class StandInIPSProvider implements IPSCommsProvider {

	/** Every connection made, oldest first. */
	public List<StandInIPS> connections = new ArrayList<>();

	@Override
	public IPSComms connect(String addr, int port) {
		// Ignores addr and port; no network connection is opened.
		StandInIPS ips = new StandInIPS();
		connections.add(ips);
		return ips;
	}
}

/*
 * Returns one NKSystem per distinct config. A lookup first scans the systems built so far for an
 * equal config. Only on a miss does it open an IPS connection to the config's address and port,
 * wrap it in a status object and a new system, and cache the result in a list.
 */
package com.melnenix.nksystem;

import com.melnenix.ipscomms.api.IPSComms;
import com.melnenix.ipscomms.api.IPSCommsProvider;
import com.melnenix.nksystem.api.NKSystem;
import com.melnenix.nksystem.api.NKSystemConfig;
import com.melnenix.nksystem.api.NKSystemProvider;
import com.melnenix.nksystem.api.NKSystemStatus;

import java.util.ArrayList;

public class NKSystemProviderImpl implements NKSystemProvider {
    
    private IPSCommsProvider ipsProvider;
    private ArrayList<NKSystem> nkSystems = new ArrayList<>();
    
    public NKSystemProviderImpl(IPSCommsProvider ipsProvider) {
        this.ipsProvider = ipsProvider;
    }

    @Override
    public NKSystem getNKSystem(NKSystemConfig config) {
        
        /*
            Check if this config has already been used to create 
            an NKSystem and return that if so
        */ 
        
        for (NKSystem nksystem : nkSystems) {        
            // Matching uses the config's equals method and is linear in the number of cached
            // systems.
            if (nksystem.getConfig().equals(config))
                return nksystem;
        }
        
        // Otherwise create a new one
        IPSComms ips = ipsProvider.connect(config.getIpsAddr(), config.getIpsPort());
        // Building the status object starts its packet listener thread and schedules protect
        // refreshes, so each cache miss adds a running reader for this connection.
        NKSystemStatus status = new NKSystemStatusImpl(ips, config);
        NKSystem system = new NKSystem(config, status);
        // Caching here makes a later call with an equal config return this same system instead of
        // connecting again.
        nkSystems.add(system);
        return system;
    }

}

/*
 * Records where a started jclouds node lives (its public hostname, region and instance id) next to
 * the network summary the memento interface exposes. Instances can be built only from within this
 * package, since the only other constructor is private.
 */
package com.soltator.monterey.jclouds.deploymentservice;

import com.soltator.monterey.clouds.MontereyNetworkSummary;
import com.soltator.monterey.clouds.mementos.CloudNetworkCustomMemento;

@SuppressWarnings("serial")
public class JCloudsCustomNetworkMemento implements CloudNetworkCustomMemento {

    String publicHostname;
    String region;
    String instanceId;
    MontereyNetworkSummary networkSummary;

    /**
     * Stores the given references as they are, nulls included.
     */
    JCloudsCustomNetworkMemento(String publicHostname, String region, String instanceId, MontereyNetworkSummary networkSummary) {
        this.publicHostname = publicHostname;
        this.region = region;
        this.instanceId = instanceId;
        this.networkSummary = networkSummary;
    }

    /**
     * Nothing in this class calls it; it leaves every field null.
     */
    @SuppressWarnings("unused")
    private JCloudsCustomNetworkMemento() {
    }

    @Override
    public MontereyNetworkSummary getNetworkSummary() {
        return networkSummary;
    }

    @Override
    public boolean isTransient() {
        // Always reports this memento as not transient.
        return false;
    }

    @Override
    public String toString() {
        // Example: summary S, host h, region r and id i give "S; hostname=h; region=r;
        // instanceId=i", with null fields printed as null.
        return networkSummary +"; hostname="+publicHostname+"; region="+region+"; instanceId="+instanceId;
    }

}

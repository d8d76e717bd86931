package com.soltator.monterey.clouds;

import java.io.Serializable;

/**
 * Stand-in for the host platform's MontereyNetworkSummary: how to reach a running network.
 */
public interface MontereyNetworkSummary extends Serializable {

    NetworkId getNetworkId();
}

package com.soltator.monterey.location.api;

import java.io.Serializable;

/**
 * Stand-in for the host platform's MontereyLocation: a place to run nodes, known to the cloud by its provider location id.
 */
public class MontereyLocation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String providerLocationId;

    public MontereyLocation(String providerLocationId) {
        this.providerLocationId = providerLocationId;
    }

    public String getProviderLocationId() {
        return providerLocationId;
    }
}

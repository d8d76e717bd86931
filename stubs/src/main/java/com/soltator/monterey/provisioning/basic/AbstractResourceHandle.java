package com.soltator.monterey.provisioning.basic;

import com.soltator.monterey.location.api.MontereyLocation;

import java.io.Serializable;

/**
 * Stand-in for the host platform's AbstractResourceHandle: a resource started for a node creation, in a location.
 */
public abstract class AbstractResourceHandle implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String creationId;
    private final MontereyLocation location;

    public AbstractResourceHandle(String creationId, MontereyLocation location) {
        this.creationId = creationId;
        this.location = location;
    }

    public String getCreationId() {
        return creationId;
    }
}

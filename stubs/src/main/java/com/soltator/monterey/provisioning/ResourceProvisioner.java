package com.soltator.monterey.provisioning;

import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.provisioning.basic.AbstractResourceHandle;

/**
 * Stand-in for the host platform's ResourceProvisioner: what the host calls to start a network node and to release it.
 */
public interface ResourceProvisioner {

    AbstractResourceHandle createNode(MontereyLocation location, String creationId, PropertiesContext properties);

    void release(AbstractResourceHandle handle);
}

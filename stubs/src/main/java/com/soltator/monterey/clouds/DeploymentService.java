package com.soltator.monterey.clouds;

import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.clouds.mementos.CloudNetworkCustomMemento;
import com.soltator.monterey.location.api.MontereyLocation;

import java.io.IOException;

/**
 * Stand-in for the host platform's DeploymentService: starts and shuts down a network's management node.
 */
public interface DeploymentService {

    ProvisioningConfigDto getProvisioningConfig(CloudAccount account);

    boolean hasSpareCapacity();

    CloudNetworkCustomMemento newNetwork(MontereyLocation primaryLocation, CloudAccount primaryAccount, CloudEnvironment cloudEnvironment) throws IOException;

    void shutdownNetwork(CloudNetworkCustomMemento memento, CloudAccount primaryAccount) throws IOException;
}

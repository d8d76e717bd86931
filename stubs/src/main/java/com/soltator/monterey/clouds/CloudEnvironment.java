package com.soltator.monterey.clouds;

import com.soltator.monterey.clouds.mementos.CloudEnvironmentMemento;

/**
 * Stand-in for the host platform's CloudEnvironment: the environment a network runs in, with its web users.
 */
public class CloudEnvironment {

    private final CloudEnvironmentMemento cloudEnvironmentMemento;

    public CloudEnvironment(CloudEnvironmentMemento cloudEnvironmentMemento) {
        this.cloudEnvironmentMemento = cloudEnvironmentMemento;
    }

    public CloudEnvironmentMemento getCloudEnvironmentMemento() {
        return cloudEnvironmentMemento;
    }
}

package com.soltator.monterey.clouds;

import com.soltator.monterey.clouds.mementos.CloudAccountMemento;

/**
 * Stand-in for the host platform's CloudAccount: an account whose memento holds its provider properties.
 */
public class CloudAccount {

    private final CloudAccountMemento cloudAccountMemento;

    public CloudAccount(CloudAccountMemento cloudAccountMemento) {
        this.cloudAccountMemento = cloudAccountMemento;
    }

    public CloudAccountMemento getCloudAccountMemento() {
        return cloudAccountMemento;
    }
}

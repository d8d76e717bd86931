package com.soltator.monterey.clouds.mementos;

import java.io.Serializable;
import java.util.Properties;

/**
 * Stand-in for the host platform's CloudAccountMemento: the stored state of an account, its provider properties.
 */
public class CloudAccountMemento implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Properties providerProperties;

    public CloudAccountMemento(Properties providerProperties) {
        this.providerProperties = providerProperties;
    }

    public Properties getProviderProperties() {
        return providerProperties;
    }
}

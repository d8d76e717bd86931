package com.soltator.monterey.node.api;

import java.io.Serializable;
import java.util.Properties;

/**
 * Stand-in for the host platform's PropertiesContext: the properties a network node is started with.
 */
public class PropertiesContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Properties properties;

    public PropertiesContext(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }
}

package com.soltator.monterey.clouds.dto;

import java.io.Serializable;
import java.util.Properties;

/**
 * Stand-in for the host platform's ProvisioningConfigDto: the flat properties a resource provisioner is made from.
 */
public class ProvisioningConfigDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Properties properties;

    public ProvisioningConfigDto(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }
}

/*
 * Supplies the west provider's default jclouds settings (region code, endpoint, default vCloud
 * network and task-completion timeout) layered over the generic vCloud defaults.
 */
package com.soltator.cloud.providers.west;

import java.util.Properties;

import org.jclouds.vcloud.VCloudPropertiesBuilder;

public class CloudsoftWestPropertiesBuilder extends VCloudPropertiesBuilder {

    @Override
	protected Properties defaultProperties() {
        // Start from the superclass defaults so every key not set below keeps its vCloud value,
        // while the keys set here replace theirs.
        Properties properties = super.defaultProperties();
        
		properties.setProperty("jclouds.iso3166-codes", "US-CA");
		
		properties.setProperty("jclouds.endpoint", "https://172.16.7.241/api");
		
        properties.setProperty("jclouds.vcloud.defaults.network", "BixbyDirect");
                
        properties.setProperty("jclouds.vcloud.timeout.task-complete", "720000"); // 12 minutes
        
        return properties;
   }

    public CloudsoftWestPropertiesBuilder(Properties properties) {
        super(properties);
    }

}

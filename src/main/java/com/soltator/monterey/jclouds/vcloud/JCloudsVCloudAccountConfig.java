/*
 * Builds vCloud account defaults on top of the generic jclouds defaults, which remain lookup
 * fallbacks for keys not set here.
 */
package com.soltator.monterey.jclouds.vcloud;

import com.soltator.monterey.jclouds.deploymentservice.JCloudsAccountConfig;

import java.util.Properties;

public class JCloudsVCloudAccountConfig extends JCloudsAccountConfig {
    private static final long serialVersionUID = -5888055933954403749L;
    
    public static Properties defaultProperties() {
        Properties vanillaDefaults = JCloudsAccountConfig.defaultProperties();
        Properties result = new Properties(vanillaDefaults);
        
        // The empty value is set explicitly, so it shadows any custom-locations value held in the
        // base defaults.
        result.setProperty("CUSTOM_LOCATIONS", "");
        // The key is the override prefix plus the vCloud task-complete timeout name, and
        // 12*60*1000 gives the string "720000", twelve minutes in milliseconds.
        result.setProperty(JCloudsAccountConfig.JCLOUD_PROP_OVERRIDES_PROPERTY_PREFIX+"jclouds.vcloud.timeout.task-complete", Long.toString(12*60*1000) );
        
        return result;
    }
}

/*
 * Builds GoGrid account defaults by layering an instance-type setting over the generic jclouds
 * account defaults.
 */
package com.soltator.monterey.jclouds.gogrid;

import com.soltator.monterey.jclouds.deploymentservice.JCloudsAccountConfig;

import java.util.Properties;

public class JCloudsGoGridAccountConfig extends JCloudsAccountConfig {
    private static final long serialVersionUID = 3799477347604459948L;

    
    
    public static Properties defaultProperties() {
        Properties vanillaDefaults = JCloudsAccountConfig.defaultProperties();
        // Passing the base defaults to the constructor makes them getProperty fallbacks, so base
        // keys still resolve unless overridden here.
        Properties result = new Properties(vanillaDefaults);
        
        result.setProperty("INSTANCE_TYPE","2");
        
        return result;
    }
}

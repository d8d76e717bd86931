/*
 * Builds the default account properties for the Amazon provider by layering an instance type and
 * an image owner over the generic jclouds defaults.
 */
package com.soltator.monterey.jclouds.amazon;

import com.soltator.monterey.jclouds.deploymentservice.JCloudsAccountConfig;

import java.util.Properties;

public class JCloudsAmazonAccountConfig extends JCloudsAccountConfig {
    public static Properties defaultProperties() {
        Properties vanillaDefaults = JCloudsAccountConfig.defaultProperties();
        // The generic set becomes the defaults chain, so lookups fall back to it while the two
        // settings below shadow it without altering it.
        Properties result = new Properties(vanillaDefaults);
        
        result.setProperty("INSTANCE_TYPE", "m1.small");

        // Only search this owner's list of images
        result.setProperty(JCloudsAccountConfig.IMAGE_OWNER_PROPERTY, "761990928256");
        
        return result;
    }

    private static final long serialVersionUID = 4064536134164675646L;
}

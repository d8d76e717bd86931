/*
 * Adapts the generic jclouds deployment service to vCloud. When the cloud config names an IP
 * address allocation mode, that mode is set on the vCloud template options. The extra statement
 * for running the application is an empty list.
 */
package com.soltator.monterey.jclouds.vcloud;

import com.soltator.monterey.jclouds.deploymentservice.JCloudsAccountConfig;
import com.soltator.monterey.jclouds.deploymentservice.JCloudsDeploymentService;

import org.jclouds.compute.domain.TemplateBuilder;
import org.jclouds.compute.options.TemplateOptions;
import org.jclouds.scriptbuilder.domain.Statement;
import org.jclouds.scriptbuilder.domain.Statements;
import org.jclouds.vcloud.compute.options.VCloudTemplateOptions;
import org.jclouds.vcloud.domain.network.IpAddressAllocationMode;

public class JCloudsVCloudDeploymentService extends JCloudsDeploymentService {
    @Override
    protected void customizeTemplate(TemplateBuilder templateBuilder, TemplateOptions options, JCloudsAccountConfig conf) {
        // Null and empty strings both mean no mode is configured, and the options are left
        // untouched.
        if (conf.getCloudConfig().getVcloudIpAddressAllocationMode() != null && 
        		conf.getCloudConfig().getVcloudIpAddressAllocationMode().length() > 0) {
        	// valueOf needs the exact enum constant name, case included, and throws
        	// IllegalArgumentException for any other text.
        	IpAddressAllocationMode ipAddressAllocationMode = IpAddressAllocationMode.valueOf(conf.getCloudConfig().getVcloudIpAddressAllocationMode());

        	options.as(VCloudTemplateOptions.class).ipAddressAllocationMode(ipAddressAllocationMode);
        }
    }
    
    @Override
    protected Statement customStatementInRunApp(JCloudsAccountConfig conf) {
        // An empty statement list adds no extra commands.
        return Statements.newStatementList();
    }
}

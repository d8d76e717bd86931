/*
 * Acts as the GoGrid entry point for provisioning and deployment: it reports a provider key and
 * creates the matching provisioner or deployment service. Each call returns a new instance.
 */
package com.soltator.monterey.jclouds.gogrid;

import com.soltator.monterey.clouds.DeploymentService;
import com.soltator.monterey.clouds.DeploymentServiceFactory;
import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.provisioning.NodeCreationCoordinator;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.monterey.provisioning.ResourceProvisionerFactory;
import com.soltator.util.osgi.BundleManager;

import java.util.Collection;

public class JCloudsGoGridResourceProvisionerFactory implements ResourceProvisionerFactory, DeploymentServiceFactory {

    public String getProvider() {
        return "jclouds-gogrid";
    }
    
    public ResourceProvisioner newProvisioner(CloudAccountDto account, Collection<MontereyLocation> locations, ProvisioningConfigDto config, BundleManager bundleManager, String networkId, NodeCreationCoordinator coordinator) {
        // Only the properties of the provisioning config are forwarded, and networkId moves ahead
        // of bundleManager to match the provisioner constructor.
        return new JCloudsGoGridResourceProvisioner(account, locations, config.getProperties(), networkId, bundleManager, coordinator);
    }

    public DeploymentService newDeploymentService() {
        // A fresh deployment service is built per call, so callers do not receive the same
        // instance.
        return new JCloudsGoGridDeploymentService();
    }
}

/*
 * Acts as the vCloud entry point for provisioning and deployment: it reports the shared vCloud
 * provider identifier and creates a new provisioner or deployment service on every call.
 */
package com.soltator.monterey.jclouds.vcloud;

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

public class JCloudsVCloudResourceProvisionerFactory implements ResourceProvisionerFactory, DeploymentServiceFactory {

    public String getProvider() {
        return  JCloudsVCloudProvider.PROVIDER_ID;
    }
    
    public ResourceProvisioner newProvisioner(CloudAccountDto account, Collection<MontereyLocation> locations, ProvisioningConfigDto config, BundleManager bundleManager, String networkId, NodeCreationCoordinator coordinator) {
        // Only the properties of the provisioning config are forwarded, and networkId is placed
        // before bundleManager to match the provisioner constructor.
        return new JCloudsVCloudResourceProvisioner(account, locations, config.getProperties(), networkId, bundleManager, coordinator);
    }

    public DeploymentService newDeploymentService() {
        // Each call returns a new deployment service, so callers do not receive the same instance.
        return new JCloudsVCloudDeploymentService();
    }
}

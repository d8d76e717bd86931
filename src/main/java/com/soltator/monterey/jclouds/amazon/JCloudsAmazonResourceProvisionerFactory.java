/*
 * Acts as the single factory for the EC2 jclouds integration, producing both resource provisioners
 * and deployment services. Each call builds a fresh instance, and the factory itself keeps no
 * state.
 */
package com.soltator.monterey.jclouds.amazon;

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

public class JCloudsAmazonResourceProvisionerFactory implements ResourceProvisionerFactory, DeploymentServiceFactory {

    @Override
    public String getProvider() {
        // A fixed key for this factory, independent of any account or config.
        return "jclouds-aws-ec2";
    }

    @Override
    public ResourceProvisioner newProvisioner(CloudAccountDto account, Collection<MontereyLocation> proposedLocations,
            ProvisioningConfigDto config, BundleManager bundleManager, String mnoId,
            NodeCreationCoordinator nodeCreationCoordinator) {
        // Only the properties of the provisioning config are passed on, and mnoId moves ahead of
        // bundleManager to fit the provisioner constructor's parameter order.
        return new JCloudsAmazonResourceProvisioner(account, proposedLocations, config.getProperties(), mnoId,
                bundleManager, nodeCreationCoordinator);
    }

    @Override
    public DeploymentService newDeploymentService() {
        // Takes no account data; the service gets its config later through its own methods.
        return new JCloudsAmazonDeploymentService();
    }
}

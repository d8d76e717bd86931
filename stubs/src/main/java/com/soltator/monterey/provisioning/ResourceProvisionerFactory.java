package com.soltator.monterey.provisioning;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.util.osgi.BundleManager;

import java.util.Collection;

/**
 * Stand-in for the host platform's ResourceProvisionerFactory: names a provider and makes its resource provisioners.
 */
public interface ResourceProvisionerFactory {

    String getProvider();

    ResourceProvisioner newProvisioner(CloudAccountDto account, Collection<MontereyLocation> locations, ProvisioningConfigDto config,
            BundleManager bundleManager, String networkId, NodeCreationCoordinator coordinator);
}

/*
 * Checks that each of three provider factories reports the same provider name through both of its
 * factory interfaces, and hands out the matching deployment service and provisioner classes.
 */
package com.soltator.monterey.jclouds;

import static org.junit.Assert.assertEquals;

import com.soltator.monterey.clouds.DeploymentServiceFactory;
import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.jclouds.amazon.JCloudsAmazonDeploymentService;
import com.soltator.monterey.jclouds.amazon.JCloudsAmazonResourceProvisioner;
import com.soltator.monterey.jclouds.amazon.JCloudsAmazonResourceProvisionerFactory;
import com.soltator.monterey.jclouds.gogrid.JCloudsGoGridDeploymentService;
import com.soltator.monterey.jclouds.gogrid.JCloudsGoGridResourceProvisioner;
import com.soltator.monterey.jclouds.gogrid.JCloudsGoGridResourceProvisionerFactory;
import com.soltator.monterey.jclouds.vcloud.JCloudsVCloudDeploymentService;
import com.soltator.monterey.jclouds.vcloud.JCloudsVCloudResourceProvisioner;
import com.soltator.monterey.jclouds.vcloud.JCloudsVCloudResourceProvisionerFactory;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.provisioning.ResourceProvisionerFactory;

import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

public class FactoriesTest {

    /**
     * The factory is cast to both interfaces, so one that implements only one of them fails with
     * ClassCastException. Only the class of the new provisioner is compared, but creating it must
     * still succeed with an empty account, an empty config and the null arguments.
     */
    private static void assertHandsOut(Object factory, String provider, Class<?> deploymentService, Class<?> provisioner) {
        assertEquals(provider, ((ResourceProvisionerFactory) factory).getProvider());
        assertEquals(provider, ((DeploymentServiceFactory) factory).getProvider());
        assertEquals(deploymentService, ((DeploymentServiceFactory) factory).newDeploymentService().getClass());
        assertEquals(provisioner, ((ResourceProvisionerFactory) factory).newProvisioner(new CloudAccountDto(),
                Collections.<MontereyLocation>emptyList(), new ProvisioningConfigDto(new Properties()), null, "N1", null).getClass());
    }

    @Test
    public void eachFactoryNamesItsProviderAndHandsOutItsClasses() {
        assertHandsOut(new JCloudsAmazonResourceProvisionerFactory(), "jclouds-aws-ec2",
                JCloudsAmazonDeploymentService.class, JCloudsAmazonResourceProvisioner.class);
        assertHandsOut(new JCloudsGoGridResourceProvisionerFactory(), "jclouds-gogrid",
                JCloudsGoGridDeploymentService.class, JCloudsGoGridResourceProvisioner.class);
        assertHandsOut(new JCloudsVCloudResourceProvisionerFactory(), "vcloud",
                JCloudsVCloudDeploymentService.class, JCloudsVCloudResourceProvisioner.class);
    }
}

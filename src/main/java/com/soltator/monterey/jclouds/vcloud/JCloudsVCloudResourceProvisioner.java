/*
 * Provides a vCloud resource provisioner that passes its construction arguments to the generic
 * jclouds provisioner and overrides only template customisation. When the jclouds configuration
 * holds a non-empty IP address allocation mode, that string is parsed into the jclouds enum and
 * set on the vCloud template options.
 */
package com.soltator.monterey.jclouds.vcloud;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.jclouds.JCloudsConfiguration;
import com.soltator.monterey.jclouds.JCloudsResourceProvisioner;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.provisioning.NodeCreationCoordinator;
import com.soltator.util.logging.LoggingUtils;
import com.soltator.util.osgi.BundleManager;

import java.util.Collection;
import java.util.Properties;
import java.util.logging.Logger;

import org.jclouds.compute.domain.TemplateBuilder;
import org.jclouds.compute.options.TemplateOptions;
import org.jclouds.vcloud.compute.options.VCloudTemplateOptions;
import org.jclouds.vcloud.domain.network.IpAddressAllocationMode;

public class JCloudsVCloudResourceProvisioner extends JCloudsResourceProvisioner {

	static final Logger LOG = LoggingUtils.getLogger(JCloudsVCloudResourceProvisioner.class);

	public JCloudsVCloudResourceProvisioner(CloudAccountDto account,
			Collection<MontereyLocation> locationsList, Properties conf,
			String networkId, BundleManager bundleManager,
			NodeCreationCoordinator coordinator) {
		super(account, locationsList, conf, networkId, bundleManager,
				coordinator);

	}

	@Override
	protected void customizeTemplate(TemplateBuilder templateBuilder,
			TemplateOptions options, JCloudsConfiguration conf) {
		// Null and the empty string both mean no mode was configured, so the template options stay
		// as they are.
		if (conf.getVcloudIpAddressAllocationMode() != null && conf.getVcloudIpAddressAllocationMode().length() > 0) {
			// The string must match an enum constant name exactly; a lowercase spelling of a valid
			// name, for example, fails with IllegalArgumentException.
			IpAddressAllocationMode ipAddressAllocationMode = 
				IpAddressAllocationMode.valueOf(conf.getVcloudIpAddressAllocationMode());

			// The options are viewed as vCloud template options because the allocation mode setter
			// exists only on that type.
			options.as(VCloudTemplateOptions.class).ipAddressAllocationMode(ipAddressAllocationMode);
		}
	}
}

/*
 * Provides a GoGrid resource provisioner that adds no behaviour of its own and hands every
 * constructor argument to the generic jclouds provisioner.
 */
package com.soltator.monterey.jclouds.gogrid;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.jclouds.JCloudsResourceProvisioner;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.provisioning.NodeCreationCoordinator;
import com.soltator.util.logging.LoggingUtils;
import com.soltator.util.osgi.BundleManager;

import java.util.Collection;
import java.util.Properties;
import java.util.logging.Logger;

public class JCloudsGoGridResourceProvisioner extends JCloudsResourceProvisioner {

	static final Logger LOG = LoggingUtils.getLogger(JCloudsGoGridResourceProvisioner.class);

	public JCloudsGoGridResourceProvisioner(CloudAccountDto account,
			Collection<MontereyLocation> locationsList, Properties conf,
			String networkId, BundleManager bundleManager,
			NodeCreationCoordinator coordinator) {
		// All provisioning logic lives in the superclass, and the arguments pass through in the
		// order they were received.
		super(account, locationsList, conf, networkId, bundleManager,
				coordinator);

	}

}

/*
 * Provisions EC2 resources through the shared jclouds provisioner and overrides only two hooks.
 * The node's public hostname comes from a curl call to the instance metadata endpoint, and images
 * are matched by description. Everything else, including the provisioning flow and its state, is
 * inherited unchanged.
 */
package com.soltator.monterey.jclouds.amazon;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.jclouds.JCloudsResourceProvisioner;
import com.soltator.monterey.jclouds.deploymentservice.JCloudsAccountConfig;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.provisioning.NodeCreationCoordinator;
import com.soltator.util.logging.LoggingUtils;
import com.soltator.util.osgi.BundleManager;

import java.util.Collection;
import java.util.Properties;
import java.util.logging.Logger;

import org.jclouds.compute.domain.NodeMetadata;

public class JCloudsAmazonResourceProvisioner extends JCloudsResourceProvisioner {

    static final Logger LOG = LoggingUtils.getLogger(JCloudsAmazonResourceProvisioner.class);

    public JCloudsAmazonResourceProvisioner(CloudAccountDto account, Collection<MontereyLocation> locationsList,
            Properties conf, String mnoId, BundleManager bundleManager, NodeCreationCoordinator nodeCreationCoordinator) {
        // Only forwards its arguments to the superclass in the same order; this class adds no
        // fields.
        super(account, locationsList, conf, mnoId, bundleManager, nodeCreationCoordinator);
    }

    /**
     * The snippet is returned as plain text, and the backticks only take effect once a shell
     * evaluates the generated script.
     */
    @Override
    protected String customScriptSnippetForHostnameRetrieval(NodeMetadata startedNode) {
        // use `...` so that the command is executed and its output substituted
        return "`curl --silent --retry 20 http://169.254.169.254/latest/meta-data/public-hostname`";
    }

    /**
     * Picks the DESCRIPTION member, the same value the EC2 deployment service returns.
     */
    @Override
    protected JCloudsAccountConfig.ImagePatternType getImagePatternType() {
        return JCloudsAccountConfig.ImagePatternType.DESCRIPTION;
    }
}

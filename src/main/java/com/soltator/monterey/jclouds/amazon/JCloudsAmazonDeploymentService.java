/*
 * Customises the generic jclouds deployment service for EC2. Hostname lookup runs a curl command
 * against the instance metadata endpoint. The run-app step exports the account's keys through
 * root's shell profile, and images are matched by description.
 */
package com.soltator.monterey.jclouds.amazon;

import com.soltator.monterey.jclouds.deploymentservice.JCloudsAccountConfig;
import com.soltator.monterey.jclouds.deploymentservice.JCloudsDeploymentService;

import java.util.Arrays;

import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.scriptbuilder.domain.Statement;
import org.jclouds.scriptbuilder.domain.Statements;

public class JCloudsAmazonDeploymentService extends JCloudsDeploymentService {

    /**
     * --retry 20 lets curl retry transient failures up to 20 times; with --silent a failed lookup
     * substitutes an empty string.
     */
    @Override
    protected String customScriptSnippetForHostnameRetrieval(NodeMetadata startedNode) {
        // use `...` so that the command is executed and its output substituted
        return "`curl --silent --retry 20 http://169.254.169.254/latest/meta-data/public-hostname`";
    }

    @Override
    protected Statement customStatementInRunApp(JCloudsAccountConfig conf) {
        // The profile is appended to and then sourced right away, so the current shell has both
        // variables without a new login.
        return Statements.newStatementList(
                // Export the AWS credentials in root's shell profile
                Statements.appendFile("/root/.bash_profile", Arrays.asList(
                        "export AWS_ACCESS_KEY_ID="+conf.getPublicAccessKey(),
                        "export AWS_SECRET_ACCESS_KEY="+conf.getSecretAccessKey())),
                Statements.exec("source /root/.bash_profile"));
    }

    @Override
    protected JCloudsAccountConfig.ImagePatternType getImagePatternType() {
        // Same choice as the EC2 resource provisioner.
        return JCloudsAccountConfig.ImagePatternType.DESCRIPTION;
    }
}

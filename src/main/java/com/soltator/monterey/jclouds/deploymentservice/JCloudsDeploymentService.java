/*
 * Provisions one cloud VM as a management node through jclouds and tears it down again. newNetwork
 * builds a compute service from the account's provider properties and a template with hardware,
 * image, location, inbound ports, SSH keys and a user-setup script. It then creates one node in a
 * group named after a fresh network id, waits for SSH, optionally copies a keystore, runs a
 * generated start script and pings the web API before returning a memento. On the handled failures
 * the created node is destroyed, and once built the compute service context is closed on every
 * path out. Protected hooks let subclasses change image matching, template options, the hostname
 * snippet and extra start-script statements.
 */
package com.soltator.monterey.jclouds.deploymentservice;

import com.soltator.monterey.clouds.CloudAccount;
import com.soltator.monterey.clouds.CloudEnvironment;
import com.soltator.monterey.clouds.DeploymentService;
import com.soltator.monterey.clouds.MontereyNetworkSummary;
import com.soltator.monterey.clouds.MontereyNetworkSummaryImpl;
import com.soltator.monterey.clouds.NetworkId;
import com.soltator.monterey.clouds.basic.DeploymentUtils;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.clouds.mementos.CloudNetworkCustomMemento;
import com.soltator.monterey.jclouds.JCloudsUtils;
import com.soltator.monterey.jclouds.StartupException;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.plane.web.PingWebProxy;
import com.soltator.monterey.network.control.plane.web.UserCredentialsConfig;
import com.soltator.monterey.provisioning.basic.SshableMachine;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.server.WebConfig;
import com.google.common.base.Charsets;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jclouds.compute.ComputeService;
import org.jclouds.compute.RunNodesException;
import org.jclouds.compute.RunScriptOnNodesException;
import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.Template;
import org.jclouds.compute.domain.TemplateBuilder;
import org.jclouds.compute.options.TemplateOptions;
import org.jclouds.scriptbuilder.domain.Statement;
import org.jclouds.scriptbuilder.domain.Statements;

public class JCloudsDeploymentService implements DeploymentService {

    private static final Logger LOG = Loggers.getLogger(JCloudsDeploymentService.class);

    /**
     * Milliseconds: 600*1000 gives ten minutes for a fresh VM to accept SSH.
     */
    private static final int START_SSHABLE_TIMEOUT = 600*1000;
    /**
     * Milliseconds: 60*1000 gives one minute for the web API to answer after the start script
     * runs.
     */
    private static final int START_MANAGEMENT_NODE_TIMEOUT = 60*1000;
    /**
     * When true, a node created during a failed newNetwork is destroyed before the failure is
     * rethrown.
     */
    private static final boolean CLEANUP_ON_FAILURE = true;

    /**
     * Install directory on the VM; the trailing slash lets relative paths such as conf/keystore be
     * appended directly.
     */
    private static final String DEFAULT_MANAGEMENT_NODE_LOCATION = JCloudsAccountConfig.MONTEREY_HOME+"/monterey-management-node/";
    private static final String MANAGEMENT_NODE_START_SCRIPT_LOCATION = DEFAULT_MANAGEMENT_NODE_LOCATION+"scripts/osgi-management-node-start.sh";
    
    @Override
    public ProvisioningConfigDto getProvisioningConfig(CloudAccount account) {
        // The provisioning config is derived only from the account's provider properties.
        JCloudsAccountConfig accountConf = new JCloudsAccountConfig(account.getCloudAccountMemento().getProviderProperties());
        return new ProvisioningConfigDto(accountConf.generateResourceProvisionerConf());
    }
    
    @Override
    public boolean hasSpareCapacity() {
        // Reports spare capacity unconditionally, without querying the provider.
        return true;
    }

    @Override
    public void shutdownNetwork(CloudNetworkCustomMemento rawMemento, CloudAccount primaryAccount) throws IOException {
        LOG.info("Shutting down monterey network "+rawMemento);
        // The memento must be a JCloudsCustomNetworkMemento, otherwise the cast throws
        // ClassCastException.
        JCloudsCustomNetworkMemento memento = (JCloudsCustomNetworkMemento) rawMemento;
        JCloudsAccountConfig conf = new JCloudsAccountConfig(primaryAccount.getCloudAccountMemento().getProviderProperties());
        
        ComputeService computeService = null;
        try {
            computeService = JCloudsUtils.buildComputeService(conf.getCloudConfig());
            
            // Destroys the node by its instance id, then also destroys any nodes matching that id
            // through the predicate.
            computeService.destroyNode(memento.instanceId);
            computeService.destroyNodesMatching(JCloudsUtils.predicateMatchingById(memento.instanceId));
            
        } finally {
            // Closes the context even when a destroy call throws.
            if (computeService != null) computeService.getContext().close();
        }
    }

    @Override
    public CloudNetworkCustomMemento newNetwork(MontereyLocation primaryLocation, CloudAccount primaryAccount, CloudEnvironment cloudEnvironment) throws IOException {
        JCloudsAccountConfig conf = new JCloudsAccountConfig(primaryAccount.getCloudAccountMemento().getProviderProperties());
        List<UserCredentialsConfig> webUsersCredentials = cloudEnvironment.getCloudEnvironmentMemento().getWebCredentials();
        // This admin credential is used both to ping the new node and in the returned network
        // summary.
        CredentialsConfig webApiAdminCredentials = DeploymentUtils.findWebApiAdminCredential(webUsersCredentials);
        
        // The id names the node group (lower-cased) and is passed to the start script as both
        // -networkId and -key.
        final NetworkId networkId = NetworkId.Factory.newId();
        LOG.info("Creating new monterey network "+networkId);

        // Built outside the try, so if building fails there is nothing to close or clean up.
        ComputeService computeService = JCloudsUtils.buildComputeService(conf.getCloudConfig());
        
        try {
            // Stays null until a node is known to exist; the jclouds catch blocks may fill it from
            // the exception's node errors, so cleanup only destroys a real node.
            NodeMetadata node = null;
            // Set in each catch below; the success path returns, so the rethrow after cleanup is
            // reached only through those catches.
            Exception lastException;
            try {
                LOG.info("Creating VM for management-node in "+primaryLocation.getProviderLocationId()+", for network "+networkId+" (using "+conf.getCloudConfig().getProvider()+")");
                
                Template template = buildTemplate(computeService, conf, primaryLocation.getProviderLocationId());

                // Requests exactly one node, in a group whose name is the lower-cased network id.
                Set<? extends NodeMetadata> nodes = computeService.createNodesInGroup(networkId.getId().toLowerCase(), 1, template);
                // Guava returns the default null for an empty set and throws
                // IllegalArgumentException if more than one node comes back.
                node = Iterables.getOnlyElement(nodes, null);
                if (node == null) throw new StartupException("No nodes returned by jclouds create-nodes");
                
                // This address serves for SSH, the management URL and the memento.
                String vmHostname = JCloudsUtils.getFirstReachableAddress(node);
                String region = node.getLocation().getId();
                String instanceId = node.getId();
                URL managementUrl = new URL(conf.getMontereyWebApiProtocol()+"://"+vmHostname+":"+conf.getMontereyWebApiPort());

                LOG.info("Started VM; waiting for it to be sshable by root@"+vmHostname);
                // Logs in as root with the configured private key file and host key checking
                // turned off.
                SshableMachine sshableMachine = new SshableMachine(vmHostname, JCloudsAccountConfig.ROOT_USERNAME, conf.getSshPrivateKeyFile(), SshableMachine.HostKeyChecking.NO, conf.getSshPort());
                if (sshableMachine.waitForSshable(START_SSHABLE_TIMEOUT)) {
                    //proceed
                } else {
                    throw new StartupException("SSH failed for root@"+vmHostname+" after waiting "+TimeUtils.makeTimeString(START_SSHABLE_TIMEOUT));
                }
                

                // Copy the web-api SSL keystore to the VM, if one is configured
                if (conf.getMontereyWebApiSslKeystore() != null) {
                    try {
                        // The target is the fixed keystore path that createStatementToAddWebConfig
                        // writes into web.conf, so the web API reads the copied file.
                        sshableMachine.copyToHost(conf.getMontereyWebApiSslKeystore().getPath(), DEFAULT_MANAGEMENT_NODE_LOCATION+"conf/keystore");
                    } catch (IOException ie) {
                        // The IOException is only logged; the StartupException thrown next is what
                        // triggers cleanup.
                        LOG.log(Level.INFO, "Failed to start copy keystore to VM", ie);
                        throw new StartupException("Failed to copy keystore to VM "+vmHostname);
                    }
                }                    

                ExecResponse scriptResult = JCloudsUtils.runScriptOnNode(computeService, node, 
                        buildRunAppStatement(node, conf, webUsersCredentials, networkId), "start-monterey-management-node");
                // Exit code 0 passes, 1 is logged at fine and ignored, and any other code, for
                // example 2, raises a StartupException carrying stdout and stderr.
                if (scriptResult.getExitCode() != 0) {
                    // Exit code 1 is a known problem of the run-app script and is tolerated
                    if (scriptResult.getExitCode() != 1) {
                        throw new StartupException("Problem executing run-app script: "+
                                "exitCode="+scriptResult.getExitCode()+"; machine=["+node+"]; "+
                                "stderr="+scriptResult.getError()+"; stdout="+scriptResult.getOutput());
                    } else {
                        LOG.fine("Workaround for known exitcode==1 problem in run-app script, ignoring error: "+
                                "exitCode="+scriptResult.getExitCode()+"; machine=["+node+"]; "+
                                "stderr="+scriptResult.getError()+"; stdout="+scriptResult.getOutput());
                    }
                }

                // Polls the management URL with the admin credentials for up to
                // START_MANAGEMENT_NODE_TIMEOUT.
                if (isManagementNodeReachable(managementUrl.toString(), webApiAdminCredentials, vmHostname, conf)) {
                    //proceed
                } else {
                    throw new StartupException("SSH failed for root@"+vmHostname+" after waiting "+TimeUtils.makeTimeString(START_SSHABLE_TIMEOUT));
                }

                // The summary bundles the network id, management URL and admin credentials for
                // callers.
                MontereyNetworkSummary networkSummary = new MontereyNetworkSummaryImpl(networkId, managementUrl, webApiAdminCredentials);
                return new JCloudsCustomNetworkMemento(vmHostname, region, instanceId, networkSummary);
                
            } catch (RunNodesException e) {
                // Creation failed, so node is still null here; the first node listed in the errors
                // is taken so the cleanup below can destroy it.
                if (e.getNodeErrors().size() > 0) {
                    node = Iterables.get(e.getNodeErrors().keySet(), 0);
                }
                LOG.log(Level.INFO, "Failed to start VM with management-node", e);
                lastException = e;
            } catch (RunScriptOnNodesException e) {
                // The script failed after creation; when errors name a node, that node replaces
                // the one already held.
                if (e.getNodeErrors().size() > 0) {
                    node = Iterables.get(e.getNodeErrors().keySet(), 0);
                }
                LOG.log(Level.INFO, "Failed to start VM with management-node", e);
                lastException = e;
            } catch (StartupException e) {
                LOG.log(Level.INFO, "Failed to start VM with management-node", e);
                lastException = e;
            }
            
            // Destroys by id only when a node is known; with no node there is nothing to clean up.
            if (CLEANUP_ON_FAILURE && node != null) {
                LOG.warning("destroying unsuccessful node: "+node);
                computeService.destroyNode(node.getId());
            }
            
            // Hands the recorded failure to ExceptionUtils.throwRuntime and throws the result, so
            // this path never returns normally.
            throw ExceptionUtils.throwRuntime(lastException);
        } finally {
            if (computeService != null) {
                try {
                    // Close failures are logged and swallowed so they cannot replace the returned
                    // memento or the original failure.
                    computeService.getContext().close();
                } catch (Exception e) {
                    LOG.log(Level.INFO, "Problem closing compute-service; continuing...", e);
                }
            }
        }
    }
    
    /**
     * Returning DESCRIPTION makes buildTemplate match the image pattern against descriptions
     * instead of names.
     */
    protected JCloudsAccountConfig.ImagePatternType getImagePatternType() {
        return JCloudsAccountConfig.ImagePatternType.NAME; // hook for subclasses to match images differently
    }
    
    /**
     * Each filter is applied only when set: minRam above zero, and string settings only when
     * non-null and non-empty; unset ones are left to jclouds defaults.
     */
    private Template buildTemplate(ComputeService computeService, JCloudsAccountConfig conf, String locationId) throws IOException {
        TemplateBuilder templateBuilder = computeService.templateBuilder();
        
        if (conf.getCloudConfig().getMinRam() > 0) {
            templateBuilder.minRam(conf.getCloudConfig().getMinRam());
        }
        if (conf.getCloudConfig().getHardwareId() != null && conf.getCloudConfig().getHardwareId().length() > 0) {
            templateBuilder.hardwareId(conf.getCloudConfig().getHardwareId());
        }

        if (conf.getCloudConfig().getImageId() != null && conf.getCloudConfig().getImageId().length() > 0) {
            templateBuilder.imageId(conf.getCloudConfig().getImageId());
        }
        if (conf.getCloudConfig().getImagePattern() != null && conf.getCloudConfig().getImagePattern().length() > 0) {
            // Any enum value other than NAME or DESCRIPTION reaches the default branch and throws
            // IllegalStateException.
            switch (getImagePatternType()) {
                case NAME:
                    templateBuilder.imageNameMatches(conf.getCloudConfig().getImagePattern());
                    break;
                case DESCRIPTION:
                    templateBuilder.imageDescriptionMatches(conf.getCloudConfig().getImagePattern());
                    break;
                default: throw new IllegalStateException("Unhandled imagePatternType: "+getImagePatternType());
            }
        }
        if (conf.getCloudConfig().getImageVersionPattern() != null && conf.getCloudConfig().getImageVersionPattern().length() > 0) {
            templateBuilder.imageVersionMatches(conf.getCloudConfig().getImageVersionPattern());
        }
        if (locationId != null && locationId.length() > 0) {
            templateBuilder.locationId(locationId);
        }

        // Resolves the collected criteria into a concrete template; the options below are then
        // changed on the built template.
        Template template = templateBuilder.build();
        
        TemplateOptions options = template.getOptions();
        // Opens the SSH, web API, node and hub ports, the same ports the start script later
        // authorizes in iptables, except SSH.
        options.inboundPorts(new int[]{conf.getSshPort(), conf.getMontereyWebApiPort(), conf.getMontereyNodePort(), conf.getMontereyHubLppPort()});

        // Both key files are read as UTF-8 text; a missing file surfaces as an IOException from
        // newNetwork.
        options.authorizePublicKey(Files.toString(conf.getSshPublicKeyFile(), Charsets.UTF_8));
        options.overrideLoginCredentialWith(Files.toString(conf.getSshPrivateKeyFile(), Charsets.UTF_8));
        // The hook runs after the standard options, so a subclass can override them, but before
        // the setup script is attached.
        customizeTemplate(templateBuilder, options, conf);

        // Creates the USERNAME account authorized with the public key, with no extra statements,
        // as the node's startup script.
        Statement setupUserStatement = JCloudsUtils.setupUserAndExecuteStatements(JCloudsAccountConfig.USERNAME, conf.getSshPublicKeyFile(), Collections.<Statement>emptyList());
        options.runScript(setupUserStatement);

        return template;
    }
    
    
    /**
     * Passes a null keystore path when no web-API keystore is configured.
     */
    private boolean isManagementNodeReachable(String managementUrl, CredentialsConfig webApiAdminCredentials, String vmHostname, JCloudsAccountConfig conf) {
        // See if node is available
        PingWebProxy pinger = new PingWebProxy(managementUrl, webApiAdminCredentials,
                conf.getMontereyWebApiSslKeystore() != null ? conf.getMontereyWebApiSslKeystore().getPath() : null,
                conf.getMontereyWebApiSslKeystorePassword());

        // True only if the web API answers within START_MANAGEMENT_NODE_TIMEOUT.
        return pinger.waitForReachable(START_MANAGEMENT_NODE_TIMEOUT);
    }
    
    /**
     * The default adds an empty list; the result runs after the logging override and before
     * web.conf is written.
     */
    protected Statement customStatementInRunApp(JCloudsAccountConfig conf) {
        return Statements.newStatementList();
    }
    
    /**
     * Override for alternative custom launch settings.
     * 
     * @param templateBuilder
     * @param options
     * @param conf
     */
    protected void customizeTemplate(TemplateBuilder templateBuilder, TemplateOptions options, JCloudsAccountConfig conf) {
        // NOP
    }

    /**
     * The returned text becomes the right-hand side of the shell assignment PUBLIC_HOSTNAME=...,
     * and the start command reads that variable.
     */
    protected String customScriptSnippetForHostnameRetrieval(NodeMetadata node) {
        // default behavior
        return JCloudsUtils.getNodeAddress(node);
    }
    
    /**
     * Steps run in this order: bundles, web users, logging override, custom hook, web.conf,
     * iptables rules for three ports, hostname, then start. The start command runs in the
     * background with its output in log/remote-launch.log, so the script returns before the node
     * is up, which is why newNetwork pings the node afterwards.
     */
    public Statement buildRunAppStatement(NodeMetadata node, JCloudsAccountConfig conf, Collection<UserCredentialsConfig> webUsersCredentials, NetworkId networkId) throws IOException {
        String hostnameCmd = "PUBLIC_HOSTNAME="+customScriptSnippetForHostnameRetrieval(node);
        // Sources /etc/profile first so the start script sees the login environment, and passes
        // the same network id as both -networkId and -key.
        String startCmd = ". /etc/profile; " + MANAGEMENT_NODE_START_SCRIPT_LOCATION+" "+
                "-address $PUBLIC_HOSTNAME "+
                "-port "+conf.getMontereyNodePort()+" "+
                "-networkId "+networkId.getId()+" "+
                "-key "+networkId.getId()+" "+
                "-webConfig "+DEFAULT_MANAGEMENT_NODE_LOCATION+"conf/web.conf" +
                " >"+DEFAULT_MANAGEMENT_NODE_LOCATION+"log/remote-launch.log &";
        
        return Statements.newStatementList(
                updateBundles(),
                createStatementToAddWebUsersConfFile(webUsersCredentials),
                createStatementToAddLoggingOverrideConfFile(conf.getLoggingFileOverride()),
                customStatementInRunApp(conf),
                createStatementToAddWebConfig(conf),
                JCloudsUtils.authorizePortInIpTables(conf.getMontereyWebApiPort()),
                JCloudsUtils.authorizePortInIpTables(conf.getMontereyNodePort()),
                JCloudsUtils.authorizePortInIpTables(conf.getMontereyHubLppPort()),
                Statements.exec(hostnameCmd),
                Statements.exec(startCmd));
    }
    
    protected Statement createStatementToAddWebConfig(JCloudsAccountConfig conf) throws IOException {
        // Enables the web API with the configured port and protocol; the keystore path is the
        // fixed location newNetwork copies the keystore to.
        WebConfig web = new WebConfig(true, conf.getMontereyWebApiPort(), conf.getMontereyWebApiProtocol(), null);
        web.setSslKeystore(DEFAULT_MANAGEMENT_NODE_LOCATION+"conf/keystore");
        web.setSslKeystorePassword(conf.getMontereyWebApiSslKeystorePassword());
        web.setSslKeyPassword(conf.getMontereyWebApiSslKeyPassword());
        // The config is written to a local file by DeploymentUtils, then its lines are appended to
        // web.conf on the VM.
        File webConf = DeploymentUtils.toWebConfFile(web);
        return Statements.appendFile(DEFAULT_MANAGEMENT_NODE_LOCATION+"conf/web.conf", Files.readLines(webConf, Charsets.UTF_8));
    }
    
    protected Statement updateBundles() {
        // With this list empty the loop adds nothing and an empty statement list is returned; each
        // entry would add a curl download into osgi/plugins.
        List<String> bundles = Collections.emptyList();
        List<Statement> statements = new ArrayList<Statement>();
        for (String bundle : bundles) {
            String url = "http://releng.example/downloads/skunk/"+bundle;
            String targetPath = DEFAULT_MANAGEMENT_NODE_LOCATION+"osgi/plugins/"+bundle;
            statements.add(Statements.exec("curl "+url+" -o "+targetPath));
        }
        return Statements.newStatementList(statements.toArray(new Statement[0]));
    }

    /**
     * Creates a script to add the web credentials to the monterey node being provisioned.
     * The passwords are encrypted.
     */
    protected Statement createStatementToAddWebUsersConfFile(Collection<UserCredentialsConfig> webApiCredentials) throws IOException {
        // When this is null no statements are added and the file already on the VM is kept.
        File webUsersConfFile = DeploymentUtils.toEncryptedWebUsersConfFile(webApiCredentials);
        List<Statement> statements = Lists.newArrayList();
        if (webUsersConfFile != null) {
            // Removing the file first makes the append below replace its contents instead of
            // adding to them.
            statements.add(Statements.exec("rm "+DEFAULT_MANAGEMENT_NODE_LOCATION+"conf/web-users.conf"));
            statements.add(Statements.appendFile(DEFAULT_MANAGEMENT_NODE_LOCATION+"conf/web-users.conf", Files.readLines(webUsersConfFile, Charsets.UTF_8)));
        }
        return Statements.newStatementList(statements.toArray(new Statement[0]));
    }


    /**
     * Creates a script to add the conf file override for logging.
     */
    protected Statement createStatementToAddLoggingOverrideConfFile(File loggingFileOverrideName) throws IOException {
        // A null result means no valid override exists and an empty statement list is returned.
        File loggingFileOverride = DeploymentUtils.toValidLoggingFileOrNull(loggingFileOverrideName);
        List<Statement> statements = Lists.newArrayList();
        if (loggingFileOverride != null) {
            // The same override lines are appended to both the network-node logging file and the
            // main logging.properties.
            statements.add(Statements.appendFile(DEFAULT_MANAGEMENT_NODE_LOCATION+"conf/customized-network-node-logging.properties", Files.readLines(loggingFileOverride, Charsets.UTF_8)));
            statements.add(Statements.appendFile(DEFAULT_MANAGEMENT_NODE_LOCATION+"conf/logging.properties", Files.readLines(loggingFileOverride, Charsets.UTF_8)));
        }
        return Statements.newStatementList(statements.toArray(new Statement[0]));
    }
}

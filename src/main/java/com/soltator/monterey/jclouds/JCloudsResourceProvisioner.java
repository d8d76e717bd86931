/*
 * Provisions network nodes on jclouds-managed VMs. createNode builds a compute service from the
 * account's cloud config and picks a template. It creates one VM in a group named after the
 * network, then waits for a reachable address and for SSH. Finally it runs a start script that
 * writes the node's properties and launches the network node. release destroys the VM by its
 * instance id. Each call builds its own compute service and closes its context in a finally block,
 * so no jclouds state outlives a call. Subclasses adjust image matching, template options and
 * hostname lookup through the protected hooks.
 */
package com.soltator.monterey.jclouds;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.jclouds.deploymentservice.JCloudsAccountConfig;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.provisioning.NodeCreationCoordinator;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.monterey.provisioning.basic.AbstractResourceHandle;
import com.soltator.monterey.provisioning.basic.SshableMachine;
import com.soltator.util.TimeUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.logging.LoggingUtils;
import com.soltator.util.osgi.BundleManager;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jclouds.compute.ComputeService;
import org.jclouds.compute.RunNodesException;
import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.Template;
import org.jclouds.compute.domain.TemplateBuilder;
import org.jclouds.compute.options.TemplateOptions;
import org.jclouds.scriptbuilder.domain.Statement;
import org.jclouds.scriptbuilder.domain.Statements;

/**
 * Starts each network node on a new VM of the account's cloud, and destroys the VM when the node is released.
 * The provisioning config is the account's, as JCloudsAccountConfig.generateResourceProvisionerConf gives it.
 */
public abstract class JCloudsResourceProvisioner implements ResourceProvisioner {

	private static final Logger LOG = LoggingUtils.getLogger(JCloudsResourceProvisioner.class);

	/**
	 * 600*1000 ms, ten minutes: how long createNode waits for SSH once an address has answered.
	 */
	private static final int START_SSHABLE_TIMEOUT = 600*1000;
	/**
	 * Used when the provisioning config has no network home property.
	 */
	private static final String DEFAULT_NETWORK_NODE_LOCATION = JCloudsAccountConfig.MONTEREY_HOME+"/monterey-network-node/";

	private final JCloudsAccountConfig conf;
	private final String networkId;
	private final String networkNodeLocation;

	/**
	 * Only the provisioning properties and the network id are kept. Example: a home of /opt/nn
	 * becomes /opt/nn/, so the later conf/, scripts/ and log/ paths join without a missing slash.
	 */
	public JCloudsResourceProvisioner(CloudAccountDto account, Collection<MontereyLocation> locationsList, Properties conf,
			String networkId, BundleManager bundleManager, NodeCreationCoordinator coordinator) {
		this.conf = new JCloudsAccountConfig(conf);
		this.networkId = networkId;
		String location = conf.getProperty(JCloudsAccountConfig.MONTEREY_NETWORK_HOME_PROPERTY, DEFAULT_NETWORK_NODE_LOCATION);
		this.networkNodeLocation = location.endsWith("/") ? location : location+"/";
	}

	/**
	 * One compute service serves from node creation to the start script, as jclouds keeps the node's login
	 * credential in the context that created it. A node that exists when startup fails is destroyed.
	 */
	public JCloudsResourceHandle createNode(MontereyLocation location, String creationId, PropertiesContext properties) {
		// The handle is returned only after finishInitialisation has given it the instance id and
		// hostname.
		JCloudsResourceHandle handle = new JCloudsResourceHandle(creationId, location);
		ComputeService computeService = JCloudsUtils.buildComputeService(conf.getCloudConfig());
		// Declared outside the try so the catch block can destroy a VM that was created before a
		// later step failed.
		NodeMetadata node = null;
		try {
			LOG.info("Creating VM for network-node "+creationId+" in "+location.getProviderLocationId()+", for network "+networkId+
					" (using "+conf.getCloudConfig().getProvider()+")");
			Template template = buildTemplate(computeService, location.getProviderLocationId());
			// jclouds group names must be lower case
			node = Iterables.getOnlyElement(computeService.createNodesInGroup(networkId.toLowerCase(), 1, template), null);
			// getOnlyElement with a null default yields null when jclouds returns no node, which
			// is turned into a StartupException here; more than one node makes it throw instead.
			if (node == null) throw new StartupException("No nodes returned by jclouds create-nodes");

			// Blocks until an address answers on the login port, trying public addresses before
			// private ones, or throws StartupException.
			String vmHostname = JCloudsUtils.getFirstReachableAddress(node);
			SshableMachine sshableMachine = new SshableMachine(vmHostname, JCloudsAccountConfig.ROOT_USERNAME, conf.getSshPrivateKeyFile(),
					SshableMachine.HostKeyChecking.NO, conf.getSshPort());
			// A false result becomes a StartupException, so the catch block destroys the node.
			if (!sshableMachine.waitForSshable(START_SSHABLE_TIMEOUT)) {
				throw new StartupException("SSH failed for root@"+vmHostname+" after waiting "+TimeUtils.makeTimeString(START_SSHABLE_TIMEOUT));
			}
			JCloudsMachine machine = new JCloudsMachine(sshableMachine, node);

			ExecResponse scriptResult = JCloudsUtils.runScriptOnNode(computeService, machine.getNode(),
					buildStartStatement(machine.getNode(), creationId, properties), "start-monterey-network-node");
			// Only exit code 0 counts as success; stderr and stdout go into the exception message.
			if (scriptResult.getExitCode() != 0) {
				throw new StartupException("Problem executing network-node start script: exitCode="+scriptResult.getExitCode()+
						"; machine=["+node+"]; stderr="+scriptResult.getError()+"; stdout="+scriptResult.getOutput());
			}
			handle.finishInitialisation(node.getId(), vmHostname);
			return handle;
		} catch (Exception e) {
			// jclouds may have created the node before failing; only one was requested
			if (node == null && e instanceof RunNodesException && ((RunNodesException) e).getNodeErrors().size() > 0) {
				// The node-error map is keyed by node; since one node was requested, its first key
				// is taken as the node to clean up.
				node = Iterables.get(((RunNodesException) e).getNodeErrors().keySet(), 0);
			}
			LOG.log(Level.INFO, "Failed to start VM with network-node "+creationId, e);
			if (node != null) {
				LOG.warning("destroying unsuccessful node: "+node);
				// If destroyNode itself throws, that exception replaces e, though the finally
				// block still closes the context.
				computeService.destroyNode(node.getId());
			}
			throw ExceptionUtils.throwRuntime(e);
		} finally {
			// Runs on success and failure alike; the handle keeps only the instance id and
			// hostname, not this service.
			computeService.getContext().close();
		}
	}

	/**
	 * Builds a fresh compute service because createNode closed its own. The cast means a handle
	 * from elsewhere fails with ClassCastException.
	 */
	public void release(AbstractResourceHandle handle) {
		String instanceId = ((JCloudsResourceHandle) handle).getInstanceId();
		LOG.info("Releasing network-node "+handle.getCreationId()+" by destroying VM "+instanceId);
		ComputeService computeService = JCloudsUtils.buildComputeService(conf.getCloudConfig());
		try {
			computeService.destroyNode(instanceId);
		} finally {
			computeService.getContext().close();
		}
	}

	/**
	 * Each criterion is applied only when set, so an account with none leaves the choice to
	 * jclouds' template defaults. Example: minRam 512 and imageId ami-1 add two constraints, while
	 * an empty hardwareId adds none.
	 */
	private Template buildTemplate(ComputeService computeService, String locationId) throws IOException {
		JCloudsConfiguration cloudConfig = conf.getCloudConfig();
		TemplateBuilder templateBuilder = computeService.templateBuilder();
		if (cloudConfig.getMinRam() > 0) templateBuilder.minRam(cloudConfig.getMinRam());
		if (isSet(cloudConfig.getHardwareId())) templateBuilder.hardwareId(cloudConfig.getHardwareId());
		if (isSet(cloudConfig.getImageId())) templateBuilder.imageId(cloudConfig.getImageId());
		if (isSet(cloudConfig.getImagePattern())) {
			if (getImagePatternType() == JCloudsAccountConfig.ImagePatternType.DESCRIPTION) {
				templateBuilder.imageDescriptionMatches(cloudConfig.getImagePattern());
			} else {
				templateBuilder.imageNameMatches(cloudConfig.getImagePattern());
			}
		}
		if (isSet(cloudConfig.getImageVersionPattern())) templateBuilder.imageVersionMatches(cloudConfig.getImageVersionPattern());
		if (isSet(locationId)) templateBuilder.locationId(locationId);

		Template template = templateBuilder.build();
		TemplateOptions options = template.getOptions();
		// Opens the SSH, node and hub ports at the provider level; the start script opens the node
		// and hub ports in the VM's iptables as well.
		options.inboundPorts(new int[]{conf.getSshPort(), conf.getMontereyNodePort(), conf.getMontereyHubLppPort()});
		options.authorizePublicKey(conf.getSshPublicKey());
		// The account's private key becomes the login credential jclouds uses for later scripts on
		// this node.
		options.overrideLoginCredentialWith(conf.getSshPrivateKey());
		// Runs after the defaults above, so a subclass can change them; any runScript it sets is
		// replaced by the next line.
		customizeTemplate(templateBuilder, options, cloudConfig);
		// The boot script creates the user with the account's public key; the empty list adds no
		// further statements.
		options.runScript(JCloudsUtils.setupUserAndExecuteStatements(JCloudsAccountConfig.USERNAME, conf.getSshPublicKeyFile(),
				Collections.<Statement>emptyList()));
		return template;
	}

	/**
	 * Writes the node's properties to a file beside the network node, opens its ports, then launches it in the
	 * background.
	 */
	protected Statement buildStartStatement(NodeMetadata node, String creationId, PropertiesContext properties) {
		// Example: home /opt/nn/ and creationId n7 give /opt/nn/conf/n7.properties and the log
		// /opt/nn/log/n7-launch.log.
		String propertiesFile = networkNodeLocation+"conf/"+creationId+".properties";
		List<String> propertyLines = new ArrayList<String>();
		Properties nodeProperties = properties.getProperties();
		// The TreeSet sorts the keys, so the file lines always come out in the same order.
		for (String key : new TreeSet<String>(nodeProperties.stringPropertyNames())) {
			propertyLines.add(key+"="+nodeProperties.getProperty(key));
		}
		// The shell expands $PUBLIC_HOSTNAME from the variable set by the statement before. The
		// trailing & backgrounds the launcher so the script can return.
		String startCmd = ". /etc/profile; "+networkNodeLocation+"scripts/osgi-network-node-start.sh "+
				"-address $PUBLIC_HOSTNAME "+
				"-port "+conf.getMontereyNodePort()+" "+
				"-hubPort "+conf.getMontereyHubLppPort()+" "+
				"-networkId "+networkId+" "+
				"-creationId "+creationId+" "+
				"-properties "+propertiesFile+
				" >"+networkNodeLocation+"log/"+creationId+"-launch.log &";
		// Order matters: the properties file and firewall rules must exist before the launcher
		// starts, and PUBLIC_HOSTNAME must be set before the command that reads it.
		return Statements.newStatementList(
				Statements.appendFile(propertiesFile, propertyLines),
				JCloudsUtils.authorizePortInIpTables(conf.getMontereyNodePort()),
				JCloudsUtils.authorizePortInIpTables(conf.getMontereyHubLppPort()),
				Statements.exec("PUBLIC_HOSTNAME="+customScriptSnippetForHostnameRetrieval(node)),
				Statements.exec(startCmd));
	}

	/**
	 * Null and empty both count as unset.
	 */
	private static boolean isSet(String value) {
		return value != null && value.length() > 0;
	}

	/**
	 * Whether the image pattern is matched against image names or image descriptions.
	 */
	protected JCloudsAccountConfig.ImagePatternType getImagePatternType() {
		// NAME by default, so buildTemplate calls imageNameMatches.
		return JCloudsAccountConfig.ImagePatternType.NAME;
	}

	/**
	 * Override for custom launch settings; called after the defaults are set on the options.
	 */
	protected void customizeTemplate(TemplateBuilder templateBuilder, TemplateOptions options, JCloudsConfiguration conf) {
		// NOP
	}

	/**
	 * The text that follows "PUBLIC_HOSTNAME=" in the start script: a shell value or command substitution.
	 */
	protected String customScriptSnippetForHostnameRetrieval(NodeMetadata node) {
		// By default the literal address, first public else first private, is written into the
		// script.
		return JCloudsUtils.getNodeAddress(node);
	}
}

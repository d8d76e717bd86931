package com.soltator.monterey.jclouds;

import com.soltator.monterey.jclouds.deploymentservice.JCloudsAccountConfig;
import com.google.common.base.Charsets;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.inject.Module;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jclouds.compute.ComputeService;
import org.jclouds.compute.ComputeServiceContextFactory;
import org.jclouds.compute.RunScriptOnNodesException;
import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.options.RunScriptOptions;
import org.jclouds.compute.predicates.NodePredicates;
import org.jclouds.ec2.reference.EC2Constants;
import org.jclouds.rest.RestContextFactory;
import org.jclouds.scriptbuilder.domain.Statement;
import org.jclouds.scriptbuilder.domain.StatementList;
import org.jclouds.scriptbuilder.domain.Statements;
import org.jclouds.scriptbuilder.statements.login.UserAdd;
import org.jclouds.ssh.jsch.config.JschSshClientModule;

/**
 * What the deployment services and the provisioners share: a compute service for a configuration, and the
 * scripts and checks run on the VMs it starts.
 */
public class JCloudsUtils {

	/**
	 * 120*1000 ms = 2 minutes, counted from the first attempt.
	 */
	private static final long REACHABLE_TIMEOUT = 120*1000;

	/**
	 * The account's REST properties are added to jclouds' own provider registry, so that they can name a
	 * provider that jclouds does not ship; its overrides are passed as jclouds properties.
	 */
	public static ComputeService buildComputeService(JCloudsConfiguration conf) {
		// Account entries replace any registry entry with the same key.
		Properties registry = RestContextFactory.getPropertiesFromResource("/rest.properties");
		if (conf.getRestProperties() != null) registry.putAll(conf.getRestProperties());

		Properties overrides = new Properties();
		if (conf.getOverrides() != null) overrides.putAll(conf.getOverrides());
		// Set after the overrides are copied, so the image owner wins over an ami-owners key given
		// in the overrides.
		if (conf.getImageOwner() != null) overrides.setProperty(EC2Constants.PROPERTY_EC2_AMI_OWNERS, conf.getImageOwner());

		return new ComputeServiceContextFactory(registry).createContext(conf.getProvider(), conf.getIdentity(),
				conf.getCredential(), ImmutableSet.<Module>of(new JschSshClientModule()), overrides).getComputeService();
	}

	public static Predicate<NodeMetadata> predicateMatchingById(String id) {
		return NodePredicates.withIds(id);
	}

	/**
	 * The first of the node's public, then private, addresses that accepts a connection on its login port.
	 */
	public static String getFirstReachableAddress(NodeMetadata node) {
		Iterable<String> addresses = Iterables.concat(node.getPublicAddresses(), node.getPrivateAddresses());
		long end = System.currentTimeMillis() + REACHABLE_TIMEOUT;
		// At least one pass is always made. A pass can take up to 2 s per address, plus a 1 s
		// pause. An interrupt keeps the interrupt flag set and stops waiting, which ends in the
		// exception below.
		do {
			for (String address : addresses) {
				if (isReachable(address, node.getLoginPort())) return address;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		} while (System.currentTimeMillis() < end);
		// Also reached when the node has no addresses at all.
		throw new StartupException("No address of node "+node.getId()+" "+Iterables.toString(addresses)+
				" reachable on port "+node.getLoginPort());
	}

	/**
	 * True only if a TCP connection opens within 2000 ms; the socket is closed either way.
	 */
	private static boolean isReachable(String address, int port) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(address, port), 2000);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	/**
	 * Runs the statement on this one node, as a task of that name.
	 */
	public static ExecResponse runScriptOnNode(ComputeService computeService, NodeMetadata node, Statement statement, String name)
			throws RunScriptOnNodesException {
		Map<? extends NodeMetadata, ExecResponse> responses = computeService.runScriptOnNodesMatching(
				predicateMatchingById(node.getId()), statement, RunScriptOptions.Builder.nameTask(name));
		// Throws if the matching nodes give no response, or more than one.
		return Iterables.getOnlyElement(responses.values());
	}

	/**
	 * Creates the user, with its home under /home/users, authorises the public key for it, then runs the statements.
	 */
	public static Statement setupUserAndExecuteStatements(String user, File publicKeyFile, List<Statement> statements) throws IOException {
		List<Statement> result = Lists.newArrayList();
		result.add(UserAdd.builder().login(user).defaultHome(new File(JCloudsAccountConfig.USER_HOME).getParent())
				.authorizeRSAPublicKey(Files.toString(publicKeyFile, Charsets.UTF_8)).build());
		result.addAll(statements);
		return new StatementList(result);
	}

	/**
	 * Opens the TCP port in iptables, and saves the rules so that they outlive a reboot.
	 */
	public static Statement authorizePortInIpTables(int port) {
		// Inserting at position 1 puts the accept ahead of every rule already in INPUT.
		return Statements.newStatementList(
				Statements.exec("iptables -I INPUT 1 -p tcp --dport "+port+" -j ACCEPT"),
				Statements.exec("iptables-save > /etc/sysconfig/iptables"));
	}

	/**
	 * The address other machines reach the node on: its first public address, else its first private one.
	 */
	public static String getNodeAddress(NodeMetadata node) {
		// Null when the node has neither public nor private addresses.
		return Iterables.getFirst(Iterables.concat(node.getPublicAddresses(), node.getPrivateAddresses()), null);
	}
}

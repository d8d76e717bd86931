package com.soltator.monterey.jclouds;

import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.provisioning.basic.Machine;
import com.soltator.monterey.provisioning.basic.SshableMachine;
import com.soltator.util.collections.StringKeyValuePair;

import org.jclouds.compute.domain.NodeMetadata;

/**
 * A machine already provisioned through jclouds; it only wraps ssh access and the node metadata.
 */
public class JCloudsMachine extends Machine {

	private static final long serialVersionUID = -1360928662845933347L;
	
	// jclouds metadata of the node backing this machine
	private NodeMetadata node;

	/**
	 * Integer.MAX_VALUE is passed as the last machine parameter, so the base class never treats
	 * this machine as at its limit on that count.
	 */
	public JCloudsMachine(SshableMachine sshableMachine, NodeMetadata node) {
		// only the ssh details are known; the other machine parameters are left unset
		super(null, null, sshableMachine.getSshAddress(), sshableMachine
				.getUsername(), sshableMachine.getSshKeyFile(), null,
				sshableMachine.getHostKeyChecking(), sshableMachine.getPort(),
				null, Integer.MAX_VALUE);
		
		this.node = node;
	}
	
	/**
	 * Nodes are created through jclouds, so the generic provisioning path must not be used here.
	 */
	@Override
	public void createNode(String creationId, PropertiesContext properties, StringKeyValuePair... sysProps){
		throw new UnsupportedOperationException("Cannot call createNode for jclouds");
	}
	
	@Override
	public void release(String creationId) {
		// Releasing must also go through jclouds, so this always throws.
		throw new UnsupportedOperationException("Cannot call release for jclouds");
	}
	
	
	/**
	 * Returns the jclouds metadata of the node backing this machine.
	 */
	public NodeMetadata getNode() {
		return node;
	}
}

/*
 * Resource handle for a jclouds node, created with only a creation id and location;
 * finishInitialisation fills in the instance id and hostname later.
 */
package com.soltator.monterey.jclouds;

import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.provisioning.basic.AbstractResourceHandle;

public class JCloudsResourceHandle extends AbstractResourceHandle {

	private String instanceId;

	private String vmHostname;

	public JCloudsResourceHandle(String creationId, MontereyLocation location) {
		super(creationId, location);
	}

	/**
	 * Until this runs, both getters return null, and a later call overwrites both values.
	 */
	public final synchronized void finishInitialisation(String instanceId, String vmHostname) {
		this.instanceId = instanceId;
		this.vmHostname = vmHostname;
	}

	public final String getHostname() {
		return vmHostname;
	}

	public final String getInstanceId() {
		return instanceId;
	}
}

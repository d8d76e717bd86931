/*
 * Builds a vCloud context for the west provider; it differs from the stock jclouds builder only in
 * the compute-service module it installs.
 */
package com.soltator.cloud.providers.west;

import com.soltator.cloud.providers.west.config.CloudsoftWestComputeServiceContextModule;
import com.google.inject.Module;

import java.util.List;
import java.util.Properties;

import org.jclouds.vcloud.VCloudContextBuilder;

public class CloudsoftWestContextBuilder extends VCloudContextBuilder {

	public CloudsoftWestContextBuilder(Properties props) {
		super(props);
	}

	/**
	 * Adds only the provider's own module and does not call super, so the superclass's default
	 * context module is not added.
	 */
	@Override
	protected void addContextModule(List<Module> modules) {
        modules.add(new CloudsoftWestComputeServiceContextModule());
	}

}

/*
 * Customises the vCloud compute-service wiring for the west provider: templates default to 64-bit
 * RHEL, and template options ask for IP addresses from a pool.
 */
package com.soltator.cloud.providers.west.config;

import com.google.inject.Injector;

import org.jclouds.compute.domain.OsFamily;
import org.jclouds.compute.domain.TemplateBuilder;
import org.jclouds.compute.options.TemplateOptions;
import org.jclouds.vcloud.compute.config.VCloudComputeServiceContextModule;
import org.jclouds.vcloud.compute.options.VCloudTemplateOptions;
import org.jclouds.vcloud.domain.network.IpAddressAllocationMode;

public class CloudsoftWestComputeServiceContextModule extends VCloudComputeServiceContextModule {

	/**
	 * Narrows whatever template jclouds builds to 64-bit RHEL images.
	 */
	@Override
	protected TemplateBuilder provideTemplate(Injector injector, TemplateBuilder template) {
		return template
				.osFamily(OsFamily.RHEL)
				.os64Bit(true);
	}
	
	
	/**
	 * Casts the generic options to vCloud options, since IP allocation mode exists only there, and
	 * sets POOL so nodes take addresses from the network's pool.
	 */
	protected TemplateOptions provideTemplateOptions(Injector injector, TemplateOptions options) {
		return options
				.as(VCloudTemplateOptions.class)
				.ipAddressAllocationMode(IpAddressAllocationMode.POOL);
	}
}

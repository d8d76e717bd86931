/*
 * Carries one cloud account's jclouds settings as a serializable value: provider and login, the
 * rules for choosing hardware and image, a minimum RAM, a vCloud IP allocation mode, and two
 * Properties sets. A Builder takes provider and identity in its constructor and every other
 * setting through chained setters. build() passes the builder to the private constructor, which
 * copies its fields, and the getters hand them back. JCloudsUtils.buildComputeService and
 * JCloudsResourceProvisioner.buildTemplate read these values. buildTemplate treats null or empty
 * strings, and a minRam of zero or less, as unset.
 */
package com.soltator.monterey.jclouds;

import java.io.Serializable;
import java.util.Properties;

/**
 * The jclouds settings of a cloud account: which provider, with which login, and how to choose the VM to start.
 * Made with the Builder; null means unset.
 */
public class JCloudsConfiguration implements Serializable {

	private static final long serialVersionUID = 4526803410370311932L;

	private final String provider;
	private final String identity;
	private final String credential;
	private final String hardwareId;
	private final String imageId;
	private final String imagePattern;
	// read by the deployment service, but nothing sets it yet
	private String imageVersionPattern;
	private final String imageOwner;
	/**
	 * Zero, the Builder's default, and any negative value leave RAM unconstrained, because
	 * buildTemplate applies minRam only when it is above zero.
	 */
	private final int minRam;
	private final String vcloudIpAddressAllocationMode;
	/**
	 * Entries merged into jclouds' provider registry by buildComputeService, so they can name
	 * provider builder classes.
	 */
	private final Properties restProperties;
	/**
	 * buildComputeService copies these into the jclouds overrides; a set image owner is written
	 * after them and replaces any entry of the same name.
	 */
	private final Properties overrides;

	/**
	 * Properties fields are assigned by reference, so the same objects stay shared with the
	 * builder and with whoever passed them in.
	 */
	private JCloudsConfiguration(Builder builder) {
		this.provider = builder.provider;
		this.identity = builder.identity;
		this.credential = builder.credential;
		this.hardwareId = builder.hardwareId;
		this.imageId = builder.imageId;
		this.imagePattern = builder.imagePattern;
		this.imageOwner = builder.imageOwner;
		this.minRam = builder.minRam;
		this.vcloudIpAddressAllocationMode = builder.vcloudIpAddressAllocationMode;
		this.restProperties = builder.restProperties;
		this.overrides = builder.overrides;
	}

	/**
	 * Provider and identity are fixed when the builder is made. Fields never set keep Java
	 * defaults, null or 0. Each build() call gives a new configuration from the builder's current
	 * values.
	 */
	public static class Builder {
		private final String provider;
		private final String identity;
		private String credential;
		private String hardwareId;
		private String imageId;
		private String imagePattern;
		private String imageOwner;
		private int minRam;
		private String vcloudIpAddressAllocationMode;
		private Properties restProperties;
		private Properties overrides;

		public Builder(String provider, String identity) {
			this.provider = provider;
			this.identity = identity;
		}

		public Builder credential(String credential) {
			this.credential = credential;
			return this;
		}

		public Builder hardwareId(String hardwareId) {
			this.hardwareId = hardwareId;
			return this;
		}

		public Builder imageId(String imageId) {
			this.imageId = imageId;
			return this;
		}

		public Builder imagePattern(String imagePattern) {
			this.imagePattern = imagePattern;
			return this;
		}

		public Builder imageOwner(String imageOwner) {
			this.imageOwner = imageOwner;
			return this;
		}

		public Builder minRam(int minRam) {
			this.minRam = minRam;
			return this;
		}

		public Builder vcloudIpAddressAllocationMode(String vcloudIpAddressAllocationMode) {
			this.vcloudIpAddressAllocationMode = vcloudIpAddressAllocationMode;
			return this;
		}

		public Builder restProperties(Properties restProperties) {
			this.restProperties = restProperties;
			return this;
		}

		public Builder overrides(Properties overrides) {
			this.overrides = overrides;
			return this;
		}

		public JCloudsConfiguration build() {
			return new JCloudsConfiguration(this);
		}
	}

	public String getProvider() {
		return provider;
	}

	public String getIdentity() {
		return identity;
	}

	public String getCredential() {
		return credential;
	}

	public String getHardwareId() {
		return hardwareId;
	}

	public String getImageId() {
		return imageId;
	}

	public String getImagePattern() {
		return imagePattern;
	}

	public String getImageVersionPattern() {
		return imageVersionPattern;
	}

	public String getImageOwner() {
		return imageOwner;
	}

	public int getMinRam() {
		return minRam;
	}

	public String getVcloudIpAddressAllocationMode() {
		return vcloudIpAddressAllocationMode;
	}

	public Properties getRestProperties() {
		return restProperties;
	}

	public Properties getOverrides() {
		return overrides;
	}
}

/*
 * Defines the vCloud provider identifier, which the vCloud factory returns as its provider key.
 */
package com.soltator.monterey.jclouds.vcloud;

public interface JCloudsVCloudProvider {

    public static final String PROVIDER_ID = "vcloud";
    
}

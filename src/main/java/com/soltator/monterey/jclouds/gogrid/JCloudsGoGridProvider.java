/*
 * Defines a constant holding the GoGrid provider identifier string.
 */
package com.soltator.monterey.jclouds.gogrid;

public interface JCloudsGoGridProvider {

    public static final String PROVIDER_ID = "gogrid";
    
}

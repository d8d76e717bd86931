/*
 * Declares the provider identifier constant for the EC2 jclouds integration.
 */
package com.soltator.monterey.jclouds.amazon;

public interface JCloudsAmazonProvider {
    public static final String PROVIDER_ID = "jclouds.aws-ec2";
}

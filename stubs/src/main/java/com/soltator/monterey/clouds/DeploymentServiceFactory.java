package com.soltator.monterey.clouds;

/**
 * Stand-in for the host platform's DeploymentServiceFactory: names a provider and hands out its deployment service.
 */
public interface DeploymentServiceFactory {

    String getProvider();

    DeploymentService newDeploymentService();
}

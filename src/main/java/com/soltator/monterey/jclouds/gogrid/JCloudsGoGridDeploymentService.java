/*
 * Declares the GoGrid deployment service, inheriting the generic jclouds deployment behaviour
 * unchanged.
 */
package com.soltator.monterey.jclouds.gogrid;

import com.soltator.monterey.jclouds.deploymentservice.JCloudsDeploymentService;

public class JCloudsGoGridDeploymentService extends JCloudsDeploymentService {
}

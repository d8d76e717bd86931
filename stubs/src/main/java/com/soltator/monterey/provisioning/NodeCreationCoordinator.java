package com.soltator.monterey.provisioning;

/**
 * Stand-in for the host platform's NodeCreationCoordinator, which the host hands to provisioners; the plug-in calls nothing on it.
 */
public interface NodeCreationCoordinator {
}

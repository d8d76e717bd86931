package com.soltator.util.osgi;

/**
 * Stand-in for the host platform's BundleManager, which the host hands to provisioners; the plug-in calls nothing on it.
 */
public interface BundleManager {
}

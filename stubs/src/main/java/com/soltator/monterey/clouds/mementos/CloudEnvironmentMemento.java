package com.soltator.monterey.clouds.mementos;

import com.soltator.monterey.network.control.plane.web.UserCredentialsConfig;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in for the host platform's CloudEnvironmentMemento: the stored state of an environment, its web users.
 */
public class CloudEnvironmentMemento implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<UserCredentialsConfig> webCredentials;

    public CloudEnvironmentMemento(List<UserCredentialsConfig> webCredentials) {
        this.webCredentials = webCredentials;
    }

    public List<UserCredentialsConfig> getWebCredentials() {
        return webCredentials;
    }
}

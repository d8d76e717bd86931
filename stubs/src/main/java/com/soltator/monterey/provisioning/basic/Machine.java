package com.soltator.monterey.provisioning.basic;

import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.collections.StringKeyValuePair;

import java.io.File;
import java.io.Serializable;

/**
 * Stand-in for the host platform's Machine: a host that network nodes run on, reached over ssh.
 */
public abstract class Machine implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final MontereyLocation location;
    private final String sshAddress;
    private final String username;
    private final File sshKeyFile;
    private final String password;
    private final SshableMachine.HostKeyChecking hostKeyChecking;
    private final int sshPort;
    private final String montereyHome;
    private final int maxNodes;

    public Machine(String name, MontereyLocation location, String sshAddress, String username, File sshKeyFile, String password,
            SshableMachine.HostKeyChecking hostKeyChecking, int sshPort, String montereyHome, int maxNodes) {
        this.name = name;
        this.location = location;
        this.sshAddress = sshAddress;
        this.username = username;
        this.sshKeyFile = sshKeyFile;
        this.password = password;
        this.hostKeyChecking = hostKeyChecking;
        this.sshPort = sshPort;
        this.montereyHome = montereyHome;
        this.maxNodes = maxNodes;
    }

    public abstract void createNode(String creationId, PropertiesContext properties, StringKeyValuePair... sysProps);

    public abstract void release(String creationId);
}

package com.soltator.monterey.provisioning.basic;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the host platform's SshableMachine: a host reached over ssh with a key, waited for by a TCP check of
 * its ssh port, and copied to with OpenSSH's scp.
 */
public class SshableMachine implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum HostKeyChecking {
        NO
    }

    private final String sshAddress;
    private final String username;
    private final File sshKeyFile;
    private final HostKeyChecking hostKeyChecking;
    private final int port;

    public SshableMachine(String sshAddress, String username, File sshKeyFile, HostKeyChecking hostKeyChecking, int port) {
        this.sshAddress = sshAddress;
        this.username = username;
        this.sshKeyFile = sshKeyFile;
        this.hostKeyChecking = hostKeyChecking;
        this.port = port;
    }

    /**
     * True once the ssh port accepts a TCP connection; false when the time is up.
     */
    public boolean waitForSshable(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(sshAddress, port), 2000);
                return true;
            } catch (IOException e) {
                if (System.currentTimeMillis() >= end) return false;
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public void copyToHost(String localPath, String remotePath) throws IOException {
        ProcessBuilder scp = new ProcessBuilder("scp", "-q", "-B", "-i", sshKeyFile.getPath(), "-P", Integer.toString(port),
                "-o", "StrictHostKeyChecking="+(hostKeyChecking == HostKeyChecking.NO ? "no" : "yes"),
                localPath, username+"@"+sshAddress+":"+remotePath);
        scp.inheritIO();
        Process process = scp.start();
        try {
            int exitCode = process.waitFor();
            if (exitCode != 0) throw new IOException("scp of "+localPath+" to "+sshAddress+" failed with exit code "+exitCode);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted during scp of "+localPath, e);
        }
    }

    public String getSshAddress() {
        return sshAddress;
    }

    public String getUsername() {
        return username;
    }

    public File getSshKeyFile() {
        return sshKeyFile;
    }

    public HostKeyChecking getHostKeyChecking() {
        return hostKeyChecking;
    }

    public int getPort() {
        return port;
    }
}

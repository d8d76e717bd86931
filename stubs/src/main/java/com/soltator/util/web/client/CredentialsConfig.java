package com.soltator.util.web.client;

import java.io.Serializable;

/**
 * Stand-in for the host platform's CredentialsConfig: a user name and password for a web API.
 */
public class CredentialsConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String username;
    private final String password;

    public CredentialsConfig(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}

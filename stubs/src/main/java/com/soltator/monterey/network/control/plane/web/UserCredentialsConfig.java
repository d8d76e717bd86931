package com.soltator.monterey.network.control.plane.web;

import java.io.Serializable;
import java.util.Set;

/**
 * Stand-in for the host platform's UserCredentialsConfig: a web user with its roles.
 */
public class UserCredentialsConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String username;
    private final String password;
    private final Set<String> roles;

    public UserCredentialsConfig(String username, String password, Set<String> roles) {
        this.username = username;
        this.password = password;
        this.roles = roles;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public Set<String> getRoles() {
        return roles;
    }
}

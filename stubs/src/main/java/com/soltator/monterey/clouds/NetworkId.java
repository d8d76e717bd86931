package com.soltator.monterey.clouds;

import java.io.Serializable;
import java.util.UUID;

/**
 * Stand-in for the host platform's NetworkId: the id of a network.
 */
public class NetworkId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    private NetworkId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }

    public static class Factory {
        public static NetworkId newId() {
            return new NetworkId("N" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase());
        }
    }
}

package com.soltator.util.web.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's WebConfig: a node's web API settings, as the lines of a web.conf file.
 */
public class WebConfig {

    private final boolean enabled;
    private final int port;
    private final String protocol;
    private final String bindAddress;
    private String sslKeystore;
    private String sslKeystorePassword;
    private String sslKeyPassword;

    public WebConfig(boolean enabled, int port, String protocol, String bindAddress) {
        this.enabled = enabled;
        this.port = port;
        this.protocol = protocol;
        this.bindAddress = bindAddress;
    }

    public void setSslKeystore(String sslKeystore) {
        this.sslKeystore = sslKeystore;
    }

    public void setSslKeystorePassword(String sslKeystorePassword) {
        this.sslKeystorePassword = sslKeystorePassword;
    }

    public void setSslKeyPassword(String sslKeyPassword) {
        this.sslKeyPassword = sslKeyPassword;
    }

    /**
     * Unset values are left out.
     */
    public List<String> toConfLines() {
        List<String> result = new ArrayList<String>();
        result.add("web.enabled="+enabled);
        result.add("web.port="+port);
        if (protocol != null) result.add("web.protocol="+protocol);
        if (bindAddress != null) result.add("web.bindAddress="+bindAddress);
        if (sslKeystore != null) result.add("web.ssl.keystore="+sslKeystore);
        if (sslKeystorePassword != null) result.add("web.ssl.keystorePassword="+sslKeystorePassword);
        if (sslKeyPassword != null) result.add("web.ssl.keyPassword="+sslKeyPassword);
        return result;
    }
}

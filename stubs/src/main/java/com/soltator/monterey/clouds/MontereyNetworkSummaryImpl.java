package com.soltator.monterey.clouds;

import com.soltator.util.web.client.CredentialsConfig;

import java.net.URL;

/**
 * Stand-in for the host platform's MontereyNetworkSummaryImpl: a network's id, management URL and admin credentials.
 */
public class MontereyNetworkSummaryImpl implements MontereyNetworkSummary {

    private static final long serialVersionUID = 1L;

    private final NetworkId networkId;
    private final URL managementUrl;
    private final CredentialsConfig adminCredentials;

    public MontereyNetworkSummaryImpl(NetworkId networkId, URL managementUrl, CredentialsConfig adminCredentials) {
        this.networkId = networkId;
        this.managementUrl = managementUrl;
        this.adminCredentials = adminCredentials;
    }

    public NetworkId getNetworkId() {
        return networkId;
    }

    @Override
    public String toString() {
        return "networkId="+networkId.getId()+"; managementUrl="+managementUrl+
                "; admin="+(adminCredentials != null ? adminCredentials.getUsername() : null);
    }
}

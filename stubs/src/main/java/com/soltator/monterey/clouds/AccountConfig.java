package com.soltator.monterey.clouds;

import java.io.File;
import java.io.Serializable;
import java.util.Properties;

/**
 * Stand-in for the host platform's AccountConfig: the settings that every cloud account shares,
 * read from the account's flat properties (with plain defaults) and written back under the same keys.
 */
public class AccountConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String SSH_PORT_PROPERTY = "SSH_PORT";
    public static final String WEB_API_PROTOCOL_PROPERTY = "MONTEREY_WEB_API_PROTOCOL";
    public static final String WEB_API_PORT_PROPERTY = "MONTEREY_WEB_API_PORT";
    public static final String WEB_API_SSL_KEYSTORE_PROPERTY = "MONTEREY_WEB_API_SSL_KEYSTORE";
    public static final String WEB_API_SSL_KEYSTORE_PASSWORD_PROPERTY = "MONTEREY_WEB_API_SSL_KEYSTORE_PASSWORD";
    public static final String WEB_API_SSL_KEY_PASSWORD_PROPERTY = "MONTEREY_WEB_API_SSL_KEY_PASSWORD";
    public static final String NODE_PORT_PROPERTY = "MONTEREY_NODE_PORT";
    public static final String HUB_LPP_PORT_PROPERTY = "MONTEREY_HUB_LPP_PORT";
    public static final String LOGGING_FILE_OVERRIDE_PROPERTY = "LOGGING_FILE_OVERRIDE";

    private final int sshPort;
    private final String montereyWebApiProtocol;
    private final int montereyWebApiPort;
    private final File montereyWebApiSslKeystore;
    private final String montereyWebApiSslKeystorePassword;
    private final String montereyWebApiSslKeyPassword;
    private final int montereyNodePort;
    private final int montereyHubLppPort;
    private final File loggingFileOverride;

    public AccountConfig() {
        this(new Properties());
    }

    public AccountConfig(Properties props) {
        sshPort = Integer.parseInt(props.getProperty(SSH_PORT_PROPERTY, "22"));
        montereyWebApiProtocol = props.getProperty(WEB_API_PROTOCOL_PROPERTY, "http");
        montereyWebApiPort = Integer.parseInt(props.getProperty(WEB_API_PORT_PROPERTY, "8080"));
        montereyWebApiSslKeystore = toFile(props.getProperty(WEB_API_SSL_KEYSTORE_PROPERTY));
        montereyWebApiSslKeystorePassword = props.getProperty(WEB_API_SSL_KEYSTORE_PASSWORD_PROPERTY);
        montereyWebApiSslKeyPassword = props.getProperty(WEB_API_SSL_KEY_PASSWORD_PROPERTY);
        montereyNodePort = Integer.parseInt(props.getProperty(NODE_PORT_PROPERTY, "9000"));
        montereyHubLppPort = Integer.parseInt(props.getProperty(HUB_LPP_PORT_PROPERTY, "9001"));
        loggingFileOverride = toFile(props.getProperty(LOGGING_FILE_OVERRIDE_PROPERTY));
    }

    public Properties toProperties() {
        return accountProperties();
    }

    public Properties generateResourceProvisionerConf() {
        return accountProperties();
    }

    private Properties accountProperties() {
        Properties result = new Properties();
        result.setProperty(SSH_PORT_PROPERTY, Integer.toString(sshPort));
        result.setProperty(WEB_API_PROTOCOL_PROPERTY, montereyWebApiProtocol);
        result.setProperty(WEB_API_PORT_PROPERTY, Integer.toString(montereyWebApiPort));
        if (montereyWebApiSslKeystore != null) result.setProperty(WEB_API_SSL_KEYSTORE_PROPERTY, montereyWebApiSslKeystore.getPath());
        if (montereyWebApiSslKeystorePassword != null) result.setProperty(WEB_API_SSL_KEYSTORE_PASSWORD_PROPERTY, montereyWebApiSslKeystorePassword);
        if (montereyWebApiSslKeyPassword != null) result.setProperty(WEB_API_SSL_KEY_PASSWORD_PROPERTY, montereyWebApiSslKeyPassword);
        result.setProperty(NODE_PORT_PROPERTY, Integer.toString(montereyNodePort));
        result.setProperty(HUB_LPP_PORT_PROPERTY, Integer.toString(montereyHubLppPort));
        if (loggingFileOverride != null) result.setProperty(LOGGING_FILE_OVERRIDE_PROPERTY, loggingFileOverride.getPath());
        return result;
    }

    private static File toFile(String path) {
        return (path != null && path.length() > 0) ? new File(path) : null;
    }

    public int getSshPort() {
        return sshPort;
    }

    public String getMontereyWebApiProtocol() {
        return montereyWebApiProtocol;
    }

    public int getMontereyWebApiPort() {
        return montereyWebApiPort;
    }

    public File getMontereyWebApiSslKeystore() {
        return montereyWebApiSslKeystore;
    }

    public String getMontereyWebApiSslKeystorePassword() {
        return montereyWebApiSslKeystorePassword;
    }

    public String getMontereyWebApiSslKeyPassword() {
        return montereyWebApiSslKeyPassword;
    }

    public int getMontereyNodePort() {
        return montereyNodePort;
    }

    public int getMontereyHubLppPort() {
        return montereyHubLppPort;
    }

    public File getLoggingFileOverride() {
        return loggingFileOverride;
    }
}

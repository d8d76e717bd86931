/*
 * Holds the settings for one jclouds cloud account and converts them between flat string
 * properties and a JCloudsConfiguration. The properties constructor reads the known keys and
 * resolves which image pattern applies. It loads SSH keys from files when no inline key is given,
 * and sorts prefixed keys into REST properties and jclouds overrides before building the
 * configuration. toProperties writes the state back under the same keys so it can be parsed again.
 * generateResourceProvisionerConf builds the set handed to provisioners and re-reads both SSH key
 * files on each call.
 */
package com.soltator.monterey.jclouds.deploymentservice;

import com.soltator.monterey.clouds.AccountConfig;
import com.soltator.monterey.jclouds.JCloudsConfiguration;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Parameters used for bootstrapping and associated with a particular cloud service provider account.
 */
public class JCloudsAccountConfig extends AccountConfig {

    private static final long serialVersionUID = 2345025944323736402L;

    /**
     * Regex fragment: the escaped dot matches only a literal dot, so it accepts 3.3 but not 3x3.
     */
    public static final String DEFAULT_VERSION = "3\\.3";
    public static final String DEFAULT_IMAGE_PREFIX = "com\\.soltator\\.monterey/";
    /**
     * Matches any text containing the prefix immediately followed by the version, with anything
     * before or after; used only when neither an image id nor a pattern override is given.
     */
    public static final String DEFAULT_IMAGE_PATTERN = ".*" + DEFAULT_IMAGE_PREFIX + DEFAULT_VERSION + ".*";
    
    public static final String ROOT_USERNAME = "root";
    public static final String USERNAME = "monty";
    public static final String USER_HOME = "/home/users/monty";
    public static final String MONTEREY_HOME = "/home/monterey";
    
    public static final String IMAGE_ID_PROPERTY = "IMAGE_ID";
    /**
     * toProperties also stores the resolved pattern under this key, including the default one.
     */
    public static final String IMAGE_PATTERN_OVERRIDE_PROPERTY = "IMAGE_PATTERN_OVERRIDE";
    /**
     * Same key string as IMAGE_ID_PROPERTY.
     */
    public static final String IMAGE_ID = "IMAGE_ID";

    public static final String IMAGE_OWNER_PROPERTY = "IMAGE_OWNER";
    public static final String MIN_RAM_PROPERTY = "MIN_RAM";
    public static final String VCLOUD_IP_ADDRESS_ALLOCATION_MODE_PROPERTY = "VCLOUD_IP_ADDRESS_ALLOCATION_MODE";

    public static final String MONTEREY_NETWORK_HOME_PROPERTY = "MONTEREY_NETWORK_HOME";

    /**
     * Tells which image attribute a pattern is tested against; the EC2 deployment service and
     * provisioner both return DESCRIPTION.
     */
    public enum ImagePatternType {
        NAME,
        DESCRIPTION
    }
    
    /**
     * Properties whose keys start with this prefix are collected as REST properties,
     * with the prefix stripped from the key.
     */
    public static final String REST_PROPERTY_PREFIX =        "REST_PROPERTY.";
    
    /**
     * Same scheme as the REST prefix: for example, JCLOUDS_PROP_PROPERTY.foo=1 becomes the jclouds
     * override foo=1.
     */
    public static final String JCLOUD_PROP_OVERRIDES_PROPERTY_PREFIX = "JCLOUDS_PROP_PROPERTY.";
    
    /**
     * Built from an empty instance, so cloudConfig is null and no SSH field is set; the result
     * holds only what the superclass writes.
     */
    public static Properties defaultProperties() {
        return (new JCloudsAccountConfig()).toProperties();
    }

    /**
     * Null until the properties constructor or setCloudConfig sets it; toProperties tolerates
     * null, but generateResourceProvisionerConf needs it non-null.
     */
    protected JCloudsConfiguration cloudConfig;

    /**
     * Copies of the identity and credential; the EC2 deployment service exports them as
     * environment variables.
     */
    protected String publicAccessKey;
    protected String secretAccessKey;

    /**
     * Paths of key files; when only a path is given, the constructor loads the file content into
     * the matching key string.
     */
    protected File sshPublicKeyFile;
    protected File sshPrivateKeyFile;
    
    /**
     * Inline key contents; a value given in the properties wins, and the constructor then does not
     * read the file.
     */
    protected String sshPublicKey;
    protected String sshPrivateKey;
    
    /**
     * Leaves every field null; defaultProperties relies on that to produce the base defaults.
     */
    public JCloudsAccountConfig() {
    }

    public JCloudsAccountConfig(Properties props) {
        // The superclass reads its own keys from the same properties first.
        super(props);
        
        String provider = props.getProperty("PROVIDER");
        String identity = props.getProperty("IDENTITY");
        String credential = props.getProperty("CREDENTIAL");
        // For EC2, the account's identity and credential are its access key and secret key.
        publicAccessKey = identity;
        secretAccessKey = credential;
        String hardwareId = props.getProperty("INSTANCE_TYPE");
        String imageId = props.getProperty(IMAGE_ID_PROPERTY);
        String imagePatternOverride = props.getProperty(IMAGE_PATTERN_OVERRIDE_PROPERTY);
        String imageOwner = props.getProperty(IMAGE_OWNER_PROPERTY);
        // A missing MIN_RAM gives 0, which toProperties treats as unset; a non-numeric value makes
        // parseInt throw NumberFormatException out of the constructor.
        int minRam = Integer.parseInt(props.getProperty(MIN_RAM_PROPERTY, "0"));
        String vcloudIpAddressAllocationMode = props.getProperty(VCLOUD_IP_ADDRESS_ALLOCATION_MODE_PROPERTY);
        // A File is made only when its path key exists; nothing is opened at this point.
        sshPrivateKeyFile = props.getProperty("SSH_PRIVATE_KEY_FILE") != null ? new File(props.getProperty("SSH_PRIVATE_KEY_FILE")) : null;
        sshPublicKeyFile = props.getProperty("SSH_PUBLIC_KEY_FILE") != null ? new File(props.getProperty("SSH_PUBLIC_KEY_FILE")) : null;
        sshPrivateKey = props.getProperty("SSH_PRIVATE_KEY");
        sshPublicKey = props.getProperty("SSH_PUBLIC_KEY");
        
        // Precedence: a non-empty image id turns pattern matching off (null), else a non-empty
        // override is used, else the default. For example, an unset IMAGE_ID and an empty override
        // string both count as absent and give DEFAULT_IMAGE_PATTERN.
        String imagePattern;
        if (imageId!=null && imageId.length() > 0) {
            imagePattern = null;
        } else if (imagePatternOverride != null && imagePatternOverride.length() > 0) {
            imagePattern = imagePatternOverride;
        } else {
            imagePattern = DEFAULT_IMAGE_PATTERN;
        }

        // The file fills the key only when no inline key came in; FileNotFoundException is an
        // IOException, so a missing file also ends here and aborts construction.
        if (sshPrivateKeyFile!=null && sshPrivateKey==null) {
            try {
                byte[] data = StreamUtils.getBytesFromStream(new FileInputStream(sshPrivateKeyFile));
                // Bytes are decoded with the platform default charset.
                sshPrivateKey = new String(data);
            } catch (IOException e) {
                throw ExceptionUtils.throwRuntime("Exception while reading "+sshPrivateKeyFile, e);
            }
        }
        // Same rule for the public key.
        if (sshPublicKeyFile!=null && sshPublicKey==null) {
            try {
                byte[] data = StreamUtils.getBytesFromStream(new FileInputStream(sshPublicKeyFile));
                sshPublicKey = new String(data);
            } catch (IOException e) {
                throw ExceptionUtils.throwRuntime("Exception while reading "+sshPublicKeyFile, e);
            }
        }
        
        // Collects REST_PROPERTY.* keys with the prefix stripped, e.g. REST_PROPERTY.timeout=30
        // becomes timeout=30. propertyNames also walks the defaults chain, so keys held only in
        // defaults, as in the Amazon layering, are picked up too.
        Properties restProperties = new Properties();
        for (Enumeration<?> iter = props.propertyNames(); iter.hasMoreElements();) {
            String rawKey = (String) iter.nextElement();
            if(rawKey.startsWith(REST_PROPERTY_PREFIX)){
                String key= rawKey.substring(REST_PROPERTY_PREFIX.length());
                String val = props.getProperty(rawKey);
                restProperties.setProperty(key,val);
            }
        }
        
        
        // A second pass does the same for the jclouds override prefix; a key matching neither
        // prefix is ignored by both loops.
        Properties overrides = new Properties();
        for (Enumeration<?> iter = props.propertyNames(); iter.hasMoreElements();) {
            String rawKey = (String) iter.nextElement();
            if(rawKey.startsWith(JCLOUD_PROP_OVERRIDES_PROPERTY_PREFIX)){
                String key= rawKey.substring(JCLOUD_PROP_OVERRIDES_PROPERTY_PREFIX.length());
                String val = props.getProperty(rawKey);
                overrides.setProperty(key,val);
            }
        }
        
        // Provider and identity go to the builder up front; imagePattern is null here whenever an
        // image id was given.
        cloudConfig = (new JCloudsConfiguration.Builder(provider, identity)).credential(credential)
                .hardwareId(hardwareId)
                .overrides(overrides)
                .imageId(imageId)
                .imagePattern(imagePattern)
                .imageOwner(imageOwner)
                .minRam(minRam)
                .vcloudIpAddressAllocationMode(vcloudIpAddressAllocationMode)
                .restProperties(restProperties)
                .build();

    }
    
    @Override
    public Properties toProperties() {
        // Adds only values that are set, so an absent value leaves no key rather than an empty
        // one.
        Properties result = super.toProperties();

        // A null cloudConfig, as from the no-arg constructor, skips all cloud keys as well as the
        // REST and override entries.
        if (cloudConfig != null) {
            if (cloudConfig.getProvider()!=null) result.setProperty("PROVIDER", cloudConfig.getProvider());
            if (cloudConfig.getIdentity()!=null) result.setProperty("IDENTITY", cloudConfig.getIdentity());
            if (cloudConfig.getCredential()!=null) result.setProperty("CREDENTIAL", cloudConfig.getCredential());
            if (cloudConfig.getImageId()!=null) result.setProperty(IMAGE_ID_PROPERTY, cloudConfig.getImageId());
            if (cloudConfig.getHardwareId()!=null) result.setProperty("INSTANCE_TYPE", cloudConfig.getHardwareId());
            // The resolved pattern goes under the override key, so parsing the result again yields
            // the same pattern. When an image id was given the pattern is null and not written,
            // which keeps the id's precedence.
            if (cloudConfig.getImagePattern()!=null) result.setProperty(IMAGE_PATTERN_OVERRIDE_PROPERTY, cloudConfig.getImagePattern());
            if (cloudConfig.getImageOwner()!=null) result.setProperty(IMAGE_OWNER_PROPERTY, cloudConfig.getImageOwner());
            // Zero means unset and is dropped; parsing back supplies 0 again.
            if (cloudConfig.getMinRam() > 0) result.setProperty(MIN_RAM_PROPERTY, Integer.toString(cloudConfig.getMinRam()));
            if (cloudConfig.getVcloudIpAddressAllocationMode()!=null) result.setProperty(VCLOUD_IP_ADDRESS_ALLOCATION_MODE_PROPERTY, cloudConfig.getVcloudIpAddressAllocationMode());
        }

        // Path and inline key are both written when both are set; on re-parse the inline key is
        // present, so the file is not read again.
        if (sshPrivateKeyFile!=null) result.setProperty("SSH_PRIVATE_KEY_FILE", sshPrivateKeyFile.getPath());
        if (sshPrivateKey!=null) result.setProperty("SSH_PRIVATE_KEY", sshPrivateKey);
        if (sshPublicKeyFile!=null) result.setProperty("SSH_PUBLIC_KEY_FILE", sshPublicKeyFile.getPath());
        if (sshPublicKey!=null) result.setProperty("SSH_PUBLIC_KEY", sshPublicKey);
        
        if (cloudConfig != null && cloudConfig.getRestProperties() !=null) {
            // Keys get their prefix back, undoing the constructor's stripping, e.g. timeout
            // becomes REST_PROPERTY.timeout.
            for (Enumeration<?> iter = cloudConfig.getRestProperties().propertyNames(); iter.hasMoreElements();) {
                String key = (String) iter.nextElement();
                String val = cloudConfig.getRestProperties().getProperty(key);
                result.setProperty(REST_PROPERTY_PREFIX + key, val);
            }
        }
        if (cloudConfig != null && cloudConfig.getOverrides() !=null) {
            for (Enumeration<?> iter = cloudConfig.getOverrides().propertyNames(); iter.hasMoreElements();) {
                String key = (String) iter.nextElement();
                String val = cloudConfig.getOverrides().getProperty(key);
                result.setProperty(JCLOUD_PROP_OVERRIDES_PROPERTY_PREFIX + key, val);
            }
        }
        
        
        return result;
    }
    
    /*
     * NOTE: When adding new properties, also add them to toProperties().
     */
    @Override
    public Properties generateResourceProvisionerConf() {
        // Unlike toProperties, this needs cloudConfig and its provider, identity and credential to
        // be non-null, since Properties.setProperty throws NullPointerException on null values.
        Properties result = super.generateResourceProvisionerConf();
        result.setProperty("PROVIDER", cloudConfig.getProvider());
        result.setProperty("IDENTITY", cloudConfig.getIdentity());
        result.setProperty("CREDENTIAL", cloudConfig.getCredential());
        if (cloudConfig.getHardwareId()!=null) result.setProperty("INSTANCE_TYPE", cloudConfig.getHardwareId());
        if (cloudConfig.getImageId()!=null) result.setProperty(IMAGE_ID_PROPERTY, cloudConfig.getImageId());
        if (cloudConfig.getImagePattern() != null) result.setProperty(IMAGE_PATTERN_OVERRIDE_PROPERTY, cloudConfig.getImagePattern());
        if (cloudConfig.getImageOwner() != null) result.setProperty(IMAGE_OWNER_PROPERTY, cloudConfig.getImageOwner());
        if (cloudConfig.getMinRam() > 0) result.setProperty(MIN_RAM_PROPERTY, Integer.toString(cloudConfig.getMinRam()));
        if (cloudConfig.getVcloudIpAddressAllocationMode()!=null) result.setProperty(VCLOUD_IP_ADDRESS_ALLOCATION_MODE_PROPERTY, cloudConfig.getVcloudIpAddressAllocationMode());

        // Both key files are read on every call, whatever the inline key fields hold, so
        // provisioners receive the file content. A key file that is unset or unreadable stops the
        // method with an unchecked exception; the public key is read first.
        try {
            byte[] data = StreamUtils.getBytesFromStream(new FileInputStream(sshPublicKeyFile));
            result.setProperty("SSH_PUBLIC_KEY", new String(data));
            result.setProperty("SSH_PUBLIC_KEY_FILE", sshPublicKeyFile.getPath());
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime("Exception while reading "+sshPublicKeyFile, e);
        }
        try {
            byte[] data = StreamUtils.getBytesFromStream(new FileInputStream(sshPrivateKeyFile));
            result.setProperty("SSH_PRIVATE_KEY", new String(data));
            result.setProperty("SSH_PRIVATE_KEY_FILE", sshPrivateKeyFile.getPath());
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime("Exception while reading "+sshPrivateKeyFile, e);
        }
        // REST and override entries are written the same way as in toProperties.
        if(cloudConfig.getRestProperties() !=null) {
            for (Enumeration<?> iter = cloudConfig.getRestProperties().propertyNames(); iter.hasMoreElements();) {
                String key = (String) iter.nextElement();
                String val = cloudConfig.getRestProperties().getProperty(key);
                result.setProperty(REST_PROPERTY_PREFIX + key, val);
            }
        }
        if(cloudConfig.getOverrides() !=null) {
            for (Enumeration<?> iter = cloudConfig.getOverrides().propertyNames(); iter.hasMoreElements();) {
                String key = (String) iter.nextElement();
                String val = cloudConfig.getOverrides().getProperty(key);
                result.setProperty(JCLOUD_PROP_OVERRIDES_PROPERTY_PREFIX + key, val);
            }
        }
        
        return result;
    }

    public JCloudsConfiguration getCloudConfig() {
        return cloudConfig;
    }

    public void setCloudConfig(JCloudsConfiguration cloudConfig) {
        // Does not update publicAccessKey or secretAccessKey, which keep the values taken from the
        // properties.
        this.cloudConfig = cloudConfig;
    }

    public String getPublicAccessKey() {
        return publicAccessKey;
    }

    public void setPublicAccessKey(String publicAccessKey) {
        this.publicAccessKey = publicAccessKey;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public void setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
    }

    public File getSshPrivateKeyFile() {
        return sshPrivateKeyFile;
    }

    public void setSshPrivateKeyFile(File sshPrivateKeyFile) {
        this.sshPrivateKeyFile = sshPrivateKeyFile;
    }

    public File getSshPublicKeyFile() {
        return sshPublicKeyFile;
    }

    public void setSshPublicKeyFile(File sshPublicKeyFile) {
        this.sshPublicKeyFile = sshPublicKeyFile;
    }

    public String getSshPrivateKey() {
        return sshPrivateKey;
    }

    public void setSshPrivateKey(String sshPrivateKey) {
        this.sshPrivateKey = sshPrivateKey;
    }

    public String getSshPublicKey() {
        return sshPublicKey;
    }

    public void setSshPublicKey(String sshPublicKey) {
        this.sshPublicKey = sshPublicKey;
    }
}

/*
 * Tests how JCloudsAccountConfig reads account properties: typed getters, prefixed REST and
 * jclouds entries, and the round trip through toProperties. It also covers image-choice
 * precedence, failures on bad input, per-provider defaults, and the provisioning config
 * JCloudsDeploymentService builds from an account. Key files live in a JUnit temporary folder,
 * which the rule creates fresh for each test and deletes afterwards.
 */
package com.soltator.monterey.jclouds.deploymentservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.soltator.monterey.clouds.CloudAccount;
import com.soltator.monterey.clouds.mementos.CloudAccountMemento;
import com.soltator.monterey.jclouds.amazon.JCloudsAmazonAccountConfig;
import com.soltator.monterey.jclouds.gogrid.JCloudsGoGridAccountConfig;
import com.soltator.monterey.jclouds.vcloud.JCloudsVCloudAccountConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JCloudsAccountConfigTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 into a new file in this test's folder; newFile throws if that name
     * already exists there.
     */
    private File keyFile(String name, String text) throws Exception {
        File result = folder.newFile(name);
        Files.write(result.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return result;
    }

    /**
     * Arguments pair up as key, value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static Properties props(String... keysAndValues) {
        Properties result = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) result.setProperty(keysAndValues[i], keysAndValues[i+1]);
        return result;
    }

    @Test
    public void readsAccountPropertiesAndWritesThemBack() throws Exception {
        File privateKeyFile = keyFile("id_rsa", "private-from-file");
        Properties account = props("PROVIDER", "vcloud", "IDENTITY", "me", "CREDENTIAL", "secret",
                "INSTANCE_TYPE", "m1.small", "MIN_RAM", "512", "MONTEREY_WEB_API_PORT", "8443",
                "SSH_PRIVATE_KEY_FILE", privateKeyFile.getPath(), "SSH_PRIVATE_KEY", "private-inline",
                "REST_PROPERTY.west.contextbuilder", "a.Builder",
                "JCLOUDS_PROP_PROPERTY.jclouds.endpoint", "https://127.0.0.1/api");

        JCloudsAccountConfig conf = new JCloudsAccountConfig(account);
        // Both an inline key and a key file are given; getSshPrivateKey returns the inline value.
        assertEquals("private-inline", conf.getSshPrivateKey());
        assertEquals(512, conf.getCloudConfig().getMinRam());
        assertEquals(8443, conf.getMontereyWebApiPort());
        assertEquals("a.Builder", conf.getCloudConfig().getRestProperties().getProperty("west.contextbuilder"));
        assertEquals("https://127.0.0.1/api", conf.getCloudConfig().getOverrides().getProperty("jclouds.endpoint"));

        // Every input key must come back with its value unchanged; toProperties also adds the
        // default image pattern, which was never given.
        Properties written = conf.toProperties();
        for (String key : account.stringPropertyNames()) {
            assertEquals(key, account.getProperty(key), written.getProperty(key));
        }
        assertEquals(JCloudsAccountConfig.DEFAULT_IMAGE_PATTERN, written.getProperty("IMAGE_PATTERN_OVERRIDE"));
        // Reading the written properties again keeps the inline key, so the round trip is stable
        // for it.
        assertEquals("private-inline", new JCloudsAccountConfig(written).getSshPrivateKey());
    }

    @Test
    public void choosesImageByIdThenOverrideThenDefaultPattern() {
        // An image id leaves the pattern null. An empty id counts as absent, so the override
        // applies, and an empty override falls back to DEFAULT_IMAGE_PATTERN.
        JCloudsAccountConfig byId = new JCloudsAccountConfig(props("IMAGE_ID", "ami-1", "IMAGE_PATTERN_OVERRIDE", ".*x.*"));
        assertEquals("ami-1", byId.getCloudConfig().getImageId());
        assertNull(byId.getCloudConfig().getImagePattern());

        assertEquals(".*x.*", new JCloudsAccountConfig(props("IMAGE_ID", "", "IMAGE_PATTERN_OVERRIDE", ".*x.*")).getCloudConfig().getImagePattern());
        assertEquals(JCloudsAccountConfig.DEFAULT_IMAGE_PATTERN,
                new JCloudsAccountConfig(props("IMAGE_PATTERN_OVERRIDE", "")).getCloudConfig().getImagePattern());
    }

    @Test
    public void failsOnMissingKeyFileOrNonNumericMinRam() {
        try {
            // A missing key file makes the constructor throw a RuntimeException whose cause is
            // FileNotFoundException.
            new JCloudsAccountConfig(props("SSH_PUBLIC_KEY_FILE", new File(folder.getRoot(), "absent.pub").getPath()));
            fail("a missing key file must fail");
        } catch (RuntimeException e) {
            assertEquals(java.io.FileNotFoundException.class, e.getCause().getClass());
        }
        try {
            // MIN_RAM is parsed as an int, and the NumberFormatException escapes unwrapped.
            new JCloudsAccountConfig(props("MIN_RAM", "lots"));
            fail("a non-numeric MIN_RAM must fail");
        } catch (NumberFormatException e) {
            // expected
        }
    }

    @Test
    public void providerDefaultsLayerOverGenericOnes() {
        // Each provider's defaultProperties uses account-style keys. The vCloud timeout is stored
        // with its JCLOUDS_PROP_PROPERTY prefix and appears without it among the overrides.
        Properties amazon = JCloudsAmazonAccountConfig.defaultProperties();
        assertEquals("m1.small", amazon.getProperty("INSTANCE_TYPE"));
        assertEquals("761990928256", amazon.getProperty("IMAGE_OWNER"));
        assertEquals("22", amazon.getProperty("SSH_PORT"));
        assertEquals("2", JCloudsGoGridAccountConfig.defaultProperties().getProperty("INSTANCE_TYPE"));
        Properties vcloud = JCloudsVCloudAccountConfig.defaultProperties();
        assertEquals("720000", vcloud.getProperty("JCLOUDS_PROP_PROPERTY.jclouds.vcloud.timeout.task-complete"));
        assertEquals("8080", vcloud.getProperty("MONTEREY_WEB_API_PORT"));
        assertEquals("720000", new JCloudsAccountConfig(vcloud).getCloudConfig().getOverrides().getProperty("jclouds.vcloud.timeout.task-complete"));
    }

    @Test
    public void provisioningConfigCarriesKeysReadFromTheirFiles() throws Exception {
        File publicKeyFile = keyFile("id_rsa.pub", "ssh-rsa PUBLIC");
        File privateKeyFile = keyFile("id_rsa", "PRIVATE");
        // SSH_PUBLIC_KEY is given as stale, yet the provisioning config carries the file's
        // content, so for this config the key files win over inline keys.
        Properties account = props("PROVIDER", "gogrid", "IDENTITY", "me", "CREDENTIAL", "secret", "SSH_PUBLIC_KEY", "stale",
                "SSH_PUBLIC_KEY_FILE", publicKeyFile.getPath(), "SSH_PRIVATE_KEY_FILE", privateKeyFile.getPath(),
                "REST_PROPERTY.p.contextbuilder", "a.Builder");

        // The account passes through a memento and a CloudAccount, the form in which
        // JCloudsDeploymentService receives it.
        Properties conf = new JCloudsDeploymentService().getProvisioningConfig(new CloudAccount(new CloudAccountMemento(account))).getProperties();
        assertEquals("gogrid", conf.getProperty("PROVIDER"));
        assertEquals("ssh-rsa PUBLIC", conf.getProperty("SSH_PUBLIC_KEY"));
        assertEquals("PRIVATE", conf.getProperty("SSH_PRIVATE_KEY"));
        assertEquals("a.Builder", conf.getProperty("REST_PROPERTY.p.contextbuilder"));
        assertEquals(JCloudsAccountConfig.DEFAULT_IMAGE_PATTERN, conf.getProperty("IMAGE_PATTERN_OVERRIDE"));
    }

    @Test
    public void provisioningConfigNeedsBothKeyFiles() throws Exception {
        // Only an inline private key is given, and getProvisioningConfig throws
        // NullPointerException without a private key file.
        Properties account = props("PROVIDER", "gogrid", "IDENTITY", "me", "CREDENTIAL", "secret",
                "SSH_PUBLIC_KEY_FILE", keyFile("id_rsa.pub", "ssh-rsa PUBLIC").getPath(), "SSH_PRIVATE_KEY", "inline only");
        try {
            new JCloudsDeploymentService().getProvisioningConfig(new CloudAccount(new CloudAccountMemento(account)));
            fail("a provisioning config without a private key file must fail");
        } catch (NullPointerException e) {
            // expected: the private key file is always read afresh
        }
    }
}

package com.soltator.monterey.jclouds.deploymentservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.clouds.CloudAccount;
import com.soltator.monterey.clouds.CloudEnvironment;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.clouds.mementos.CloudAccountMemento;
import com.soltator.monterey.clouds.mementos.CloudEnvironmentMemento;
import com.soltator.monterey.jclouds.JCloudsResourceHandle;
import com.soltator.monterey.jclouds.JCloudsUtils;
import com.soltator.monterey.jclouds.amazon.JCloudsAmazonDeploymentService;
import com.soltator.monterey.jclouds.gogrid.JCloudsGoGridResourceProvisionerFactory;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.plane.web.UserCredentialsConfig;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.provisioning.ResourceProvisioner;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.jclouds.compute.ComputeService;
import org.jclouds.compute.domain.ComputeMetadata;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.NodeState;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs run as the host runs them, on the stand-in cloud of stubs/ (jclouds' stub cloud on loopback addresses).
 */
public class StandInCloudTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MontereyLocation location = new MontereyLocation("standin");

    private Properties account() throws Exception {
        Properties result = new Properties();
        result.setProperty("PROVIDER", "standin");
        result.setProperty("IDENTITY", "AKIDSTANDIN");
        result.setProperty("CREDENTIAL", "secret-standin");
        result.setProperty("REST_PROPERTY.standin.contextbuilder", "standin.StandInCloudContextBuilder");
        result.setProperty("IMAGE_PATTERN_OVERRIDE", "(?i).*ubuntu.*");
        String[] keyFiles = {"SSH_PUBLIC_KEY_FILE", "ssh-rsa AAAATEST test", "SSH_PRIVATE_KEY_FILE",
                "-----BEGIN RSA PRIVATE KEY-----\nTEST\n-----END RSA PRIVATE KEY-----\n"};
        for (int i = 0; i < keyFiles.length; i += 2) {
            File file = folder.newFile(keyFiles[i]);
            Files.write(file.toPath(), keyFiles[i+1].getBytes(StandardCharsets.UTF_8));
            result.setProperty(keyFiles[i], file.getPath());
        }
        return result;
    }

    private static CloudEnvironment environment() {
        return new CloudEnvironment(new CloudEnvironmentMemento(Collections.singletonList(
                new UserCredentialsConfig("admin", "pw", Collections.singleton("admin")))));
    }

    /** True while jclouds still has the node, not terminated. */
    private static boolean exists(Properties account, String instanceId) {
        ComputeService computeService = JCloudsUtils.buildComputeService(new JCloudsAccountConfig(account).getCloudConfig());
        try {
            NodeMetadata node = computeService.getNodeMetadata(instanceId);
            return node != null && node.getState() != NodeState.TERMINATED;
        } finally {
            computeService.getContext().close();
        }
    }

    private static Set<String> ids(ComputeService computeService) {
        Set<String> result = new HashSet<String>();
        for (ComputeMetadata node : computeService.listNodes()) result.add(node.getId());
        return result;
    }

    private static boolean listening(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 1000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void newNetworkStartsManagementNodeAndShutdownDestroysIt() throws Exception {
        Properties account = account();
        CloudAccount cloudAccount = new CloudAccount(new CloudAccountMemento(account));
        JCloudsDeploymentService service = new JCloudsDeploymentService();

        JCloudsCustomNetworkMemento memento = (JCloudsCustomNetworkMemento) service.newNetwork(location, cloudAccount, environment());
        assertTrue(memento.publicHostname, memento.publicHostname.startsWith("127.0.1."));
        assertEquals("standin", memento.region);
        assertTrue(exists(account, memento.instanceId));
        assertTrue(memento.getNetworkSummary().toString().contains("managementUrl=http://"+memento.publicHostname+":8080"));
        String script = new String(Files.readAllBytes(new File("target/stand-in-cloud/node-"+memento.instanceId,
                "start-monterey-management-node").toPath()), StandardCharsets.UTF_8);
        assertTrue(script.contains("PUBLIC_HOSTNAME="+memento.publicHostname+"\n"));
        assertFalse(script.contains("AWS_ACCESS_KEY_ID"));

        service.shutdownNetwork(memento, cloudAccount);
        assertFalse(exists(account, memento.instanceId));
        assertFalse(listening(memento.publicHostname, 8080));
    }

    @Test
    public void amazonRunAppScriptCarriesAccountKeysAndAsksMetadataServiceForHostname() throws Exception {
        CloudAccount cloudAccount = new CloudAccount(new CloudAccountMemento(account()));
        JCloudsAmazonDeploymentService service = new JCloudsAmazonDeploymentService();
        JCloudsCustomNetworkMemento memento = (JCloudsCustomNetworkMemento) service.newNetwork(location, cloudAccount, environment());
        try {
            String script = new String(Files.readAllBytes(new File("target/stand-in-cloud/node-"+memento.instanceId,
                    "start-monterey-management-node").toPath()), StandardCharsets.UTF_8);
            assertTrue(script.contains("export AWS_ACCESS_KEY_ID=AKIDSTANDIN\n"));
            assertTrue(script.contains("export AWS_SECRET_ACCESS_KEY=secret-standin\n"));
            assertTrue(script.contains("PUBLIC_HOSTNAME=`curl --silent --retry 20 http://169.254.169.254/latest/meta-data/public-hostname`"));
        } finally {
            service.shutdownNetwork(memento, cloudAccount);
        }
    }

    @Test
    public void provisionerStartsNetworkNodeAndReleaseDestroysIt() throws Exception {
        Properties account = account();
        ProvisioningConfigDto config = new JCloudsDeploymentService().getProvisioningConfig(new CloudAccount(new CloudAccountMemento(account)));
        ResourceProvisioner provisioner = new JCloudsGoGridResourceProvisionerFactory().newProvisioner(null,
                Collections.singleton(location), config, null, "NTEST", null);
        Properties nodeProperties = new Properties();
        nodeProperties.setProperty("role", "satellite");

        JCloudsResourceHandle handle = (JCloudsResourceHandle) provisioner.createNode(location, "c1", new PropertiesContext(nodeProperties));
        assertTrue(handle.getHostname(), handle.getHostname().startsWith("127.0.1."));
        assertTrue(exists(account, handle.getInstanceId()));
        String script = new String(Files.readAllBytes(new File("target/stand-in-cloud/node-"+handle.getInstanceId(),
                "start-monterey-network-node").toPath()), StandardCharsets.UTF_8);
        assertTrue(script.contains("role=satellite"));
        assertTrue(script.contains("-networkId NTEST -creationId c1 "));

        provisioner.release(handle);
        assertFalse(exists(account, handle.getInstanceId()));
        assertFalse(listening(handle.getHostname(), 22));
    }

    @Test
    public void imagePatternMatchingNoImageFailsAndLeavesNoNode() throws Exception {
        Properties account = account();
        account.setProperty("IMAGE_PATTERN_OVERRIDE", "no-such-image");
        CloudAccount cloudAccount = new CloudAccount(new CloudAccountMemento(account));
        ComputeService computeService = JCloudsUtils.buildComputeService(new JCloudsAccountConfig(account).getCloudConfig());
        try {
            Set<String> nodesBefore = ids(computeService);
            try {
                new JCloudsDeploymentService().newNetwork(location, cloudAccount, environment());
                fail("no image matches, so no network can start");
            } catch (java.util.NoSuchElementException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("no-such-image"));
            }
            // nodes destroyed by earlier tests may still go away meanwhile, so no new id is the check
            assertTrue(nodesBefore.containsAll(ids(computeService)));
        } finally {
            computeService.getContext().close();
        }
    }
}

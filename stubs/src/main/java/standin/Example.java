package standin;

import com.soltator.monterey.clouds.CloudAccount;
import com.soltator.monterey.clouds.CloudEnvironment;
import com.soltator.monterey.clouds.DeploymentService;
import com.soltator.monterey.clouds.DeploymentServiceFactory;
import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.clouds.mementos.CloudAccountMemento;
import com.soltator.monterey.clouds.mementos.CloudEnvironmentMemento;
import com.soltator.monterey.clouds.mementos.CloudNetworkCustomMemento;
import com.soltator.monterey.jclouds.JCloudsResourceHandle;
import com.soltator.monterey.jclouds.JCloudsUtils;
import com.soltator.monterey.jclouds.amazon.JCloudsAmazonResourceProvisionerFactory;
import com.soltator.monterey.jclouds.deploymentservice.JCloudsAccountConfig;
import com.soltator.monterey.jclouds.gogrid.JCloudsGoGridResourceProvisionerFactory;
import com.soltator.monterey.jclouds.vcloud.JCloudsVCloudResourceProvisionerFactory;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.plane.web.UserCredentialsConfig;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.monterey.provisioning.ResourceProvisionerFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;

import org.jclouds.compute.ComputeService;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.NodeState;

/**
 * Stand-in for the host's part, for runs on this machine: reads an account's properties, picks the factory whose
 * provider is the given name, and through it starts a network, starts and releases one network node, and shuts the
 * network down, printing each result.
 * Usage: Example ACCOUNT_PROPERTIES_FILE PROVIDER [LOCATION_ID]
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Properties account = new Properties();
        InputStream in = new FileInputStream(args[0]);
        try {
            account.load(in);
        } finally {
            in.close();
        }
        MontereyLocation location = new MontereyLocation(args.length > 2 ? args[2] : null);
        Object factory = null;
        for (Object candidate : new Object[] {new JCloudsAmazonResourceProvisionerFactory(),
                new JCloudsGoGridResourceProvisionerFactory(), new JCloudsVCloudResourceProvisionerFactory()}) {
            if (((DeploymentServiceFactory) candidate).getProvider().equals(args[1])) factory = candidate;
        }
        if (factory == null) throw new IllegalArgumentException("No factory for provider "+args[1]);

        CloudAccount cloudAccount = new CloudAccount(new CloudAccountMemento(account));
        DeploymentService deploymentService = ((DeploymentServiceFactory) factory).newDeploymentService();
        ProvisioningConfigDto config = deploymentService.getProvisioningConfig(cloudAccount);
        System.out.println("provisioning config of "+deploymentService.getClass().getSimpleName()+":");
        for (String key : new TreeSet<String>(config.getProperties().stringPropertyNames())) {
            String value = config.getProperties().getProperty(key);
            System.out.println("  "+key+"="+(key.equals("SSH_PRIVATE_KEY") ? "("+value.length()+" characters)" : value.trim()));
        }

        UserCredentialsConfig admin = new UserCredentialsConfig("admin", UUID.randomUUID().toString(), Collections.singleton("admin"));
        CloudEnvironment environment = new CloudEnvironment(new CloudEnvironmentMemento(Collections.singletonList(admin)));
        CloudNetworkCustomMemento memento = deploymentService.newNetwork(location, cloudAccount, environment);
        String networkId = memento.getNetworkSummary().getNetworkId().getId();
        System.out.println("newNetwork: "+memento);

        ResourceProvisioner provisioner = ((ResourceProvisionerFactory) factory).newProvisioner(new CloudAccountDto(),
                Collections.singleton(location), config, null, networkId, null);
        Properties nodeProperties = new Properties();
        nodeProperties.setProperty("monterey.node.role", "satellite");
        JCloudsResourceHandle handle = (JCloudsResourceHandle) provisioner.createNode(location, "node-1", new PropertiesContext(nodeProperties));
        System.out.println("network node started: creationId="+handle.getCreationId()+"; instanceId="+handle.getInstanceId()+
                "; hostname="+handle.getHostname());
        provisioner.release(handle);
        System.out.println("network node released: "+describe(account, handle.getInstanceId()));

        deploymentService.shutdownNetwork(memento, cloudAccount);
        System.out.println("shutdownNetwork: nodes of network "+networkId+" left running: "+runningNodes(account, networkId));
    }

    private static ComputeService computeService(Properties account) {
        return JCloudsUtils.buildComputeService(new JCloudsAccountConfig(account).getCloudConfig());
    }

    private static String describe(Properties account, String instanceId) {
        ComputeService computeService = computeService(account);
        try {
            NodeMetadata node = computeService.getNodeMetadata(instanceId);
            return "VM "+instanceId+" "+(node == null ? "gone" : node.getState());
        } finally {
            computeService.getContext().close();
        }
    }

    private static int runningNodes(Properties account, String networkId) {
        ComputeService computeService = computeService(account);
        try {
            int result = 0;
            for (NodeMetadata node : computeService.listNodesDetailsMatching(org.jclouds.compute.predicates.NodePredicates.all())) {
                if (networkId.toLowerCase().equals(node.getGroup()) && node.getState() != NodeState.TERMINATED) result++;
            }
            return result;
        } finally {
            computeService.getContext().close();
        }
    }
}

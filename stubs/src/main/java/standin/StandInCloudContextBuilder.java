package standin;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.jclouds.compute.ComputeServiceAdapter;
import org.jclouds.compute.domain.Hardware;
import org.jclouds.compute.domain.Image;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.OsFamily;
import org.jclouds.compute.domain.Template;
import org.jclouds.compute.stub.StubComputeServiceContextBuilder;
import org.jclouds.compute.stub.config.StubComputeServiceAdapter;
import org.jclouds.compute.stub.config.StubComputeServiceContextModule;
import org.jclouds.domain.Credentials;
import org.jclouds.domain.Location;
import org.jclouds.location.suppliers.JustProvider;
import org.jclouds.ssh.ConfiguresSshClient;
import org.jclouds.ssh.SshClient;

import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.Iterables;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.google.inject.util.Modules;

/**
 * Stand-in cloud for runs on this machine, where no cloud is reachable: jclouds' in-memory stub cloud, whose nodes
 * get loopback addresses and are stand-in VMs (see StandInVm). An account registers it as a provider of its own:
 * REST_PROPERTY.standin.contextbuilder=standin.StandInCloudContextBuilder.
 */
public class StandInCloudContextBuilder extends StubComputeServiceContextBuilder {

    public StandInCloudContextBuilder(Properties props) {
        super(props);
    }

    @Override
    protected void addContextModule(List<Module> modules) {
        modules.add(Modules.override(new StubComputeServiceContextModule()).with(new AbstractModule() {
            @Override
            protected void configure() {
                bindConstant().annotatedWith(Names.named("PUBLIC_IP_PREFIX")).to(StandInVm.PUBLIC_IP_PREFIX);
                bindConstant().annotatedWith(Names.named("PRIVATE_IP_PREFIX")).to(StandInVm.PRIVATE_IP_PREFIX);
                bind(new TypeLiteral<ComputeServiceAdapter<NodeMetadata, Hardware, Image, Location>>() {
                }).to(StandInAdapter.class);
                bind(SshClient.Factory.class).to(StandInVm.SshFactory.class);
            }
        }));
    }

    /**
     * jclouds' ssh goes to the stand-in VMs, in place of the caller's ssh module.
     */
    @Override
    public Injector buildInjector() {
        Iterables.removeIf(modules, new Predicate<Module>() {
            public boolean apply(Module module) {
                return module.getClass().isAnnotationPresent(ConfiguresSshClient.class);
            }
        });
        return super.buildInjector();
    }

    /**
     * The stub cloud's nodes, each a stand-in VM while it exists.
     */
    @Singleton
    public static class StandInAdapter extends StubComputeServiceAdapter {

        @Inject
        public StandInAdapter(ConcurrentMap<String, NodeMetadata> nodes, Supplier<Location> location,
                @Named("NODE_ID") Provider<Integer> idProvider, @Named("PUBLIC_IP_PREFIX") String publicIpPrefix,
                @Named("PRIVATE_IP_PREFIX") String privateIpPrefix, @Named("PASSWORD_PREFIX") String passwordPrefix,
                JustProvider locationSupplier, Map<OsFamily, Map<String, String>> osToVersionMap) {
            super(nodes, location, idProvider, publicIpPrefix, privateIpPrefix, passwordPrefix, locationSupplier, osToVersionMap);
        }

        @Override
        public NodeMetadata createNodeWithGroupEncodedIntoNameThenStoreCredentials(String group, String name, Template template,
                Map<String, Credentials> credentialStore) {
            NodeMetadata node = super.createNodeWithGroupEncodedIntoNameThenStoreCredentials(group, name, template, credentialStore);
            // Unlike the plain stub adapter, each new node also gets listeners on its template's
            // inbound ports, so port checks and HTTP probes against its one public address
            // succeed; getOnlyElement throws if the node has other than exactly one.
            StandInVm.start(node.getId(), Iterables.getOnlyElement(node.getPublicAddresses()), template.getOptions().getInboundPorts());
            return node;
        }

        @Override
        public void destroyNode(String id) {
            StandInVm.stop(id);
            super.destroyNode(id);
        }
    }
}

/*
 * Tests that an account's REST_PROPERTY and JCLOUDS_PROP_PROPERTY entries reach jclouds. The first
 * test builds a full compute service through JCloudsUtils and checks the context's id, ISO 3166
 * codes and endpoint. The second builds only the context builder from the same merged registry and
 * asks its Guice injector for the default template, the default template options and named
 * properties. Both rely on JCloudsAccountConfig turning prefixed account keys into registry and
 * override entries with the prefix removed.
 */
package com.soltator.cloud.providers.west;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltator.monterey.jclouds.JCloudsConfiguration;
import com.soltator.monterey.jclouds.JCloudsUtils;
import com.soltator.monterey.jclouds.deploymentservice.JCloudsAccountConfig;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.name.Names;

import java.net.URI;
import java.util.Properties;

import org.jclouds.compute.ComputeService;
import org.jclouds.compute.ComputeServiceContextBuilder;
import org.jclouds.compute.domain.TemplateBuilder;
import org.jclouds.compute.options.TemplateOptions;
import org.jclouds.rest.RestContext;
import org.jclouds.rest.RestContextFactory;
import org.jclouds.vcloud.compute.options.VCloudTemplateOptions;
import org.jclouds.vcloud.domain.network.IpAddressAllocationMode;
import org.junit.Test;

/**
 * The West provider as an account reaches it, through REST_PROPERTY entries. Its default endpoint is replaced by
 * this machine's, and nothing here asks a vCloud API anything.
 */
public class CloudsoftWestProviderTest {

    /**
     * Loopback address; the tests only compare it with what the contexts report.
     */
    private static final String ENDPOINT = "https://127.0.0.1:1/api";

    /**
     * Each REST_PROPERTY.<key> entry becomes a registry entry under <key>, naming the West builder
     * classes. JCLOUDS_PROP_PROPERTY.jclouds.endpoint becomes the jclouds.endpoint override.
     */
    private static JCloudsConfiguration westAccount() {
        Properties account = new Properties();
        account.setProperty("PROVIDER", "cloudsoft-west");
        account.setProperty("IDENTITY", "user@org");
        account.setProperty("CREDENTIAL", "secret");
        account.setProperty("REST_PROPERTY.cloudsoft-west.contextbuilder", CloudsoftWestContextBuilder.class.getName());
        account.setProperty("REST_PROPERTY.cloudsoft-west.propertiesbuilder", CloudsoftWestPropertiesBuilder.class.getName());
        account.setProperty("JCLOUDS_PROP_PROPERTY.jclouds.endpoint", ENDPOINT);
        return new JCloudsAccountConfig(account).getCloudConfig();
    }

    @Test
    public void buildComputeServiceGivesWestContextWithCallersEndpoint() {
        // The context is closed in finally, so a failed assertion does not leave it open.
        ComputeService computeService = JCloudsUtils.buildComputeService(westAccount());
        try {
            RestContext<?, ?> context = computeService.getContext().getProviderSpecificContext();
            assertEquals("cloudsoft-west", context.getId());
            assertEquals(ImmutableSet.of("US-CA"), context.getIso3166Codes());
            // Shows that the account's override wins over the provider's default endpoint.
            assertEquals(URI.create(ENDPOINT), context.getEndpoint());
        } finally {
            computeService.getContext().close();
        }
    }

    @Test
    public void westBuildersGiveRhelTemplatePoolAllocationAndWestProperties() {
        JCloudsConfiguration conf = westAccount();
        // Repeats buildComputeService's registry merge by hand, so the builder can be inspected
        // before any context exists.
        Properties registry = RestContextFactory.getPropertiesFromResource("/rest.properties");
        registry.putAll(conf.getRestProperties());
        // Unlike buildComputeService, no modules are passed, so the JSch SSH module is absent
        // here.
        ComputeServiceContextBuilder<?, ?> builder = (ComputeServiceContextBuilder<?, ?>) new RestContextFactory(registry)
                .createContextBuilder("cloudsoft-west", conf.getIdentity(), conf.getCredential(), ImmutableSet.<Module>of(), conf.getOverrides());
        assertEquals(CloudsoftWestContextBuilder.class, builder.getClass());
        Injector injector = builder.buildInjector();

        // Searches the DEFAULT TemplateBuilder's toString for text, so this check depends on that
        // string's format.
        String template = injector.getInstance(Key.get(TemplateBuilder.class, Names.named("DEFAULT"))).toString();
        assertTrue(template, template.contains("osFamily=rhel") && template.contains("os64Bit=true"));
        TemplateOptions options = injector.getInstance(Key.get(TemplateOptions.class, Names.named("DEFAULT")));
        assertEquals(IpAddressAllocationMode.POOL, ((VCloudTemplateOptions) options).getIpAddressAllocationMode());

        assertEquals("BixbyDirect", property(injector, "jclouds.vcloud.defaults.network"));
        assertEquals("US-CA", property(injector, "jclouds.iso3166-codes"));
        assertEquals("720000", property(injector, "jclouds.vcloud.timeout.task-complete"));
        // Unlike the values above, this one comes from the account override, not from the West
        // properties builder.
        assertEquals(ENDPOINT, property(injector, "jclouds.endpoint"));
    }

    private static String property(Injector injector, String name) {
        return injector.getInstance(Key.get(String.class, Names.named(name)));
    }
}

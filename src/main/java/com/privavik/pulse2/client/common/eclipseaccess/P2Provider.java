package com.privavik.pulse2.client.common.eclipseaccess;

import com.privavik.pulse2.client.common.PulseClientPaths;

import java.io.File;
import java.util.Collection;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Access to the p2 provisioning agent of the client and to the services of the running framework.
 */
public class P2Provider {

	// The agent lives at <configuration>/v2; it is made once per framework start.
	private static IProvisioningAgent agent;
	private static BundleContext agentContext;

	/**
	 * Returns the service of the given type: p2 agent services (such as IProfileRegistry) from the
	 * client's agent, anything else from the OSGi service registry. Null when neither has one.
	 */
	public static synchronized <T> T service(Class<T> type) {
		BundleContext context = FrameworkUtil.getBundle(P2Provider.class).getBundleContext();
		T service = getAgent(context).getService(type);
		if (service != null)
			return service;
		ServiceReference<T> ref = context.getServiceReference(type);
		return ref == null ? null : context.getService(ref);
	}

	/**
	 * Creates a query matching the units that satisfy any of the given requirements; it records
	 * each requirement some unit satisfies.
	 */
	public static AnyRequirementQuery createIUsForRequirementsQuery(Collection<IRequirement> requirements) {
		return new AnyRequirementQuery(requirements);
	}

	private static IProvisioningAgent getAgent(BundleContext context) {
		if (agent == null || agentContext != context) {
			ServiceReference<IProvisioningAgentProvider> ref = context.getServiceReference(IProvisioningAgentProvider.class);
			File location = new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "v2"); //$NON-NLS-1$
			try {
				agent = context.getService(ref).createAgent(location.toURI());
			} catch (ProvisionException e) {
				throw new IllegalStateException(e);
			}
			agentContext = context;
		}
		return agent;
	}
}

package com.privavik.pulse2.client.common.provisioning.internal;

import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizerService;
import com.privavik.pulse2.client.common.provisioning.internal.services.ProvisioningCustomizerServiceImpl;

import java.util.Hashtable;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Bundle activator. Keeps the shared instance and bundle context in static fields and registers
 * the provisioning customizer service when the bundle starts.
 */
public class Activator extends Plugin {

	// The plug-in ID
	public final static String PLUGIN_ID = "com.privavik.pulse2.client.common.provisioning"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;
	private static BundleContext context;

	/**
	 * The constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		Activator.context = context;
		
		// One service instance is registered per start, with no service properties. Consumers look
		// it up by the interface name.
		ProvisioningCustomizerServiceImpl impl = new ProvisioningCustomizerServiceImpl();
		context.registerService(IPulseProvisioningCustomizerService.class.getName(), impl, new Hashtable<String, Object>());
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
		Activator.context = null;
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}
	
	/**
	 * Builds an OSGi filter from the bundle context. Throws IllegalStateException if called before
	 * start has run or after stop. A syntax error is rethrown as IllegalArgumentException, with the
	 * filter text as the message.
	 */
	public static Filter createFilter(String filter) {
		if (context == null)
			throw new IllegalStateException("context is not initialized");
		try {
			return context.createFilter(filter);
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(filter, e);
		}
	}
}

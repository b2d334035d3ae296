package com.privavik.pulse2.client.common.provisioning.internal;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizerService;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts this bundle in its host: boots Equinox in-process, installs and starts the bundles found
 * on the class path (this one among them), then sets up the client directories and the server
 * session. Classes are shared with the caller: every class load is delegated to the class path.
 */
public class ProvisioningHost {

	private final Framework framework;

	private ProvisioningHost(Framework framework) {
		this.framework = framework;
	}

	/**
	 * Boots the framework with its storage and instance area under the base directory, and starts
	 * every non-fragment bundle, the directory bundles (the project's own) last.
	 */
	public static ProvisioningHost start(File baseDirectory) throws Exception {
		File base = baseDirectory.getAbsoluteFile();
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(Constants.FRAMEWORK_STORAGE, new File(base, "framework").getPath()); //$NON-NLS-1$
		properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		properties.put(Constants.FRAMEWORK_BOOTDELEGATION, "*"); //$NON-NLS-1$
		properties.put("osgi.parentClassloader", "fwk"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("osgi.instance.area", new File(base, "workspace").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		Framework framework = ServiceLoader.load(FrameworkFactory.class, ProvisioningHost.class.getClassLoader()).iterator().next().newFramework(properties);
		framework.start();
		ClassPathBundles.system = framework;
		ClassPathBundles.bundles.clear();

		List<Bundle> jars = new ArrayList<Bundle>(), directories = new ArrayList<Bundle>();
		Enumeration<URL> manifests = ProvisioningHost.class.getClassLoader().getResources("META-INF/MANIFEST.MF"); //$NON-NLS-1$
		while (manifests.hasMoreElements()) {
			URL url = manifests.nextElement();
			String name;
			try (InputStream in = url.openStream()) {
				name = new Manifest(in).getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
			}
			if (name == null || name.split(";")[0].trim().equals("org.eclipse.osgi")) //$NON-NLS-1$ //$NON-NLS-2$
				continue; // not a bundle, or the system bundle itself
			String s = url.toString();
			s = s.startsWith("jar:") ? s.substring(4, s.lastIndexOf("!/")) : s.substring(0, s.length() - "META-INF/MANIFEST.MF".length()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			File file = new File(new URI(s));
			Bundle bundle = framework.getBundleContext().installBundle("reference:file:" + file.getPath()); //$NON-NLS-1$
			ClassPathBundles.bundles.put(file, bundle);
			if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null)
				(file.isDirectory() ? directories : jars).add(bundle);
		}
		jars.addAll(directories);
		for (Bundle bundle : jars)
			bundle.start();

		PulseClientPaths.initialize(base);
		InitializeMaynstallSession.initialize();
		return new ProvisioningHost(framework);
	}

	public Framework getFramework() {
		return framework;
	}

	/**
	 * Stops the framework and waits for it; its threads would otherwise keep the JVM alive.
	 */
	public void stop() throws Exception {
		framework.stop();
		framework.waitForStop(30000);
	}

	/**
	 * Starts the host on the base directory args[0], prints the state of each bundle and whether
	 * the customizer service is registered, and stops.
	 */
	public static void main(String[] args) throws Exception {
		ProvisioningHost host = start(new File(args[0]));
		try {
			String[] states = { "UNINSTALLED", "INSTALLED", "RESOLVED", "STARTING", "STOPPING", "ACTIVE" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			for (Bundle bundle : host.framework.getBundleContext().getBundles())
				System.out.println(bundle.getSymbolicName() + " " + states[Integer.numberOfTrailingZeros(bundle.getState())]); //$NON-NLS-1$
			boolean registered = host.framework.getBundleContext().getServiceReference(IPulseProvisioningCustomizerService.class) != null;
			System.out.println(IPulseProvisioningCustomizerService.class.getName() + (registered ? " registered" : " not registered")); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			host.stop();
		}
	}

	/**
	 * Answers FrameworkUtil.getBundle for classes loaded from the class path: a class belongs to
	 * the bundle installed from its jar or directory, any other class to the system bundle.
	 * Registered in META-INF/services.
	 */
	public static class ClassPathBundles implements FrameworkUtilHelper {

		static final Map<File, Bundle> bundles = new ConcurrentHashMap<File, Bundle>();
		static volatile Bundle system;

		@Override
		public Optional<Bundle> getBundle(Class<?> type) {
			try {
				File file = new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
				Bundle bundle = bundles.get(file);
				return Optional.ofNullable(bundle != null ? bundle : system);
			} catch (Exception e) {
				return Optional.ofNullable(system); // no code source: a JDK class
			}
		}
	}
}

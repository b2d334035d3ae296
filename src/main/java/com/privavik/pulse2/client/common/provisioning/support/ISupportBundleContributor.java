/*
 * Declares a contributor, created as an Eclipse executable extension, that adds its own support
 * files through a given builder and receives a progress monitor.
 */
package com.privavik.pulse2.client.common.provisioning.support;

import java.io.IOException;

import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;

public interface ISupportBundleContributor extends IExecutableExtension {
    public void addSupportFiles(ISupportBundleBuilder builder, IProgressMonitor monitor) throws IOException;
}

package com.privavik.pulse2.common.support;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Writes its own support files through the builder it is given. Contributed as the class of an
 * extension to com.privavik.pulse2.common.supportBundleContributor, or handed to the builder
 * directly.
 */
public interface ISupportBundleContributor {
	public void addSupportFiles(ISupportBundleBuilder builder, IProgressMonitor monitor) throws IOException;
}

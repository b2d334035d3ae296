/*
 * Accepts only directories, so listings filtered with it skip plain files.
 */
package com.privavik.pulse2.client.common.provisioning.internal.legacy;

import java.io.File;
import java.io.FileFilter;

public class DirectoryFileFilter implements FileFilter {

	@Override
	public boolean accept(File file) {
		return file.isDirectory();
	}

}

/*
 * Declares how support files are added under entry names: single files, streams, directory
 * contents and directory listings. Each ISupportBundleContributor writes its own files through the
 * builder it is given.
 */
package com.privavik.pulse2.common.support;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface ISupportBundleBuilder {

	public void addFile(File file, String entryName) throws IOException;

	public void addStream(InputStream stream, String entryName) throws IOException;

	public void addDirectory(File dir, String entryParent, boolean recurse) throws IOException;

	public void addDirectoryListing(File dir, String infoFile) throws IOException;

}

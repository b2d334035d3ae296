/*
 * Declares how content is added to a support bundle: single files, streams, whole directories or
 * directory listings, each placed under a given path and each allowed to throw IOException.
 */
package com.privavik.pulse2.client.common.provisioning.support;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface ISupportBundleBuilder {

    public void addFile(File file, String prefixPath) throws IOException;
    
    public void addStream(InputStream stream, String targetFile) throws IOException;

    public void addDirectory(File dir, String prefixPath, boolean recurse)
            throws IOException;

    public void addDirectoryListing(File dir, String prefixPath)
            throws IOException;

}

/*
 * Exposes a SupportBundleBuilder through the ISupportBundleBuilder interface by forwarding each of
 * the four methods, with the same arguments, to the wrapped instance; exceptions propagate
 * unchanged.
 */
package com.privavik.pulse2.client.common.provisioning.support;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class LegacyDelegatingSupportBundleBuilder implements
    ISupportBundleBuilder {

  /**
   * Set only by the constructor. A null builder is accepted, and every forwarded call then throws
   * NullPointerException.
   */
  private SupportBundleBuilder supportBundleBuilder;

  public LegacyDelegatingSupportBundleBuilder(
      SupportBundleBuilder supportBundleBuilder) {
    this.supportBundleBuilder = supportBundleBuilder;
  }

  public void addFile(File file, String prefixPath) throws IOException {
    supportBundleBuilder.addFile(file, prefixPath);
  }

  public void addStream(InputStream stream, String targetFile)
      throws IOException {
    supportBundleBuilder.addStream(stream, targetFile);
  }

  public void addDirectory(File dir, String prefixPath, boolean recurse)
      throws IOException {
    supportBundleBuilder.addDirectory(dir, prefixPath, recurse);
  }

  public void addDirectoryListing(File dir, String prefixPath)
      throws IOException {
    supportBundleBuilder.addDirectoryListing(dir, prefixPath);
  }

}

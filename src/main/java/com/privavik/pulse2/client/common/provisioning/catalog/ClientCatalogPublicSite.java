/*
 * Pairs a display name with an update site URL string.
 */
package com.privavik.pulse2.client.common.provisioning.catalog;

import com.privavik.pulse.compatibility.URIUtil;

import java.net.URI;
import java.net.URISyntaxException;

public class ClientCatalogPublicSite
{
   private String name;
   private String url;

   public ClientCatalogPublicSite(String name, String url)
   {
      this.name = name;
      this.url = url;
   }

   public String getName()
   {
      return this.name;
   }

   @Deprecated
   public String getURL()
   {
      return this.url;
   }

   /**
    * The string is parsed on every call, and a malformed URL is only reported here, as an
    * IllegalStateException.
    */
   public URI getURI()
   {
      try
      {
         return URIUtil.fromString(this.url);
      }
      catch (URISyntaxException e)
      {
         throw new IllegalStateException("URL could not be converted to URI", e);
      }
   }

}

/*
 * Immutable value describing a required capability by namespace and name, together with the update
 * site it comes from. The constructor rejects a null namespace or name, and also a null update
 * site unless the capability is managed. Equality and hashing use namespace and name only, which
 * matches the order LegacyRequiredCapabilityComparator imposes, so sorted and hashed collections
 * agree on duplicates.
 */
package com.privavik.pulse2.client.common.provisioning.internal.legacy;

public class LegacyRequiredCapability {

   private final String namespace;
   private final String name;
   private final LegacyUpdateSiteReference updateSite;
   private final boolean managed;

   public LegacyRequiredCapability( String namespace, String name, LegacyUpdateSiteReference updateSite, boolean managed ) {
      if( namespace == null ) {
         throw new IllegalArgumentException( "namespace must be non-null" );
      }
      if( name == null ) {
         throw new IllegalArgumentException( "name must be non-null" );
      }
      // A managed capability may have a null update site, so callers of getUpdateSiteReference
      // must handle null for it.
      if( managed == false ) {
         if( updateSite == null ) {
            throw new IllegalArgumentException( "updateSite must be non-null" );
         }
      }
      this.namespace = namespace;
      this.name = name;
      this.updateSite = updateSite;
      this.managed = managed;
   }

   public boolean isManaged() {
      return this.managed;
   }

   public String getNamespace() {
      return namespace;
   }

   public String getName() {
      return name;
   }

   public LegacyUpdateSiteReference getUpdateSiteReference() {
      return updateSite;
   }

   @Override
   public boolean equals( Object obj ) {
      if( obj == this ) {
         return true;
      }

      if( obj == null ) {
         return false;
      }

      if( obj instanceof LegacyRequiredCapability ) {
         LegacyRequiredCapability req = (LegacyRequiredCapability)obj;
         return this.name.equals( req.name ) && this.namespace.equals( req.namespace );
      }

      return false;
   }

   @Override
   public int hashCode() {
      return this.name.hashCode() + 17 * this.namespace.hashCode();
   }

}

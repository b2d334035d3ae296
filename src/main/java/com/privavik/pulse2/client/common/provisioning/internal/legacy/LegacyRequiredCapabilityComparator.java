/*
 * Orders required capabilities by namespace, then by name, both with case-sensitive
 * String.compareTo. Two capabilities compare equal exactly when their equals method agrees.
 */
package com.privavik.pulse2.client.common.provisioning.internal.legacy;

import java.util.Comparator;

public class LegacyRequiredCapabilityComparator implements Comparator<LegacyRequiredCapability> {
   public int compare( LegacyRequiredCapability o1, LegacyRequiredCapability o2 ) {
      int namespaceDifference =  o1.getNamespace().compareTo( o2.getNamespace() );
      if( namespaceDifference != 0 ) {
         return namespaceDifference;
      }
      
      return o1.getName().compareTo( o2.getName() );
   }
}

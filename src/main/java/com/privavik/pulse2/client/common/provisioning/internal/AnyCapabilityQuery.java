package com.privavik.pulse2.client.common.provisioning.internal;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.internal.provisional.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.internal.provisional.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.internal.provisional.p2.query.MatchQuery;

public class AnyCapabilityQuery extends MatchQuery {

    private Collection<IRequiredCapability> required;
    /**
     * Accumulates across every isMatch call and is never cleared; the getter returns this same
     * live set.
     */
    private Set<IRequiredCapability> matched = new HashSet<>();
    
    public AnyCapabilityQuery( Collection<IRequiredCapability> required ) {
        this.required = required;
    }
    
    public Set<IRequiredCapability> getMatchedRequiredCapabilities() {
        return matched;
    }
    
    /**
     * Stops at the first requirement the unit satisfies, so only that one is recorded, even when
     * the unit satisfies others too.
     */
    public boolean isMatch( Object candidate ) {
        if ( ! (candidate instanceof IInstallableUnit) ) {
            return false;
        }
        IInstallableUnit iu = (IInstallableUnit)candidate;
        IProvidedCapability[] capabilities = iu.getProvidedCapabilities();
        
        for ( IRequiredCapability reqCap : required ) {
            for ( int i = 0; i < capabilities.length; i++ ) {
                if ( capabilities[i].satisfies( reqCap ) ) {
                    matched.add( reqCap );
                    return true;
                }
            }
        }
        
        return false;
    }
}

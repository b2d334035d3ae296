package com.privavik.pulse2.client.common.eclipseaccess;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.query.MatchQuery;

public class AnyRequirementQuery extends MatchQuery<IInstallableUnit> {

    private Collection<IRequirement> required;
    /**
     * Accumulates across every isMatch call and is never cleared; the getter returns this same
     * live set.
     */
    private Set<IRequirement> matched = new HashSet<>();
    
    public AnyRequirementQuery( Collection<IRequirement> required ) {
        this.required = required;
    }
    
    public Set<IRequirement> getMatchedRequirements() {
        return matched;
    }
    
    /**
     * Records every requirement the unit satisfies, not only the first, since callers compare
     * the matched set with the whole set they asked about. The requirement filter is not checked.
     */
    public boolean isMatch( IInstallableUnit iu ) {
        boolean match = false;
        
        for ( IRequirement reqCap : required ) {
            if ( iu.satisfies( reqCap ) ) {
                matched.add( reqCap );
                match = true;
            }
        }
        
        return match;
    }
}

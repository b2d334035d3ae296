/*
 * Wraps the per-scope diff sets produced by a blueprint comparison and answers queries over them.
 * This includes a merged view that drops an addition and a removal of equivalent requirements,
 * even when they sit in different scopes. The map passed in is kept as is, and toMap exposes it
 * read-only.
 */
package com.privavik.pulse2.client.common.provisioning.diff;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ClientBlueprintDiffs 
{

	private Map<ClientBlueprintRequirementScope, Set<ClientBlueprintDiffEntry>> diffs;

	public ClientBlueprintDiffs(
			Map<ClientBlueprintRequirementScope, Set<ClientBlueprintDiffEntry>> diffs) 
	{
		this.diffs = diffs;
	}

	/**
	 * True as soon as any scope key is present; it does not check whether the stored sets are
	 * empty.
	 */
	public boolean hasDifferences(){
		return !this.diffs.isEmpty ();
	}
	
	/**
	 * Returns null, not an empty set, for a scope with no recorded differences.
	 */
	public Set<ClientBlueprintDiffEntry> getDifferencesForScope(ClientBlueprintRequirementScope requirementScope)
	{
		return this.diffs.get ( requirementScope );
	}
	
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ( ( diffs == null ) ? 0 : diffs.hashCode() );
		return result;
	}

	public boolean equals(Object obj)
	{
		if ( this == obj ) return true;
		if ( obj == null ) return false;
		if ( getClass() != obj.getClass() ) return false;
		ClientBlueprintDiffs other = (ClientBlueprintDiffs) obj;
		if ( diffs == null )
		{
			if ( other.diffs != null ) return false;
		}
		else if ( !diffs.equals( other.diffs ) ) return false;
		return true;
	}

	/**
	 * The view follows later changes to the backing map but cannot itself be modified.
	 */
	public Map<? extends ClientBlueprintRequirementScope, ? extends Set<ClientBlueprintDiffEntry>> toMap()
	{
		return Collections.unmodifiableMap( diffs );
	}
	
	
	/**
	 * Gets the differences between the blueprints, omitting an addition if an equivalent ClientBlueprintRequirement removal has been logged
	 * OR omitting a removal if an equivalent ClientBlueprintRequirement addition has been logged
	 * 
	 * @return ClientBlueprintDiffEntry diffs as a Set
	 */
	public Set<ClientBlueprintDiffEntry> getMergedRequirementDiffs()
	{
		// The result is a TreeSet, so entries from different scopes that compare equal collapse
		// into one, ordered by operation and then by requirement.
		Set<ClientBlueprintDiffEntry> cleandiffs = new TreeSet<ClientBlueprintDiffEntry>();
		if( diffs == null || diffs.isEmpty () ) return cleandiffs;

		for(Map.Entry<ClientBlueprintRequirementScope, Set<ClientBlueprintDiffEntry>> scopeEntry : diffs.entrySet ())
		{
			for(ClientBlueprintDiffEntry updateDiffEntry : scopeEntry.getValue ())
			{
				ClientBlueprintRequirement newRequirement = updateDiffEntry.getRequirement ();
			
				// Both halves of a matching pair are dropped: an addition r is skipped when an
				// equivalent removal exists, and that removal is skipped when its own pass finds
				// r, provided equivalent holds in both directions; UPDATE entries match neither
				// test and are always kept.
				if( (updateDiffEntry.getOperaton().equals ( ClientBlueprintDiffEntry.Operation.ADDITION )
						&& hasNegatingOperation ( newRequirement,  ClientBlueprintDiffEntry.Operation.REMOVAL, scopeEntry.getKey () ) )
						||
						( 
						updateDiffEntry.getOperaton().equals ( ClientBlueprintDiffEntry.Operation.REMOVAL )
						&& hasNegatingOperation ( newRequirement,  ClientBlueprintDiffEntry.Operation.ADDITION, scopeEntry.getKey () ) )
					)
				{
					continue;	
				}
				
				cleandiffs.add ( updateDiffEntry );
			}
		}
		
		return cleandiffs;
	}
	
	/**
	 * Determines if this ClientBlueprintDiffs object contains a ClientBlueprintDiffEntry with
	 * the corresponding Operation and an equivalent ClientBlueprintRequirement in any
	 * requirement scope
	 */
	private boolean hasNegatingOperation(ClientBlueprintRequirement requirement, ClientBlueprintDiffEntry.Operation compareOperation, ClientBlueprintRequirementScope compareRequirementScope)
	{
		// Scans every scope, not only compareRequirementScope, so a requirement moved from one
		// scope to another cancels out.
		for(ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values ()){
			
			Set<ClientBlueprintDiffEntry> scopeEntries = getDifferencesForScope ( scope );
			// Scopes without differences have no map entry and return null here.
			if(scopeEntries == null) continue;
			
			for(ClientBlueprintDiffEntry compareEntry : scopeEntries){
				
				// equivalent is called on the stored entry's requirement, with the candidate
				// passed as the argument.
				if(compareEntry.getOperaton ().equals ( compareOperation ) && compareEntry.getRequirement ().equivalent ( requirement ))
					return true;
			}
		}
		return false;
	}
}

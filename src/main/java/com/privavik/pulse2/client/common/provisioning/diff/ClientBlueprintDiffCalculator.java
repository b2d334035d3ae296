/*
 * Compares two blueprint metas scope by scope and builds a ClientBlueprintDiffs. For each scope
 * whose requirement sets differ, it holds sorted ADDITION and REMOVAL entries, plus UPDATE entries
 * when optimize is set. compare walks every ClientBlueprintRequirementScope, takes set differences
 * in both directions and drops empty requirements. When either blueprint's compatibility version
 * is below 3 or unreadable, it keeps only requirements the V25 serializer mode handles. With
 * optimize set, checkForUpdates inspects requirements present on both sides and adds UPDATE
 * entries when the software they point at differs in its capabilities; that software comes from
 * the resolved value or the realm catalog. The class holds no state and cannot be instantiated.
 */
package com.privavik.pulse2.client.common.provisioning.diff;

import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintRequirementFacade;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSerializer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.CoreException;

public class ClientBlueprintDiffCalculator
{

	private ClientBlueprintDiffCalculator()
	{
		// nop
	}

	/**
	 * Returns a ClientBlueprintDiffs with no differences when every scope's two sets are equal;
	 * optimize only controls whether shared requirements are checked for UPDATE.
	 */
	public static ClientBlueprintDiffs compare( IClientBlueprintMeta from,
			IClientBlueprintMeta to, boolean optimize )
	{

		Map<ClientBlueprintRequirementScope, Set<ClientBlueprintDiffEntry>> result = new HashMap<>();
		
		// compat stays true only if both compatibility versions have a first segment of at least
		// 3; for example, versions 3.x and 2.y give false.
		boolean compat = true;
		try 
		{
			compat &= ( (Integer)from.getCompatibilityVersion().getSegment(0) >= 3 );
			compat &= ( (Integer)to.getCompatibilityVersion().getSegment(0) >= 3 );
		}
		catch ( Throwable t )
		{
			// Any failure while reading a segment, such as a null version or a segment that is not
			// an Integer, counts as not compatible instead of aborting the comparison.
			compat = false;
		}

		for ( ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope
				.values() )
		{
			Set<ClientBlueprintRequirement> scopeSet1 = from
					.getRequirementsByScope( scope );
			SortedSet<ClientBlueprintRequirement> scopeSet2 = to
					.getRequirementsByScope( scope );
			// Scopes with equal requirement sets produce no entries, so they are absent from the
			// result map rather than mapped to an empty set.
			if ( !scopeSet1.equals( scopeSet2 ) )
			{
				// A TreeSet orders entries by operation, then requirement, so two entries with the
				// same operation and equal-comparing requirements are stored once.
				Set<ClientBlueprintDiffEntry> entries = new TreeSet<ClientBlueprintDiffEntry>();
				// Find additions to second set
				Set<ClientBlueprintRequirement> additions = new TreeSet<ClientBlueprintRequirement>(
						scopeSet2 );
				// Additions are requirements in the target but not in the source; for example,
				// going from {a,b} to {b,c} gives additions {c} and removals {a}.
				additions.removeAll( scopeSet1 );
				for ( ClientBlueprintRequirement addition : additions )
				{
					if ( !addition.isEmpty() )
					{
						// Without compat, only requirements whose class the V25 serializer mode
						// handles are reported; the rest are left out of the diff.
						if(compat || isV2Requirement ( addition ))
						entries.add( new ClientBlueprintDiffEntry(
								ClientBlueprintDiffEntry.Operation.ADDITION,
								addition ) );
					}
				}
				// Find removals from first set
				Set<ClientBlueprintRequirement> removals = new TreeSet<ClientBlueprintRequirement>(
						scopeSet1 );
				removals.removeAll( scopeSet2 );
				for ( ClientBlueprintRequirement removal : removals )
				{
					if ( !removal.isEmpty() )
					{
						if(compat || isV2Requirement (removal))
						entries.add( new ClientBlueprintDiffEntry(
								ClientBlueprintDiffEntry.Operation.REMOVAL,
								removal ) );
					}
				}
				// UPDATE detection runs only inside scopes whose sets already differ; a scope with
				// equal sets is never inspected for updates.
				if ( optimize )
				{
					checkForUpdates( from, to, scopeSet1, scopeSet2, entries );
				}
				// Only non-empty entry sets are stored, so a scope whose differences were all
				// empty or filtered out adds nothing to the result.
				if ( !entries.isEmpty() )
				{
					result.put( scope, entries );
				}
			}
		}

		return new ClientBlueprintDiffs( result );
	}

	/**
	 * Unwraps nested facades down to the real requirement first, because the serializer check is
	 * made on the concrete class rather than the facade's class.
	 */
	private static boolean isV2Requirement(ClientBlueprintRequirement rq)
	{
		while(rq instanceof IClientBlueprintRequirementFacade)
			rq = ((IClientBlueprintRequirementFacade)rq).getActualRequirement();
		return ClientBlueprintSerializer.SerializerMode.V25.handlesRequirement ( rq.getClass() );
	}

	/**
	 * Adds UPDATE entries for requirements equal on both sides whose catalog software changed; the
	 * overlap is computed with a HashSet, so it relies on equals and hashCode.
	 */
	private static void checkForUpdates(IClientBlueprintMeta blueprintMeta,
			IClientBlueprintMeta compareToMeta,
			Set<ClientBlueprintRequirement> scopeSet1,
			Set<ClientBlueprintRequirement> scopeSet2,
			Set<ClientBlueprintDiffEntry> entries)
	{
		Set<ClientBlueprintRequirement> overlap = new HashSet<ClientBlueprintRequirement>(
				scopeSet1 );
		overlap.retainAll( scopeSet2 );
		// Each map sends a requirement to its own instance, so getting the shared key returns the
		// source's or the target's object, which may carry different resolved software.
		Map<ClientBlueprintRequirement, ClientBlueprintRequirement> scopeMap1 = makeMap( scopeSet1 );
		Map<ClientBlueprintRequirement, ClientBlueprintRequirement> scopeMap2 = makeMap( scopeSet2 );
		for ( ClientBlueprintRequirement sharedRequirement : overlap )
		{
			ClientBlueprintRequirement scopeVersion = scopeMap1
					.get( sharedRequirement );
			ClientBlueprintRequirement compareVersion = scopeMap2
					.get( sharedRequirement );
			if ( scopeVersion instanceof ClientBlueprintRequiredSoftware )
			{
				ClientBlueprintRequiredSoftware requiredSoftware1 = (ClientBlueprintRequiredSoftware) scopeVersion;
				ClientBlueprintRequiredSoftware requiredSoftware2 = (ClientBlueprintRequiredSoftware) compareVersion;
				// Skipped unless at least one side already has resolved software; when neither is
				// resolved, no catalog lookup is done and no update is reported.
				if ( requiredSoftware1.retrieveSoftwareFromResolve() != null
						|| requiredSoftware2.retrieveSoftwareFromResolve() != null )
				{
					ClientCatalogSoftware softwareDef1 = lookupSoftwareDef (
							blueprintMeta.getRealmID(), requiredSoftware1 );
					ClientCatalogSoftware softwareDef2 = lookupSoftwareDef (
							compareToMeta.getRealmID(),
							requiredSoftware2 );
					// A failed lookup (null) on either side suppresses the comparison instead of
					// reporting a change.
					if ( softwareDef1 != null && softwareDef2 != null )
					{
						// An update is reported when the full required-capability collections of
						// the two definitions are not equal.
						if ( !softwareDef1.getRequiredCapabilities().equals(
								softwareDef2.getRequiredCapabilities() ) )
						{
							entries.add( new ClientBlueprintDiffEntry(
									ClientBlueprintDiffEntry.Operation.UPDATE,
									sharedRequirement ) );
						}
					}
				}
			}
			if ( scopeVersion instanceof ClientBlueprintRelatedSoftware )
			{
				ClientBlueprintRelatedSoftware relatedSoftware1 = (ClientBlueprintRelatedSoftware) scopeVersion;
				ClientBlueprintRelatedSoftware relatedSoftware2 = (ClientBlueprintRelatedSoftware) compareVersion;
				if ( relatedSoftware1.retrieveSoftwareFromResolve() != null
						|| relatedSoftware2.retrieveSoftwareFromResolve() != null )
				{
					ClientCatalogSoftware softwareDef1 = lookupSoftwareDef (
							blueprintMeta.getRealmID(), relatedSoftware1 );
					ClientCatalogSoftware softwareDef2 = lookupSoftwareDef (
							compareToMeta.getRealmID(),
							relatedSoftware2 );
					if ( softwareDef1 != null && softwareDef2 != null )
					{
						// For related software, only the optional capability named by the
						// requirement's own namespace and name is compared; if either definition
						// lacks it, no update is added.
						ClientCatalogSoftwareRequiredCapability optionalCapability1 = softwareDef1
								.getOptionalCapability( relatedSoftware1
										.getNamespace(),
										relatedSoftware1.getName() );
						ClientCatalogSoftwareRequiredCapability optionalCapability2 = softwareDef2
								.getOptionalCapability( relatedSoftware2
										.getNamespace(),
										relatedSoftware2.getName() );
						if ( optionalCapability1 != null
								&& optionalCapability2 != null )
						{
							if ( !optionalCapability1
									.equals( optionalCapability2 ) )
							{
								entries.add( new ClientBlueprintDiffEntry(
										ClientBlueprintDiffEntry.Operation.UPDATE,
										sharedRequirement ) );
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the software already resolved for the requirement, or looks it
	 * up in the catalog of the given realm; null if the lookup fails.
	 */
	private static ClientCatalogSoftware lookupSoftwareDef (int realmID,
			ClientBlueprintRelatedSoftware requirement)
	{
		if ( requirement.retrieveSoftwareFromResolve() != null )
			return requirement.retrieveSoftwareFromResolve();
		try
		{
			return ClientCatalogServices.getCatalog( realmID )
					.getSoftwareByID( requirement.getCatalogSoftwareID() );
		}
		catch ( CoreException e )
		{
			return null;
		}
	}

	/**
	 * Same lookup as the overload above, for required software: the resolved software wins,
	 * otherwise the realm catalog is queried, and a CoreException yields null.
	 */
	private static ClientCatalogSoftware lookupSoftwareDef (int realmID,
			ClientBlueprintRequiredSoftware requirement)
	{
		if ( requirement.retrieveSoftwareFromResolve() != null )
			return requirement.retrieveSoftwareFromResolve();
		try
		{
			return ClientCatalogServices.getCatalog( realmID )
					.getSoftwareByID( requirement.getCatalogSoftwareID() );
		}
		catch ( CoreException e )
		{
			return null;
		}
	}

	/**
	 * Lets checkForUpdates fetch a blueprint's own instance through an equal key from the other
	 * blueprint, which a Set alone cannot return.
	 */
	private static Map<ClientBlueprintRequirement, ClientBlueprintRequirement> makeMap (
			Set<ClientBlueprintRequirement> requirementSet)
	{
		Map<ClientBlueprintRequirement, ClientBlueprintRequirement> retVal = new HashMap<ClientBlueprintRequirement, ClientBlueprintRequirement>();
		for ( ClientBlueprintRequirement requirement : requirementSet )
		{
			retVal.put( requirement, requirement );
		}
		return retVal;
	}

}

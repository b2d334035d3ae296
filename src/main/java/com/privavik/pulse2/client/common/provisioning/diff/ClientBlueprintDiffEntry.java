/*
 * Pairs an operation with the blueprint requirement it affects, and defines equality, hashing and
 * a sort order so entries can be kept in TreeSets and HashSets.
 */
package com.privavik.pulse2.client.common.provisioning.diff;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintRequirementFacade;

public class ClientBlueprintDiffEntry implements
		Comparable<ClientBlueprintDiffEntry>
{

	public enum Operation
	{
		/**
		 * Declaration order sets the order used by compareTo: ADDITION sorts before REMOVAL, which
		 * sorts before UPDATE.
		 */
		ADDITION, REMOVAL, UPDATE
	}

	private ClientBlueprintRequirement requirement;
	private Operation op;

	public ClientBlueprintDiffEntry(Operation op,
			ClientBlueprintRequirement requirement)
	{
		this.requirement = requirement;
		this.op = op;
	}

	public Operation getOperaton()
	{
		return op;
	}
	
	public ClientBlueprintRequirement getRequirement()
	{
		return requirement;
	}

	/**
	 * Combines op and requirement, treating either as 0 when null, so it stays consistent with
	 * equals.
	 */
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ( ( op == null ) ? 0 : op.hashCode() );
		result = prime
				* result
				+ ( ( requirement == null ) ? 0 : requirement.hashCode() );
		return result;
	}

	public boolean equals(Object obj)
	{
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		if ( getClass() != obj.getClass() )
			return false;
		ClientBlueprintDiffEntry other = (ClientBlueprintDiffEntry) obj;
		if ( op == null )
		{
			if ( other.op != null ) return false;
		}
		else if ( !op.equals( other.op ) ) return false;
		if ( requirement == null )
		{
			if ( other.requirement != null )
				return false;
		}
		else if ( !requirement.equals( other.requirement ) )
			return false;
		return true;
	}

	public String toString()
	{
		// Unwraps only one facade level and prints the lower-cased operation with the class name,
		// for example {update:ClientBlueprintRequiredSoftware}; op and the requirement must be
		// non-null here.
		ClientBlueprintRequirement rq = requirement;
		if(rq instanceof IClientBlueprintRequirementFacade)
			rq = ((IClientBlueprintRequirementFacade)rq).getActualRequirement();
		
		StringBuilder builder = new StringBuilder();
		builder.append( "{" ).append( op.name().toLowerCase() );
		builder.append( ":" );
		builder.append( rq.getClass().getSimpleName() );
		builder.append( "}" );
		return builder.toString();
	}

	/**
	 * Orders by operation first, then by the requirement's own ordering; unlike equals, it needs a
	 * non-null op on both entries.
	 */
	@Override
	public int compareTo(ClientBlueprintDiffEntry other)
	{
		if ( this == other ) return 0;
		int opCompare = op.compareTo( other.op );
		if ( opCompare != 0 ) return opCompare;
		return getRequirement().compareTo( other.getRequirement() );
	}
	
	
	
}

package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.common.util.BundleIdentifier;

import java.util.Set;
import java.util.SortedSet;

import org.osgi.framework.Version;

/**
 * Read access to a blueprint's metadata: identity, versions, requirements per scope, server sync
 * state, and installed bundles with their signatures.
 */
public interface IClientBlueprintMeta {
	
	public String getPrimaryID();
	public int getRealmID();
	public boolean containsID(String id);

  /**
   * The OSGi version. getOmniVersion gives the p2 metadata version.
   */
  @Deprecated
  public Version getVersion();

	public org.eclipse.equinox.p2.metadata.Version getOmniVersion();

	public SortedSet<String> getRepresentedIDs();
	public SortedSet<ClientBlueprintRequirement> getRequirementsByScope(ClientBlueprintRequirementScope scope);
	
	public boolean isServerBased();
	public boolean hasQueuedChanges();
	public boolean hasUnpersistedChanges();
	
	public boolean isOrphanedFromServer();
	/**
	 * UnmodifiableScopeException reports a scope this returns false for, using getPrimaryID in its
	 * message.
	 */
	public boolean isScopeModifiable(ClientBlueprintRequirementScope scope);
	public SortedSet<ClientBlueprintRequirementScope> getUnmodifiableScopes();
	public int getUserID();
	public long getRevision();
	
	/**
	 * A revision is tracked per scope here, alongside the overall getRevision.
	 */
	public long getServerRevisionForScope(ClientBlueprintRequirementScope scope);
	
	public Set<Integer> getAssociatedFolderIDs();
	
	public String getFilter();
	public boolean isShared();
	public int getCatalogUID();
	
	/**
	 * Signature and checksum are separate byte arrays, one pair for requirements and one for
	 * installed bundles.
	 */
	public byte[] getRequirementsSignature();
	public byte[] getRequirementsChecksum();

	public SortedSet<BundleIdentifier> getInstalledBundles();
	public byte[] getInstalledBundlesSignature();
	public byte[] getInstalledBundlesChecksum();
	
	public String getTargetEnvironment();
	public void setTargetEnvironment(String id);
	
	public org.eclipse.equinox.p2.metadata.Version getCompatibilityVersion();
	
	/** Returns the merged requirements of this blueprint */
	public SortedSet<ClientBlueprintRequirement> getMergedRequirements(boolean sort);
	public ClientBlueprintBranding getBranding();
	/**
	 * Get the uncustomized branding associated with this blueprint
	 */
	public ClientBlueprintBranding getUncustomizedBranding();
	
	/** 
	 * Get the first requirement matching a given type or return null if there is none.
	 * 
	 * @param clazz the requirement type
	 * @return a requirement of the given type or null if there is none.
	 */
	public <E extends ClientBlueprintRequirement> E getMergedRequirement(Class<E> clazz);

	/**
	 * Set the personal title associated with this blueprint
	 * @param title the title
	 */
	public void setPersonalTitle(String title);
	
}

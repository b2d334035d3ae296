/*
 * Holds an in-memory copy of one client blueprint: its requirements grouped by scope, its primary
 * and represented IDs, its server-state flags and revisions, and the signatures of its
 * requirements and installed bundles. An instance is built either from a blueprint XML element
 * together with that file's on-disk timestamp, or as an empty or orphaned snapshot in memory.
 * getMergedRequirements folds the requirements of every scope into one set through mergeWith. On
 * first use it also runs every registered provisioning customizer once, caches the resulting
 * context and folds the context's requirements in as well. Checksums are taken by serializing the
 * snapshot to XML in ALL mode and hashing the result.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizer;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizerService;
import com.privavik.pulse2.client.common.provisioning.customizer.ProvisioningCustomizationContext;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.pulse2.common.util.BundleIdentifier;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClientBlueprintSnapshot implements IClientBlueprintMeta {
	/**
	 * Package name of ClientBlueprint with its trailing dot; for a class named
	 * "a.b.ClientBlueprint" it is "a.b.". Requirement "class" attributes in the XML are resolved
	 * against it.
	 */
	private final String packagePrefix;
	
	/**
	 * Every constructor leaves this non-null. The sets it holds are handed out live by
	 * getRequirementsByScope and extended in place by mergeRequirementsFromXML.
	 */
	private SortedMap<ClientBlueprintRequirementScope, SortedSet<ClientBlueprintRequirement>> requirements;
	private String id;
	private int userID;
	private int realmID;
	private int catalogUID;
	/**
	 * The primary ID is added to this set lazily by getRepresentedIDs rather than at construction.
	 */
	private SortedSet<String> otherIDs = new TreeSet<String>();
	private boolean serverBased = true;
	private boolean queuedChanges = false;
	private boolean orphanedFromServer = false;
	private long revision = -1;
	/**
	 * -1 means no file timestamp is known, and hasOnDiskChanges then never reports a change.
	 */
	private long onDiskTimestamp = -1;
	/**
	 * Filled only from the "revision" attributes of scope elements in the XML; a scope without one
	 * reads as -1.
	 */
	private SortedMap<ClientBlueprintRequirementScope, Long> scopeRevisions = new TreeMap<ClientBlueprintRequirementScope, Long>();
	private SortedSet<ClientBlueprintRequirementScope> unmodifiableScopes = new TreeSet<ClientBlueprintRequirementScope>();
	private Set<Integer> folderIDs;
	private String filter;
	private boolean shared;
	private byte[] requirementsSignature;
	private SortedSet<BundleIdentifier> installedBundles;
	private byte[] installedBundlesSignature;
	private String targetEnvironment;
	private Version compatibilityVersion;
	/**
	 * True only while initializeCustomizations runs, so a customizer that calls
	 * getMergedRequirements on this snapshot gets the stored requirements without recursing into
	 * customization.
	 */
	private boolean isInTransientCustomization;
	/**
	 * Created once on the first getMergedRequirements call and then reused; nothing in this class
	 * clears it.
	 */
	private ProvisioningCustomizationContext transientCustomization;

	
	/**
	 * packagePrefix must be set before fromXML, which uses it to resolve requirement classes.
	 */
	public ClientBlueprintSnapshot(Element element, long onDiskTimestamp) {
		String className = ClientBlueprint.class.getName();
		packagePrefix = className.substring(0, className.lastIndexOf(".") + 1);
		this.onDiskTimestamp = onDiskTimestamp;
		fromXML(element);
	}

	/**
	 * Local, orphaned snapshot at revision 0 whose BASE scope holds the given set by reference;
	 * serverBased keeps its default of true.
	 */
	public ClientBlueprintSnapshot(String primaryID, SortedSet<ClientBlueprintRequirement> carryOverRequirements) {
		String className = ClientBlueprint.class.getName();
		packagePrefix = className.substring(0, className.lastIndexOf(".") + 1);
		this.id = primaryID;
		orphanedFromServer = true;
		revision = 0L;
		requirements = new TreeMap<ClientBlueprintRequirementScope, SortedSet<ClientBlueprintRequirement>>();
		requirements.put(ClientBlueprintRequirementScope.BASE, carryOverRequirements);
	}
	
	ClientBlueprintSnapshot(String primaryID, String backReferenceID, boolean serverBased) {
		this.id = primaryID;
		if (backReferenceID != null)
			otherIDs.add(backReferenceID);
		requirements = new TreeMap<ClientBlueprintRequirementScope, SortedSet<ClientBlueprintRequirement>>();
		String className = ClientBlueprint.class.getName();
		packagePrefix = className.substring(0, className.lastIndexOf(".") + 1);
		this.serverBased = serverBased;
		this.filter = null;
		this.shared = false;
		this.revision = 0L;
	}
	
	/**
	 * Dictates whether changes to this blueprint should be saved to the central Pulse server(s)
	 * as well, or kept locally and not shared whatsoever.
	 * @return true if we expect a server roundtrip after normal method calls
	 */
	public boolean isServerBased() {
		return serverBased;
	}
	
	public String getPrimaryID() {
		return id;
	}
	
	/**
	 * Returns the stored set itself, so changes made by the caller change the snapshot; for a
	 * scope with no entry it returns a new empty set that is not stored, so anything added to that
	 * set is lost.
	 */
	public SortedSet<ClientBlueprintRequirement> getRequirementsByScope(ClientBlueprintRequirementScope scope) {
		SortedSet<ClientBlueprintRequirement> scopedSet = requirements.get(scope);
		if (scopedSet != null)
			return scopedSet;
		return new TreeSet<ClientBlueprintRequirement>();
	}
	
	private void fromXML(Element xml) {
		// Built in a local map and assigned to the field only after every scope has parsed, so a
		// failing requirement leaves the field unassigned.
		SortedMap<ClientBlueprintRequirementScope, SortedSet<ClientBlueprintRequirement>> requirements = new TreeMap<ClientBlueprintRequirementScope, SortedSet<ClientBlueprintRequirement>>();
		
		List<Element> scopes = MaynstallElements.findChildren(xml, "scope");
		for (Iterator<Element> itScope = scopes.iterator(); itScope.hasNext();) {
			Element eScope = itScope.next();
			// The name must match an enum constant exactly, otherwise valueOf throws
			// IllegalArgumentException; a repeated scope name replaces the set built for the
			// earlier one.
			ClientBlueprintRequirementScope scope = ClientBlueprintRequirementScope.valueOf(eScope.getAttribute("name"));
			
			SortedSet<ClientBlueprintRequirement> m = new TreeSet<ClientBlueprintRequirement>();
			requirements.put(scope, m);
			if (eScope.hasAttribute("revision")) {
				scopeRevisions.put(scope, Long.parseLong(eScope.getAttribute("revision")));
			}

			List<Element> list = MaynstallElements.findChildren(eScope, "requirement");
			for (Iterator<Element> it = list.iterator(); it.hasNext();) {
				Element e = it.next();
				
				//the class attribute is relative to the blueprint package
				final String className = packagePrefix + e.getAttribute("class");
				
				ClientBlueprintRequirement requirement;
				try {
					// The class comes from the requirement base class's loader and needs a
					// no-argument constructor. Any failure is rethrown as a NoClassDefFoundError
					// carrying the original cause, so it escapes as an Error rather than a checked
					// exception.
					Class<?> clazz = ClientBlueprintRequirement.class.getClassLoader().loadClass(className);
					requirement = (ClientBlueprintRequirement)clazz.newInstance();
				} catch (Exception ex) {
					NoClassDefFoundError error = new NoClassDefFoundError(className);
					error.initCause(ex);
					throw error;
				}
				// The scope has to be set before fromXML reads the requirement's own attributes.
				requirement.initialize(scope);
				requirement.fromXML(e);
				m.add(requirement);
			}
		}
		
		id = xml.getAttribute("id");
		if (xml.hasAttribute("realmID"))
			realmID = Integer.parseInt(xml.getAttribute("realmID"));
		// DOM returns an empty string for an absent attribute, so serverBased is false only for
		// the literal "false", while the other three flags are true only for the literal "true".
		serverBased = !"false".equals(xml.getAttribute("serverBased"));
		orphanedFromServer = "true".equals(xml.getAttribute("orphaned"));
		queuedChanges = "true".equals(xml.getAttribute("queuedChanges"));
		shared = "true".equals(xml.getAttribute("shared"));
		if (xml.hasAttribute("targetEnvironment")){
			targetEnvironment = xml.getAttribute("targetEnvironment");
		} else {
			targetEnvironment = null;
		}
		
		// Absent attributes give catalogUID -1, revision 0 and userID -1; realmID keeps its field
		// value, which is 0 on this path.
		catalogUID = -1;
		if (xml.hasAttribute("cataloguid"))
			catalogUID = Integer.parseInt(xml.getAttribute("cataloguid"));
		if (xml.hasAttribute("filter"))
			filter = xml.getAttribute("filter");
		else
			filter = null;
		
		if (xml.hasAttribute("revision")) {
			revision = Long.parseLong(xml.getAttribute("revision"));
		} else {
			revision = 0;
		}
		if (xml.hasAttribute("userID")) {
			userID = Integer.parseInt(xml.getAttribute("userID"));
		} else {
			userID = -1;
		}
		if (xml.hasAttribute("unmodifiableScopes")) {
			String s = xml.getAttribute("unmodifiableScopes");
			if (s.trim().length() > 0) {
				// A value made of two scope names joined by "|" adds both; a blank value adds
				// none.
				String[] pieces = s.split("\\|");
				for (String piece : pieces) {
					unmodifiableScopes.add(ClientBlueprintRequirementScope.valueOf(piece));
				}
			}
		}
		
		List<Element> representedIDElements = MaynstallElements.findChildren(xml, "representedID");
		for (Iterator<Element> it = representedIDElements.iterator(); it.hasNext();) {
			Element e = it.next();
			this.otherIDs.add(e.getAttribute("id"));
		}
		Set<Integer> folders = new HashSet<Integer>();
		if (xml.hasAttribute("folderIDs")) {
			// Comma-separated integers; each piece must parse as an int or a NumberFormatException
			// propagates. Without the attribute the folder set is empty rather than null.
			String[] pieces = xml.getAttribute("folderIDs").split("\\,");
			for (String piece : pieces) {
				folders.add(Integer.parseInt(piece));
			}
		}
		
		if (xml.hasAttribute("compatibilityVersion")) {
			compatibilityVersion = Version.parseVersion(xml.getAttribute("compatibilityVersion"));
		}
		
		this.folderIDs = folders;
		this.requirements = requirements;
		
		// Hex text is turned into bytes. Without the element the signature stays null, and without
		// "installedBundles" the bundle set stays null as well.
		Element signatureElement = MaynstallElements.findFirstChild(xml, "clientBlueprintSignature");
		if (signatureElement != null) {
			requirementsSignature = BinarySignatureService.convertFromHex(signatureElement.getTextContent());
		}
		
		Element iBundles = MaynstallElements.findFirstChild(xml, "installedBundles");
		if (iBundles != null) {
			installedBundles = new TreeSet<BundleIdentifier>();
			for (Element iBundle : MaynstallElements.findChildren(iBundles, "bundle")) {
				installedBundles.add(BundleIdentifier.fromXML(iBundle));
			}
			
			Element signature = MaynstallElements.findFirstChild(iBundles, "signature");
			if (signature != null) {
				installedBundlesSignature = BinarySignatureService.convertFromHex(MaynstallElements.extractText(signature));
			}
		}
	}

	/**
	 * Only the ID and the requirement map take part in hashCode and equals, so two snapshots that
	 * differ only in revision, flags or signatures are equal. Changing a live requirement set
	 * changes the hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result
				+ ((requirements == null) ? 0 : requirements.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ClientBlueprintSnapshot other = (ClientBlueprintSnapshot) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (requirements == null) {
			if (other.requirements != null)
				return false;
		} else if (!requirements.equals(other.requirements))
			return false;
		return true;
	}

	@Override
	public boolean hasQueuedChanges() {
		return queuedChanges;
	}

	@Override
	public boolean isOrphanedFromServer() {
		return orphanedFromServer;
	}

	@Override
	public boolean isScopeModifiable(ClientBlueprintRequirementScope scope) {
		if ((unmodifiableScopes != null) && (unmodifiableScopes.contains(scope)))
			return false;
		return true;
	}
	
	public SortedSet<ClientBlueprintRequirementScope> getUnmodifiableScopes() {
		return unmodifiableScopes;
	}
	
	@Override
	public boolean hasUnpersistedChanges() {
		return false;
	}
	@Override
	public boolean containsID(String contained) {
		return getRepresentedIDs().contains(contained);
	}

	public int getUserID() {
		return userID;
	}

	/**
	 * Adds the current primary ID on each call and returns the live set, so an ID replaced later
	 * through setPrimaryID stays in the set. A null ID makes the natural-order TreeSet throw
	 * NullPointerException.
	 */
	public SortedSet<String> getRepresentedIDs() {
		otherIDs.add(id);
		return otherIDs;
	}

	//revision = rev
	//getVersion = 2.0.0.RRR
	public long getRevision() {
		return revision;
	}
	
	public org.osgi.framework.Version getVersion() {
		return new org.osgi.framework.Version(getOmniVersion().toString());
	}
	
	/**
	 * Pads the revision to ten digits, so revision 42 gives "2.0.0.0000000042" and the qualifiers
	 * sort the same way as the revision numbers.
	 */
	public Version getOmniVersion() {
		NumberFormat formatter = new DecimalFormat("0000000000");
		return Version.parseVersion("2.0.0." + formatter.format(revision));
	}
	
	public void setRevision(long rev) {
		this.revision = rev;
	}

	public long getServerRevisionForScope(ClientBlueprintRequirementScope scope) {
		Long r = scopeRevisions.get(scope);
		if (r == null)
			return -1;	// no such revision on server
		return r;
	}

	public int getRealmID() {
		return realmID;
	}
	
	public void setRealmID(int realmID) {
		this.realmID = realmID;
	}
	
	public void setUserID(int userID) {
		this.userID = userID;
	}

	public void addRepesentedID(String otherID) {
		this.otherIDs.add(otherID);
	}

	public Set<Integer> getAssociatedFolderIDs() {
		return this.folderIDs;
	}

	public void setAssociatedFolderIDs(Set<Integer> folderIDs) {
		this.folderIDs = folderIDs;
	}

	public void setQueuedChanges(boolean queued) {
		this.queuedChanges = queued;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public boolean isShared() {
		// An orphaned snapshot never counts as shared, whatever the stored flag says.
		if (isOrphanedFromServer())
			return false;
		return shared;
	}
	
	/**
	 * Changes the main ID of this snapshot in memory.
	 * @param id
	 */
	public void setPrimaryID(String id) {
		this.id = id;
	}

	public void setCatalogUID(int catalogUID) {
		this.catalogUID = catalogUID;
	}
	
	public int getCatalogUID() {
		return catalogUID;
	}

	public byte[] getRequirementsSignature() {
		// Null and empty arrays are returned as they are; any other signature is returned as a
		// copy. The installed-bundles signature below is returned without copying.
		if (requirementsSignature == null)
			return null;
		if (requirementsSignature.length == 0)
			return requirementsSignature;
		byte[] copy = new byte[requirementsSignature.length];
		System.arraycopy(requirementsSignature, 0, copy, 0, requirementsSignature.length);
		return copy;
	}

	public void setInstalledBundles(SortedSet<BundleIdentifier> bundles) {
		installedBundles = bundles;
	}

	public void setInstalledBundlesSignature(byte[] signature) {
		installedBundlesSignature = signature;
	}

	public SortedSet<BundleIdentifier> getInstalledBundles() {
		return installedBundles;
	}
	
	public byte[] getInstalledBundlesSignature() {
		return installedBundlesSignature;
	}
	
	public byte[] getRequirementsChecksum() {
		// Serializes this snapshot in ALL mode under a new "snapshot" element and hashes that XML.
		// Any failure is logged as a warning and the method returns null.
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.newDocument();
			Element e = MaynstallElements.createElement(doc, "snapshot");
			ClientBlueprintSerializer.toXML(this, ClientBlueprintSerializer.SerializerMode.ALL, e);
			return BinarySignatureService.calculateChecksum(e);
		} catch (Exception e) {
			Logger.getLogger(ClientBlueprint.class.getName()).log(Level.WARNING, "Unable to retrieve the installed profile snapshot", e);
		}
		return null;
	}
	
	public byte[] getInstalledBundlesChecksum() {
		if (installedBundles == null)
			return null;
		return BinarySignatureService.calculateChecksum(installedBundles);
	}

	public String getTargetEnvironment() {
		return this.targetEnvironment;
	}
	
	public void setTargetEnvironment(String targetEnvironment) {
		this.targetEnvironment = targetEnvironment;
	}

	@Override
	public Version getCompatibilityVersion() {
		// With no compatibility version set, 2.5.0 is reported.
		if (compatibilityVersion == null)
			return Version.createOSGi(2, 5, 0);
		return compatibilityVersion;
	}

	/**
	 * If the file timestamp was 1000 when this snapshot was loaded and storage now reports 2000,
	 * the change is logged and true is returned. An unknown stored timestamp, or a file that is no
	 * longer on disk, both give false.
	 */
	public boolean hasOnDiskChanges() {
		if (onDiskTimestamp == -1)
			return false;	//no on disk date, can not be a synch problem
		long currentOnDisk = ClientBlueprintStorage.getOnDiskSnapshotTimestamp(getPrimaryID());
		if (currentOnDisk == -1)
			return false;	//currently removed from disk, this is OK
		boolean different = onDiskTimestamp != currentOnDisk;
		if (different)
			Logger.getLogger(ClientBlueprintSnapshot.class.getName()).log(Level.INFO, "On disk timestamp changed for blueprint {0} (was: {1}; now: {2})", new Object[] { getPrimaryID(), Long.valueOf(onDiskTimestamp), Long.valueOf(currentOnDisk) });
		return different;
	}

	/**
	 * Returns the first merged requirement of the given type, or null
	 * if there is none.
	 * 
	 * @param clazz
	 * @return
	 */
	public <E extends ClientBlueprintRequirement> E getMergedRequirement(Class<E> clazz) {
		SortedSet<ClientBlueprintRequirement> requirements = getMergedRequirements(false);
		for (ClientBlueprintRequirement r : requirements) {
			if (clazz.isInstance(r)) {
				return (E)r;
			}
		}
		return null;
	}
	public ClientBlueprintBranding getBranding() {
		return getMergedRequirement(ClientBlueprintBranding.class);
	}
	
	/**
	 * Scopes are visited in enum declaration order. Each requirement is merged with the first
	 * collected requirement for which mergeWith returns non-null, and the result replaces that
	 * partner; otherwise the requirement is added. A merged result is not merged again with the
	 * others.
	 */
	public synchronized SortedSet<ClientBlueprintRequirement> getMergedRequirements(boolean considerCustomSet) {
		SortedSet<ClientBlueprintRequirement> localReq = new TreeSet<ClientBlueprintRequirement>();
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			for (ClientBlueprintRequirement r : getRequirementsByScope(scope)) {
				boolean needToAdd = true;
				for (Iterator<ClientBlueprintRequirement> rit = localReq.iterator(); rit.hasNext();) {
					ClientBlueprintRequirement otherR = rit.next();
					ClientBlueprintRequirement mergedR = r.mergeWith(otherR);
					if (mergedR != null) {
						needToAdd = false;
						// The break right after changing the TreeSet is needed, because advancing
						// this iterator after an add would throw ConcurrentModificationException.
						rit.remove();
						localReq.add(mergedR);
						break;
					}
				}
				if (needToAdd)
					localReq.add(r);
			}
		}
		
		// Skipped while customizers run. Customization starts lazily on the first call, and its
		// requirements are then folded in the same way.
		if (!isInTransientCustomization) {
			if (transientCustomization == null) {
				initializeCustomizations();
			}
			
			Set<ClientBlueprintRequirement> customRequirements = transientCustomization.getRequirements();
			if (customRequirements != null) {
				NEXT_MR: for (ClientBlueprintRequirement r : customRequirements) {
					for (Iterator<ClientBlueprintRequirement> rit = localReq.iterator(); rit.hasNext();) {
						ClientBlueprintRequirement otherR = rit.next();
						ClientBlueprintRequirement mergedR = r.mergeWith(otherR);
						if (mergedR != null) {
							//need to replace in our set
							rit.remove();
							localReq.add(mergedR);
							// Moving on to the next custom requirement straight after the
							// replacement keeps the modified set from being iterated further.
							continue NEXT_MR;
						}
					}
					//need to add completely
					localReq.add(r);
				}
			}
		}
		
		return localReq;
	}

	/**
	 * Both methods lock the same monitor, so the call from getMergedRequirements re-enters it. The
	 * context is stored only after every customizer has returned; if one throws, the flag is still
	 * reset and the field stays null, so the next call runs all customizers again.
	 */
	private synchronized void initializeCustomizations() {
		if (transientCustomization != null)
			return;
		
		//this is to keep reentrancy safe
		isInTransientCustomization = true;
		try {
			ProvisioningCustomizationContext context = new ProvisioningCustomizationContext(this) {
			};
			
			IPulseProvisioningCustomizerService service  = P2Provider.service(IPulseProvisioningCustomizerService.class);
			for (IPulseProvisioningCustomizer customizer : service.getCustomizers()) {
				customizer.customizeBlueprint(context);
			}
			
			this.transientCustomization = context;
		} finally {
			isInTransientCustomization = false;
		}
	}

	/**
	 * Adds the parsed requirements to the existing scope sets, creating any that are missing.
	 * Scope revisions and blueprint attributes are not read. A requirement the TreeSet orders as
	 * equal to one already present is not added.
	 */
	public void mergeRequirementsFromXML(Element xml) {
		List<Element> scopes = MaynstallElements.findChildren(xml, "scope");
		for (Iterator<Element> itScope = scopes.iterator(); itScope.hasNext();) {
			Element eScope = itScope.next();
			ClientBlueprintRequirementScope scope = ClientBlueprintRequirementScope.valueOf(eScope.getAttribute("name"));
			
			SortedSet<ClientBlueprintRequirement> m = requirements.get(scope);
			if (m == null) {
				m = new TreeSet<ClientBlueprintRequirement>();
				requirements.put(scope, m);
			}
				
			List<Element> list = MaynstallElements.findChildren(eScope, "requirement");
			for (Iterator<Element> it = list.iterator(); it.hasNext();) {
				Element e = it.next();
				
				//the class attribute is relative to the blueprint package
				final String className = packagePrefix + e.getAttribute("class");
				
				ClientBlueprintRequirement requirement;
				try {
					Class<?> clazz = ClientBlueprintRequirement.class.getClassLoader().loadClass(className);
					requirement = (ClientBlueprintRequirement)clazz.newInstance();
				} catch (Exception ex) {
					NoClassDefFoundError error = new NoClassDefFoundError(className);
					error.initCause(ex);
					throw error;
				}
				requirement.initialize(scope);
				requirement.fromXML(e);
				m.add(requirement);
			}
		}
	}

	public void setCompatibilityVersion(Version compatibilityVersion) {
		this.compatibilityVersion = compatibilityVersion;
	}
	
	/**
	 * Re-reads the current file timestamp so that hasOnDiskChanges reports false until the file
	 * changes again; if the file is gone, -1 is stored and the check is turned off.
	 */
	public void updateLastModifiedOn() {
		this.onDiskTimestamp =  ClientBlueprintStorage.getOnDiskSnapshotTimestamp(getPrimaryID());
	}

	@Override
	public void setPersonalTitle(String personalTitle) {
		// A snapshot rejects this call every time.
		throw new IllegalStateException("Can not be called directly on this object");
	}

	@Override
	public ClientBlueprintBranding getUncustomizedBranding() {
		return ClientBlueprintServices.getUncustomizedBlueprintBranding(this);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[{Class:");
		sb.append(this.getClass().getName());
		sb.append("}, {blueprintid:");
		sb.append(id);
		sb.append("}, {revision:");
		sb.append(revision);
		sb.append("}]");		
		return sb.toString();
	}
}

/*
 * Models the branding part of a provisioning blueprint as a requirement. Its state is a group of
 * optional text fields, an image byte array and a sorted set of excluded licenses. The guarded
 * setters and fromXML fill the fields, and toXML writes them back as attributes, a base64 image
 * child and excludeLicense children. mergeWith combines two brandings field by field, with this
 * instance taking precedence. equals, hashCode and clone treat the fields as one value.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.model.ExcludedLicense;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

/**
 * A blueprint requirement that represents the branding of the provisioned package.
 * 
 */
public class ClientBlueprintBranding extends ClientBlueprintRequirement {
	private String title;
	private String description;
	private byte[] image;
	private String shortcutName;
	private String programGroupName;
	private String workspaceName;
	private String installDirectoryName;
	/**
	 * A TreeSet keeps licenses ordered by ExcludedLicense's natural ordering. Null means no set
	 * was given, which isEmpty treats differently from an empty set.
	 */
	private TreeSet<ExcludedLicense> excludedLicenses;
	private String audience;
	private String product;
	private String productBundle;
	private String provider;
	private String defaultWorkspaceDirectory;
	private String catalogDefinedID;
	private String catalogDefinedRealmID;
	private String groupName;
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		// checkUpdateOK runs before the assignment, so whatever it checks is decided before the
		// field changes.
		checkUpdateOK();
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		checkUpdateOK();
		this.description = description;
	}
	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getImage() {
		return image;
	}
	public void setImage(byte[] image) {
		checkUpdateOK();
		this.image = image;
	}
	public String getShortcutName() {
		return shortcutName;
	}
	public void setShortcutName(String shortcutName) {
		checkUpdateOK();
		this.shortcutName = shortcutName;
	}
	public String getProgramGroupName() {
		return programGroupName;
	}
	public void setProgramGroupName(String programGroupName) {
		checkUpdateOK();
		this.programGroupName = programGroupName;
	}
	public String getWorkspaceName() {
		return workspaceName;
	}
	public void setWorkspaceName(String workspaceName) {
		checkUpdateOK();
		this.workspaceName = workspaceName;
	}
	
	public String getInstallDirectoryName() {
		return installDirectoryName;
	}
	public void setInstallDirectoryName(String installDirectoryName) {
		checkUpdateOK();
		this.installDirectoryName = installDirectoryName;
	}
	/**
	 * Returns null when no set was given. Otherwise it returns a read-only view, so callers cannot
	 * change the set held here.
	 */
	public SortedSet<ExcludedLicense> getExcludedLicenses() {
		if( excludedLicenses == null ){ return null; }
		return Collections.unmodifiableSortedSet(excludedLicenses);
	}
	/**
	 * The collection is copied into a new TreeSet, so later changes to the caller's collection do
	 * not reach this object. Order follows ExcludedLicense ordering, and entries that compare
	 * equal collapse to one. Null clears the set.
	 */
	public void setExcludedLicenses(Collection<ExcludedLicense> licenses) {
		checkUpdateOK();
		if( licenses != null )
			excludedLicenses = new TreeSet<ExcludedLicense>(licenses);
		else
			excludedLicenses = null;
	}
	/**
	 * Any other branding requirement conflicts with this one, whatever its fields hold, while
	 * requirements of other types never do.
	 */
	public boolean conflictsWith(ClientBlueprintRequirement requirement) {
		if( !(requirement instanceof ClientBlueprintBranding ) ){ return false; }
		return true;
	}
	

	/**
	 * Returns null for non-branding input. Otherwise it builds a new branding in which each string
	 * field keeps this instance's value unless isEmpty reports it empty, and then takes the
	 * other's. Example: this title null and that title "A" gives "A", while this title "B" gives
	 * "B". Neither input is changed.
	 */
	public ClientBlueprintRequirement mergeWith(
			ClientBlueprintRequirement requirement) {
		if( !(requirement instanceof ClientBlueprintBranding ) ){ return null; }
		ClientBlueprintBranding that = (ClientBlueprintBranding)requirement;
		ClientBlueprintBranding result = new ClientBlueprintBranding();
		result.title = isEmpty(title) ? that.getTitle() : title;
		result.groupName = isEmpty(groupName) ? that.getGroupName() : groupName;
		result.description = isEmpty(description) ? that.getDescription() : description;
		// The image is chosen by null only, so a non-null empty array from this instance still
		// wins.
		result.image = image != null ? image : that.getImage();
		result.shortcutName = isEmpty(shortcutName) ? that.getShortcutName() : shortcutName;
		result.programGroupName = isEmpty(programGroupName) ? that.getProgramGroupName() : programGroupName;
		result.workspaceName = isEmpty(workspaceName) ? that.getWorkspaceName() : workspaceName;
		result.defaultWorkspaceDirectory = isEmpty(defaultWorkspaceDirectory) ? that.getDefaultWorkspaceDirectory() : defaultWorkspaceDirectory;
		result.installDirectoryName = isEmpty(installDirectoryName) ? that.getInstallDirectoryName() : installDirectoryName;
		result.audience = isEmpty(audience) ? that.getAudience() : audience;
		result.product = isEmpty(product) ? that.getProduct() : product;
		result.productBundle = isEmpty(productBundle) ? that.getProductBundle() : productBundle;
		result.provider = isEmpty(provider) ? that.getProvider() : provider;
		result.catalogDefinedID = isEmpty(catalogDefinedID) ? that.getCatalogDefinedID() : catalogDefinedID;
		result.catalogDefinedRealmID = isEmpty(catalogDefinedRealmID)? that.getCatalogDefinedRealmID() : catalogDefinedRealmID;
		
		// Excluded licenses are the union of both sides rather than a precedence pick. The result
		// set is non-null even when both inputs are null, and a license present in both appears
		// once.
		result.excludedLicenses = new TreeSet<ExcludedLicense>();
		if( excludedLicenses != null ){ result.excludedLicenses.addAll(excludedLicenses); } 
		if( that.excludedLicenses != null ){ result.excludedLicenses.addAll(that.getExcludedLicenses()); } 
		
		return result;
	}
	
	public IStatus validate(
			Set<ClientBlueprintRequirement> additionalRequirements) {
		return Status.OK_STATUS;
	}

	
	/**
	 * The image is compared by content through Arrays.equals. The excluded license set is compared
	 * through eq against the other's read-only view.
	 */
	public boolean equals(Object obj) {
		if( !(obj instanceof ClientBlueprintBranding)){ return false; }
		ClientBlueprintBranding that = (ClientBlueprintBranding) obj;
		return eq(title, that.getTitle()) && eq(groupName, that.getGroupName())
				&& eq(description, that.getDescription())
				&& eq(shortcutName,that.getShortcutName())
				&& eq(programGroupName,that.getProgramGroupName())
				&& eq(workspaceName,that.getWorkspaceName())
				&& eq(installDirectoryName,that.getInstallDirectoryName())
				&& eq(provider,that.getProvider())
				&& eq(product,that.getProduct())
				&& eq(productBundle,that.getProductBundle())
				&& eq(audience,that.getAudience())
				&& eq(excludedLicenses,that.getExcludedLicenses())
				&& Arrays.equals(image, that.getImage())
				&& eq(catalogDefinedID,that.getCatalogDefinedID())
				&& eq(catalogDefinedRealmID, that.getCatalogDefinedRealmID());
	}
	
	/**
	 * Folds the fields through addToHash, starting from 0, in the same sequence that equals
	 * compares them.
	 */
	public int hashCode() {
		return addToHash(addToHash( addToHash( addToHash( addToHash( addToHash( addToHash( addToHash( 
				addToHash( addToHash( addToHash( addToHash( addToHash( addToHash( addToHash( 0, title ), groupName), description), 
						shortcutName), programGroupName), workspaceName), installDirectoryName), provider),
						product), productBundle), audience), excludedLicenses), image), catalogDefinedID), catalogDefinedRealmID);
	}
	
	/**
	 * The image is reported only by its byte length, or "n/a" when it is null.
	 */
	public String toString() {
		return "Branding [title=" + title + "; groupName=" + groupName
				+ "; desc=" + description + "; img="
				+ (image != null ? "" + image.length + "b" : "n/a")
				+ "; shortcut=" + shortcutName + "; proggroup="
				+ programGroupName + "; workspace=" + workspaceName
				+ "; installdir=" + installDirectoryName + "; productBundle="
				+ productBundle + "; product=" + product + "; provider="
				+ provider + "; audience=" + audience + "]";
	}
	
	/**
	 * The copy is shallow: the clone refers to the same image array and license set as this
	 * instance.
	 */
	public ClientBlueprintRequirement clone() {
		ClientBlueprintBranding result = new ClientBlueprintBranding();
		result.title = title;
		result.groupName = groupName;
		result.description = description;
		result.image = image;
		result.shortcutName = shortcutName;
		result.programGroupName = programGroupName;
		result.workspaceName = workspaceName;
		result.defaultWorkspaceDirectory = defaultWorkspaceDirectory;
		result.installDirectoryName = installDirectoryName;
		result.excludedLicenses = excludedLicenses;
		result.audience = audience;
		result.product = product;
		result.productBundle = productBundle;
		result.provider = provider;
		result.catalogDefinedID = catalogDefinedID;
		result.catalogDefinedRealmID = catalogDefinedRealmID;
		return result;
	}
	

	/**
	 * Overwrites each string field from an attribute of el through getAttr. The image comes from a
	 * child element instead, and licenses come from excludeLicense children.
	 */
	public void fromXML(Element el) {
		title = getAttr(el,"title");
		groupName = getAttr(el,"groupName");
		description = getAttr(el,"description");
		shortcutName = getAttr(el,"shortcutName");
		programGroupName = getAttr(el,"programGroupName");
		workspaceName = getAttr(el,"workspaceName");
		installDirectoryName = getAttr(el,"installDirectoryName");
		defaultWorkspaceDirectory = getAttr(el,"defaultWorkspaceDirectory");
		audience = getAttr(el,"audience");
		product = getAttr(el,"product");
		productBundle = getAttr(el,"productBundle");
		provider = getAttr(el,"provider");
		// Only the first image child is read. Without one, the image field keeps its current
		// value.
		Element imgElement = MaynstallElements.findFirstChild(el,"image");
		if( imgElement != null ){
			try {
				// The MIME decoder accepts the line breaks that toXML inserts. Malformed base64 is
				// rethrown as IllegalArgumentException carrying a message and the original cause.
				image = Base64.getMimeDecoder().decode(MaynstallElements.extractText(imgElement));
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("Unable to extract icon base 64 metadata",e);
			}
		}
		// The set is always replaced by a new, non-null one, even when there are no excludeLicense
		// children. A branding read here therefore never passes isEmpty's all-null test.
		excludedLicenses = new TreeSet<ExcludedLicense>();
		for (Object child : MaynstallElements.findChildren(el, "excludeLicense")) {
			Element licEl = (Element) child;
			// Children without an id attribute are skipped. Namespace and range are optional.
			if( !licEl.hasAttribute("id") ){ continue; }
			ExcludedLicense license = new ExcludedLicense();
			license.setId(licEl.getAttribute("id"));
			license.setNamespace(getAttr(licEl,"namespace"));
			license.setRange(getAttr(licEl, "range"));
			excludedLicenses.add(license);
		}
		catalogDefinedID = getAttr(el,"catalogDefinedID");
		catalogDefinedRealmID = getAttr(el,"catalogDefinedRealmID");
	}

	/**
	 * Mirrors fromXML. String fields become attributes through setAttr, the image becomes a child
	 * element, and each license becomes one excludeLicense child, in set order.
	 */
	public void toXML(Element el) {
		setAttr(el,"title", title);
		setAttr(el,"groupName", groupName);
		setAttr(el,"description", description);
		setAttr(el,"shortcutName", shortcutName);
		setAttr(el,"programGroupName", programGroupName);
		setAttr(el,"workspaceName", workspaceName);
		setAttr(el,"defaultWorkspaceDirectory",defaultWorkspaceDirectory);
		setAttr(el,"installDirectoryName", installDirectoryName);
		setAttr(el,"audience", audience);
		setAttr(el,"product", product);
		setAttr(el,"productBundle", productBundle);
		setAttr(el,"provider", provider);
		if( image != null ){
			Element imgEl = MaynstallElements.createElement(el,"image");
			// The image is base64 encoded in lines of at most 76 characters separated by "\n",
			// then wrapped in a CDATA section.
			imgEl.appendChild(el.getOwnerDocument().createCDATASection(Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(getImage())));
			el.appendChild(imgEl);
		}
		if( excludedLicenses != null ){
			for (ExcludedLicense license : excludedLicenses) {
				Element licEl = el.getOwnerDocument().createElement("excludeLicense");
				// The id is set directly, since fromXML only keeps licenses that have one.
				licEl.setAttribute("id", license.getId());
				setAttr(licEl,"namespace",license.getNamespace());
				setAttr(licEl,"range",license.getRange());
				el.appendChild(licEl);
			}
		}
		
		setAttr(el,"catalogDefinedID",catalogDefinedID);
		setAttr(el,"catalogDefinedRealmID",catalogDefinedRealmID);
	}
	
	public void setAudience(String audience) {
		this.audience = audience;
	}
	public String getAudience() {
		return audience;
	}
	public void setProduct(String product) {
		this.product = product;
	}
	public String getProduct() {
		return product;
	}
	public void setProductBundle(String productBundle) {
		this.productBundle = productBundle;
	}
	public String getProductBundle() {
		return productBundle;
	}
	public void setProvider(String provider) {
		this.provider = provider;
	}
	public String getProvider() {
		return provider;
	}

	
	/**
	 * Returns NOTAPPLICABLE for any parent and profile, without looking at either.
	 */
	protected RequirementInstallState determineInstallState(
			IClientBlueprintMeta parent, IProfile profile) {
		return RequirementInstallState.NOTAPPLICABLE;
	}
	
	public String toPrettyString() {
		return "branding changes for the profile";
	}
	public void setDefaultWorkspaceDirectory(String defaultWorkspaceDirectory) {
		this.defaultWorkspaceDirectory = defaultWorkspaceDirectory;
	}
	public String getDefaultWorkspaceDirectory() {
		return defaultWorkspaceDirectory;
	}

	public String getCatalogDefinedRealmID() {
		return catalogDefinedRealmID;
	}

	public String getCatalogDefinedID() {
		return catalogDefinedID;
	}
	

	public void setCatalogDefinedID(String catalogDefinedID) {
		this.catalogDefinedID = catalogDefinedID;
	}
	
	public void setCatalogDefinedRealmID(String catalogDefinedRealmID) {
		this.catalogDefinedRealmID = catalogDefinedRealmID;
	}
	
	public String getGroupName() {
		return groupName;
	}
	
	public void setGroupName(String groupName) {
		checkUpdateOK();
		this.groupName = groupName;
	}
	
	/**
	 * Only another branding can be similar, and for one the answer comes from the inherited
	 * areScopesSimilar comparison.
	 */
	public boolean isSimilarTo(ClientBlueprintRequirement requirement) {
		if( requirement instanceof ClientBlueprintBranding ){
			return areScopesSimilar(requirement);
		}
		return false;
	}

	@Override
	public boolean isEmpty() {
		// True only if every field is null. An empty license set or an empty string in any field
		// makes it false.
		if (title == null && description == null && image == null
				&& shortcutName == null && programGroupName == null
				&& workspaceName == null && installDirectoryName == null
				&& excludedLicenses == null && audience == null
				&& product == null && productBundle == null && provider == null
				&& defaultWorkspaceDirectory == null
				&& getCatalogDefinedID() == null
				&& getCatalogDefinedRealmID() == null && groupName == null)
			return true;
		return false;
	}
}

/*
 * Holds a blueprint's branding, such as title, provider, icon bytes and realm, in a form that can
 * be written to a small XML document and read back. An instance is built either from an
 * IRealmBlueprint or from an element. fillElement and write produce attributes plus a Base64 icon
 * child, and fromElement and read parse them back. Equality and hash code depend on the id alone.
 * The deleted and managed flags are never written to XML.
 */
package com.privavik.pulse2.client.common.provisioning.internal.legacy;

import com.privavik.pulse2.model.EnumSet;
import com.privavik.pulse2.model.IRealmBlueprint;
import com.privavik.pulse2.model.UserEnablementType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class LegacyBlueprintBranding {

	/**
	 * The same 64 KiB buffer size is used for reading and for writing streams.
	 */
	private static final int BUFFER_SIZE = 65536;
	private final String title;
	private final String description;
	private final String audience;
	private final String provider;
	private final byte[] iconData;
	private Date modifiedOn;
	private String version;
	private final int realmId;
	private final boolean autoUpdateBlueprint;
	private final boolean autoUpdateSoftware;
	private boolean orphaned;
	private boolean deleted;
	private final EnumSet<UserEnablementType> requiredEnablementTypes;
	private final String baseProductName;
	private final String productBundle;
	private String id;
	private boolean managed;

	/**
	 * Stores every argument as given, without checks; fromElement builds instances through this
	 * constructor.
	 */
	public LegacyBlueprintBranding(String id, int realmId, String title, String description, String audence,
			String provider, byte[] iconData, Date modifiedOn, String version, boolean autoUpdateBlueprint,
			boolean autoUpdateSoftware, boolean orphaned, boolean deleted,
			EnumSet<UserEnablementType> requiredEnablementTypes, String baseProductName, String productBundle) {
		this.id = id;
		this.realmId = realmId;
		this.title = title;
		this.description = description;
		this.audience = audence;
		this.provider = provider;
		this.iconData = iconData;
		this.modifiedOn = modifiedOn;
		this.version = version;
		this.autoUpdateBlueprint = autoUpdateBlueprint;
		this.autoUpdateSoftware = autoUpdateSoftware;
		this.orphaned = orphaned;
		this.deleted = deleted;
		this.requiredEnablementTypes = requiredEnablementTypes;
		this.baseProductName = baseProductName;
		this.productBundle = productBundle;
	}
	
	/**
	 * Throws IllegalArgumentException naming the id when the blueprint has no icon; the
	 * auto-update, orphaned and deleted flags always start as false, and the base product name
	 * comes from the workspace name.
	 */
	public LegacyBlueprintBranding(String id, IRealmBlueprint blueprint) {
		if( blueprint.getIcon() == null ) {
			throw new IllegalArgumentException("Blueprint "+id+" does not have an icon");
		}
		
		this.id = id;
		this.realmId = blueprint.getRealm().getId();
		this.title = blueprint.getTitle();
		this.description = blueprint.getDescription();
		this.audience = blueprint.getAudience();
		this.provider = blueprint.getProvider();
		this.iconData = blueprint.getIcon().getImage().asRawBytes();
		this.modifiedOn = blueprint.getModifiedOn();
		this.version = blueprint.getVersion();
		this.autoUpdateBlueprint = false;
		this.autoUpdateSoftware = false;
		this.orphaned = false;
		this.deleted = false;
		this.requiredEnablementTypes = blueprint.getRequiredEnablements();
		this.baseProductName = blueprint.getWorkspaceName();
		this.productBundle = blueprint.getProductBundle();
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getAudience() {
		return audience;
	}

	public String getProvider() {
		return provider;
	}

	public byte[] getIconData() {
		return iconData;
	}

	public Date getModifiedOn() {
		return modifiedOn;
	}
	
	public String getVersion() {
		return version;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted( boolean deleted ) {
		this.deleted = deleted;
	}

	/**
	 * Returns the numeric identifier of the realm this profile belongs to
	 */
	public int getRealmId() {
		return realmId;
	}

	public boolean isAutoUpdateBlueprint() {
		return autoUpdateBlueprint;
	}

	public boolean isAutoUpdateSoftware() {
		return autoUpdateSoftware;
	}

	/**
	 * Sets the orphaned flag of this profile.
	 */
	public void setOrhpaned(boolean orphaned) {
		this.orphaned = orphaned;
	}

	public boolean isOrphaned() {
		return orphaned;
	}

	/**
	 * Two brandings are equal when their ids match, whatever the other fields hold; id must be
	 * non-null here and in hashCode.
	 */
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (other instanceof LegacyBlueprintBranding) {
			LegacyBlueprintBranding profile = (LegacyBlueprintBranding) other;
			return id.equals(profile.id);
		}
		return false;
	}

	public int hashCode() {
		return id.hashCode();
	}


	/**
	 * Reads back the attributes written by fillElement; Boolean.valueOf yields true only for
	 * "true" in any case, and deleted is always false in the result.
	 */
	public static LegacyBlueprintBranding fromElement(Element element) {
		String audience = element.getAttribute("audience");
		boolean auto_update_blueprint = Boolean.valueOf(element.getAttribute("auto_update_blueprint"));
		boolean auto_update_software = Boolean.valueOf(element.getAttribute("auto_update_software"));
		String description = element.getAttribute("description");
		String id = element.getAttribute("id");
		Element icon = MaynstallElements.findFirstChild(element, "icon");
		byte[] icon_data;
		try {
			// The MIME decoder skips the line breaks that fillElement inserts; invalid Base64 is
			// rethrown as IllegalArgumentException naming the profile id.
			icon_data = Base64.getMimeDecoder().decode(MaynstallElements.extractText(icon));
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException(MessageFormat.format("Could not read the icon data for profile {0}.", id));
		}
		// modified_on holds milliseconds since the epoch; a non-numeric value throws
		// NumberFormatException, and so does a non-numeric realm_id below.
		Date modified_on = new Date(Long.valueOf(element.getAttribute("modified_on")));
		boolean is_orphaned = Boolean.valueOf(element.getAttribute("is_orphaned"));
		String provider = element.getAttribute("provider");
		int realm_id = Integer.parseInt(element.getAttribute("realm_id"));
		EnumSet<UserEnablementType> requiredEnablements = new EnumSet<UserEnablementType>(UserEnablementType.class);
		requiredEnablements.setValue(element.getAttribute("required_enablements"));
		String version = element.getAttribute("version");
		String title = element.getAttribute("title");
		String baseProductName = element.getAttribute("base_product_name");
		String productBundle = element.getAttribute("product.bundle");
		return new LegacyBlueprintBranding(id, realm_id, title, description, audience, provider, icon_data, modified_on,
				version, auto_update_blueprint, auto_update_software, is_orphaned, false, requiredEnablements, baseProductName, productBundle);
	}

	/**
	 * Writes each field as an attribute of the given element and the icon as a CDATA child named
	 * icon; the element must belong to a document, because that document creates the CDATA node.
	 */
	public void fillElement(Element element) {
		Document document = element.getOwnerDocument();
		element.setAttribute("audience", getAudience());
		element.setAttribute("auto_update_blueprint", Boolean.toString(isAutoUpdateBlueprint()));
		element.setAttribute("auto_update_software", Boolean.toString(isAutoUpdateSoftware()));
		element.setAttribute("description", getDescription());
		element.setAttribute("id", getId());
		Element iconElement = MaynstallElements.createElement(element, "icon");
		// The icon is encoded in lines of 76 characters split by "\n": a 120-byte icon gives 160
		// characters, laid out as lines of 76, 76 and 8.
		iconElement.appendChild(document.createCDATASection(Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(getIconData())));
		element.appendChild(iconElement);
		// Stored as milliseconds so fromElement can rebuild the same Date; modifiedOn must not be
		// null here.
		element.setAttribute("modified_on", String.valueOf(getModifiedOn().getTime()));
		element.setAttribute("is_orphaned", Boolean.toString(isOrphaned()));
		element.setAttribute("provider", getProvider());
		element.setAttribute("realm_id", Integer.toString(getRealmId()));
		element.setAttribute("title", getTitle());
		element.setAttribute("version", getVersion());
		element.setAttribute("base_product_name", getBaseProductName());
		// The product.bundle attribute is written only when a bundle is set.
		if (this.productBundle != null)
			element.setAttribute("product.bundle", getProductBundle());
	}

	public static LegacyBlueprintBranding read(InputStream stream) throws Exception {
		BufferedInputStream bin = new BufferedInputStream(stream, BUFFER_SIZE);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// external entities are not resolved when reading stored blueprints
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setXIncludeAware(false);
		Element element = (Element) factory.newDocumentBuilder()
				.parse(new InputSource(bin)).getFirstChild();
		return fromElement(element);
	}

	/**
	 * Builds a document whose root element is named blueprint and writes it out; the caller's
	 * stream is flushed but never closed here, which lets the registry write it as a single jar
	 * entry and close the jar itself.
	 */
	public void write(OutputStream out) throws Exception {
		BufferedOutputStream bout = new BufferedOutputStream(out, BUFFER_SIZE);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element element = doc.createElement("blueprint");
		doc.appendChild(element);
		fillElement(element);
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(bout));
		// Without this flush, output still held in bout's buffer would not reach the caller's
		// stream, because bout is never closed.
		bout.flush();
	}

	public EnumSet<UserEnablementType> getRequiredEnablementTypes() {
		return requiredEnablementTypes;
	}

	public void setModifiedOn(Date date) {
		this.modifiedOn = date;
	}
	
	@Override
	public String toString() {
		return "Launcher Blueprint["+this.getId()+"]: "+this.title;
	}

	public String getBaseProductName() {
		return baseProductName;
	}

	/**
	 * Equality and hash code follow the id, so changing it while this object is in a hash-based
	 * set or is a map key makes it unfindable there.
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	public String getProductBundle() {
		return productBundle;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Returns flag indicating that this blueprint is managed
	 */
	public boolean isManaged() {
		return managed;
	}

	/**
	 * Sets flag indicating that this blueprint is managed.
	 * 
	 * @param managed
	 */
	public void setManaged(boolean managed) {
		this.managed = managed;
	}
}

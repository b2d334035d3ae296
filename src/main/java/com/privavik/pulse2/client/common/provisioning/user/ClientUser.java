/*
 * Holds the client-side view of one user account and keeps it in step with the server. refreshUser
 * sends an "aboutMe" action when the client was recently online, applies the returned element with
 * updateForResponse and writes it to a per-user XML cache file. When offline or when that request
 * fails, it reads the cache instead, and with no usable cache it resets to placeholder defaults.
 * updateForResponse reconciles the realm and email maps so existing child objects survive a
 * refresh, and the remaining methods read that state or search groups across realms.
 */
package com.privavik.pulse2.client.common.provisioning.user;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.OnlineStatusService;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.model.FreelanceState;
import com.privavik.pulse2.model.UserEnablementExpiresReason;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClientUser {
	private int id;
	private String authenticatedEmail;
	private boolean anonymous;
	private FreelanceState freelance;
	private boolean trial;
	private Date expiresOn;
	private Date warnOn;
	private UserEnablementExpiresReason expiresReason;
	private String expiresReasonDetails;
	private int totalEnablements;
	private int remainingEnablements;
	private String displayName;
	private Map<String, ClientRealm> realms;
	private Map<String, ClientUserEmail> emails;
	/**
	 * Set to true only through setAsPlaceholder, by createPlaceholder or by a refresh that finds
	 * neither server data nor a cache file.
	 */
	private boolean isPlaceholder = false;
	
	public ClientUser(int id) {
		initialize(id);				
	}

	/**
	 * Builds a user from defaults alone, without contacting the server or reading the cache.
	 */
	public static ClientUser createPlaceholder(int id) {
		ClientUser placeholder = new ClientUser(id);		
		setAsPlaceholder(id, placeholder);
		return placeholder;
	}

	private static void setAsPlaceholder(int id, ClientUser placeholder) {
		placeholder.setPlaceholder(true);
		// Only the id -1 placeholder keeps the anonymous display name and flag.
		if (id != -1) {
			placeholder.displayName = "Pulse User";
			placeholder.anonymous = false;
		}
	}

	/**
	 * Failures are logged and swallowed, so a refresh still succeeds when the cache cannot be
	 * written.
	 */
	private static void cacheResponse(int id, Element response) {
		File userDetailsFile = getUserCacheFile(id);
		userDetailsFile.getParentFile().mkdirs();		
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// adoptNode moves the element into the new document and detaches it from the response
			// it came from; refreshUser applies the element before this call.
			doc.appendChild(doc.adoptNode(response));
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(userDetailsFile);

			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			transformer.transform(source, result);
		} catch (Exception e) {
			Logger.getLogger(ClientUser.class.getName()).log(Level.WARNING,
					"Unable to write user details cache; " + userDetailsFile, e);
		}
	}

	/**
	 * Returns null when the file is absent or cannot be parsed, and refreshUser treats both cases
	 * as having no cache.
	 */
	private static Element loadCachedUser(int id) {
		File userDetailsFile = getUserCacheFile(id);
		if (!userDetailsFile.exists())
			return null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// the cache never carries a DOCTYPE, so refuse one to keep external entities out
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder parser = factory.newDocumentBuilder();
			Document readDoc = parser.parse(userDetailsFile);
			return readDoc.getDocumentElement();
		} catch (Exception e) {
			Logger.getLogger(ClientUser.class.getName()).log(Level.WARNING,
					"Unable to read user details cache; " + userDetailsFile, e);
			return null;
		}
	}

	/**
	 * One file per user id under the configuration directory; for example, id 42 maps to
	 * userDetails/42.details.
	 */
	private static File getUserCacheFile(int id) {
		return new File(PulseClientPaths.getInstance().getConfigurationDirectory(),
				"com.privavik.pulse2.client.common.provisioning/userDetails/" + id + ".details");
	}

	/**
	 * The enablement counts stay at -1 until a response supplies them, and the realm and email
	 * maps start empty.
	 */
	private void initialize(int id) {
		realms = new HashMap<String, ClientRealm>();		
		emails = new HashMap<String, ClientUserEmail>();
		anonymous = true;
		freelance = FreelanceState.NEVER;
		totalEnablements = -1;
		remainingEnablements = -1;
		displayName = "Anonymous User";
		this.id = id;
	}

	/**
	 * Tries the server first, then the cache, then defaults.
	 */
	public void refreshUser() {		
		Element el = null;
		if (OnlineStatusService.wasRecentlyOnline()) {
			try {
				MaynstallActionRequest req = new MaynstallActionRequest();
				req.setAction("aboutMe");
				req.getRequestData().setAttribute("id", String.valueOf(id));
				MaynstallActionResponse resp = req.execute();
				el = resp.getResponseData();
				updateForResponse(resp.getResponseData());				
				cacheResponse(id, el);
				// Returning here skips the cache fallback once server data has been applied and
				// cached.
				return;
			} catch (Exception e) {
				// Any exception from the request, from updateForResponse or from the lookup lands
				// here and falls through to the cache path.
				Logger.getLogger(ClientUser.class.getName()).log(Level.INFO,
						"Unable to retrieve information from server about user account, trying to load information from cache if any");
			}
		}
		el = loadCachedUser(id);
		if (el == null) {
			// Fresh maps replace any realms and emails loaded earlier before the placeholder
			// marking is applied.
			initialize(id);			
			setAsPlaceholder(id, this);
		} else
			updateForResponse(el);
	}

	/**
	 * Reads the user attributes and child elements from a server or cached element.
	 * FreelanceState.valueOf and Integer.parseInt throw when their attributes are missing or
	 * unknown, because DOM getAttribute returns "" for an absent attribute.
	 */
	public void updateForResponse(Element el) {
		anonymous = Boolean.parseBoolean(el.getAttribute("anonymous"));		
		freelance = 
			FreelanceState.valueOf(el.getAttribute("freelance"));		
		displayName = el.getAttribute("displayname");
		totalEnablements = Integer.parseInt(el
				.getAttribute("totalEnablements"));
		remainingEnablements = Integer.parseInt(el
				.getAttribute("remainingEnablements"));
		String isTrialVal = el.getAttribute("isTrial");
		trial = isTrialVal == null ? false : Boolean.parseBoolean(isTrialVal);
		
		authenticatedEmail = el.getAttribute("authenticatedEmail");
		String expiresOnVal = el.getAttribute("expiresOn");
		// An absent attribute arrives as "", which parseDate turns into null.
		expiresOn = parseDate(expiresOnVal);
		String warnOnVal = el.getAttribute("warnOn");
		warnOn = parseDate(warnOnVal);
		
		if (el.hasAttribute("expiresReason")) { 
			expiresReason = UserEnablementExpiresReason
				.valueOf(el.getAttribute("expiresReason"));
		} else {
			expiresReason = null;
		}
		
		if (el.hasAttribute("expiresReasonDetails")) 
			expiresReasonDetails = el.getAttribute("expiresReasonDetails");
		else 
			expiresReasonDetails = null;
		
		// Keys start as candidates for removal, and each realm found in the response is crossed
		// off. With realms {1,2} and a response listing 2 and 3, realm 2 is updated in place, 3 is
		// created and 1 is removed.
		Set<String> realmsToClean = new HashSet<String>(realms.keySet());
		for (Element realmEl : MaynstallElements.findChildren(el, "realm")) {
			String id = realmEl.getAttribute("id");
			realmsToClean.remove(id);
			ClientRealm realm = realms.get(id);

			if (realm == null) {
				realm = new ClientRealm(id, this);
				realms.put(id, realm);
			}

			realm.updateForResponse(realmEl);
		}

		for (String realm : realmsToClean) {
			realms.remove(realm);
		}
		
		
		Set<String> emailsToClean = new HashSet<String>(emails.keySet());
		// Emails are reconciled the same way, keyed by each email element's id attribute.
		for (Element emailEl : MaynstallElements.findChildren(
				MaynstallElements.findFirstChild(el, "userEmails"), "email")) {
			String id = emailEl.getAttribute("id");
			emailsToClean.remove(id);
			ClientUserEmail email = emails.get(id);

			if (email == null) {
				email = new ClientUserEmail(id, this);
				emails.put(id, email);
			}

			email.updateForResponse(emailEl);
		}

		for (String emailID : emailsToClean) {
			emails.remove(emailID);
		}
	}

	public int getID() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isAnonymous() {
		return anonymous;
	}
	
	public FreelanceState isFreelance() {
		return freelance;
	}

	/**
	 * Map keys are the string id attributes from the response, so id 7 looks up "7".
	 */
	public ClientRealm getRealmByID(int id) {
		return realms.get(String.valueOf(id));
	}

	/**
	 * HashMap.values() is a live view, so later refreshes show through it.
	 */
	public Collection<ClientRealm> getRealms() {
		return realms.values();
	}
	
	public ClientUserEmail getEmailByID(String id) {
		return emails.get(id);
	}

	public Collection<ClientUserEmail> getEmails() {
		return emails.values();
	}
	
	public int getTotalEnablements() {
		return totalEnablements;
	}

	public int getRemainingEnablements() {
		return remainingEnablements;
	}
	
	public boolean isTrial() {
		return trial;
	}

	public Date getExpiresOn() {
		return expiresOn;
	}

	public Date getWarnOn() {
		return warnOn;
	}

	public Set<ClientGroup> getAllGroups() {
		Set<ClientGroup> groups = new HashSet<ClientGroup>();
		for (ClientRealm realm : realms.values()) {
			groups.addAll(realm.getGroups());
		}
		return groups;
	}

	/**
	 * Returns the first match in HashMap iteration order, which is unspecified, or null when no
	 * group matches.
	 */
	public ClientGroup findGroupByGroupID(int groupID) {
		for (ClientRealm realm : realms.values()) {
			for (ClientGroup group : realm.getGroups()) {
				if (group.getGroupID() == groupID)
					return group;
			}
		}
		return null;
	}

	public ClientGroup findGroupByMemberID(int memberID) {
		for (ClientRealm realm : realms.values()) {
			for (ClientGroup group : realm.getGroups()) {
				if (group.getMemberID() == memberID)
					return group;
			}
		}
		return null;
	}

	/**
	 * Stops at the first verified address and returns false when the user has no emails.
	 */
	public boolean hasVerifiedEmail() {
		boolean verified = false;
		for (ClientUserEmail email : getEmails()) {
			verified = email.isVerified();
			if (verified)
				break;
		}
		return verified;
	}

	public UserEnablementExpiresReason getExpiresReason() {
		return expiresReason;
	}

	public String getExpiresReasonDetails() {
		return expiresReasonDetails;
	}

	/**
	 * Compares against each realm's own member id, not against the member ids of its groups.
	 */
	public boolean hasMember(int memberID) {
		for (ClientRealm rm : getRealms()) {
			if (rm.getMemberID() == memberID) {
				return true;
			}
		}

		return false;
	}

	public boolean isPlaceholder() {
		return isPlaceholder;
	}

	private void setPlaceholder(boolean isPlaceholder) {
		this.isPlaceholder = isPlaceholder;
	}

	public String getAuthenticatedEmail() {
		return authenticatedEmail;
	}
	
	/**
	 * Accepts either epoch milliseconds or text in the default-locale date-time format. A digit
	 * string such as "5000" becomes a Date 5000 ms after the epoch, while other text goes to
	 * DateFormat, and anything unparseable there, including "", yields null.
	 */
	public static Date parseDate(String dateVal) {		
		Date expires = null;
		Long val = null;
		try {
			val = Long.parseLong(dateVal);			
		} catch (NumberFormatException e) {
			// not an epoch date
		}
		if (val != null) {
			expires = new Date(val);
		}
		if (expires != null)
			return expires;
		else {
			try {
				expires = DateFormat.getDateTimeInstance().parse(dateVal);
			} catch (ParseException e) {
				// invalid date
			}
			return expires;
		}
	}

	public Set<String> getVerifiedEmails()
	{
		
		// When this capability property is true, every address counts as verified regardless of
		// its own flag.
		boolean isExternalAuthentication = DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.common.capability.external.authentication",false);
		
		// TreeSet returns the addresses in sorted order with duplicates merged.
		final Set<String> verifiedEmails = new TreeSet<String>();
		for (final ClientUserEmail userEmail : getEmails()) {
			if (isExternalAuthentication || userEmail.isVerified())
				verifiedEmails.add(userEmail.getEmail());
		}
		return verifiedEmails;
	}

	/**
	 * Depends only on id, matching equals; for example, id 5 hashes to 115.
	 */
	public int hashCode()  {
		return 23 * id;
	}
	
	/**
	 * Two users are equal when their ids match, whatever their other loaded state.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ClientUser)) 
			return false;
		if (id == ((ClientUser) obj).id)
			return true;
		return false;		
	}


}

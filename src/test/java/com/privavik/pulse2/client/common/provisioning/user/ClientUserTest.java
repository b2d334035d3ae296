/*
 * Checks how ClientUser is filled from the server's aboutMe reply for its id and from the details
 * file that a successful refresh caches. refreshFromServerThenCache reads every field, then
 * rebuilds a second instance from the cache while offline, then refreshes again to show realms
 * updated in place and missing values reset. placeholderWithoutServerOrCache covers the
 * placeholder users given when neither the server nor a cache answers. The server must be started
 * first.
 */
package com.privavik.pulse2.client.common.provisioning.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.provisioning.ServerFixture;
import com.privavik.pulse2.model.FreelanceState;
import com.privavik.pulse2.model.UserEnablementExpiresReason;

import java.io.File;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The user read from the server's aboutMe reply, and from its cache when offline.
 */
public class ClientUserTest {

	/**
	 * Runs once so that every refreshUser below has the server to reach unless it is run offline.
	 */
	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
	}

	@Test
	public void refreshFromServerThenCache() throws Exception {
		// Realm 500 has member 510 and group 520 with member 511, realm 501 has member 512, one of
		// two emails is verified, and the dates are epoch milliseconds.
		ServerFixture.write("users/500.xml", "<response anonymous=\"false\" freelance=\"ACTIVE\" displayname=\"Sample User\" totalEnablements=\"3\""
				+ " remainingEnablements=\"2\" isTrial=\"true\" expiresOn=\"1700000000000\" warnOn=\"1690000000000\" expiresReason=\"TRIAL\""
				+ " expiresReasonDetails=\"ends\" authenticatedEmail=\"sample@example.org\">"
				+ "<realm id=\"500\" memberId=\"510\"><group id=\"520\" memberId=\"511\"/></realm><realm id=\"501\" memberId=\"512\"/>"
				+ "<userEmails><email id=\"sample@example.org\" verified=\"true\"/><email id=\"other@example.org\" verified=\"false\"/></userEmails></response>");
		ClientUser user = new ClientUser(500);
		user.refreshUser();
		assertFalse(user.isPlaceholder());
		assertFalse(user.isAnonymous());
		assertEquals("Sample User", user.getDisplayName());
		assertEquals(FreelanceState.ACTIVE, user.isFreelance());
		assertEquals(3, user.getTotalEnablements());
		assertEquals(2, user.getRemainingEnablements());
		assertTrue(user.isTrial());
		assertEquals(new Date(1700000000000L), user.getExpiresOn());
		assertEquals(new Date(1690000000000L), user.getWarnOn());
		assertEquals(UserEnablementExpiresReason.TRIAL, user.getExpiresReason());
		assertEquals("ends", user.getExpiresReasonDetails());
		// Only the verified address is listed.
		assertEquals("[sample@example.org]", user.getVerifiedEmails().toString());
		assertEquals(510, user.getRealmByID(500).getMemberID());
		assertNull(user.getRealmByID(502));
		assertTrue(user.hasMember(512));
		assertFalse(user.hasMember(511)); // a group membership is not a realm membership
		assertEquals(511, user.findGroupByGroupID(520).getMemberID());
		// A successful refresh caches the reply under userDetails, named by user id; the offline
		// instance below reads this file.
		assertTrue(new File(PulseClientPaths.getInstance().getConfigurationDirectory(),
				"com.privavik.pulse2.client.common.provisioning/userDetails/500.details").isFile());

		// offline, a new instance reads the cached reply
		ClientUser cached = new ClientUser(500);
		// ServerFixture.offline runs the refresh while the server can't be reached, so the data
		// can only come from the cached file.
		ServerFixture.offline(cached::refreshUser);
		assertFalse(cached.isPlaceholder());
		assertEquals("Sample User", cached.getDisplayName());
		assertEquals(UserEnablementExpiresReason.TRIAL, cached.getExpiresReason());
		// The reverse lookup, member 511 to group 520, also works on data read from the cache.
		assertEquals(520, cached.findGroupByMemberID(511).getGroupID());

		// the next reply updates the realm kept by the user in place and drops the realm it no longer names
		ClientRealm realm = user.getRealmByID(500);
		// This reply drops realm 501, the groups, the emails and every expiry attribute.
		ServerFixture.write("users/500.xml", "<response anonymous=\"false\" freelance=\"NEVER\" displayname=\"Sample\" totalEnablements=\"3\""
				+ " remainingEnablements=\"3\"><realm id=\"500\" memberId=\"513\"/></response>");
		user.refreshUser();
		// Same object as before the refresh, with its member id changed from 510 to 513 and its
		// groups cleared.
		assertSame(realm, user.getRealmByID(500));
		assertEquals(513, realm.getMemberID());
		assertTrue(realm.getGroups().isEmpty());
		assertNull(user.getRealmByID(501));
		// Attributes absent from the reply become null instead of keeping their earlier values.
		assertNull(user.getExpiresReason());
		assertNull(user.getExpiresOn());
		assertFalse(user.hasVerifiedEmail());
	}

	@Test
	public void placeholderWithoutServerOrCache() throws Exception {
		// online, but the server does not know the user and nothing is cached
		ClientUser unknown = new ClientUser(501);
		// No users/501.xml and no cache for 501, so the refresh yields a placeholder named "Pulse
		// User" that reports -1 enablements.
		unknown.refreshUser();
		assertTrue(unknown.isPlaceholder());
		assertEquals("Pulse User", unknown.getDisplayName());
		assertFalse(unknown.isAnonymous());
		assertEquals(-1, unknown.getTotalEnablements());

		// the anonymous user's placeholder stays anonymous
		ClientUser anonymous = ClientUser.createPlaceholder(-1);
		// Id -1 gives the anonymous placeholder, named "Anonymous User".
		assertEquals("Anonymous User", anonymous.getDisplayName());
		assertTrue(anonymous.isAnonymous());

		// offline, the server's data is not reached
		ServerFixture.write("users/502.xml", "<response anonymous=\"false\" freelance=\"NEVER\" displayname=\"Known\" totalEnablements=\"1\" remainingEnablements=\"1\"/>");
		// The server holds user 502, but the refresh runs offline with no cache file, so the
		// result is a placeholder without realms.
		ClientUser offline = new ClientUser(502);
		ServerFixture.offline(offline::refreshUser);
		assertTrue(offline.isPlaceholder());
		assertTrue(offline.getRealms().isEmpty());
	}
}

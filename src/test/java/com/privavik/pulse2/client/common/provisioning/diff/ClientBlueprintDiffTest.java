/*
 * Checks the blueprint diff calculator and the change tracking of a single blueprint. Blueprints,
 * capabilities and software requirements come from the edit test's shared helpers, backed by the
 * server fixture. The tests cover: comparisons in both directions, moves between scopes, what
 * counts below compatibility 3, unapplied versus queued changes around persist, and updates seen
 * only when the catalog definition differs.
 */
package com.privavik.pulse2.client.common.provisioning.diff;

import static com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintEditTest.SOFTWARE_101;
import static com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintEditTest.blueprint;
import static com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintEditTest.capability;
import static com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintEditTest.install;
import static com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintEditTest.software;
import static com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope.BASE;
import static com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope.PERSONAL;
import static com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope.SHARED;
import static com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffEntry.Operation.ADDITION;
import static com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffEntry.Operation.REMOVAL;
import static com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffEntry.Operation.UPDATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.ServerFixture;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.BeforeClass;
import org.junit.Test;

public class ClientBlueprintDiffTest {

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
	}

	/** The diff entries of one scope as "OPERATION requirement" strings. */
	private static Set<String> entries(ClientBlueprintDiffs diffs, ClientBlueprintRequirementScope scope) {
		// A TreeSet makes the comparison with Set.of order-independent. A scope with no diff list
		// would throw here, which is why BASE is checked with assertNull directly.
		Set<String> result = new TreeSet<String>();
		for (ClientBlueprintDiffEntry entry : diffs.getDifferencesForScope(scope))
			result.add(entry.getOperaton() + " " + entry.getRequirement());
		return result;
	}

	@Test
	public void compareInstalledWithLatest() throws Exception {
		ClientBlueprint installed = blueprint(310, SOFTWARE_101);
		// A second, separately read instance of the same blueprint, so edits to latest do not
		// appear in installed.
		ClientBlueprint latest = ClientBlueprintServices.getLocalBlueprint("rmb-310", new NullProgressMonitor());
		ClientBlueprintRequirement spellChecker = latest.getRequirementsByScope(SHARED).first();
		ClientBlueprintSharedWithGroup share = new ClientBlueprintSharedWithGroup();
		share.setGroupID(7);
		// spell checker moved from SHARED to PERSONAL, a capability and a share added
		latest.removeRequirement(SHARED, spellChecker);
		latest.addRequirement(PERSONAL, spellChecker);
		latest.addRequirement(PERSONAL, capability("org.example.theme"));
		latest.addRequirement(SHARED, share);

		ClientBlueprintDiffs diffs = ClientBlueprintDiffCalculator.compare(installed, latest, false);
		// An untouched scope yields null, not an empty list.
		assertNull(diffs.getDifferencesForScope(BASE));
		assertEquals(Set.of(REMOVAL + " " + spellChecker, ADDITION + " " + share), entries(diffs, SHARED));
		assertEquals(Set.of(ADDITION + " " + spellChecker, ADDITION + " " + capability("org.example.theme")), entries(diffs, PERSONAL));
		// Swapping the arguments turns additions into removals and removals into additions.
		assertEquals(Set.of(ADDITION + " " + spellChecker, REMOVAL + " " + share), entries(ClientBlueprintDiffCalculator.compare(latest, installed, false), SHARED));
		assertFalse(ClientBlueprintDiffCalculator.compare(installed, installed, false).hasDifferences());
		// a move between scopes cancels out
		assertEquals(2, diffs.getMergedRequirementDiffs().size());

		// below compatibility 3 only the requirement types of V25 count, and empty ones never do
		TreeSet<ClientBlueprintRequirement> requirements = new TreeSet<ClientBlueprintRequirement>();
		IClientBlueprintMeta before = ClientBlueprintServices.newTransientBlueprint("rmb-311", requirements);
		requirements = new TreeSet<ClientBlueprintRequirement>(Set.of(share, new ClientBlueprintBranding(), software(100, "0.0.0")));
		IClientBlueprintMeta after = ClientBlueprintServices.newTransientBlueprint("rmb-311", requirements);
		// The before blueprint is empty and after holds a share, an empty branding and software
		// 100. Only the software counts, giving a single BASE addition.
		assertEquals(Set.of(ADDITION + " " + software(100, "0.0.0")), entries(ClientBlueprintDiffCalculator.compare(before, after, false), BASE));
	}

	@Test
	public void unappliedAndQueuedChanges() throws Exception {
		ClientBlueprint cb = blueprint(312, SOFTWARE_101);
		assertFalse(cb.determineUnappliedChanges().hasDifferences());
		// Neither the fresh blueprint nor the profile installed from it reports unapplied changes,
		// and nothing is queued.
		install(cb, "osgi.os=linux");
		assertFalse(cb.determineUnappliedChanges().hasDifferences());
		assertFalse(cb.getQueuedChanges().hasDifferences());

		ClientBlueprintRequirement spellChecker = cb.getRequirementsByScope(SHARED).first();
		cb.removeRequirement(SHARED, spellChecker);
		cb.addRequirement(PERSONAL, spellChecker);
		cb.addRequirement(PERSONAL, capability("org.example.theme"));
		// the profile already has the spell checker: only the capability is unapplied ...
		ClientBlueprintDiffs unapplied = cb.determineUnappliedChanges();
		// The removal from SHARED is not reported as unapplied; the list exists but is empty.
		assertTrue(unapplied.getDifferencesForScope(SHARED).isEmpty());
		assertEquals(Set.of(ADDITION + " " + spellChecker, ADDITION + " " + capability("org.example.theme")), entries(unapplied, PERSONAL));
		// ... while the server still has to hear of the move
		ClientBlueprintDiffs queued = cb.getQueuedChanges();
		// Only the SHARED removal is asserted here, and the edits have raised the revision to 2.
		assertEquals(Set.of(REMOVAL + " " + spellChecker), entries(queued, SHARED));
		assertEquals(2, cb.getRevision());

		assertTrue(cb.persist(new NullProgressMonitor()).isOK());
		// Persisting clears the queue, but both PERSONAL additions stay unapplied because persist
		// does not change the profile.
		assertFalse(cb.getQueuedChanges().hasDifferences());
		assertEquals(2, entries(cb.determineUnappliedChanges(), PERSONAL).size());
	}

	@Test
	public void updateWhenTheCatalogDefinitionChanged() throws Exception {
		// A catalog template; %d fills the uid and %s the range of the required capability.
		String catalog = "<response uid=\"%d\" compatibilityVersion=\"3.0.0\"><icons/><catalog><realmsoftware id=\"101\" software_id=\"org.example.spellcheck\" title=\"Spell Checker\">"
				+ "<required_cap namespace=\"org.eclipse.equinox.p2.iu\" name=\"org.example.spellcheck.feature.group\" range=\"%s\"/></realmsoftware></catalog></response>";
		ServerFixture.write("catalogs/313.xml", String.format(catalog, 31, "[2.0.0,3.0.0)"));
		ServerFixture.write("catalogs/314.xml", String.format(catalog, 32, "[1.0.0,2.0.0)"));
		ClientBlueprint installed = blueprint(313, SOFTWARE_101);
		ClientBlueprint latest = ClientBlueprintServices.getLocalBlueprint("rmb-313", new NullProgressMonitor());
		// resolved when installed from an older definition
		ClientBlueprintRequiredSoftware spellChecker = (ClientBlueprintRequiredSoftware) installed.getRequirementsByScope(SHARED).first();
		// The installed spell checker is marked as resolved from catalog 314's definition, whose
		// range [1.0.0,2.0.0) differs from 313's [2.0.0,3.0.0).
		spellChecker.markSoftwareInResolve(ClientCatalogServices.getCatalog(314).getSoftwareByID(101));
		latest.addRequirement(SHARED, capability("org.example.theme"));

		// With the third argument true, the changed definition shows as an UPDATE next to the
		// capability's ADDITION.
		ClientBlueprintDiffs diffs = ClientBlueprintDiffCalculator.compare(installed, latest, true);
		assertEquals(Set.of(UPDATE + " " + spellChecker, ADDITION + " " + capability("org.example.theme")), entries(diffs, SHARED));
		// With false, only the capability's addition remains, one entry.
		assertEquals(1, entries(ClientBlueprintDiffCalculator.compare(installed, latest, false), SHARED).size());
	}
}

/*
 * Checks how ClientBlueprintServices tells registered listeners about a blueprint's lifecycle.
 * Both tests use the Recorder from ClientBlueprintLookupTest, which turns each call into a string,
 * and then compare the exact list of strings. Each test registers its listeners before acting and
 * removes them in a finally block, so that fires in later tests cannot reach them.
 */
package com.privavik.pulse2.client.common.provisioning;

import static org.junit.Assert.assertEquals;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSnapshot;

import java.util.List;
import java.util.TreeSet;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

public class ClientBlueprintListenerTest {

	/**
	 * JUnit makes a new test instance for each test method, so every test starts with an empty
	 * events list.
	 */
	private final ClientBlueprintLookupTest.Recorder listener = new ClientBlueprintLookupTest.Recorder();

	/** Added from the server only, changed by uninstall, removed by delete, once per listener. */
	@Test
	public void listenersHearLifecycle() throws Exception {
		ServerFixture.start();
		// The server answers a fetch of rmb-160 with this reply, which has only a BASE scope and
		// no requirements.
		ServerFixture.write("blueprints/rmb-160.xml", "<response id=\"rmb-160\" realmID=\"160\" revision=\"1\" compatibilityVersion=\"3.0.0\"><scope name=\"BASE\" revision=\"1\"/></response>");
		ClientBlueprintServices.addClientBlueprintListener(listener);
		// The same listener is added twice on purpose: the expected list holds each event once, so
		// a duplicate registration must not double the notifications.
		ClientBlueprintServices.addClientBlueprintListener(listener);
		try {
			ClientBlueprint cb = ClientBlueprintServices.getBlueprint("rmb-160", ClientBlueprintFreshness.SERVERPREFERRED, new NullProgressMonitor());
			// A local read after the server fetch adds nothing; the expected list has no event
			// between "added" and "changed".
			ClientBlueprintServices.getLocalBlueprint("rmb-160", new NullProgressMonitor());
			ClientBlueprintServices.uninstall(cb);
			// The event is fired by hand with "rmb-159" as the old id, so the Recorder writes
			// "rmb-159 -> rmb-160".
			ClientBlueprintServices.fireClientBlueprintIDUpdated(cb, "rmb-159");
			ClientBlueprintServices.delete(cb);
		} finally {
			// One removal is enough even after two adds: the Recorder would throw on the null
			// blueprint fired next if it were still registered.
			ClientBlueprintServices.removeClientBlueprintListener(listener);
		}
		ClientBlueprintServices.fireClientBlueprintAdded(null);
		assertEquals(List.of("added rmb-160", "changed rmb-160", "rmb-159 -> rmb-160", "removed rmb-160"), listener.events);
		assertEquals(null, ClientBlueprintServices.getLocalBlueprint("rmb-160", new NullProgressMonitor()));
	}

	/** A listener may remove itself while it is being notified; the next one still hears the event. */
	@Test
	public void listenerRemovesItself() {
		// Built straight from a snapshot with no requirements, so this test needs no server.
		ClientBlueprint cb = new ClientBlueprint(new ClientBlueprintSnapshot("rmb-158", new TreeSet<ClientBlueprintRequirement>()));
		ClientBlueprintLookupTest.Recorder leaving = new ClientBlueprintLookupTest.Recorder() {
			public void clientBlueprintRemoved(ClientBlueprint blueprint) {
				super.clientBlueprintRemoved(blueprint);
				ClientBlueprintServices.removeClientBlueprintListener(this);
			}
		};
		// The leaving listener is added first, so it removes itself before the other listener is
		// notified of the same event.
		ClientBlueprintServices.addClientBlueprintListener(leaving);
		ClientBlueprintServices.addClientBlueprintListener(listener);
		try {
			ClientBlueprintServices.fireClientBlueprintRemoved(cb);
			// This second fire reaches only the listener that stayed, so it records two removals
			// and the leaving one records one.
			ClientBlueprintServices.fireClientBlueprintRemoved(cb);
		} finally {
			ClientBlueprintServices.removeClientBlueprintListener(listener);
		}
		assertEquals(List.of("removed rmb-158"), leaving.events);
		assertEquals(List.of("removed rmb-158", "removed rmb-158"), listener.events);
	}
}

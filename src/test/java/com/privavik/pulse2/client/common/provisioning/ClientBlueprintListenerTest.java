package com.privavik.pulse2.client.common.provisioning;

import static org.junit.Assert.assertEquals;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

public class ClientBlueprintListenerTest {

	private final List<String> events = new ArrayList<String>();

	private final IClientBlueprintListener listener = new IClientBlueprintListener() {
		public void clientBlueprintChanged(ClientBlueprint blueprint) {
			events.add("changed " + blueprint.getPrimaryID());
		}

		public void clientBlueprintRemoved(ClientBlueprint blueprint) {
			events.add("removed " + blueprint.getPrimaryID());
		}

		public void clientBlueprintAdded(ClientBlueprint blueprint) {
			events.add("added " + blueprint.getPrimaryID());
		}

		public void clientBlueprintIDUpdated(ClientBlueprint blueprint, String oldID) {
			events.add("id " + blueprint.getPrimaryID() + " from " + oldID);
		}
	};

	/** Added from the server only, changed by uninstall, removed by delete, once per listener. */
	@Test
	public void listenersHearLifecycle() throws Exception {
		ServerFixture.start();
		ServerFixture.write("blueprints/rmb-160.xml", "<response id=\"rmb-160\" realmID=\"160\" revision=\"1\" compatibilityVersion=\"3.0.0\"><scope name=\"BASE\" revision=\"1\"/></response>");
		ClientBlueprintServices.addClientBlueprintListener(listener);
		ClientBlueprintServices.addClientBlueprintListener(listener);
		try {
			ClientBlueprint cb = ClientBlueprintServices.getBlueprint("rmb-160", ClientBlueprintFreshness.SERVERPREFERRED, new NullProgressMonitor());
			ClientBlueprintServices.getLocalBlueprint("rmb-160", new NullProgressMonitor());
			ClientBlueprintServices.uninstall(cb);
			ClientBlueprintServices.fireClientBlueprintIDUpdated(cb, "rmb-159");
			ClientBlueprintServices.delete(cb);
		} finally {
			ClientBlueprintServices.removeClientBlueprintListener(listener);
		}
		ClientBlueprintServices.fireClientBlueprintAdded(null);
		assertEquals(List.of("added rmb-160", "changed rmb-160", "id rmb-160 from rmb-159", "removed rmb-160"), events);
		assertEquals(null, ClientBlueprintServices.getLocalBlueprint("rmb-160", new NullProgressMonitor()));
	}
}

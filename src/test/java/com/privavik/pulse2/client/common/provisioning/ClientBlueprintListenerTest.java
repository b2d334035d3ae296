package com.privavik.pulse2.client.common.provisioning;

import static org.junit.Assert.assertEquals;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

public class ClientBlueprintListenerTest {

	private final ClientBlueprintLookupTest.Recorder listener = new ClientBlueprintLookupTest.Recorder();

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
		assertEquals(List.of("added rmb-160", "changed rmb-160", "rmb-159 -> rmb-160", "removed rmb-160"), listener.events);
		assertEquals(null, ClientBlueprintServices.getLocalBlueprint("rmb-160", new NullProgressMonitor()));
	}
}

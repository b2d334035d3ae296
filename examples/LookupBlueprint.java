// Example of a caller of the started bundle: starts it in its host, looks up a blueprint from the
// server, prints its requirements, and reads its realm's catalog.
// Run: java -Dmaynstall.server.url=http://localhost:8765/ -cp "$CP" examples/LookupBlueprint.java <base dir> <blueprint id>
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogCategory;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogRoot;
import com.privavik.pulse2.client.common.provisioning.internal.ProvisioningHost;

import java.io.File;

import org.eclipse.core.runtime.NullProgressMonitor;

public class LookupBlueprint {

	public static void main(String[] args) throws Exception {
		ProvisioningHost host = ProvisioningHost.start(new File(args[0]));
		try {
			ClientBlueprint blueprint = ClientBlueprintServices.getBlueprint(args[1], ClientBlueprintFreshness.SERVERPREFERRED, new NullProgressMonitor());
			System.out.println("Blueprint " + blueprint.getPrimaryID() + " of realm " + blueprint.getRealmID() + ":");
			for (ClientBlueprintRequirement requirement : blueprint.getMergedRequirements(false))
				System.out.println("  " + requirement.getClass().getSimpleName() + " " + requirement);
			System.out.println("Catalog roots:");
			for (ClientCatalogRoot root : ClientCatalogServices.getCatalogForBlueprint(blueprint).getRoots()) {
				System.out.println("  " + root.getTitle());
				for (ClientCatalogCategory category : root.getCategories())
					System.out.println("    " + category.getTitle());
			}
		} finally {
			host.stop();
		}
	}
}

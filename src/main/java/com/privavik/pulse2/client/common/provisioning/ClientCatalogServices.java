package com.privavik.pulse2.client.common.provisioning;

import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.internal.TestingClientCatalog;
import com.privavik.pulse2.client.common.provisioning.internal.TestingService;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientCatalogServerLookup;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientCatalogStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;

/**
 * Catalogs are cached per realm ID. Entries expire EXPIRES after they are stored, except those
 * installed by initializeCatalog, which stay until replaced.
 */
public class ClientCatalogServices {

	private static final class ClientCatalogCache {
		ClientCatalog catalog;
		long when;

		/**
		 * Indicates whether this catalog instance can be expired as time passes
		 * (in regular fashion)
		 */
		boolean canExpire = true;
	}

	private static Map<Integer, ClientCatalogCache> cache = new HashMap<Integer, ClientCatalogCache>();
	/**
	 * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
	 */
	private static final long EXPIRES = 10 * 60 * 1000;

	private ClientCatalogServices() {
	}

	/**
	 * Initializes the catalog with the passed in data
	 * 
	 * @param realmID
	 * @param document
	 * @throws CoreException
	 */
	public static synchronized void initializeCatalog(int realmID,
			Document document) throws CoreException {

		// create the internal handle and store
		ClientCatalogStorage storage = ClientCatalogStorage.createStorage(
				realmID, document, false);

		ClientCatalogCache entry = new ClientCatalogCache();
		entry.catalog = new ClientCatalog(realmID, storage);
		entry.when = System.currentTimeMillis();
		entry.canExpire = false; // this instance can only be replaced explicitly
		cache.put(realmID, entry);
	}

	public static synchronized ClientCatalog getCatalog(int realmID)
			throws CoreException {

		// Testing mode skips the cache and storage completely and returns a new instance on every
		// call.
		if (TestingService.isEnabled()) {
			return new TestingClientCatalog();
		}

		// Realm -1 gets an empty catalog that is never cached and whose refresh does nothing.
		if (realmID == -1) {
			return getEmptyCatalog();
		}

		if (cache.containsKey(realmID)) {
			ClientCatalogCache entry = cache.get(realmID);
			if (entry.canExpire == false) {
				return entry.catalog;
			}

			// An entry stored at time t is served until t + 600000 ms. After that a new catalog is
			// built from storage.
			if (entry.when + EXPIRES > System.currentTimeMillis()) {
				return entry.catalog;
			}
		}

		// Zero is rejected only after the cache lookup, so an entry for realm 0 put there by
		// initializeCatalog is still returned.
		if (realmID == 0) {
			throw new CoreException(
					new Status(
							IStatus.ERROR,
							"com.privavik.pulse2.client.common.provisioning",
							"Invalid blueprint realm id value; realm can't be zero."));
		}

		ClientCatalogStorage storage = ClientCatalogStorage
				.createStorage(realmID);
		// A failed refresh is tolerated when storage already holds a catalog; it is logged and the
		// local copy is used. Without one, the error is rethrown, and anything that is not a
		// CoreException is wrapped in one.
		if (storage.needsRefresh()) {
			try {
				ClientCatalogServerLookup.refreshCatalog(storage);
			} catch (Exception e) {
				if (!storage.hasCachedCatalog()) {
					// there is no local catalog definition; we have to throw
					// the exception
					if (e instanceof CoreException) {
						throw (CoreException) e;
					}
					throw new CoreException(
							new Status(
									IStatus.ERROR,
									"com.privavik.pulse2.client.common.provisioning",
									"There was an error while processing the catalog",
									e));
				}
				// swallow the error
				Logger.getLogger(ClientCatalogServices.class.getName()).log(
						Level.WARNING,
						"Unable to check for a refreshed catalog instance", e);
			}
		}
		// Replaces a missing or stale entry with a new one that can expire, timed from now.
		ClientCatalogCache entry = new ClientCatalogCache();
		entry.catalog = new ClientCatalog(realmID, storage);
		entry.when = System.currentTimeMillis();

		cache.put(realmID, entry);
		return entry.catalog;
	}

	/**
	 * Retrieves the catalog referenced by the blueprint
	 * 
	 * @param blueprint
	 * @return
	 * @throws CoreException
	 */
	public static ClientCatalog getCatalogForBlueprint(
			IClientBlueprintMeta blueprint) throws CoreException {
		// Throws for realm 0 unless a catalog is cached for it. A realm -1 blueprint gets the
		// empty catalog, whose refresh does nothing.
		ClientCatalog catalog = getCatalog(blueprint.getRealmID());

		// verify that the catalog we have is at least as recent as
		// what the blueprint references
		if (catalog.needsRefresh(blueprint)) {
			// try to refresh
			catalog.refreshFromServer(true);
		}

		return catalog;
	}

	/**
	 * Retrieves the locally present catalog for the given blueprint. If no such
	 * catalog is present locally, then null is returned
	 * 
	 * @param blueprint
	 * @return
	 * @throws CoreException
	 */
	public static synchronized ClientCatalog getCatalogForBlueprintIfLocal(
			IClientBlueprintMeta blueprint) throws CoreException {
		// Unlike getCatalog, zero is rejected before the cache is consulted.
		if (blueprint.getRealmID() == 0) {
			throw new CoreException(
					new Status(
							IStatus.ERROR,
							"com.privavik.pulse2.client.common.provisioning",
							"Invalid blueprint realm id value; realm can't be zero."));
		}

		// The cached entry is returned whatever its age; expiry is not checked here.
		if (cache.containsKey(blueprint.getRealmID())) {
			ClientCatalogCache entry = cache.get(blueprint.getRealmID());
			return entry.catalog;
		}

		ClientCatalogStorage storage = ClientCatalogStorage
				.createStorage(blueprint.getRealmID());
		// Reads local storage only and never contacts the server. Returns null when nothing is
		// stored for the realm.
		if (!storage.hasCachedCatalog()) {
			return null;
		}

		ClientCatalogCache entry = new ClientCatalogCache();
		entry.catalog = new ClientCatalog(blueprint.getRealmID(), storage);
		entry.when = System.currentTimeMillis();

		cache.put(blueprint.getRealmID(), entry);
		return entry.catalog;
	}

	/**
	 * Checks whether the catalog contents will be refreshed from the server
	 * 
	 * @param blueprint
	 * @return true if a refresh will be performed, otherwise false
	 */
	public static boolean willRefreshCatalogContents(
			IClientBlueprintMeta blueprint) {
		return willRefreshCatalogContents(blueprint.getRealmID(),
				blueprint.getCatalogUID());
	}

	/**
	 * Applies the same cache rules as getCatalog without loading or storing anything. A
	 * non-expiring entry reports false even when its UID is older than catalogUID.
	 */
	public static synchronized boolean willRefreshCatalogContents(int realmID, int catalogUID) {
		// check the cache first
		if (cache.containsKey(realmID)) {
			ClientCatalogCache entry = cache.get(realmID);
			if (entry.canExpire == false) {
				return false;
			}

			if (entry.when + EXPIRES > System.currentTimeMillis()) {
				// we are not expired yet but verify the uid
				if (entry.catalog.getUID() < catalogUID) {
					// we need to refresh
					return true;
				}
				return false;
			}
		}

		// Realm 0 answers false here instead of throwing as getCatalog does.
		if (realmID == 0) {
			return false;
		}

		ClientCatalogStorage storage = ClientCatalogStorage
				.createStorage(realmID);
		if (storage.needsRefresh())
			return true;

		// A stored catalog older than the one referenced also needs a refresh.
		if (storage.getCatalogUid() < catalogUID)
			return true;

		return false;
	}

	/**
	 * Returns the empty catalog
	 * 
	 * @return
	 */
	private static ClientCatalog getEmptyCatalog() {
		// Overrides refreshFromServer with a no-op, so refresh requests on the empty catalog never
		// reach the server.
		return new ClientCatalog() {
			@Override
			public void refreshFromServer(boolean rethrow) {
			}
		};
	}

}

package com.privavik.pulse2.client.common.provisioning.internal.services;

import java.io.IOException;
import java.util.Calendar;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.w3c.dom.Element;

/**
 * Interacts with the server in order to obtain the latest catalog
 * data for the realm of a catalog storage.
 */
public class ClientCatalogServerLookup {
	public static final Version MIN_COMPATIBILITY_VERSION = Version.createOSGi(3, 0, 0);
	
	private static final String PLUGIN_ID = "com.privavik.pulse2.client.common.provisioning";
	private static final String ACTION_GET_CATALOG = "getCatalog";	
	
	/**
	 * Downloads the catalog if there is any new data
	 * @param storage
	 * @throws CoreException
	 */
	public static void refreshCatalog(ClientCatalogStorage storage) throws CoreException {
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction(ACTION_GET_CATALOG);
		Element element = request.getRequestData();
		element.setAttribute("client_time", Long.toString(Calendar.getInstance().getTimeInMillis()));
		element.setAttribute("realm_id", String.valueOf(storage.getCurrentRealm()));
		element.setAttribute("uid", String.valueOf(determineUID(storage)));
		MaynstallActionResponse response = execute(request);
		if ( response.isError() )
			throw new CoreException( new Status( Status.ERROR, 
					PLUGIN_ID, "An error happened while communicating with the Pulse server" ) );
		
		// This message means the server has nothing newer, so the existing cache is kept and only
		// the refresh is recorded.
		if ( response.getResponseData().getAttribute("message").equals("You already have the latest catalog")) {
			storage.setRefreshed();
			return;
		}
					
		// The cache is saved before it is marked refreshed, so a failed save throws first and is
		// not recorded as a refresh.
		storage.saveXmlCache(response.getResponseData());
		storage.setRefreshed();
	}

	/**
	 * Returns the proper UID if the client version supports UID
	 * @param storage
	 * @return UID data
	 */
	private static int determineUID(ClientCatalogStorage storage) {
		// Older cached catalogs send uid 0. With no cache the version defaults to 2.5.0, which is
		// below 3.0.0, so the uid is 0.
		if ( MIN_COMPATIBILITY_VERSION.compareTo( storage.getCompatibilityVersion() )  > 0 )
			return 0;
		return storage.getCatalogUid();
	}

	/**
	 * Executes a request
	 * @param request
	 * @return the response object received from the server
	 * @throws CoreException
	 */
	private static MaynstallActionResponse execute ( MaynstallActionRequest request ) throws CoreException {
		MaynstallActionResponse response = null;
		try {	
			response = request.execute();
		} catch (HttpErrorResponse e) {
			// HTTP and I/O failures are reported with the same status, so callers cannot tell them
			// apart.
			Status status = new Status(Status.ERROR, PLUGIN_ID, 8, "Error contacting server", e);
			throw new CoreException(status);
		} catch (IOException e) {
			Status status = new Status(Status.ERROR, PLUGIN_ID, 8, "Error contacting server", e);
			throw new CoreException(status);
		}
		return response;
	}
	
}

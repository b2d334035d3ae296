/*
 * Fetches blueprint definitions from the server through Maynstall action requests, and syncs a
 * locally loaded blueprint with it. Lookup and sync both send a 'retrieveBlueprintDefinition'
 * request of the same shape: the blueprint id, with the trailing represented part of an 'rb-' id
 * removed when the offline installer is enabled, plus whether a local profile already exists. Sync
 * first diffs the loaded snapshot against the cached server snapshot. It then sends per-scope
 * revisions and the added and removed shared and personal requirements, and turns the reply into a
 * new snapshot, an updated catalog UID, or null. Failures reach callers as CoreException; sync
 * failures are also logged and reported together with the pending diffs.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffCalculator;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffEntry;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffEntry.Operation;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffs;
import com.privavik.pulse2.client.common.provisioning.errors.ErrorReportType;
import com.privavik.pulse2.client.common.provisioning.errors.ErrorReporterService;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionException;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.w3c.dom.Element;

public class ClientBlueprintServerLookup
{
    private static final String PLUGIN_ID = "com.privavik.pulse2.client.common.provisioning";

    /**
     * Looks up a blueprint based on a blueprint id.
     */
    public static ClientBlueprintSnapshot lookupBlueprint(String blueprintID) throws CoreException
    {
        // Defaults to resolving the represented blueprint.
        return lookupBlueprint(blueprintID, true);
    }
    
    /**
     * Look up a blueprint based on a blueprint id.
     * 
     * The resolveRepresented flag is used to tell Pulse if you want the represented blueprint.
     * If you set it to true you will get the represented blueprint. Otherwise you will get the
     * represented handling blueprint. 
     * 
     * When the offline installer is enabled, an id of the form 'rb-<sid>-<represented blueprint id>'
     * is split and only 'rb-<sid>' is sent to the server.
     */
    public static ClientBlueprintSnapshot lookupBlueprint(String blueprintID, boolean resolveRepresented) throws CoreException
    {
        try
        {
            String represented = null;
            
            if (OfflineInstallerBundleService.getInstance().isEnabled())
            {
                // Example: with the offline installer enabled, 'rb-12-345' has its last dash at
                // index 5, past 4, so represented becomes '345' and 'rb-12' is sent. 'rb-12' has
                // its last dash at index 2 and is sent unchanged. When the installer is disabled,
                // no id is split and represented stays null.
                if (blueprintID.startsWith("rb-") && blueprintID.lastIndexOf("-") > 4)
                {
                    represented = blueprintID.substring(blueprintID.lastIndexOf('-') + 1);
                    blueprintID = blueprintID.substring(0, blueprintID.lastIndexOf('-'));
                }
            }
            
            MaynstallActionRequest request = new MaynstallActionRequest();

            request.setAction("retrieveBlueprintDefinition");

            Element requestData = request.getRequestData();

            requestData.setAttribute("blueprint_id", blueprintID);
            
            // A split id is checked with the represented profile lookup on its 'rb-<sid>' part; an
            // unsplit id uses the plain profile lookup. The server is told the blueprint is being
            // installed when no profile is found.
            boolean installed = (represented == null) ? isInstalled(blueprintID) : isRepresentedInstalled(blueprintID);
            
            requestData.setAttribute("installingBlueprint", Boolean.toString(!installed));

            // Only the non-resolving call marks the request offline; the resolving call sends no
            // such attribute.
            if (!resolveRepresented)
                requestData.setAttribute("offline", Boolean.toString(true));
            
            MaynstallActionResponse aResponse = execute(request);
            Element rData = aResponse.getResponseData();
            ClientBlueprintSnapshot snapshot = new ClientBlueprintSnapshot(rData, -1L);
            
            // Rewrites an 'rb-' reply so callers see the id they asked for. A request for
            // 'rb-12-345' comes back with primary ID 'rb-12-345', and the id the server returned
            // moves to the represented list. When represented is null, the requested id is used as
            // given.
            if (resolveRepresented && snapshot.getPrimaryID().startsWith("rb-"))
            {
                String id = snapshot.getPrimaryID();
                //set primary id to the requested id 'rb-<sid>-<represented blueprint id>'
                snapshot.setPrimaryID(represented == null ? blueprintID : blueprintID + "-" + represented);
                //add current represented id (and possibly other) to the represented list
                snapshot.addRepesentedID(id);
            }
            
            return snapshot;
        }
        catch (CoreException e)
        {
            // CoreExceptions, such as those built by execute, pass through unchanged.
            throw e;
        }
        catch (Throwable t)
        {
            // Anything else thrown in the try block is printed and wrapped, so callers always
            // receive a CoreException.
            t.printStackTrace();
            IStatus status = wrapStatus(t);
            throw new CoreException(status);
        }
    }

    /**
     * Syncs a blueprint with the server, sending any local changes. Returns the new
     * snapshot, the loaded snapshot if only its catalog UID changed, or null if
     * nothing changed.
     */
    public static ClientBlueprintSnapshot syncBlueprint(ClientBlueprintSnapshot loadedSnapshot, boolean force, boolean timelyUpdate) throws CoreException
    {
        // Computed outside the try block, so a missing or unreadable server cache fails the sync
        // without an error report. It has to come first because the scope elements and any later
        // error report both use these diffs.
        ClientBlueprintDiffs diffs = caluculateServerCacheDiffs(loadedSnapshot);

        try
        {
            String blueprintID = loadedSnapshot.getPrimaryID();
            
            if (OfflineInstallerBundleService.getInstance().isEnabled())
            {
                if (blueprintID.startsWith("rb-") && blueprintID.lastIndexOf("-") > 4)
                {
                    // Same offline-installer split as in lookupBlueprint, but the represented part
                    // is dropped; the reply's primary ID is later set to this shortened id.
                    blueprintID = blueprintID.substring(0, blueprintID.lastIndexOf('-'));
                }
            }
            
            MaynstallActionRequest request = new MaynstallActionRequest();

            request.setAction("retrieveBlueprintDefinition");

            Element requestData = request.getRequestData();

            requestData.setAttribute("blueprint_id", blueprintID);
            
            // Marks the request when the snapshot is the blueprint this client is running as,
            // judged by a client-only lookup of that blueprint.
            if (isThisBlueprint(loadedSnapshot))
                requestData.setAttribute("running", "true");
            
            // Installed means a profile exists for the primary ID or for one of the represented
            // IDs.
            requestData.setAttribute("installingBlueprint", Boolean.toString(!isInstalled(loadedSnapshot)));

            // Revisions and changes are sent except for a timely update, or a forced sync with no
            // local differences. Traced: timelyUpdate false, force true and no diffs gives no
            // scope elements; force false sends revisions even with no diffs; any diffs send
            // revisions and changes unless timelyUpdate is true.
            if (!timelyUpdate && (diffs.hasDifferences() || !force))
            {
                for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values())
                {
                    // Only BASE, SHARED and PERSONAL are sent; any other scope value gets no
                    // element.
                    if ((ClientBlueprintRequirementScope.BASE == scope) || (ClientBlueprintRequirementScope.SHARED == scope)
                            || (ClientBlueprintRequirementScope.PERSONAL == scope))
                    {
                        Element scopeElem = requestData.getOwnerDocument().createElement("scope");
                        scopeElem.setAttribute("name", scope.name());
                        // The helper returns null for a scope whose server revision is -1.
                        scopeElem.setAttribute("revision", getRevisionNumbersByScope(loadedSnapshot, scope));

                        requestData.appendChild(scopeElem);

                        // BASE changes are never sent, only its revision.
                        if (diffs.hasDifferences() && (scope != ClientBlueprintRequirementScope.BASE))
                        {
                            Set<ClientBlueprintDiffEntry> diffset = diffs.getDifferencesForScope(scope);

                            if (diffset != null && !diffset.isEmpty())
                            {
                                // Both operation elements are appended as soon as the scope has
                                // any diff, so one of them may stay empty.
                                Element addElement = scopeElem.getOwnerDocument().createElement("operation");
                                addElement.setAttribute("type", "add");
                                scopeElem.appendChild(addElement);

                                Element removeElement = scopeElem.getOwnerDocument().createElement("operation");
                                removeElement.setAttribute("type", "remove");
                                scopeElem.appendChild(removeElement);

                                Iterator<ClientBlueprintDiffEntry> diffEntriesIterator = diffset.iterator();

                                while (diffEntriesIterator.hasNext())
                                {
                                    Element operationElem = null;
                                    ClientBlueprintDiffEntry diffEntry = diffEntriesIterator.next();
                                    Operation op = diffEntry.getOperaton();

                                    if (Operation.ADDITION.equals(op))
                                    {
                                        operationElem = addElement.getOwnerDocument().createElement("requirement");
                                        addElement.appendChild(operationElem);
                                    }
                                    else if (Operation.REMOVAL.equals(op))
                                    {
                                        operationElem = removeElement.getOwnerDocument().createElement("requirement");
                                        removeElement.appendChild(operationElem);
                                    }
                                    
                                    // An entry whose operation is neither ADDITION nor REMOVAL
                                    // leaves operationElem null and is skipped.
                                    if (operationElem != null)
                                    {
	                                    ClientBlueprintRequirement diffReq = diffEntry.getRequirement();
	                                    // The class attribute holds the simple class name; the
	                                    // requirement then writes its own data into the same
	                                    // element.
	                                    operationElem.setAttribute("class", diffReq.getClass().getSimpleName());
	
	                                    // Store the modifications in this requirement element
	                                    setDiffRequirements(diffReq, operationElem);
                                    }
                                }
                            }
                        }
                    }
                }

                if (diffs.hasDifferences())
                {
                    Logger.getLogger(ClientBlueprintServerLookup.class.getName()).log(Level.INFO, "Syncing blueprint with server; sending outgoing changes for blueprint {0} - {1}",
                            new Object[] { loadedSnapshot.getPrimaryID(), diffs.toMap() });
                }
            }

            MaynstallActionResponse aResponse = execute(request);
            Element rData = aResponse.getResponseData();
            
			// A missing or non-numeric cataloguid leaves -1. DOM getAttribute returns an empty
			// string for a missing attribute, and that fails to parse.
			int catalogUID = -1;
			try
			{
				catalogUID = Integer.parseInt(rData.getAttribute("cataloguid"));
			}
			catch (NumberFormatException e)
			{
				// keep -1
			}

            // The reply carries update='false' when the definition has not changed. Example:
            // loaded UID 7 and reply UID 9 return the loaded snapshot with UID 9; reply UID 7
            // returns null. A reply without a UID counts as -1, so it also replaces a stored UID.
            if ("false".equals(rData.getAttribute("update")))
            {
                if (catalogUID != loadedSnapshot.getCatalogUID())
                {
                    loadedSnapshot.setCatalogUID(catalogUID);
                    return loadedSnapshot;
                }
                return null;
            }

            ClientBlueprintSnapshot snapshot = new ClientBlueprintSnapshot(rData, -1L);
            
            // Unlike lookupBlueprint, the primary ID becomes the id actually sent, without the
            // represented suffix, e.g. 'rb-12' for a loaded 'rb-12-345'. The server's id is added
            // to the represented list.
            if (snapshot.getPrimaryID().startsWith("rb-"))
            {
            	String id = snapshot.getPrimaryID();
                //set primary id to the id sent to the server
                snapshot.setPrimaryID(blueprintID);
                //add current represented id (and possibly other) to the represented list
                snapshot.addRepesentedID(id);
            }
            
            // The new snapshot takes the parsed UID, which may be -1.
            snapshot.setCatalogUID(catalogUID);
            
            return snapshot;
        }
        catch (CoreException e)
        {
            // Both failure paths report the sync failure with the pending diffs before rethrowing.
            sendErrorReport(loadedSnapshot, diffs, e.getStatus());
            throw e;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            IStatus status = wrapStatus(t);
            sendErrorReport(loadedSnapshot, diffs, status);
            throw new CoreException(status);
        }
    }

    private static boolean isThisBlueprint(ClientBlueprintSnapshot loadedSnapshot)
    {
        try
        {
            // Failing to find the running blueprint, or finding none, counts as not this
            // blueprint, so the sync still proceeds.
            ClientBlueprint thisBlueprint = ClientBlueprintServices.getThisBlueprint(ClientBlueprintFreshness.CLIENTONLY, new NullProgressMonitor());
            if (thisBlueprint == null)
                return false;
            return (thisBlueprint.getPrimaryID().equals(loadedSnapshot.getPrimaryID()));
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private static boolean isInstalled(String blueprintID)
    {
        IProfile profile = ClientBlueprintStorage.getProfile(blueprintID, false);
        
        if (profile != null)
        	return true;
        
        return false;
    }
    
    private static boolean isRepresentedInstalled(String blueprintID)
    {
        IProfile profile = ClientBlueprintStorage.getProfile(blueprintID, false, true);
        
        if (profile != null)
        	return true;
        
        return false;
    }

    private static boolean isInstalled(ClientBlueprintSnapshot loadedSnapshot)
    {
        return getProfile(loadedSnapshot) != null;
    }

    /**
     * Tries the primary ID first, then each represented ID other than the primary, and returns the
     * first profile found or null. The represented lookups pass true where the primary lookup
     * passes false.
     */
    private static IProfile getProfile(ClientBlueprintSnapshot loadedSnapshot)
    {
        String id = loadedSnapshot.getPrimaryID();
        IProfile profile = ClientBlueprintStorage.getProfile(id, false);
        
        if (profile != null)
        	return profile;
        
        for (String representedId : loadedSnapshot.getRepresentedIDs())
        {
        	if (representedId.equals(loadedSnapshot.getPrimaryID()))
        		continue;
        	
        	profile = ClientBlueprintStorage.getProfile(representedId, true);
        	if (profile != null)
        		return profile;
        }
        
        return null;
    }
    
    private static void sendErrorReport(IClientBlueprintMeta blueprint, ClientBlueprintDiffs diffs, IStatus status)
    {
        StringBuffer buffer = new StringBuffer();
        // For each scope that has diffs, the report lists its server revision, then one 'ADD: ' or
        // 'REMOVE: ' line per entry. Any other operation gets the requirement text with no prefix.
        buffer.append("Failure syncing blueprint " + blueprint.getPrimaryID() + " in realm " + blueprint.getRealmID() + " for user " + blueprint.getUserID() + "\n");
        
        for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values())
        {
            Set<ClientBlueprintDiffEntry> entries = diffs.getDifferencesForScope(scope);
            if (entries == null || entries.isEmpty())
                continue;
            
            buffer.append("\n" + scope.name() + " with revision " + blueprint.getServerRevisionForScope(scope) + ":\n");
            for (ClientBlueprintDiffEntry entry : entries)
            {
                switch (entry.getOperaton())
                {
                case ADDITION:
                    buffer.append("ADD: ");
                    break;
                case REMOVAL:
                    buffer.append("REMOVE: ");
                    break;
                default:
                    break;
                }
                buffer.append(entry.getRequirement().toString());
                buffer.append('\n');
            }
        }
        
        // The same text is logged with the status exception and also sent to the error reporter as
        // a SYNCFAILED report.
        Logger.getLogger(ClientBlueprintServerLookup.class.getName()).log(Level.SEVERE, buffer.toString(), status.getException());
        ErrorReporterService.report(ErrorReportType.SYNCFAILED, buffer.toString(), status);
    }

    private static IStatus wrapStatus(Throwable t)
    {
        // Only a MaynstallActionException message is passed on. Other throwables, or one whose
        // message is null, get the generic text.
        String msg = null;
        if (t instanceof MaynstallActionException)
        {
            msg = t.getMessage();
        }

        if (msg == null)
            msg = "Failure retrieving blueprint details from server";

        return new Status(IStatus.ERROR, PLUGIN_ID, msg, t);
    }

    /**
     * Maps the three checked failures of a request to a CoreException with an ERROR status under
     * PLUGIN_ID. The Maynstall message is kept; HTTP and IO failures get fixed text with the cause
     * attached.
     */
    private static MaynstallActionResponse execute(MaynstallActionRequest request) throws CoreException
    {
        MaynstallActionResponse response = null;

        try
        {
            response = request.execute();
        }
        catch (MaynstallActionException x)
        {
            Status status = new Status(IStatus.ERROR, PLUGIN_ID, x.getMessage(), x);
            throw new CoreException(status);
        }
        catch (HttpErrorResponse e)
        {
            Status status = new Status(IStatus.ERROR, PLUGIN_ID, "HTTP exception occurred talking to server", e);
            throw new CoreException(status);
        }
        catch (IOException e)
        {
            Status status = new Status(IStatus.ERROR, PLUGIN_ID, "IO exception occurred talking to server", e);
            throw new CoreException(status);
        }

        return response;
    }

    /**
     * Calculates the changes made locally to the blueprint, compared to the local
     * copy of the last server snapshot. For a blueprint that is not server based,
     * all personal requirements count as additions.
     */
    private static ClientBlueprintDiffs caluculateServerCacheDiffs(ClientBlueprintSnapshot loadedSnapshot) throws CoreException
    {
        try
        {
            // The cache is read before the server-based check, so an IOException fails even a
            // blueprint that is not server based.
            ClientBlueprintSnapshot serverSnapshot = ClientBlueprintStorage.getCachedServerSnapshot(loadedSnapshot.getPrimaryID(), false);

            // A blueprint that is not server based has no server copy to compare with, so every
            // personal requirement is sent as an addition. With none, the map stays empty.
            if (!loadedSnapshot.isServerBased())
            {
                final Set<ClientBlueprintDiffEntry> addedPersonals = new HashSet<ClientBlueprintDiffEntry>();
                for (final ClientBlueprintRequirement personalReq : loadedSnapshot.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL))
                {
                    addedPersonals.add(new ClientBlueprintDiffEntry(Operation.ADDITION, personalReq));
                }
                final Map<ClientBlueprintRequirementScope, Set<ClientBlueprintDiffEntry>> diffMap = new HashMap<ClientBlueprintRequirementScope, Set<ClientBlueprintDiffEntry>>();
                if (!addedPersonals.isEmpty())
                    diffMap.put(ClientBlueprintRequirementScope.PERSONAL, addedPersonals);
                return new ClientBlueprintDiffs(diffMap);
            }

            // A server-based blueprint without a cached server snapshot cannot be diffed, so the
            // sync stops here.
            if (serverSnapshot == null)
            {
                Logger.getLogger(ClientBlueprintServerLookup.class.getName()).log(Level.WARNING,
                        "Could not find the local copy of the server snapshot for " + loadedSnapshot.getPrimaryID());
                Status status = new Status(IStatus.ERROR, PLUGIN_ID, "Could not load the local copy of the server snapshot");
                throw new CoreException(status);
            }

            return ClientBlueprintDiffCalculator.compare(serverSnapshot, loadedSnapshot, false);
        }
        catch (IOException e)
        {
            Logger.getLogger(ClientBlueprintServerLookup.class.getName()).log(Level.WARNING, "Could not load the local copy of the server snapshot for " + loadedSnapshot.getPrimaryID(), e);
            Status status = new Status(IStatus.ERROR, PLUGIN_ID, "Error getting serverCache file", e);
            throw new CoreException(status);
        }
    }

    private static String getRevisionNumbersByScope(ClientBlueprintSnapshot loadedSnapshot, ClientBlueprintRequirementScope scope)
    {
        String revision = null;
        // Only exactly -1 maps to null. Any other value, including other negatives, is written as
        // its decimal string.
        if (loadedSnapshot.getServerRevisionForScope(scope) != -1)
            revision = Long.toString(loadedSnapshot.getServerRevisionForScope(scope));
        return revision;
    }

    private static void setDiffRequirements(ClientBlueprintRequirement requirement, Element operationElement)
    {
        // The requirement writes its own XML into the operation element, in the same way the
        // serializer fills a requirement element.
        requirement.toXML(operationElement);
    }
}

/*
 * Indexes the software, catalog roots and public update sites of one realm, all read from a
 * ClientCatalogStorage. Loading walks each root's categories to fill two lookup maps, one keyed by
 * numeric ID and one by software ID string. It then adds software found in the cached XML but in
 * no category, and reads the update sites and the catalog UID. A lookup that misses may call
 * refreshFromServer, which updates a new storage for the realm and rebuilds all of this state, at
 * most once per 30 seconds unless forced.
 */
package com.privavik.pulse2.client.common.provisioning.catalog;

import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientCatalogRootDeserializer;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientCatalogServerLookup;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientCatalogStorage;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ClientCatalog
{
   /**
    * Built by the protected constructor with empty collections and allowRefresh false, so
    * needsRefresh always returns false for it.
    */
   public static ClientCatalog EMPTY_CATALOG = new ClientCatalog();

   /**
    * Only for EMPTY_CATALOG.
    */
   protected ClientCatalog()
   {
      this.roots = new TreeSet<ClientCatalogRoot>();
      this.software = new HashMap<Integer, ClientCatalogSoftware>();
      this.softwareBySoftwareID = new HashMap<String, ClientCatalogSoftware>();
      this.sites = new TreeSet<ClientCatalogPublicSite>();
      this.allowRefresh = false;
   }

   private int realmID;
   /**
    * realmID is kept so that each later refresh can create a new storage for the same realm.
    */
   public ClientCatalog(int realmID, ClientCatalogStorage storage)
   {
      this.realmID = realmID;
      loadFromStorage(storage);
   }

   private SortedSet<ClientCatalogRoot> roots;
   private Map<Integer, ClientCatalogSoftware> software;
   private Map<String, ClientCatalogSoftware> softwareBySoftwareID;
   /**
    * Software IDs still unknown after a refresh attempt. Entries are only ever added, so each such
    * ID skips the server for the life of this object.
    */
   private Set<String> invalidIDs = new HashSet<String>();
   private SortedSet<ClientCatalogPublicSite> sites;
   private int catalogUID;
   /**
    * Time in milliseconds before which non-forced refreshes do nothing; the initial -1 lets the
    * first refresh run.
    */
   private long dontRefreshUntil = -1;
   private boolean allowRefresh;

   private void loadFromStorage(ClientCatalogStorage storage)
   {
      this.roots = ClientCatalogRootDeserializer.getClientCatalogRoots(storage);
      this.software = new HashMap<Integer, ClientCatalogSoftware>();
      this.softwareBySoftwareID = new HashMap<String, ClientCatalogSoftware>();
      // Software listed in several categories maps to the last object seen for its ID in both
      // maps.
      for (ClientCatalogRoot root : this.roots)
      {
         for (ClientCatalogCategory category : root.getCategories())
         {
            for (ClientCatalogSoftware sw : category.getSoftware())
            {
               this.software.put(sw.getID(), sw);
               this.softwareBySoftwareID.put(sw.getSoftwareID(), sw);
            }
         }
      }

      // Ensure any missing software is added (i.e. anything not visible)
      Element xmlRoot = storage.getCatalogFromCache();
      // getElementsByTagName matches at any depth. Each id attribute must parse as an int, or
      // NumberFormatException reaches the caller.
      NodeList children = xmlRoot.getElementsByTagName("realmsoftware");
      for (int i = 0; i < children.getLength(); i++)
      {
         int id = Integer.parseInt(((Element) children.item(i)).getAttribute("id"));
         if (!this.software.containsKey(id))
         {
            ClientCatalogSoftware software = new ClientCatalogSoftware((Element) children.item(i), storage);
            this.software.put(software.getID(), software);
            this.softwareBySoftwareID.put(software.getSoftwareID(), software);
         }
      }

      // Ensure sites are loaded
      this.sites = new TreeSet<ClientCatalogPublicSite>(new Comparator<ClientCatalogPublicSite>()
      {
         // Names are compared ignoring case, so a site named "Main" added after "main" counts as a
         // duplicate and is dropped.
         public int compare(ClientCatalogPublicSite o1, ClientCatalogPublicSite o2)
         {
            return o1.getName().compareToIgnoreCase(o2.getName());
         }
      });
      for (Element siteElement : MaynstallElements.findChildren(xmlRoot, "updatesite"))
      {
         String id = siteElement.getAttribute("id");
         String title = siteElement.getAttribute("title");
         this.sites.add(new ClientCatalogPublicSite(title, id));
      }

      this.catalogUID = storage.getCatalogUid();
      this.allowRefresh = storage.willAllowRefresh();
   }

   public SortedSet<ClientCatalogRoot> getRoots()
   {
      return roots;
   }

   public ClientCatalogSoftware getSoftwareByID(int id)
   {
      return getSoftwareByID(id, true);
   }

   public synchronized ClientCatalogSoftware getSoftwareByID(int id, boolean refresh)
   {
      ClientCatalogSoftware sw = this.software.get(id);
      // A miss with refresh true reloads, subject to the throttle, and then looks once more; null
      // means the ID is still unknown.
      if (sw == null && refresh)
      {
         refreshFromServer(false);
         sw = this.software.get(id);
      }
      return sw;
   }

   public synchronized ClientCatalogSoftware getSoftwareBySoftwareID(String id)
   {
      ClientCatalogSoftware sw = this.softwareBySoftwareID.get(id);
      if (sw == null)
      {
         // do not query server often if id is invalid
         if (invalidIDs.contains(id))
            return null;
         refreshFromServer(false);
         sw = this.softwareBySoftwareID.get(id);
         // If the throttle skipped the reload, this second lookup also misses, and the ID is
         // recorded as invalid anyway.
         if (sw == null)
         {
            invalidIDs.add(id);
         }
      }
      return sw;
   }

   public synchronized SortedSet<ClientCatalogPublicSite> getPublicSites()
   {
      return this.sites;
   }

   public synchronized void refreshFromServer(boolean force)
   {
      // Example: a refresh that ends at 1,000,000 ms sets the limit to 1,030,000, so a non-forced
      // call at 1,020,000 does nothing and one at 1,030,000 runs.
      if (force || this.dontRefreshUntil <= System.currentTimeMillis())
      {
         ClientCatalogStorage storage = ClientCatalogStorage.createStorage(this.realmID);
         try
         {
            // A failed server update is only logged; the reload below still runs from whatever the
            // new storage holds.
            ClientCatalogServerLookup.refreshCatalog(storage);
         }
         catch (Exception ex)
         {
            Logger.getLogger(ClientCatalog.class.getName()).log(Level.SEVERE, "Unable to refresh catalog from server.", ex);
         }
         try
         {
            loadFromStorage(storage);
         }
         catch (Exception ex)
         {
            Logger.getLogger(ClientCatalog.class.getName()).log(Level.SEVERE, "Unable to refresh catalog from server.", ex);
         }
         // Set after both attempts whether or not they succeeded, so failed refreshes are
         // throttled too.
         this.dontRefreshUntil = System.currentTimeMillis() + 30 * 1000;
      }
   }

   public boolean needsRefresh(IClientBlueprintMeta blueprint)
   {
      // Example: with refresh allowed, a catalog UID of 12 and a blueprint UID of 15 give true; an
      // equal or lower blueprint UID gives false.
      if (!allowRefresh)
         return false;
      if (this.catalogUID < blueprint.getCatalogUID())
         return true;
      return false;
   }

   public int getUID()
   {
      return this.catalogUID;
   }
}

/*
 * Describes one catalog software entry: its identifiers, display text, icon, required and optional
 * capabilities, update sites, folders, properties and implied software. An entry is built either
 * from a catalog XML element, with a storage that supplies icons not embedded in the element, or
 * directly from values. toXML writes back the element layout that the element constructor reads.
 * Categories are attached afterwards through addCategory and decide isPublic, and equals and
 * hashCode use the numeric ID alone.
 */
package com.privavik.pulse2.client.common.provisioning.catalog;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientCatalogStorage;
import com.privavik.pulse2.model.ImpliedSoftware;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ClientCatalogSoftware
{
   private int id;
   private String softwareID;
   private String title;
   private byte[] image;
   private String description;
   private String audience;
   private String license;
   private String provider;
   private String updateGroup;
   private int epicID;
   private Set<ClientCatalogSoftwareRequiredCapability> requiredCapabilities;
   private Set<ClientCatalogSoftwareRequiredCapability> optionalCapabilities;
   private Set<String> updateSites;
   private Set<String> softwareUpdateSites;
   private Set<String> folderIDs;
   private Map<String, String> properties;
   private Set<ImpliedSoftware> impliedSoftware;
   private Set<ClientCatalogCategory> categories;

   public ClientCatalogSoftware(Element softwareEle, ClientCatalogStorage storage)
   {
      // A missing or non-numeric id attribute throws NumberFormatException out of the constructor.
      // The other string attributes become the empty string when absent, as DOM getAttribute
      // returns.
      this.id = Integer.parseInt(softwareEle.getAttribute("id"));
      this.softwareID = softwareEle.getAttribute("software_id");
      this.title = softwareEle.getAttribute("title");
      this.description = softwareEle.getAttribute("description");
      // hasAttribute keeps an absent update group as null rather than the empty string; toXML
      // writes it only when non-null, so null survives a round trip.
      if (softwareEle.hasAttribute("updategroup"))
         this.updateGroup = softwareEle.getAttribute("updategroup");
      else
         this.updateGroup = null;
      // An embedded icon takes precedence over storage. If its Base64 text cannot be decoded, the
      // stack trace is printed and image stays null. Storage is asked by icon_id only when there
      // is no icon element.
      Element iconEle = MaynstallElements.findFirstChild(softwareEle, "icon");
      if (iconEle != null)
      {
         try
         {
            this.image = Base64.getMimeDecoder().decode(iconEle.getTextContent());
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      else if (storage != null)
      {
         this.image = storage.getIconBytes(softwareEle.getAttribute("icon_id"));
      }
      this.audience = softwareEle.getAttribute("audience");
      this.license = softwareEle.getAttribute("license");
      this.provider = softwareEle.getAttribute("provider");
      // Stays -1 when the attribute is absent, which yields the empty string, or is not an int.
      this.epicID = -1;
      try
      {
         this.epicID = Integer.parseInt(softwareEle.getAttribute("epicID"));
      }
      catch (NumberFormatException ex)
      {
      }

      this.requiredCapabilities = new HashSet<ClientCatalogSoftwareRequiredCapability>();
      this.optionalCapabilities = new HashSet<ClientCatalogSoftwareRequiredCapability>();
      // getElementsByTagName matches descendants at any depth, not just direct children. Each
      // parsed capability goes into exactly one of the two sets, according to isOptional.
      NodeList reqCapElements = softwareEle.getElementsByTagName("required_cap");
      for (int i = 0; i < reqCapElements.getLength(); i++)
      {
         ClientCatalogSoftwareRequiredCapability cap = new ClientCatalogSoftwareRequiredCapability(
            (Element) reqCapElements.item(i));
         if (cap.isOptional())
         {
            this.optionalCapabilities.add(cap);
         }
         else
         {
            this.requiredCapabilities.add(cap);
         }
      }

      // get and consolidate update sites
      this.updateSites = new TreeSet<String>();
      // The TreeSets sort URLs and drop duplicates. DOM tag matching is exact, so "updatesite"
      // does not pick up softwareUpdatesite elements.
      NodeList sites = softwareEle.getElementsByTagName("updatesite");
      for (int i = 0; i < sites.getLength(); i++)
      {
         Element siteElement = (Element) sites.item(i);
         this.updateSites.add(siteElement.getTextContent());
      }

      this.softwareUpdateSites = new TreeSet<String>();
      sites = softwareEle.getElementsByTagName("softwareUpdatesite");
      for (int i = 0; i < sites.getLength(); i++)
      {
         Element siteElement = (Element) sites.item(i);
         this.softwareUpdateSites.add(siteElement.getTextContent());
      }

      this.folderIDs = new TreeSet<String>();
      // Folder IDs come from the id attribute of each category_folder element, sorted and
      // deduplicated.
      NodeList folders = softwareEle.getElementsByTagName("category_folder");
      for (int i = 0; i < folders.getLength(); i++)
      {
         Element folderElement = (Element) folders.item(i);
         this.folderIDs.add(folderElement.getAttribute("id"));
      }

      // properties stays null when there are no property elements; for a repeated key, the last
      // element wins.
      NodeList propertyElements = softwareEle.getElementsByTagName("property");
      if (propertyElements.getLength() > 0)
      {
         this.properties = new HashMap<String, String>();
         for (int i = 0; i < propertyElements.getLength(); i++)
         {
            Element item = (Element) propertyElements.item(i);
            String key = item.getAttribute("key");
            this.properties.put(key, item.getTextContent());
         }
      }

      // impliedSoftware likewise stays null when none are listed, which hasImpliedSoftware and
      // toXML check for.
      NodeList implied = softwareEle.getElementsByTagName("impliedsoftware");
      if (implied.getLength() > 0)
      {
         this.impliedSoftware = new HashSet<ImpliedSoftware>();
         for (int i = 0; i < implied.getLength(); i++)
         {
            Element item = (Element) implied.item(i);
            ImpliedSoftware is = new ImpliedSoftware();
            is.setId(item.getAttribute("id"));
            this.impliedSoftware.add(is);
         }
      }

      // Starts empty and is filled through addCategory. Ties in title are broken by the
      // categories' default toString form.
      this.categories = new TreeSet<ClientCatalogCategory>(new Comparator<ClientCatalogCategory>()
      {
         public int compare(ClientCatalogCategory o1, ClientCatalogCategory o2)
         {
            int result = o1.getTitle().compareToIgnoreCase(o2.getTitle());
            if (result != 0)
            {
               return result;
            }

            // if title is the same, disambiguate with toString
            return o1.toString().compareTo(o2.toString());
         }
      });
   }

   /**
    * Creates software from the given values.
    */
   public ClientCatalogSoftware(int id, String softwareID, String title, String description,
      byte[] image, String audience, String license, String provider, int epicID,
      Set<ClientCatalogSoftwareRequiredCapability> requiredCapabilities,
      Set<ClientCatalogSoftwareRequiredCapability> optionalCapabilities, Set<String> updateSites,
      Set<String> softwareUpdateSites)
   {
      // The given sets are kept as passed in. folderIDs and categories start empty; properties,
      // impliedSoftware and updateGroup stay null.
      this.id = id;
      this.softwareID = softwareID;
      this.title = title;
      this.description = description;
      this.image = image;
      this.audience = audience;
      this.license = license;
      this.provider = provider;
      this.epicID = epicID;
      this.requiredCapabilities = requiredCapabilities;
      this.optionalCapabilities = optionalCapabilities;
      this.updateSites = updateSites;
      this.softwareUpdateSites = softwareUpdateSites;
      this.folderIDs = new TreeSet<String>();
      this.categories = new HashSet<ClientCatalogCategory>();
   }

   /**
    * Leaves every field null or zero, so the collection getters return null for such an instance.
    */
   protected ClientCatalogSoftware()
   {
   }

   public int getID()
   {
      return id;
   }

   public String getSoftwareID()
   {
      return this.softwareID;
   }

   public String getTitle()
   {
      return title;
   }

   public byte[] getImage()
   {
      return image;
   }

   public String getDescription()
   {
      return description;
   }

   /**
    * True when at least one parsed or given capability is in the optional set.
    */
   public boolean hasOptionalSoftware()
   {
      return !this.getOptionalCapabilities().isEmpty();
   }

   @Deprecated
   public Set<String> getUpdateSites()
   {
      return updateSites;
   }

   /**
    * Each string is parsed with URIUtil; one that fails is logged at WARNING and left out, so the
    * result can hold fewer entries than updateSites. The result is a new HashSet with no
    * particular order, and null comes back only when updateSites is null.
    */
   public Set<URI> getUpdateSiteURIs()
   {
      if (updateSites == null)
         return null;

      Set<URI> uris = new HashSet<URI>();
      for (String updateSite : updateSites)
      {
         try
         {
            uris.add(URIUtil.fromString(updateSite));
         }
         catch (URISyntaxException e)
         {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not read update site URI: " + updateSite, e);
         }
      }

      return uris;
   }

   /**
    * Same rules as getUpdateSiteURIs, applied to softwareUpdateSites.
    */
   public Set<URI> getSoftwareUpdateSiteURIs()
   {
      if (softwareUpdateSites == null)
         return null;

      Set<URI> uris = new HashSet<URI>();
      for (String updateSite : softwareUpdateSites)
      {
         try
         {
            uris.add(URIUtil.fromString(updateSite));
         }
         catch (URISyntaxException e)
         {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not read update site URI: " + updateSite, e);
         }
      }

      return uris;
   }

   public Set<ClientCatalogSoftwareRequiredCapability> getRequiredCapabilities()
   {
      return requiredCapabilities;
   }

   public Set<ClientCatalogSoftwareRequiredCapability> getOptionalCapabilities()
   {
      return this.optionalCapabilities;
   }

   public Set<String> getFolderIDs()
   {
      return this.folderIDs;
   }

   public ClientCatalogSoftwareRequiredCapability getOptionalCapability(String namespace,
      String name)
   {
      // Linear search that returns the first optional capability whose name and namespace both
      // match exactly; required capabilities are not searched.
      for (ClientCatalogSoftwareRequiredCapability capability : optionalCapabilities)
      {
         if (capability.getName().equals(name) && capability.getNamespace().equals(namespace))
         {
            return capability;
         }
      }
      return null;
   }

   public Map<String, String> getProperties()
   {
      return this.properties;
   }

   public String getProperty(String key)
   {
      // Returns null both for a missing key and when the software has no properties at all.
      Map<String, String> properties = getProperties();
      if (properties == null)
         return null;
      return properties.get(key);
   }

   public Set<ImpliedSoftware> getImpliedSoftware()
   {
      return this.impliedSoftware;
   }

   public boolean hasImpliedSoftware()
   {
      if (getImpliedSoftware() == null)
         return false;
      return !getImpliedSoftware().isEmpty();
   }

   public Set<ClientCatalogCategory> getCategories()
   {
      return this.categories;
   }

   /**
    * This adds only the software-to-category link; the category's own list is filled through
    * ClientCatalogCategory.addSoftware.
    */
   public void addCategory(ClientCatalogCategory category)
   {
      this.categories.add(category);
   }

   public boolean isPublic()
   {
      // True as soon as one attached category is public; with no categories the result is false.
      for (ClientCatalogCategory category : this.categories)
      {
         if (category.isPublic())
            return true;
      }

      return false;
   }

   public String getAudience()
   {
      return this.audience;
   }

   public String getLicense()
   {
      return this.license;
   }

   public String getProvider()
   {
      return this.provider;
   }

   public int getEpicID()
   {
      return this.epicID;
   }

   public String getUpdateGroup()
   {
      return this.updateGroup;
   }

   @Override
   public boolean equals(Object obj)
   {
      // Equality uses only the numeric ID, so entries parsed from different catalog loads with the
      // same ID are equal. hashCode multiplies the same ID by 7 to stay consistent with this.
      if (!(obj instanceof ClientCatalogSoftware))
         return false;
      ClientCatalogSoftware sw = (ClientCatalogSoftware) obj;
      if (sw.getID() == this.getID())
      {
         return true;
      }
      return false;
   }

   @Override
   public int hashCode()
   {
      return getID() * 7;
   }

   public void toXML(Element softwareEle)
   {
      // Writes the layout the element constructor reads. icon_id is not written, so a reloaded
      // element takes its image from the embedded icon or has none.
      softwareEle.setAttribute("id", String.valueOf(this.id));
      softwareEle.setAttribute("software_id", this.softwareID);
      softwareEle.setAttribute("title", this.title);
      softwareEle.setAttribute("description", this.description);
      if (this.updateGroup != null)
         softwareEle.setAttribute("updategroup",
            this.updateGroup);
      if (this.image != null)
      {
         Element iconEle = MaynstallElements.createElement(softwareEle,
            "icon");
         // REVISIT: this will enforce base64 encoding with
         // unix-style newlines; should do something better
         String encoded = Base64.getMimeEncoder().encodeToString(this.image).replace("\r", "");
         iconEle.setTextContent(encoded);
      }
      softwareEle.setAttribute("audience", this.audience);
      softwareEle.setAttribute("license", this.license);
      softwareEle.setAttribute("provider", this.provider);
      // A stored -1 is written as "-1", which parses back to -1.
      softwareEle.setAttribute("epicID",
         String.valueOf(this.epicID));

      // and the software dependency lookups
      for (ClientCatalogSoftwareRequiredCapability capability : this.requiredCapabilities)
      {
         Element depLookupEle = MaynstallElements.createElement(softwareEle,
            "required_cap");
         capability.toXML(depLookupEle);
      }

      // Optional capabilities share the required_cap tag; on read, the constructor splits them
      // again by each capability's isOptional.
      for (ClientCatalogSoftwareRequiredCapability capability : this.optionalCapabilities)
      {
         Element depLookupEle = MaynstallElements.createElement(softwareEle,
            "required_cap");
         capability.toXML(depLookupEle);
      }

      // create all updatesites
      for (String updatesite : this.updateSites)
      {
         Element siteEle = MaynstallElements.createElement(softwareEle,
            "updatesite");
         siteEle.setTextContent(updatesite);
      }

      if (this.softwareUpdateSites != null)
      {
         for (String updatesite : this.softwareUpdateSites)
         {
            Element siteEle = MaynstallElements.createElement(softwareEle,
               "softwareUpdatesite");
            siteEle.setTextContent(updatesite);
         }
      }

      // create all folders
      for (String folderID : this.folderIDs)
      {
         Element ele = MaynstallElements.createElement(softwareEle,
            "category_folder");
         ele.setAttribute("id", folderID);
      }

      // properties and impliedSoftware are written only when present, which matches their null
      // default on read.
      if (this.properties != null)
      {
         for (String key : this.properties.keySet())
         {
            Element prop = MaynstallElements.createElement(softwareEle,
               "property");
            prop.setAttribute("key", key);
            prop.setTextContent(this.properties.get(key));
         }
      }

      if (this.impliedSoftware != null)
      {
         for (ImpliedSoftware is : this.impliedSoftware)
         {
            Element impliedEle = MaynstallElements.createElement(softwareEle,
               "impliedsoftware");
            impliedEle.setAttribute("id", is.getId());
         }
      }

   }

}

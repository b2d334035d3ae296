/*
 * Groups catalog software under a title and image, keeps that software sorted, and links to the
 * root that decides whether the category is public.
 */
package com.privavik.pulse2.client.common.provisioning.catalog;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

public class ClientCatalogCategory
{
   private String id;
   private String title;
   private byte[] image;
   private SortedSet<ClientCatalogSoftware> allSoftware;
   private ClientCatalogRoot catalogRoot;

   public ClientCatalogCategory(String id, String title, byte[] image,
      ClientCatalogRoot catalogRoot)
   {
      this.id = id;
      this.title = title;
      this.image = image;
      this.catalogRoot = catalogRoot;
      this.allSoftware = new TreeSet<ClientCatalogSoftware>(new Comparator<ClientCatalogSoftware>()
      {
         // Orders by title ignoring case, then by numeric ID. For "Editor" with ID 5 against
         // "editor" with ID 9, the result is 5 - 9 = -4, so ID 5 comes first. Entries with the
         // same title and ID count as one, so adding one again changes nothing.
         public int compare(ClientCatalogSoftware o1, ClientCatalogSoftware o2)
         {
            int result = o1.getTitle().compareToIgnoreCase(o2.getTitle());
            if (result != 0)
               return result;

            // same title, disambiguate by id
            return o1.getID() - o2.getID();
         }
      });
   }

   public String getID()
   {
      return id;
   }

   public String getTitle()
   {
      return title;
   }

   public byte[] getImage()
   {
      return this.image;
   }

   public SortedSet<ClientCatalogSoftware> getSoftware()
   {
      return this.allSoftware;
   }

   public void addSoftware(ClientCatalogSoftware software)
   {
      this.allSoftware.add(software);
   }

   public ClientCatalogRoot getCatalogRoot()
   {
      return catalogRoot;
   }

   public boolean isPublic()
   {
      // A category with no root is treated as not public.
      if (this.catalogRoot == null)
      {
         return false;
      }
      return this.catalogRoot.isPublic();
   }

}

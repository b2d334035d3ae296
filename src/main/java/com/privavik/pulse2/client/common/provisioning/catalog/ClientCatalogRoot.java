/*
 * Top-level catalog node with a title, image and visibility filter, holding its categories in
 * title order.
 */
package com.privavik.pulse2.client.common.provisioning.catalog;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

public class ClientCatalogRoot
{
   private int id;
   private String title;
   private byte[] image;
   private String visibilityFilter;
   private SortedSet<ClientCatalogCategory> categories;

   public ClientCatalogRoot(int id, String title, byte[] image, String visibilityFilter)
   {
      this.id = id;
      this.title = title;
      this.image = image;
      this.visibilityFilter = visibilityFilter;
      this.categories = new TreeSet<ClientCatalogCategory>(new Comparator<ClientCatalogCategory>()
      {
         // Titles equal ignoring case are ordered by toString, which ClientCatalogCategory does
         // not override. Distinct categories with the same title are therefore ordered by their
         // default Object string.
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

   public void addCategory(ClientCatalogCategory category)
   {
      this.categories.add(category);
   }

   public String getTitle()
   {
      return title;
   }

   public byte[] getImage()
   {
      return image;
   }

   public String getVisibilityFilter()
   {
      return visibilityFilter;
   }

   public SortedSet<ClientCatalogCategory> getCategories()
   {
      return categories;
   }

   public int getID()
   {
      return id;
   }

   /**
    * Public only when no visibility filter is set, meaning null or the empty string; any other
    * value, even a space, makes the root non-public.
    */
   public boolean isPublic()
   {
      return visibilityFilter == null || visibilityFilter.length() == 0;
   }
}

/*
 * Mutable ObjectMetaData bean. Title, description and icon can be given at construction, while the
 * layout template root can only be set through its setter.
 */
package com.renretec.web.databinding.access;

import com.renretec.web.visualization.LayoutContainer;

/**
 * Plain holder of presentation data; every property starts as null.
 */
public class DefaultObjectMetaData implements ObjectMetaData
{
   /**
    * Root of the layout template used to present the object; no constructor sets it.
    */
   private LayoutContainer templateRoot;
   private String title;
   private String description;
   private String icon;

   /**
    * Leaves all four properties null, to be filled in through the setters.
    */
   public DefaultObjectMetaData()
   {
   }

   /**
    * The template root stays null here.
    */
   public DefaultObjectMetaData(String title, String description, String icon)
   {
      this.title = title;
      this.description = description;
      this.icon = icon;
   }

   public LayoutContainer getTemplateRoot()
   {
      return templateRoot;
   }

   public void setTemplateRoot(LayoutContainer templateRoot)
   {
      this.templateRoot = templateRoot;
   }

   public String getTitle()
   {
      return title;
   }

   public void setTitle(String title)
   {
      this.title = title;
   }

   public String getDescription()
   {
      return description;
   }

   public void setDescription(String description)
   {
      this.description = description;
   }

   public String getIcon()
   {
      return icon;
   }

   public void setIcon(String icon)
   {
      this.icon = icon;
   }
}

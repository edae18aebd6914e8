/*
 * Read-only view of an action's name, title, description, icon and whether it is enabled.
 */
package com.renretec.web.databinding.access;

public interface ActionMetaData
{
   String getName();
   String getTitle();
   String getDescription();
   String getIcon();
   boolean isEnabled();
}

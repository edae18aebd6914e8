/*
 * Read-only view of an object's template root layout container, title, description and icon.
 */
package com.renretec.web.databinding.access;

import com.renretec.web.visualization.LayoutContainer;

public interface ObjectMetaData
{
   LayoutContainer getTemplateRoot();
   String getTitle();
   String getDescription();
   String getIcon();
}

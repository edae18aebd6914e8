/*
 * Table column header that reads its name, hint and icon from a FieldFormat; the setters for those
 * three values accept an argument and keep nothing, so the getters always reflect the current
 * field format.
 */
package com.renretec.web.model;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.web.resource.ResourceManager;

public class ColumnHeader
{
   private FieldFormat fieldFormat;

   public ColumnHeader(FieldFormat fieldFormat)
   {
      this.fieldFormat = fieldFormat;
   }

   public FieldFormat getFieldFormat()
   {
      return fieldFormat;
   }

   public void setFieldFormat(FieldFormat fieldFormat)
   {
      this.fieldFormat = fieldFormat;
   }
   
   public String getHint()
   {
      // Built on every call from the current field format by WebDataTableEditor.createFieldHint.
      return WebDataTableEditor.createFieldHint(fieldFormat);
   }

   public void setHint(String hint)
   {
   }
   
   public String getIcon()
   {
      // Needs a non-null field format; with no icon on the field the fixed empty tab image path is
      // returned, otherwise the icon name goes through ResourceManager.getIconPath.
      String icon = fieldFormat.getIcon();
      
      if (icon != null)
      {
         return ResourceManager.getIconPath(icon);
      }
      else
         return "style/img/empty_tab_icon.png";
   }
   
   public void setIcon(String icon)
   {
      
   }

   public String getName()
   {
      return fieldFormat.getName();
   }
   
   public void setName(String name)
   {
      
   }

}

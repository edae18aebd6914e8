/*
 * Lists the editor kinds for a property, each tied to the value class it edits, and picks a
 * default kind for a given class.
 */
package com.renretec.web.model;

import java.awt.Color;
import java.util.Date;

public enum EditorType 
{
   TEXTFIELD(String.class),
   TEXTAREA(String.class),
   CHECKBOX(Boolean.class),
   DATE(Date.class),
   TABLE(Iterable.class),
   COLOR(Color.class),
   FILE(Object.class)
   ;
   
   private Class valueClass;
   
   private EditorType(Class valueClass)
   {
      this.valueClass = valueClass;
   }
   
   public int getOrdinal()
   {
      // Same value as ordinal(), exposed under a getter name.
      return ordinal();
   }

   public Class getValueClass()
   {
      return valueClass;
   }
   
   public static EditorType getDefaultEditorByValueClass(Class valueClass)
   {
      // Checks run in order and the first match wins; any non-primitive class passes the Object
      // check, so e.g. java.util.ArrayList gets FILE, not TABLE, since TABLE is chosen only for
      // WebDataTableEditor types. Primitive classes such as int.class match nothing and give null,
      // and a null argument throws NullPointerException.
      if (String.class.isAssignableFrom(valueClass)) return TEXTFIELD; 
      else if (Boolean.class.isAssignableFrom(valueClass)) return CHECKBOX; 
      else if (Date.class.isAssignableFrom(valueClass)) return DATE; 
      else if (WebDataTableEditor.class.isAssignableFrom(valueClass)) return TABLE; 
      else if (Color.class.isAssignableFrom(valueClass)) return COLOR; 
      else if (Object.class.isAssignableFrom(valueClass)) return FILE; 
      return null;
   }
   
}

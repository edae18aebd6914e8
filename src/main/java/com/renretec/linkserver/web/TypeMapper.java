/*
 * Picks the web editor kind for a field. Binary, table, date, file and color types get fixed
 * editors, and every other type gets a text area when the editor hint is "textarea", "etextarea"
 * or "text", else a text field.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.web.model.EditorType;

public class TypeMapper
{
  public static EditorType getEditorType(FieldFormat ff)
  {
    switch (ff.getType())
    {
      case 'B':
        // A checkbox has only two states, so a nullable boolean, which may also be null, is edited
        // as a text field.
        if(ff.isNullable())
          return EditorType.TEXTFIELD;
        else
          return EditorType.CHECKBOX;
        
      case 'T':
        return EditorType.TABLE;
      
      case 'D':
        return EditorType.DATE;
      
      case 'A':
        return EditorType.FILE;
      
      case 'C':
        return EditorType.COLOR;
    }
    
    if("textarea".equals(ff.getEditor())||
        "etextarea".equals(ff.getEditor()) ||
        "text".equals(ff.getEditor()))
      return EditorType.TEXTAREA;
     
    return EditorType.TEXTFIELD;
  }
}

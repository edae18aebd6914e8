/*
 * Masks cell values: GenericRenderer shows one asterisk per character of the value's string form.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.util.Arrays;

public class PasswordRenderer extends GenericRenderer
{
  public PasswordRenderer(final DataTableEditor editor)
  {
    super(editor);
  }
  
  @Override
  protected Object convertValue(Object value)
  {
    // Null gives length 0 and empty text; "secret" becomes six asterisks.
    int len = value != null ? value.toString().length() : 0;
    
    char[] buf = new char[len];
    Arrays.fill(buf, '*');
    return String.valueOf(buf);
  }
}

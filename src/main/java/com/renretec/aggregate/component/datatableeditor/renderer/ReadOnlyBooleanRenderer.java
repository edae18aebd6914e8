/*
 * Shows a Boolean cell as the localized yes or no string instead of a check box.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

public class ReadOnlyBooleanRenderer extends GenericRenderer
{
  public ReadOnlyBooleanRenderer(final DataTableEditor editor)
  {
    super(editor);
  }
  
  @Override
  public void setValue(Object value)
  {
    // The value must be a non-null Boolean; null throws NullPointerException at booleanValue.
    Boolean b = (Boolean) value;
    setText(b.booleanValue() ? Cres.get().getString("yes") : Cres.get().getString("no"));
  }
}

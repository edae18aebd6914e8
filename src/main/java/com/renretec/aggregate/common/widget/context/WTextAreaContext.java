/*
 * Declares a text area context's line wrapping variables and registers the inherited caret update
 * event, after the text component variables from the superclass.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WTextArea;

/**
 * Context of a text area: its text, line wrapping and caret events.
 */
public class WTextAreaContext extends WTextComponentContext<WComponentContext, WTextArea>
{
  public static final TableFormat VFT_LINE_WRAP = new TableFormat(1, 1, "<lineWrap><B><A=1>");
  public static final TableFormat VFT_WRAP_STYLE_WORD = new TableFormat(1, 1, "<wrapStyleWord><B><A=0>");
  
  public WTextAreaContext(WTextArea component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    addComponentPropertyDefinition("lineWrap", Res.get().getString("wLineWrap"), VFT_LINE_WRAP);
    addComponentPropertyDefinition("wrapStyleWord", Res.get().getString("wWrapStyleWord"), VFT_WRAP_STYLE_WORD);
    // ED_CARET_UPDATE comes from the superclass, and this context adds it during variable
    // creation.
    addEventDefinition(ED_CARET_UPDATE);
  }
}

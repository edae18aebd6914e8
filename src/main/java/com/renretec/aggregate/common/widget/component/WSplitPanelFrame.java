/*
 * Dependent container that serves as one side of a split panel; it is built under the "frame" key
 * the split panel reports, with no icon name passed.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.context.WDependentContainerContext;

public class WSplitPanelFrame extends WDependentContainer
{
  
  public WSplitPanelFrame(String name)
  {
    super(name, "frame", WDependentContainerContext.class, Cres.get().getString("wFrame"), null, "ls_widgets_split_panel");    
  }
  
}

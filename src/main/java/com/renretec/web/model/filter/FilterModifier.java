/*
 * Cycles the filter mode of the renderable it is built with through TEXT, EXPRESSION and REGEXP,
 * one step per action, and reports an icon and title for whichever mode is current. Because the
 * icon and title are read from the parent on each call, they change right after each click with no
 * extra refresh. The description is the same as the title.
 */
package com.renretec.web.model.filter;

import com.icesoft.faces.context.effects.Effect;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.web.model.AbstractRenderableAndFilterable;
import com.renretec.web.model.Action;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.resource.ResourceManager;

import java.text.MessageFormat;

import javax.faces.event.ActionEvent;

public class FilterModifier implements Action
{
  private final AbstractRenderableAndFilterable parent;
  
  public FilterModifier(AbstractRenderableAndFilterable renderable)
  {
    this.parent = renderable;
  }
  
  @Override
  public boolean isImmediate()
  {
    return false;
  }
  
  @Override
  public void actionPerformed(WebActionEvent e)
  {
    // The order is TEXT to EXPRESSION to REGEXP and back to TEXT; any other mode, including null,
    // also resets to TEXT.
    if (parent.getFilterMode() == DataTableUtils.FilterMode.TEXT)
    {
      parent.setFilterMode(DataTableUtils.FilterMode.EXPRESSION);
    }
    else if (parent.getFilterMode() == DataTableUtils.FilterMode.EXPRESSION)
    {
      parent.setFilterMode(DataTableUtils.FilterMode.REGEXP);
    }
    else
    {
      parent.setFilterMode(DataTableUtils.FilterMode.TEXT);
    }
  }
  
  @Override
  public String getDescription()
  {
    return getTitle();
  }
  
  @Override
  public String getIcon()
  {
    // Any mode other than EXPRESSION or REGEXP gets the text icon, matching the fallback in
    // actionPerformed.
    if (parent.getFilterMode() == DataTableUtils.FilterMode.EXPRESSION)
    {
      return ResourceManager.getIconPath("dte_filter_expression");
    }
    else if (parent.getFilterMode() == DataTableUtils.FilterMode.REGEXP)
    {
      return ResourceManager.getIconPath("dte_filter_regexp");
    }
    else
    {
      return ResourceManager.getIconPath("dte_filter_text");
    }
  }
  
  @Override
  public String getTitle()
  {
    if (parent.getFilterMode() == DataTableUtils.FilterMode.EXPRESSION)
    {
      // The product string is passed as the first argument, so it fills the {0} placeholder of the
      // expression message pattern.
      return MessageFormat.format(Cres.get().getString("dteFilterExpression"), Cres.get().getString("product"));
    }
    else if (parent.getFilterMode() == DataTableUtils.FilterMode.REGEXP)
    {
      return Cres.get().getString("dteFilterRegexp");
    }
    else
    {
      return Cres.get().getString("dteFilterText");
    }
  }
  
  @Override
  public boolean isEnabled()
  {
    return true;
  }
  
  /**
   * Left empty because the mode change happens in actionPerformed.
   */
  @Override
  public void processJSFEvent(ActionEvent e)
  {
  }

  @Override
  public Effect getFinalEffect()
  {
    // Returning null means no effect is applied after the action.
    return null;
  }
}

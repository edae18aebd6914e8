/*
 * Keeps the filter text and mode of a filterable view. It calls filterChanged only when one of
 * them actually changes, so setting the same value again triggers no refilter.
 */
package com.renretec.web.model;

import com.renretec.aggregate.common.datatable.DataTableUtils.FilterMode;
import com.renretec.web.SessionContext;

/**
 * A renderable whose content can be filtered by a text; the filter mode tells how the text is
 * matched (plain text, expression or regular expression). Subclasses refilter in
 * filterChanged.
 */
public abstract class AbstractRenderableAndFilterable extends AbstractRenderable
{
  /**
   * Starts as plain-text matching with an empty filter.
   */
  private FilterMode filterMode = FilterMode.TEXT;
  private String filterString = "";
  
  public AbstractRenderableAndFilterable(SessionContext sessionContext)
  {
    super(sessionContext);
  }
  
  public FilterMode getFilterMode()
  {
    return filterMode;
  }
  
  public void setFilterMode(FilterMode filterMode)
  {
    FilterMode old = this.filterMode;
    this.filterMode = filterMode;
    // Compared by identity, which is enough for enum constants; a null mode is stored and counts
    // as a change from any other mode.
    if (old != filterMode)
      filterChanged();
  }
  
  public String getFilterString()
  {
    return filterString;
  }
  
  /**
   * A null text is kept as an empty one, which lets everything through.
   */
  public void setFilterString(String filterString)
  {
    String value = filterString == null ? "" : filterString;
    // Example: "" then null gives no call, "a" then "a" gives no call, and "a" then "b" gives one
    // call after the new text is stored.
    boolean changed = !value.equals(this.filterString);
    this.filterString = value;
    if (changed)
      filterChanged();
  }
  
  /**
   * Called after the filter text or mode changed.
   */
  protected abstract void filterChanged();
}

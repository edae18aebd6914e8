/*
 * Context for composite charts that lets shared plot settings be edited only on the container.
 * Subclasses add the shared definitions in addSharedProperties. Their names, together with the
 * base layout properties, are stripped from every accepted child context. Reads and writes the
 * container cannot serve fall back to the wrapped renderer chart. A change reaches the renderer if
 * the container or any child context asks for it.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.WidgetConstants;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;

import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public abstract class WCompositeChartContext<T extends WCompositeChart> extends WContainerContext<T>
{
  public static final TableFormat VFT_INDEX = new TableFormat(1, 1, "<index><I><F=C><A=1><V=<L=1 2147483647>>");
  public static final VariableDefinition INDEX_VD = new VariableDefinition("index", VFT_INDEX, true, true, Cres.get().getString("wZOrder"), "default");
  /**
   * These five names are removed from each child on top of the shared ones, so size, visibility,
   * background and border are set only on the container.
   */
  public static final List<String> BASE_PROPERTIES = Arrays.asList("width", "height", "visible", "background", "border");

  /**
   * Stays null until createVariableDefinitions runs, and editAcceptedChildVariables iterates it.
   * Definitions must therefore be created before any child is edited.
   */
  protected Collection<String> variablesToRemoveFromChildren;

  public WCompositeChartContext(T component, WidgetTemplate widget)
  {
    super(component, widget);
  }

  protected abstract void addSharedProperties();

  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    // Snapshots taken before and after addSharedProperties are compared, so exactly the
    // definitions it added are found. For example, if "gap" and "orientation" are new, those two
    // names plus the five base names are later removed from children.
    List<VariableDefinition> beforeVDs = getVariableDefinitions(null, true);
    addSharedProperties();
    List<VariableDefinition> afterVDs = getVariableDefinitions(null, true);
    Collection addedVDs = CollectionUtils.subtract(afterVDs, beforeVDs);
    variablesToRemoveFromChildren = CollectionUtils.collect(addedVDs, new WBaseChartContext.VDToNameTransformer());
    variablesToRemoveFromChildren.addAll(BASE_PROPERTIES);
  }

  @Override
  public void editAcceptedChildVariables(WComponentContext child)
  {
    super.editAcceptedChildVariables(child);
    // Grid constraint variables are dropped from each child first, then every shared or base name.
    for (VariableDefinition vd : (List<VariableDefinition>) (List) child.getVariableDefinitions())
    {
      if (WidgetConstants.CONSTRAINTS_PROPERTIES_LIST.contains(vd.getName()))
      {
        child.removeVariableDefinition(vd.getName());
      }
    }
    for (String name : variablesToRemoveFromChildren)
    {
      child.removeVariableDefinition(name);
    }
  }

  @Override
  protected DataTable getComponentVariable(VariableDefinition vd)
  {
    try
    {
      return super.getComponentVariable(vd);
    }
    catch (IllegalStateException e)
    {
      // When the container component cannot supply the variable, it throws IllegalStateException.
      // The value is then read as a bean property of the wrapped renderer chart.
      return getComponentVariableAsProperty(vd, ((WCompositeChart) getComponent()).getCompositeChartComponent());
    }
  }

  @Override
  protected boolean setComponentVariable(VariableDefinition vd, DataTable value) throws ContextException
  {
    try
    {
      return super.setComponentVariable(vd, value);
    }
    catch (ContextException e)
    {
      // A ContextException from the container path redirects the write to the wrapped chart's bean
      // property. Once that write completes, the method always reports success.
      setComponentVariableAsProperty(vd, value, ((WCompositeChart) getComponent()).getCompositeChartComponent());
      return true;
    }
  }

  @Override
  public boolean shouldInformRendererAboutChange(PropertyChangeEvent event, List<WComponentContext> childContexts)
  {
    // The container's own check wins first. Otherwise each child is asked with a null child list,
    // so the check goes only one level down. With a null list, only the container's own answer
    // counts.
    if (super.shouldInformRendererAboutChange(event, childContexts))
    {
      return true;
    }
    else if (childContexts != null)
    {
      for (WComponentContext childContext : childContexts)
      {
        if (childContext.shouldInformRendererAboutChange(event, null))
        {
          return true;
        }
      }
    }
    return false;
  }
}

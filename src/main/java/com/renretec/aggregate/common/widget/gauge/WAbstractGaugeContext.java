/*
 * Tracks which variables of a gauge context belong to the gauge rather than to the generic
 * component. Subclasses build their variables in createVariableDefinitions(), take a snapshot of
 * the definitions before and after adding the gauge properties, and pass both lists to
 * setupVariableString(). That method adds new names to one lazily created, ordered set and drops
 * names that vanished from it. The set is then read through getGaugeVariables(), isGaugeVariable()
 * and gaugeVariablesString().
 */
package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Base context of the steel gauges. It keeps the names of the variables that are properties of the
 * gauge itself (as opposed to the common component properties): the renderer copies those to the
 * gauge, and redraws it when one of them changes.
 */
public abstract class WAbstractGaugeContext extends WAbstractContext<WComponentContext, WRadialGauge>
{
  /**
   * Group identifiers built once at class load, each from the "default" parent and a localized
   * title; the radial context files its variables under the first three.
   */
  public static final String GROUP_APPEARANCE = ContextUtils.createGroup("default", Res.get().getString("gaAppearance"));
  public static final String GROUP_SCALE = ContextUtils.createGroup("default", Res.get().getString("gaScale"));
  public static final String GROUP_LCD = ContextUtils.createGroup("default", Res.get().getString("gaLcd"));
  public static final String GROUP_PEAK = ContextUtils.createGroup("default", Res.get().getString("gaPeak"));
  
  /**
   * Made on first use, as the variables are created from the constructor of the base class, before
   * the fields of this class are initialized.
   */
  private Set<String> gaugeVariables;
  
  public WAbstractGaugeContext(WRadialGauge component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  /**
   * Adds a variable of one field for the component property named as the field.
   */
  protected VariableDefinition addComponentPropertyDefinition(String description, FieldFormat field, String group)
  {
    // A description already on the field wins and the argument only fills a missing one; the field
    // name serves as both the variable name and the property name.
    if (field.getDescription() == null)
    {
      field.setDescription(description);
    }
    return addComponentPropertyDefinition(field.getName(), description, field.wrapSimple(), null, group);
  }
  
  /**
   * Adds a variable for the component property of the given name, in the given group.
   */
  protected VariableDefinition addComponentPropertyDefinition(String name, String description, TableFormat format, Class valueClass, String group)
  {
    // The inherited overload is called with false where this one takes a group, and the group is
    // applied afterwards on the returned definition.
    VariableDefinition vd = addComponentPropertyDefinition(name, description, format, valueClass, false);
    vd.setGroup(group);
    return vd;
  }
  
  /**
   * Records what a step of createVariableDefinitions() did to the gauge variables: those of
   * afterVDs that are not in beforeVDs become gauge variables, those of beforeVDs that are no
   * longer in afterVDs stop being ones.
   */
  protected void setupVariableString(List<VariableDefinition> beforeVDs, List<VariableDefinition> afterVDs)
  {
    Set<String> before = names(beforeVDs);
    Set<String> after = names(afterVDs);
    
    // Example: before {a, b} and after {a, value, minValue} drops b and adds value and minValue;
    // names in both lists are left as they are, and removing an absent name does nothing.
    for (String name : before)
    {
      if (!after.contains(name))
      {
        gaugeVariables().remove(name);
      }
    }
    
    for (String name : after)
    {
      if (!before.contains(name))
      {
        gaugeVariables().add(name);
      }
    }
  }
  
  /**
   * Keep the field without an initializer: an initializer would run after the base constructor and
   * replace the set filled during variable creation with an empty one.
   */
  private Set<String> gaugeVariables()
  {
    if (gaugeVariables == null)
    {
      gaugeVariables = new LinkedHashSet<String>();
    }
    return gaugeVariables;
  }
  
  private static Set<String> names(List<VariableDefinition> vds)
  {
    Set<String> res = new LinkedHashSet<String>();
    for (VariableDefinition vd : vds)
    {
      res.add(vd.getName());
    }
    return res;
  }
  
  /**
   * Names of the variables that are properties of the gauge.
   */
  public Set<String> getGaugeVariables()
  {
    // A read-only view of the live set, so it reflects later diffs, but callers cannot add or
    // remove names through it.
    return Collections.unmodifiableSet(gaugeVariables());
  }
  
  public boolean isGaugeVariable(String name)
  {
    return gaugeVariables().contains(name);
  }
  
  public String gaugeVariablesString()
  {
    return StringUtils.print(new ArrayList<String>(gaugeVariables()));
  }
}

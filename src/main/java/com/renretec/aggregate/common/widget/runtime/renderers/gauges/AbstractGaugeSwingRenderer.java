/*
 * Copies component properties onto a steelseries gauge by reflection, matching each property name
 * to a public setter of the gauge. Subclasses call onlyAfterCreateSynchronizeProperty from
 * createRender; it sets the orientation, every gauge variable and finally the value. Afterwards
 * componentPropertyChanged copies one property at a time and repaints. synchronizeProperty reads
 * the bean property, finds a setter through findSetter, turns a Collection into the array the
 * setter takes and invokes it; every failure ends as false, and exceptions are logged instead of
 * thrown.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.gauges;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.widget.gauge.WAbstractGaugeContext;
import com.renretec.aggregate.common.widget.gauge.WRadialGauge;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.DefaultSwingComponentRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

import eu.hansolo.steelseries.gauges.AbstractGauge;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.ClassUtils;

/**
 * Renders a steel gauge. The gauge properties of the component have the names of the properties
 * of the gauge, so they are copied over by name: all of them when the gauge is created, then each
 * one when it changes.
 */
public abstract class AbstractGaugeSwingRenderer extends DefaultSwingComponentRenderer<WRadialGauge, WAbstractGaugeContext, AbstractGauge, SwingRendererSupport>
{
  public AbstractGaugeSwingRenderer(WAbstractGaugeContext component, AbstractSwingWidgetEngine engine)
  {
    super(component, engine);
  }
  
  /**
   * Copies all gauge properties of the component to a gauge just created.
   */
  protected void onlyAfterCreateSynchronizeProperty(AbstractGauge gauge)
  {
    synchronizeProperty(gauge, WRadialGauge.V_ORIENTATION);
    for (String property : getComponentContext().getGaugeVariables())
    {
      synchronizeProperty(gauge, property);
    }
    // A gauge shows its value on the display too: set last, so the display's own value (0 unless
    // set) does not cover it
    synchronizeProperty(gauge, WRadialGauge.V_VALUE);
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    AbstractGauge gauge = getCurrentRender();
    // Only gauge variables and orientation are copied to the gauge; any other property, or a
    // change that comes before the gauge exists, goes to the superclass.
    if (gauge != null && property != null && (getComponentContext().isGaugeVariable(property) || WRadialGauge.V_ORIENTATION.equals(property)))
    {
      synchronizeProperty(gauge, property);
      gauge.repaint();
      return;
    }
    super.componentPropertyChanged(property);
  }
  
  /**
   * Sets a property of the gauge to the value of the component property of the same name. Returns
   * false if the gauge has no such property (e.g. LCD settings of a gauge without LCD) or the
   * component has no value for it.
   */
  protected boolean synchronizeProperty(AbstractGauge gauge, String property)
  {
    try
    {
      if (!PropertyUtils.isReadable(getComponent(), property))
      {
        return false;
      }
      
      Object value = PropertyUtils.getProperty(getComponent(), property);
      // A null value is not written, so the gauge keeps whatever it held before.
      if (value == null)
      {
        return false;
      }
      
      Method setter = findSetter(gauge.getClass(), property, value);
      if (setter == null)
      {
        return false;
      }
      
      Class type = setter.getParameterTypes()[0];
      // Example: a List of three items for a setter that takes an array becomes an array of the
      // setter's component type with three elements, since invoke cannot convert the collection.
      if (type.isArray() && value instanceof Collection)
      {
        Collection items = (Collection) value;
        value = items.toArray((Object[]) Array.newInstance(type.getComponentType(), items.size()));
      }
      
      setter.invoke(gauge, value);
      return true;
    }
    catch (Exception ex)
    {
      Log.WIDGETS.warn("Error setting property '" + property + "' of gauge '" + getComponentName() + "'", ex);
      return false;
    }
  }
  
  private static Method findSetter(Class gaugeClass, String property, Object value)
  {
    // The setter name comes from the property name: a property called maxValue gives setMaxValue.
    String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
    for (Method method : gaugeClass.getMethods())
    {
      if (!method.getName().equals(name) || method.getParameterTypes().length != 1)
      {
        continue;
      }
      Class type = method.getParameterTypes()[0];
      // Autoboxing counts, so a Double value matches a setter that takes double; if several
      // overloads fit, the first one that getMethods lists is used.
      if (ClassUtils.isAssignable(value.getClass(), type, true) || (type.isArray() && value instanceof Collection))
      {
        return method;
      }
    }
    return null;
  }
}

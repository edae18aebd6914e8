/*
 * Holds a sub-widget component: a reference string that locates another widget, and the
 * WidgetTemplate loaded for it at run time. Only the reference persists. The loaded widget is
 * transient and is also excluded from property encoding, so it must be set again after decoding.
 * clone() gives the copy its own clone of the loaded widget.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.context.WSubWidgetContext;

/**
 * Shows another widget, referenced by the path of its context, inside this one.
 */
public class WSubWidget extends WAbstractComponent
{
  public static final String V_REFERENCE = "reference";
  
  private String reference;
  /**
   * Transient, so Java serialization drops it, and shouldSkipPropertyEncoding keeps it out of the
   * encoded properties too.
   */
  private transient WidgetTemplate widget;
  
  public WSubWidget(String name)
  {
    super(name, "subwidget", WSubWidgetContext.class, Cres.get().getString("wSubWidget"), "gb_component_subwidget", "ls_widgets_subwidget");
  }
  
  public String getReference()
  {
    return reference;
  }
  
  public void setReference(String reference)
  {
    String old = this.reference;
    this.reference = reference;
    firePropertyChange(V_REFERENCE, old, reference);
  }
  
  /**
   * The widget shown, loaded from the referenced widget context.
   */
  public WidgetTemplate getWidget()
  {
    return widget;
  }
  
  public void setWidget(WidgetTemplate widget)
  {
    WidgetTemplate old = this.widget;
    this.widget = widget;
    firePropertyChange("widget", old, widget);
  }
  
  public boolean hasCustomProperty(String name)
  {
    // True whenever getCustomProperty returns a non-null value for the name.
    return getCustomProperty(name) != null;
  }
  
  @Override
  public boolean shouldSkipPropertyEncoding(String name)
  {
    // Skips "widget" and defers every other name to the superclass rule.
    return "widget".equals(name) || super.shouldSkipPropertyEncoding(name);
  }
  
  @Override
  public WSubWidget clone()
  {
    WSubWidget clone = (WSubWidget) super.clone();
    // The copy gets its own clone of the loaded widget, or null when none is loaded.
    clone.widget = widget != null ? widget.clone() : null;
    return clone;
  }
}

/*
 * Static helpers that search a widget template's component tree: button groups, toggle buttons by
 * group, components by name, a component's parent container and whether it is effectively visible.
 * Parent lookup recurses down from the template's root panel, and the visibility check calls it
 * once per ancestor. Two further checks tell whether a layout weight or border value equals its
 * default.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WToggleButton;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.widget.chart.converters.FCBorder;

import java.util.LinkedList;
import java.util.List;

public class WidgetComponentUtils {
  
  /**
   * Returns the first group whose name equals bgID, or null when none matches.
   */
  public static WButtonGroup getButtonGroupByID(WidgetTemplate widget, String bgID) {
    WButtonGroup bg = null;
    for (WButtonGroup bgg : widget.getButtonGroups()) {
      if (bgg.getName().equals(bgID)) {
        bg = bgg;
        break;
      }
    }
    return bg;
  }
  
  /**
   * isAssignableFrom also accepts subclasses of WToggleButton; buttons with a null group ID are
   * skipped, so a null groupID yields an empty list.
   */
  public static List<WToggleButton> getToggleButtonsForGroup(WidgetTemplate widget, String groupID) {
    List<WToggleButton> tbs = new LinkedList<WToggleButton>();
    for (WComponent comp : widget.getFullComponentList()) {
      if (WToggleButton.class.isAssignableFrom(comp.getClass())) {
        WToggleButton tb = (WToggleButton) comp;
        if (tb.getButtonGroupID() != null && tb.getButtonGroupID().equals(groupID)) {
          tbs.add(tb);
        }
      }
    }
    return tbs;
  }
  
  /**
   * True only when var and field name the same weight and the value is within 0.0001 of 1.0, e.g.
   * 0.99995 differs by 0.00005 and counts as default, 0.999 does not; for those names val must be
   * a Float, otherwise it is never read.
   */
  public static boolean isVariableFieldDefaultValue(String var, String field, Object val) {
    if (var.equals("weightx") && field.equals("weightx") && Math.abs(((Float) val).floatValue() - 1.0F) < 0.0001F)
      return true;
    if (var.equals("weighty") && field.equals("weighty") && Math.abs(((Float) val).floatValue() - 1.0F) < 0.0001F)
      return true;
    return false;
  }
  
  public static boolean isVariableDefaultValue(String prop, DataTable val) {
    // A new default border table is built on every call and compared by equals.
    if (prop.equals("border") && val != null && val.equals(FCBorder.createDefaultTable()))
      return true;
    return false;
  }
  
  public static WComponent getComponentByName(WidgetTemplate widget, String name) {
    for (WComponent comp : widget.getFullComponentList()) {
      if (comp.getName().equals(name)) {
        return comp;
      }
    }
    return null;
  }
  
  /**
   * Any layout code other than grid or absolute yields null. Absolute constraints do not depend on the
   * component type.
   */
  public static WConstraints getComponentDefaultConstraints(String key, int layout) {
    WComponent comp = WidgetComponentFactory.get(key);
    if (layout == WContainer.LAYOUT_ABSOLUTE) {
      return new WAbsoluteConstraints();
    } else if (layout == WContainer.LAYOUT_GRID) {
      return comp.getDefaultGridConstrains();
    }
    
    return null;
  }
  
  public static WContainer getComponentParent(WComponent child, WidgetTemplate widget) {
    return searchParentContainer(child, widget.getRootPanel());
  }
  
  /**
   * Every direct child of a container is compared by identity before any nested container is
   * searched, so a match at a shallow level is found before deeper branches are entered; null
   * means the component is not below this container, including when it is the container itself.
   */
  public static WContainer searchParentContainer(WComponent component, WContainer container) {
    List<WContainer> containers = new LinkedList<WContainer>();
    for (WComponent child : container.getChildren()) {
      if (child == component) {
        return container;
      }
      
      if (child.isContainer()) {
        containers.add((WContainer) child);
      }
    }
    
    for (WContainer chilContainer : containers) {
      WContainer found = searchParentContainer(component, chilContainer);
      if (found != null) {
        return found;
      }
    }
    
    return null;
  }
  
  /**
   * Only direct children are checked, unlike getComponentByName which scans the template's full
   * component list.
   */
  public static WComponent getChildComponent(WContainer container, String childName) {
    for (WComponent child : container.getChildren()) {
      if (child.getName().equals(childName)) {
        return child;
      }
    }
    
    return null;
  }
  
  /**
   * Only WAbstractComponent instances have their own flag checked; every ancestor up to the root
   * must also be visible. Each step rescans the tree from the root, so the cost grows with depth
   * times tree size.
   */
  public static boolean isComponentVisible(WComponent component, WidgetTemplate widgetTemplate) {
    if (component instanceof WAbstractComponent) {
      WAbstractComponent wac = (WAbstractComponent) component;
      if (!wac.isVisible())
        return false;
    }
    
    WContainer parent = getComponentParent(component, widgetTemplate);
    while (parent != null) {
      if (!parent.isVisible())
        return false;
      
      parent = getComponentParent(parent, widgetTemplate);
    }
    
    return true;
  }
}

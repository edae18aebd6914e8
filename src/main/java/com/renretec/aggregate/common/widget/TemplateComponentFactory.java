/*
 * Turns the widget components known to WidgetComponentFactory into TemplateComponent entries, each
 * with a description, an icon and a key. getTemplateComponentsByGroup walks every component, keeps
 * only the basic ones and puts each entry into a list under its component group.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.widget.component.WComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TemplateComponentFactory extends WidgetConstants {

  public static TemplateComponent getTemplateComponent(String key) {
    WComponent c = WidgetComponentFactory.get(key);
    // "buttonGroups" gets its description from Pres and a null icon, not the component's own
    // description and icon.
    if (key.equals("buttonGroups")) {
      return new TemplateComponent(Pres.get().getString("gbButtonGroups"), null, key);
    }
    return new TemplateComponent(c.getDescription(), ResourceManager.getImageIcon(c.getIconId()), key);
  }

  /**
   * A group appears in the map only if it has at least one basic component. Lists keep the order
   * of WidgetComponentFactory.getAll().
   */
  public static Map<WidgetComponentFactory.ComponentGroup, Collection<TemplateComponent>> getTemplateComponentsByGroup() {
    HashMap<WidgetComponentFactory.ComponentGroup, Collection<TemplateComponent>> result = new HashMap<WidgetComponentFactory.ComponentGroup, Collection<TemplateComponent>>();
    for (WComponent wComponent : WidgetComponentFactory.getAll()) {
      if (wComponent.isBasic()) {
        WidgetComponentFactory.ComponentGroup group = wComponent.getComponentGroup();
        // The group's list is created the first time a component from that group is found.
        if (!result.containsKey(group)) {
          result.put(group, new ArrayList<TemplateComponent>());
        }
        result.get(group).add(getTemplateComponent(wComponent.getKey()));
      }
    }
    return result;
  }

}

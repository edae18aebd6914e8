/*
 * Builds palette entries from the widget component registry: either one entry for a given key, or
 * every basic component grouped by its component group.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.common.resource.ResourceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TemplateComponentFactory extends WidgetConstants
{
  /**
   * The registry lookup runs before the buttonGroups check, so it happens for that key too.
   * buttonGroups gets a localized name and no icon; every other key takes its description and icon
   * from the registry component.
   */
  public static TemplateComponent getTemplateComponent(String key)
  {
    WComponent c = WidgetComponentFactory.get(key);
    if (key.equals("buttonGroups"))
      return new TemplateComponent(Pres.get().getString("gbButtonGroups"), null, key);
    
    return new TemplateComponent(c.getDescription(), ResourceManager.getImageIcon(c.getIconId()), key);
  }
  
  public static Map<WidgetComponentFactory.ComponentGroup, Collection<TemplateComponent>> getTemplateComponentsByGroup()
  {
    // A group's list is created on first use, so groups without basic components get no entry.
    // Within a group, entries follow the order getAll returns; the HashMap gives no order across
    // groups.
    Map<WidgetComponentFactory.ComponentGroup, Collection<TemplateComponent>> result = new HashMap();
    for (WComponent wComponent : WidgetComponentFactory.getAll())
    {
      if (wComponent.isBasic())
      {
        WidgetComponentFactory.ComponentGroup group = wComponent.getComponentGroup();
        if (!result.containsKey(group))
          result.put(group, new ArrayList());
        // Each entry is rebuilt from its key through getTemplateComponent, which looks the
        // component up in the registry again.
        result.get(group).add(getTemplateComponent(wComponent.getKey()));
      }
    }
    return result;
  }
}

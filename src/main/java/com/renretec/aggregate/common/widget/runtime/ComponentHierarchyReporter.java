/*
 * Logs a component and, recursively, every descendant of any Container at INFO on the widgets log,
 * with each child one level deeper than its parent.
 */
package com.renretec.aggregate.common.widget.runtime;

import com.renretec.aggregate.common.Log;

import java.awt.Component;
import java.awt.Container;

public class ComponentHierarchyReporter {

  public static void reportHierarchy(Component component, final int level) {
    Log.WIDGETS.info("Level: " + level + " component: " + component);

    if (component instanceof Container) {
      for (Component child : ((Container) component).getComponents()) {
        reportHierarchy(child, level + 1);
      }
    }
  }

}

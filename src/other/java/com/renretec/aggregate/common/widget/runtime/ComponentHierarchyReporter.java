/*
 * Logs an AWT component tree depth-first to the ag.widgets logger, one info line per component,
 * with each child one level deeper than its parent.
 */
package com.renretec.aggregate.common.widget.runtime;

import java.awt.Component;
import java.awt.Container;

import org.apache.log4j.Logger;

public class ComponentHierarchyReporter {

  public static void reportHierarchy(Component component, int level) {
    Logger.getLogger("ag.widgets").info("Level: " + level + " component: " + component);
    // Only containers can have children, so any other component ends the recursion.
    if (component instanceof Container) {
      for (Component child : ((Container) component).getComponents()) {
        reportHierarchy(child, level+1);
      }
    }
  }
}

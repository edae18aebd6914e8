/*
 * Holds the root context path for a system-tree widget component. It starts empty at 200 by 300,
 * and setRoot fires a "root" property change.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.context.WSystemTreeContext;

/**
 * The tree of the server's contexts, from the context of the given path (the server root when empty).
 */
public class WSystemTree extends WAbstractComponent
{
  public static final String V_ROOT = "root";
  
  /**
   * Starts as an empty string, not null.
   */
  private String root = "";
  
  public WSystemTree(String name)
  {
    super(name, "systemTree", WSystemTreeContext.class, Cres.get().getString("wSystemTree"), "gb_component_systemtree", "ls_widgets_system_tree");
    setWidth(200);
    setHeight(300);
  }
  
  public String getRoot()
  {
    return root;
  }
  
  public void setRoot(String root)
  {
    String old = this.root;
    this.root = root;
    firePropertyChange(V_ROOT, old, root);
  }
  
  @Override
  public WSystemTree clone()
  {
    return (WSystemTree) super.clone();
  }
}

/*
 * A dockable frame that wraps the GUI builder's resource tree in a scroll pane, fitting it with a
 * ResourcesTreeTransferHandler for drag and drop, and exposes the tree to the rest of the builder.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.common.util.WindowLocation;

import javax.swing.JScrollPane;

public class TemplateResourcesTreeFrame extends InternalFrame
{
 
  private ResourcesTree resTree;

  public TemplateResourcesTreeFrame(GUIBuilder guiBuilder, WindowLocation location)
  {
    super("resources", Pres.get().getString("gbResources"), location, null, false, false, "cl_gui_builder_resources_window");
    resTree = new ResourcesTree(guiBuilder);
    // The transfer handler is set before the tree is placed in the scroll pane, so drag and drop
    // works as soon as the frame is shown.
    resTree.setTransferHandler(new ResourcesTreeTransferHandler(guiBuilder));
    initView();
  }
  
  private void initView()
  {    
    JScrollPane scroll = new JScrollPane(resTree);
    add(scroll);
  }

  /**
   * Used by the popup menu helper for the tree's selection, tree model and cell editor.
   */
  public ResourcesTree getResTree()
  {
    return resTree;
  }  
}

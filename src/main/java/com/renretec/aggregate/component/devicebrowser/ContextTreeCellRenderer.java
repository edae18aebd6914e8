/*
 * Renders device browser tree nodes, making function nodes bold and event nodes bold italic
 * through HTML labels. Other element types keep the default text from DefaultTreeCellRenderer,
 * which is the element's name via toString.
 */
package com.renretec.aggregate.component.devicebrowser;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class ContextTreeCellRenderer extends DefaultTreeCellRenderer
{
  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
  {
    super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    
    // Every node must be a DefaultMutableTreeNode holding a ContextTreeElement, or the casts throw
    // ClassCastException.
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
    
    ContextTreeElement el = (ContextTreeElement) node.getUserObject();
    
    switch (el.getType())
    {
      case ContextTreeElement.FUNCTION:
      {
        setText("<html><b>" + el.getName() + "</b></html>");
        
        break;
      }
      
      case ContextTreeElement.EVENT:
      {
        setText("<html><b><i>" + el.getName() + "</i></b></html>");
        
        break;
      }
    }
    
    return this;
  }
}

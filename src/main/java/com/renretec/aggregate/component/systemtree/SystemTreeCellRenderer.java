/*
 * Decorates system tree nodes on top of default rendering: it sets the context's tooltip and icon,
 * and shows italic text for initialized distributed remote contexts. A node without its own icon
 * falls back to the icon the wrapped renderer would draw. Other values are rendered as the default
 * renderer produces them.
 */
package com.renretec.aggregate.component.systemtree;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

import org.apache.log4j.Logger;

public class SystemTreeCellRenderer extends DefaultTreeCellRenderer
{
  
  /**
   * Used only to borrow a fallback icon; its component must be a JLabel for the cast below.
   */
  private final TreeCellRenderer oldRenderer;
  
  public SystemTreeCellRenderer(TreeCellRenderer oldRenderer)
  {
    this.oldRenderer = oldRenderer;
    
    // Render node texts as plain text, not HTML
    putClientProperty("html.disable", Boolean.TRUE);
  }
  
  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
  {
    Component comp = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    
    if (value instanceof SystemTreeNode)
    {
      SystemTreeNode node = (SystemTreeNode) value;
      
      setToolTipText(node.getSystemTreeContext().getTooltip());
      
      // Rendering off the event dispatch thread is logged with a stack trace but still carried
      // out.
      if (!SwingUtilities.isEventDispatchThread())
        Logger.getLogger("ag.gui").warn("Rendering " + node.getSystemTreeContext() + " from non-swing thread", new Exception());
      
      Icon icon = node.getSystemTreeContext().getIcon();
      if (icon != null)
        setIcon(icon);
      else
        setIcon(((JLabel) oldRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus)).getIcon());
      // The font is reset to plain in the other case because this one renderer component is reused
      // for every row.
      if (node.getSystemTreeContext().getRemoteContext() != null && node.getSystemTreeContext().getRemoteContext().isInitializedInfo() && node.getSystemTreeContext().getRemoteContext().isDistributed())
        setFont(getFont().deriveFont(Font.ITALIC));
      else
        setFont(getFont().deriveFont(Font.PLAIN));
      
      comp = this;
    }
    
    return comp;
  }
  
}

/*
 * Extends the Windows task pane group look so that each group's content panel is filled with the
 * client's background colour and framed with its border colour.
 */
package com.renretec.aggregate.component.systemtree;

import com.l2fprod.common.swing.plaf.windows.WindowsTaskPaneGroupUI;
import com.renretec.aggregate.component.ComponentHelper;

import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * Task pane group look of the system tree's operation panel: the groups' content takes the
 * client's background and border colours.
 */
public class AggreGateTaskPaneGroupUI extends WindowsTaskPaneGroupUI
{
  @Override
  public void installUI(JComponent c)
  {
    super.installUI(c);
    
    Container content = group.getContentPane();
    if (content instanceof JComponent)
    {
      JComponent jc = (JComponent) content;
      jc.setBackground(ComponentHelper.BACKGROUND_COLOR);
      // The matte border draws only the left, bottom and right edges, 1 pixel wide; the empty
      // border adds 4 pixels of padding above and below and 8 at the sides.
      jc.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, ComponentHelper.BORDER_COLOR), BorderFactory.createEmptyBorder(4, 8, 4, 8)));
    }
  }
}

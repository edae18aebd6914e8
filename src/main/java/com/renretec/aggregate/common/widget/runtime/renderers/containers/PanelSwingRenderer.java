/*
 * Creates the Swing panel for a container widget. A root panel gets a PanelWithBackground carrying
 * its decoded background image and alignment, and any other container gets a plain JPanel. Both
 * use GridBagLayout and are then passed to compose.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.containers;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.PanelWithBackground;

import java.awt.GridBagLayout;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class PanelSwingRenderer<C extends WContainer, T extends WContainerContext<WComponentContext, C>> extends ContainerSwingRenderer
{

   public PanelSwingRenderer(WContainerContext component, AbstractSwingWidgetEngine engine)
   {
      super(component, engine);
   }

   @Override
   public JPanel createRender()
   {
      JPanel panel;
      
      WComponent component = getComponentContext().getComponent();
      
      if (component instanceof WRootPanel)
      {
         WRootPanel wPanel = (WRootPanel) component;
         
         Data icon = wPanel.getBackgroundImage();
         // The stored bytes are decoded through ImageIcon; a root panel without background data is
         // built with a null image.
         Image image = icon != null ? new ImageIcon(icon.getData()).getImage() : null;
         
         panel = new PanelWithBackground(new GridBagLayout(), image, wPanel.getBackgroundImageAlignment());
      } else
      {
         panel = new JPanel(new GridBagLayout());
      }
      
      compose(panel);

      // Opacity is forced on only for a context with an empty name; other panels keep whatever
      // opacity they were created with or compose gave them.
      if (getComponentContext().getName().equals(""))
         panel.setOpaque(true);

      return panel;
   }
}

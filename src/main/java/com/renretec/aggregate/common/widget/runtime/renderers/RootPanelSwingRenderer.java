/*
 * Builds the top-level panel for a root panel widget: a PanelWithBackground using GridBagLayout,
 * showing the widget's background image with its chosen alignment. The image is decoded from the
 * stored data bytes through ImageIcon; without image data the panel gets no image.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.context.WRootPanelContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.PanelWithBackground;
import com.renretec.aggregate.common.widget.runtime.renderers.containers.PanelSwingRenderer;

import java.awt.GridBagLayout;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class RootPanelSwingRenderer extends PanelSwingRenderer<WRootPanel, WRootPanelContext<WRootPanel>>
{
  public RootPanelSwingRenderer(WRootPanelContext<WRootPanel> component, AbstractSwingWidgetEngine engine)
  {
    super(component, engine);
  }

  public JPanel createRenderPanel()
  {    
    WRootPanel wPanel = (WRootPanel)getComponentContext().getComponent();
    Data icon = wPanel.getBackgroundImage();
    // Both a missing Data object and one with null bytes lead to a null image.
    Image image = icon == null || icon.getData() == null ? null : new ImageIcon(icon.getData()).getImage();
   
    JPanel panel = new PanelWithBackground(new GridBagLayout(), image, wPanel.getBackgroundImageAlignment());
    // Opaque, so the panel paints its own background area.
    panel.setOpaque(true);
    return panel;
  }
}

/*
 * Creates a JLabel from a WLabel, copying its text, alignments and icon gap, and decoding its
 * enabled and disabled icons from raw image bytes.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.widget.WLabel;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WLabelContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class LabelSwingRenderer extends DefaultSwingComponentRenderer<WLabel, WLabelContext, JLabel, SwingRendererSupport>
{

  public LabelSwingRenderer(WLabelContext lab, AbstractSwingWidgetEngine engine)
  {
    super((WAbstractContext) lab, engine);
  }

  @Override
  public JLabel createRender()
  {
    WLabel l = getComponentContext().getComponent();
    JLabel jl = new JLabel(l.getText());

    jl.setHorizontalAlignment(l.getHorizontalAlignment());
    jl.setVerticalAlignment(l.getVerticalAlignment());
    jl.setIconTextGap(l.getIconTextGap());

    Data iconData = l.getIcon();

    // An icon is set only when both the Data holder and its byte array are present; otherwise the
    // JLabel keeps no icon of that kind.
    if (iconData != null && iconData.getData() != null)
      jl.setIcon(new ImageIcon(iconData.getData()));

    iconData = l.getDisabledIcon();

    if (iconData != null && iconData.getData() != null)
      jl.setDisabledIcon(new ImageIcon(iconData.getData()));

    return jl;
  }

}

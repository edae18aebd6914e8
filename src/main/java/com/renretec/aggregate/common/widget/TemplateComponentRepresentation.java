/*
 * A Swing label that shows a template component's icon and gives its name as the tooltip, keeping
 * a reference to the component so callers can get it back.
 */
package com.renretec.aggregate.common.widget;

import javax.swing.JLabel;

public class TemplateComponentRepresentation extends JLabel {
  private TemplateComponent component;

  public TemplateComponentRepresentation(TemplateComponent tComp) {
    this.component = tComp;
    setIcon(component.getIcon());
    setToolTipText(component.getComponentName());
  }

  public TemplateComponent getComponent() {
    return component;
  }
}

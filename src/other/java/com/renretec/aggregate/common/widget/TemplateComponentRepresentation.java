/*
 * A label that shows a palette entry's icon and name, repeats the name as its tooltip, and keeps a
 * link back to the entry.
 */
package com.renretec.aggregate.common.widget;

import javax.swing.JLabel;

public class TemplateComponentRepresentation extends JLabel
{
  private TemplateComponent component;
  
  public TemplateComponentRepresentation(TemplateComponent tComp)
  {
    this.component = tComp;
    setIcon(this.component.getIcon());
    setText(this.component.getComponentName());
    setToolTipText(this.component.getComponentName());
  }
  
  public TemplateComponent getComponent()
  {
    return this.component;
  }
}

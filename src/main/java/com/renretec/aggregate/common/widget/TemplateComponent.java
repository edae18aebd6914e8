/*
 * Describes a palette entry by name, icon and key, and lazily builds one label that shows it.
 */
package com.renretec.aggregate.common.widget;

import javax.swing.Icon;
import javax.swing.JLabel;

public class TemplateComponent
{
  public static int CONTAINER = 0;
  public static int CONTENT = 1;
  private TemplateComponentRepresentation representation;
  private Icon icon;
  private String componentName;
  private String key;
  
  public TemplateComponent(String name, Icon icon, String key)
  {
    this.componentName = name;
    this.icon = icon;
    this.key = key;
  }
  
  public void setIcon(Icon icon)
  {
    this.icon = icon;
  }
  
  public void setComponentName(String componentName)
  {
    this.componentName = componentName;
  }
  
  public void setKey(String key)
  {
    this.key = key;
  }
  
  public Icon getIcon()
  {
    return this.icon;
  }
  
  public String getComponentName()
  {
    return this.componentName;
  }
  
  public String getKey()
  {
    return this.key;
  }
  
  /**
   * Creates the label on the first call and returns the same instance afterwards. The label copies
   * icon and name when it is built, so a later setIcon or setComponentName does not change a label
   * that already exists.
   */
  public JLabel getPalleteRepresentation()
  {
    if (this.representation == null)
      this.representation = new TemplateComponentRepresentation(this);
    return this.representation;
  }
}

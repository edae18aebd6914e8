/*
 * Holds a mutable id and a link to a parent resource, so that parents chain up to form the
 * resource tree. toString returns the id, which is null when the id is null.
 */
package com.renretec.aggregate.common.widget.engine;

/**
 * A named element of a widget (component or button group) in the widget's resource tree, with the
 * container it belongs to.
 */
public class TemplateResource
{
  private String id;
  private TemplateResource parent;
  
  public TemplateResource(String id, TemplateResource parent)
  {
    // Neither value is checked, so a null id or a null parent is stored as it is.
    this.id = id;
    this.parent = parent;
  }
  
  public String getID()
  {
    return id;
  }
  
  public void setID(String id)
  {
    this.id = id;
  }
  
  public TemplateResource getParent()
  {
    return parent;
  }
  
  public void setParent(TemplateResource parent)
  {
    this.parent = parent;
  }
  
  @Override
  public String toString()
  {
    return id;
  }
}

/*
 * Read-only text component; getTitle returns the text itself, so setText changes the title too.
 */
package com.renretec.web.model;

import com.renretec.web.SessionContext;

/**
 * A line of read-only text, shown in a toolbar or as the body of a dialog. Its title is its text.
 */
public class Label extends AbstractRenderable
{
  public static final String FACELET = "label-facelet.xhtml";
  
  private String text;
  private String icon;
  
  public Label(SessionContext sessionContext, String text)
  {
    super(sessionContext);
    // The text may be null, which makes the title null as well.
    this.text = text;
  }
  
  public String getText()
  {
    return text;
  }
  
  public void setText(String text)
  {
    this.text = text;
  }
  
  @Override
  public String getTitle()
  {
    return text;
  }
  
  @Override
  public String getIcon()
  {
    return icon;
  }
  
  public void setIcon(String icon)
  {
    this.icon = icon;
  }
  
  @Override
  public String getFacelet()
  {
    return FACELET;
  }
}

/*
 * Placeholder renderable that shows the empty facelet, with an empty title and no icon.
 */
package com.renretec.web.controller;

import com.renretec.web.SessionContext;
import com.renretec.web.model.AbstractRenderable;

public class EmptyRenderable extends AbstractRenderable
{
  public EmptyRenderable(SessionContext sessionContext)
  {
    super(sessionContext);
  }

  @Override
  public String getFacelet()
  {
    return "empty-facelet.xhtml";
  }

  @Override
  public String getTitle()
  {
    return "";
  }

  @Override
  public String getIcon()
  {
    return null;
  }
}

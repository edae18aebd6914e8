/*
 * Contract for every item the web model renders: title, icon and facelet for display, a help id,
 * size hints, and close, with listeners that can be registered for closing.
 */
package com.renretec.web.model;

import java.util.EventListener;

public interface Renderable {
  
  String getTitle();

  String getIcon();

  String getFacelet();
  
  void close();
  
  void addCloseListener(RenderableClosedListener renderableClosedListener);
  
  void removeCloseListener(RenderableClosedListener renderableClosedListener);
  
  String getHelpId();
  
  void setWidth(Integer width);
  
  void setHeight(Integer height);
  
  public interface RenderableClosedListener extends EventListener{
  
    public abstract void renderableClosed();
    
  }

}

/*
 * Contract for objects that decide whether to show a drag-and-drop hint, draw it on a Graphics and
 * remove it. It is typed by the parameter holder it keeps. SuggestParameters bundles the canvas
 * being painted, the dragged child's context, the builder the drag came from and the cursor to
 * show. Of these, only the cursor can change after construction.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.renderers.PanelWithPaintHelper;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.Cursor;
import java.awt.Graphics;

public interface DNDVariantsSuggestor<T extends DNDVariantsSuggestor.SuggestParameters>
{
  boolean decideToSuggest(T parameters);
  
  T getParameters();
  
  void setParameters(T parameters);
  
  void removeSuggest();
  
  void drawSuggest(Graphics g);
  
  static class SuggestParameters
  {    
    private PanelWithPaintHelper canvas;
    private WComponentContext child;
    private GUIBuilder sourceGuiBuilder;
    private Cursor dndCursor;
    
    public Cursor getDndCursor()
    {
      return dndCursor;
    }
    
    public void setDndCursor(Cursor newCursor)
    {
      dndCursor = newCursor;
    }
    
    public SuggestParameters(PanelWithPaintHelper canvas, WComponentContext child, Cursor newCursor, GUIBuilder sourceGuiBuilder)
    {
      super();
      this.canvas = canvas;
      this.child = child;
      this.dndCursor = newCursor;
      this.sourceGuiBuilder = sourceGuiBuilder;
    }
    
    /**
     * Returns the canvas field, despite the getter's name.
     */
    public PanelWithPaintHelper getComponent()
    {
      return canvas;
    }
    
    public GUIBuilder getSourceGuiBuilder()
    {
      return sourceGuiBuilder;
    }
    
    public WComponentContext getChild()
    {
      return child;
    }    
  }
}

/*
 * Extends the suggestor's drag parameters with the builder that owns the target canvas and the
 * drop point, while the base class keeps the source builder, so both builders are at hand when the
 * drop is handled.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.renderers.PanelWithPaintHelper;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.Cursor;

/**
 * Drag state with the drop point, in pixels of the target canvas, and the builder of the target.
 */
public class SuggestParamsWithCoordinates extends DNDVariantsSuggestor.SuggestParameters
{
  /**
   * The target's builder; it may differ from the source builder passed to the base class.
   */
  private final GUIBuilder guiBuilder;
  private final int xPos;
  private final int yPos;
  
  public SuggestParamsWithCoordinates(GUIBuilder guiBuilder, PanelWithPaintHelper canvas, WComponentContext child, int xPos, int yPos, Cursor dndCursor, GUIBuilder sourceGuiBuilder)
  {
    super(canvas, child, dndCursor, sourceGuiBuilder);
    this.guiBuilder = guiBuilder;
    this.xPos = xPos;
    this.yPos = yPos;
  }
  
  public GUIBuilder getGuiBuilder()
  {
    return guiBuilder;
  }
  
  public int getXPos()
  {
    return xPos;
  }
  
  public int getYPos()
  {
    return yPos;
  }
}

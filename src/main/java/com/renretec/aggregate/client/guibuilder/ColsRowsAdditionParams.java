/*
 * Holds the parameters for previewing insertion of a new column and/or row: the pointer position,
 * which axes get a new strip, and the current cell size. All values are fixed at construction.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.renderers.PanelWithPaintHelper;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.Cursor;

class ColsRowsAdditionParams extends DNDVariantsSuggestor.SuggestParameters
{
    /**
     * Thickness of the preview strip, and also the size of the green box along a flagged axis.
     */
    private int minSize = 20;
    
    private boolean cols;
    private boolean rows;
    private int x;
    private int y;
    /**
     * The green box takes this size along an axis that gets no new strip.
     */
    private int cellWidth;
    private int cellHeight;
    
    public ColsRowsAdditionParams(PanelWithPaintHelper canvas, WComponentContext child, boolean cols, boolean rows, int x, int y, int cellWidth, int cellHeight, Cursor dndCursor, GUIBuilder sourceGuiBuilder)
    {
       super(canvas, child, dndCursor, sourceGuiBuilder);
       
       this.cols = cols;
       this.rows = rows;
       this.x = x;
       this.y = y;
       this.cellWidth = cellWidth;
       this.cellHeight = cellHeight;
    }

    public int getY()
    {
        return y;
    }

    public int getX()
    {
        return x;
    }

    public boolean isRows()
    {
        return rows;
    }

    public boolean isCols()
    {
        return cols;
    }

    public int getCellWidth()
    {
        return cellWidth;
    }

    public int getCellHeight()
    {
        return cellHeight;
    }

    public int getMinSize()
    {
        return minSize;
    }
}

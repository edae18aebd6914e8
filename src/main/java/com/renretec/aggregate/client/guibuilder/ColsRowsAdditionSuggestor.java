/*
 * Previews inserting a column or row. On each flagged axis a red dashed strip minSize wide crosses
 * the inner area, and a green dashed box shows where the dropped component would sit.
 * decideToSuggest asks for a redraw only when the position or either flag changes, and
 * removeSuggest clears the paint helper and repaints.
 */
package com.renretec.aggregate.client.guibuilder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

public class ColsRowsAdditionSuggestor implements DNDVariantsSuggestor<ColsRowsAdditionParams>
{
    
    private ColsRowsAdditionParams params;
    private GBWorkPane wPane;
    
    public ColsRowsAdditionSuggestor(GBWorkPane gBWorkPane)
    {
        wPane = gBWorkPane;
    }

    public void drawSuggest(Graphics g)
    {
        Rectangle r = SwingUtilities.calculateInnerArea(params.getComponent(), null);
        
        int startX = getStartX(r);
        
        int startY = getStartY(r);
        
        // The copy is translated to the inner area and clipped to it, so all coordinates below are
        // relative to that area.
        Graphics2D g1 = (Graphics2D)g.create(r.x, r.y, r.width - 1, r.height - 2);
        
        g1.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] { 2 }, 0.0f));
        
        g1.setColor(Color.RED.darker());
        
        int height = params.getCellHeight();
        int width = params.getCellWidth();
        
        // A flagged axis uses minSize for the green box instead of the cell size.
        if(params.isRows())
        {
            g1.drawRect(1, startY, r.width - 3, params.getMinSize() - 1);
            height = params.getMinSize();
        }
        
        if(params.isCols())
        {
            g1.drawRect(startX, 1, params.getMinSize() - 1, r.height - 4);
            width = params.getMinSize();
        }
        
        g1.setColor(Color.GREEN.darker());

        g1.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] { 2 }, 0.0f));
        g1.drawRect(startX + 2, startY + 2, width - 4, height - 4);
        
    }

    /**
     * Centres a column strip on the pointer and clamps it near the edges: with width 200 and
     * minSize 20, x 100 gives 90, x 2 gives 2 and x 198 gives 179.
     */
    private int getStartX(Rectangle r)
    {
        if(!params.isCols())
        {
            return params.getX();
        }
        
        if(params.getX() < 4)
        {
            return params.getX();
        }
        
        if(r.width - params.getX() < 4)
        {
            return r.width - 1 - params.getMinSize();
        }
        
        return params.getX() - params.getMinSize()/2 ; 
    }
    
    /**
     * The same rule applies vertically, but the strip clamped at the bottom starts at height minus
     * minSize minus 2.
     */
    private int getStartY(Rectangle r)
    {
        if(!params.isRows())
        {
            return params.getY();
        }
        
        if(params.getY() < 4)
        {
            return params.getY();
        }
        
        if(r.height - params.getY() < 4)
        {
            return r.height - params.getMinSize() - 2;
        }
        
        return params.getY() - params.getMinSize()/2; 
    }
    
    public boolean decideToSuggest(ColsRowsAdditionParams params)
    {
        if(this.params != null && 
                this.params.getX() == params.getX() && 
                this.params.getY() == params.getY() &&
                this.params.isCols() == params.isCols() &&
                this.params.isRows() == params.isRows())
        {
            return false;
        }
        
        this.params = params;
        return true;
    }

    public ColsRowsAdditionParams getParameters()
    {
        return params;
    }

    public void setParameters(ColsRowsAdditionParams params)
    {
        this.params = params;
    }

    public void removeSuggest()
    {

        if(params != null)
        {
            params.getComponent().setPaintHelper(null);
            wPane.repaint();
            setParameters(null);
        }
    }

}

/*
 * Previews extending a component into neighbouring cells. The target's inner area gets a red
 * dashed frame, split into halves by lines when xPos or yPos is positive, and a thicker green
 * dashed box marks the chosen part. On each axis, 0 selects the full extent, 1 the first half and
 * values above 1 the second half. decideToSuggest reports whether the position changed, and
 * removeSuggest clears the paint helper and repaints.
 */
package com.renretec.aggregate.client.guibuilder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

public class CellExtensionSuggestor  implements DNDVariantsSuggestor<SuggestParamsWithCoordinates>
{
    
    private SuggestParamsWithCoordinates params;
    private GBWorkPane wPane;
    
    public CellExtensionSuggestor(GBWorkPane gBWorkPane)
    {
        wPane = gBWorkPane;
    }

    public boolean decideToSuggest(SuggestParamsWithCoordinates params)
    {
        if(this.params != null && this.params.getXPos() == params.getXPos() && this.params.getYPos() == params.getYPos())
        {
            return false;
        }
        
        this.params = params;
        return true;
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

    public void drawSuggest(Graphics g)
    {
        // Border insets are excluded from the inner area, but only its width and height are used,
        // so drawing starts near (1,1) of the component.
        Rectangle r = SwingUtilities.calculateInnerArea(params.getComponent(), null);
        
        Graphics2D g1 = (Graphics2D)g.create();
        
        g1.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] { 2 }, 0.0f));
        
        g1.setColor(Color.RED.darker());
        
        g1.drawRect(1, 1, r.width - 2, r.height - 2);
        
        // With a 100x60 area, xPos 2 and yPos 0: a vertical line is drawn at x 50; width becomes
        // 48, height 57, startX 51 and startY 3; so the green box is drawn at (52,4) with size
        // 45x54.
        if(params.getXPos() > 0)
        {
            g1.drawLine(r.width/2, 1, r.width/2, r.height - 1);    
        }
        
        if(params.getYPos() > 0)
        {
            g1.drawLine(1, r.height/2 + 1, r.width - 1, r.height/2 + 1);    
        }
        
        int startX = 3;
        int startY = 3;
        
        int width = r.width/2 - 2;
        int height = r.height/2 - 2;
        
        if(params.getXPos() == 0)
        {
            width = r.width - 2;
        }
        
        if(params.getYPos() == 0)
        {
            height = r.height - 3;
        }
        
        if(params.getXPos() > 1)
        {
            startX = r.width/2 + 1;
        }
        
        if(params.getYPos() > 1)
        {
            startY = r.height/2 + 2;
        }
        
        g1.setColor(Color.GREEN.darker());

        g1.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] { 2 }, 0.0f));
        g1.drawRect(startX + 1, startY + 1, width - 3, height - 3); 
    }
    
    
    /**
     * Unlike removeSuggest, this drops the parameters without clearing the paint helper or
     * repainting.
     */
    public void noSuggest()
    {
        this.params = null;
    }

    public SuggestParamsWithCoordinates getParameters()
    {
        return params;
    }

    public void setParameters(SuggestParamsWithCoordinates params)
    {
        this.params = params;
    }

}

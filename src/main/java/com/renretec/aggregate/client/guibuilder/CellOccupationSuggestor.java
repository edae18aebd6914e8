/*
 * Highlights a drop target by making its background blue and opaque, saving the earlier background
 * and opacity to restore afterwards; drawSuggest paints nothing.
 */
package com.renretec.aggregate.client.guibuilder;

import java.awt.Color;
import java.awt.Graphics;

public class CellOccupationSuggestor implements DNDVariantsSuggestor<DNDVariantsSuggestor.SuggestParameters>
{
    private Color oldColor;
    private static Color HIGHLIGHT_COLOR = Color.BLUE;
    private SuggestParameters params;
    private boolean oldOpaque;
    
    public boolean decideToSuggest(SuggestParameters params)
    {
        // The same component is already highlighted, so no state changes; the saved colour is not
        // overwritten with the highlight colour.
        if(this.params != null && this.params.getComponent() == params.getComponent())
        {
            return false;
        }
        
        this.params = params;
        
        oldColor = params.getComponent().getBackground();
        oldOpaque = params.getComponent().isOpaque();
        
        params.getComponent().setBackground(HIGHLIGHT_COLOR);
        params.getComponent().setOpaque(true);
        
        return true;
    }

    public SuggestParameters getParameters()
    {
        return params;
    }

    public void setParameters(SuggestParameters params)
    {
        // Passing null restores the highlighted component before the reference is dropped; a
        // non-null value simply replaces the reference.
        if(params == null)
        {
            restoreBackground();
        }
        
        this.params = params;
    }

    public void removeSuggest()
    {
        restoreBackground();
    }

    private void restoreBackground()
    {
        if(params != null && params.getComponent() != null)
        {
            params.getComponent().setBackground(oldColor);
            params.getComponent().setOpaque(oldOpaque);
            
            // Clearing params makes a second restore a no-op.
            params = null;
        }
    }

    public void drawSuggest(Graphics g)
    {
        
    }

}

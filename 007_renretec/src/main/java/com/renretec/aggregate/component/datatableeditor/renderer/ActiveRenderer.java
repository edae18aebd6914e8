package com.renretec.aggregate.component.datatableeditor.renderer;

/**
 * Renderer/Editor of cell which supports 'activation', i.e execution of some action (e.g resource, action, or context), schema...
 */
public interface ActiveRenderer 
{
    
    /**
     * Cell of this renderer should have white color as a background. 
     * It's important because results of this method depends on the way this feature is implemented in renderer/editor.
     * E.g for the text field used as editor component it's correct the only if border would be set transparent.
     */
    public boolean shouldUseWhiteBackground();
    
    /**
     * Runs the cell's action for the given value; returns false when nothing could be run, such as
     * for a null value.
     */
    public boolean activate(int row, int column, Object value);
}

package com.renretec.aggregate.component.datatableeditor.renderer;

import java.util.List;

import javax.swing.JMenuItem;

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
    public default boolean activate(int row, int column, Object value)
    {
        return activate(row, column);
    }
    
    /**
     * Runs the cell's action, reading the value from the table itself; false when nothing was run.
     */
    public default boolean activate(int row, int column)
    {
        return false;
    }
    
    /**
     * Items the cell adds to the table's context menu; null for none.
     */
    public default List<JMenuItem> getContextMenuItems(int row, int column)
    {
        return null;
    }
    
    /**
     * Text the cell shows for its value, which the quick filter matches; null to match the value
     * itself.
     */
    public default String getPresentation(int row, int column)
    {
        return null;
    }
}

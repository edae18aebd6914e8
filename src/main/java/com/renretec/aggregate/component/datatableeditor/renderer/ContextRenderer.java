/*
 * Shows a cell holding a context path as an HTML label. The path is resolved against the editor
 * model's context or, if that is absent, its context manager. When resolved, the context's name,
 * icon and detailed tooltip are shown. Read-only cells are underlined in blue and editable ones
 * are bold black. Activating a cell builds an "action" schema reference to the resolved context
 * and runs it through the device controller found for that reference.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.client.action.ClientReferredActionExecutor;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;

public class ContextRenderer extends GenericRenderer implements ActiveRenderer
{
    
    public ContextRenderer(DataTableEditor editor)
    {
        super(editor);
        
        // Enabling HTML rendering to allow underlines etc.
        putClientProperty("html.disable", Boolean.FALSE);
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // The base call applies the border and any editor-option color. The foreground and text
        // are then overwritten below, so an option color does not show here.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        
        FieldFormat ff = getEditor().getOriginalTableModel().getFieldFormat(row, column);
        // A cell counts as read-only when the whole model is read-only or its own field format is.
        boolean readonly = getEditor().getModel().isReadOnly() || (ff != null && ff.isReadonly());
        
        Context con = getContext(value);

        setForeground(isSelected ? Color.WHITE : (readonly ? Color.BLUE : Color.BLACK));
        // A path that does not resolve falls back to the raw value's text. For a null value,
        // string concatenation yields "null".
        setText("<html>"+(readonly ? "<u>" : "<b>")+(con != null ? con.toString() : value));
        
        // Falls back to the "empty_16x16" icon when the context is unresolved or has no icon for
        // its id.
        Icon icon = con != null ? ResourceManager.getImageIcon(con.getIconId()) : null;
        if (icon == null)
        {
            icon = ResourceManager.getImageIcon("empty_16x16");
        }
        
        setIcon(icon);
        
        setToolTipText(con != null ? con.toDetailedString() : null);

        return this;        
    }
    
    @Override
    public boolean shouldUseWhiteBackground()
    {
        return false;
    }

    @Override
    public boolean activate(int row, int column, Object value)
    {
        Reference ref = new Reference();
        ref.setSchema("action");
        Context con = getContext(value);
        // A null or empty value, or an unknown path, returns false without running anything. So
        // does a missing controller.
        if (con == null) return false;
        ref.setContext(con.getPath());
        AggreGateDeviceController controller = ReferenceRenderer.getDeviceController(getEditor(), ref);
        if (controller == null) return false;
        return ClientReferredActionExecutor.executeAction(ref, controller, null);
    }
    
    private Context getContext(Object value)
    {
        // Null and empty values skip the lookup entirely.
        if (value != null && value.toString().length() > 0) 
        {
            Context con = getContext(value.toString());
            if (con != null)
            {
                return con;
            }
        }
        return null;
    }
    
    private Context getContext(String path)
    {
        // The model's context takes precedence over its context manager. When both are null, no
        // context is found.
        if (getEditor().getModel().getContext() != null)
        {
            return getEditor().getModel().getContext().get(path);
        }
        else if (getEditor().getModel().getContextManager() != null)
        {
            return getEditor().getModel().getContextManager().get(path);
        }
        else
        {
            return null;
        }
    }
}

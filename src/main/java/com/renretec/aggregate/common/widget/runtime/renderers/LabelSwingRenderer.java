/*
 * Renders a label widget as a Swing JLabel carrying the component's text, alignment, icon gap and
 * icons. Icons are built from the component's data blocks in reinitIcons, both at creation and
 * whenever an icon property changes. In that case the renderer support is told the render changed,
 * and the property does not reach the superclass.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.context.WLabelContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class LabelSwingRenderer extends DefaultSwingComponentRenderer<WLabel, WLabelContext, JLabel, SwingRendererSupport>
{
    
    public LabelSwingRenderer(WLabelContext lab, AbstractSwingWidgetEngine engine)
    {
        super(lab, engine);
    }
    
    @Override
    public JLabel createRender()
    {
        WLabel wLabel = getComponentContext().getComponent();
        
        JLabel label = new JLabel(wLabel.getText());
        label.setHorizontalAlignment(wLabel.getHorizontalAlignment());
        label.setVerticalAlignment(wLabel.getVerticalAlignment());
        label.setIconTextGap(wLabel.getIconTextGap());
        reinitIcons(label);
        
        return label;
    }
    
    /**
     * Each icon slot is always set, to null when there is nothing to show, so an icon removed from
     * the component also disappears from the label. The disabled icon is built only from bytes its
     * data block already holds; nothing is fetched for it.
     */
    public void reinitIcons(JLabel label)
    {
        WLabel wLabel = getComponentContext().getComponent();
        
        Data icon = wLabel.getIcon();
        
        if (icon != null && fetchData(icon) != null)
        {
            label.setIcon(new ImageIcon(icon.getData()));
            
        }
        else
        {
            label.setIcon(null);
        }
        
        icon = wLabel.getDisabledIcon();
        
        if (icon != null && icon.getData() != null)
        {
            label.setDisabledIcon(new ImageIcon(icon.getData()));
        }
        else
        {
            label.setDisabledIcon(null);
        }
    }
    
    /**
     * The bytes of an icon, loaded first when it is a data block known by ID only, as a binding from
     * a server variable gives it.
     */
    private byte[] fetchData(Data icon)
    {
        try
        {
            return icon.fetchData(getEngine().getServerContextManager(), null);
        }
        catch (ContextException ex)
        {
            // A failed fetch is logged and treated as no data, so the label simply shows no icon.
            Log.WIDGETS.warn(ex.getMessage(), ex);
            return null;
        }
    }
    
    @Override
    public void componentPropertyChanged(String property)
    {
        if (WidgetComponentRendererUtilities.isIconProperty(property))
        {
            // Icons are rebuilt on the current render, and the support is notified so the change
            // becomes visible.
            reinitIcons(getRender());
            
            getRendererSupport().renderChanged();
            
        }
        else
        {
            super.componentPropertyChanged(property);
        }
    }
    
}

/*
 * Renders a map widget in the editor as a static JLabel placeholder, not a live map, showing the
 * widget's name centred inside a black line border. The superclass holds the builder and context,
 * and createRender builds the label from the component the superclass exposes.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.widget.component.WMap;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WMapContext;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

public class MapEditorRenderer extends AbstractEditorRenderer<WMap, WMapContext, DesignerModeComponentRenderer, JLabel>
{

    public MapEditorRenderer(GUIBuilder guiBuilder, WMapContext element)
    {
        super(guiBuilder, element);
    }

    @Override
    public JLabel createRender()
    {
        JLabel map = new JLabel(getComponent().getName());
        // Preferred size comes from the widget's own width and height so the placeholder occupies
        // the same area in the layout.
        map.setPreferredSize(new Dimension(getComponent().getWidth(), getComponent().getHeight()));
        // A plain JLabel has no visible edge, so the border marks the placeholder's bounds in the
        // work form.
        map.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        map.setHorizontalAlignment(JLabel.CENTER);
        return map;
    } 
    
}

/*
 * Shows a Swing component in the designer as a painted image rather than a live child. The
 * component is placed in a GridBagLayout panel that fills its cell, and paintComponent draws that
 * panel through a CellRendererPane over this component's full bounds. A property listener on the
 * widget model copies changes to "opaque" onto both the panel and the represented component, and
 * stop removes that listener. The preferred size comes from the represented component at
 * construction and from the panel whenever reviewRender or refresh runs.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.EditableComponent;
import com.renretec.aggregate.client.guibuilder.GBWorkPane;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class DesignerModeComponentRenderer extends EditableComponent {
    private CellRendererPane pane;
    private JPanel borderPanel;
    private PropertyChangeListener listener;
    
    public DesignerModeComponentRenderer(WComponentContext compContext, GBWorkPane gbWorkPane, final JComponent representedComponent) {
        super(gbWorkPane, compContext);
        // The listener reads borderPanel only when an event fires, not when it is created, so it
        // sees the panel assigned further down the constructor.
        listener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                WAbstractComponent comp = (WAbstractComponent) getComponentContext().getComponent();
                
                if (evt.getPropertyName().equals("opaque")) {
                    borderPanel.setOpaque(comp.isOpaque());
                    representedComponent.setOpaque(comp.isOpaque());
                }
            }
        };
        compContext.getComponent().addPropertyChangeListener(listener);
        borderPanel = new JPanel();
        borderPanel.setLayout(new GridBagLayout());
        
        GridBagConstraints c = new GridBagConstraints();
        // BOTH fill with weights of 1.0 stretches the represented component over the whole panel,
        // so it covers whatever width and height paintComponent passes.
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0d;
        c.weighty = 1.0d;
        
        borderPanel.add(representedComponent, c);
        pane = new CellRendererPane();
        // A panel held in a CellRendererPane is left out of normal painting and input handling and
        // is drawn only through pane.paintComponent.
        pane.add(borderPanel);
        add(pane);
        Dimension d = representedComponent.getPreferredSize();
        // The initial preferred size equals the represented component's size; reviewRender later
        // replaces it with the panel's size.
        setPreferredSize(new Dimension(d.width, d.height));
        // The panel starts transparent whatever the model says; only a later "opaque" event
        // changes it.
        borderPanel.setOpaque(false);
    }
    
    @Override
    public void paintComponent(Graphics g) {
        int width = getBounds().width;
        int height = getBounds().height;
        
        // The panel is drawn at origin 0,0 across this component's size, and the final true
        // validates it first so its layout matches those bounds.
        pane.paintComponent(g, borderPanel, this, 0, 0, width, height, true);
    }
    
    @Override
    public void refresh() {
        // Sizes are updated before revalidate so the new layout pass uses the panel's current
        // preferred and minimum sizes.
        reviewRender();
        revalidate();
    }
    
    @Override
    public void reviewRender() {
        setPreferredSize(borderPanel.getPreferredSize());
        setMinimumSize(borderPanel.getMinimumSize());
    }
    
    @Override
    public Border getEditorModeBorder() {
        return null;
    }
    
    @Override
    public void reviewRepresentation() {
        
    }
    
    @Override
    public void stop() {
        getComponentContext().getComponent().removePropertyChangeListener(listener);
    }
}

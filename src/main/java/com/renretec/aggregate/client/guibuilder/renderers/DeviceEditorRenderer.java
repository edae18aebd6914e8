/*
 * Builds the designer view of a device widget as an SVG-based panel through DeviceRendererHelper,
 * with each label showing its own key as its text. The panel is discarded and rebuilt when status,
 * image, width, height, labels or a constraint property changes, and SVG processing on the
 * previous panel is stopped before each replacement. One GVT renderer listener, created on the
 * first build and reused for later ones, posts work to the Swing thread when rendering completes.
 * That work refreshes the editable component and repaints the main template component, and the
 * first completion also fires a single "width" change. stop removes that listener from every
 * JSVGCanvas in the render tree.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.widget.component.WDevice;
import com.renretec.aggregate.common.widget.WidgetConstants;
import com.renretec.aggregate.common.widget.context.WDeviceContext;
import com.renretec.aggregate.common.widget.runtime.renderers.DeviceRendererHelper;

import java.awt.Component;
import java.awt.Container;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.gvt.GVTTreeRendererAdapter;
import org.apache.batik.swing.gvt.GVTTreeRendererEvent;

public class DeviceEditorRenderer extends
        AbstractEditorRenderer<WDevice, WDeviceContext, DesignerModeComponentRenderer, JComponent> {
    private Map<String, JLabel> labels;
    private GVTTreeRendererAdapter listener;
    /**
     * Set after the first completed rendering. Because a "width" change calls setRender(null),
     * this flag limits that synthetic change to the first completion only.
     */
    private boolean updated;
    /**
     * The most recently built panel, kept so its SVG processing can be stopped before it is
     * replaced and on stop.
     */
    private JComponent panel;
    
    public DeviceEditorRenderer(GUIBuilder guiBuilder, WDeviceContext element) {
        super(guiBuilder, element);
        
    }
    
    @Override
    public void setRender(JComponent component) {
        // Stops SVG processing on the outgoing panel before the superclass swaps the render.
        if (panel != null) {
            DeviceRendererHelper.stopSVGProcessing(panel);
        }
        
        super.setRender(component);
    }
    
    @Override
    public JComponent createRender() {
        // Created once and then reused, so deleteListenerFromComponent can remove the same
        // instance from any canvas built later.
        if (listener == null) {
            listener = new GVTTreeRendererAdapter() {
                
                @Override
                public void gvtRenderingCompleted(GVTTreeRendererEvent e) {
                    // Swing updates are posted to the event dispatch thread instead of running
                    // inside the rendering callback.
                    SwingUtilities.invokeLater(new Runnable() {
                        
                        @Override
                        public void run() {
                            if (!updated) {
                                componentPropertyChanged("width");
                                updated = true;
                            }
                            JComponent main = getEngine().getViewer().getMainTemlateComponent();
                            getEditableComponent().refresh();
                            if (main != null) {
                                main.repaint();
                            }
                        }
                    });
                }
            };
        }
        labels = DeviceRendererHelper.createLabels(getComponent().getLabels());
        // Each label shows its own map key as its text rather than an evaluated value.
        for (String exp : labels.keySet()) {
            labels.get(exp).setText(exp);
        }
        if (panel != null) {
            DeviceRendererHelper.stopSVGProcessing(panel);
        }
        
        try {
            // The completion Runnable passes a null event, which works because the listener body
            // never reads its event argument.
            panel = DeviceRendererHelper.createRender(getComponent(), this, getEngine().getViewer(), labels, new Runnable() {
                @Override
                public void run() {
                    listener.gvtRenderingCompleted(null);
                }
            });
        } catch (Exception ex) {
            throw new IllegalStateException("Error while creating object component for cmponent '"
                    + getComponent().getName() + "': " + ex.getMessage(), ex);
        }
        
        return panel;
    }
    
    @Override
    public void componentPropertyChanged(String prop) {
        // Any of these properties drops the current render through setRender(null) and resets the
        // width before the superclass handles the change.
        if (prop.equals("status") || prop.equals("image")
                || prop.equals("width") || prop.equals("height")
                || prop.equals("labels") || WidgetConstants.CONSTRAINTS_PROPERTIES_LIST.contains(prop)) {
            setRender(null);
            ((EditorRendererSupport) getRendererSupport()).resetWidth();
        }
        super.componentPropertyChanged(prop);
    }
    
    @Override
    public void stop() {
        super.stop();
        deleteListenerFromComponent(getRender());
        if (panel != null) {
            DeviceRendererHelper.stopSVGProcessing(panel);
        }
    }
    
    /**
     * Walks the component tree depth first, removes the listener from each JSVGCanvas it finds and
     * does not descend into a canvas's own children; a null component ends the branch.
     */
    private void deleteListenerFromComponent(Component c) {
        if (c == null) {
            return;
        }
        if (c instanceof JSVGCanvas) {
            ((JSVGCanvas) c).removeGVTTreeRendererListener(listener);
            return;
        }
        
        if (c instanceof Container) {
            for (Component comp : ((Container) c).getComponents()) {
                deleteListenerFromComponent(comp);
            }
        }
    }
}

/*
 * Static helpers that copy settings from the widget model onto Swing components: preferred and
 * minimum size, basic look properties, grid constraints, an optional scroll pane for grid
 * containers, and swapping a panel's content. The helpers keep no state and need no call order;
 * each reads only its arguments.
 */
package com.renretec.aggregate.common.widget.runtime.util;

import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

public class WidgetComponentRendererUtilities {
    
    /**
     * Resizes the {@code renderer} given the size set in {@code component}.
     */
    public static void setRendererSize(JComponent renderer, WComponent component) {
        int width = component.getWidth();
        int height = component.getHeight();
        
        // Because && binds tighter than ||, this returns when neither size is set or when there is
        // no renderer; one positive value is enough to go on.
        if (width <= 0 && height <= 0 || renderer == null) {
            return;
        }
        
        // Starting from the preferred size lets an unset axis keep its natural value: with a
        // preferred size of 120x30, width 200 and height 0 give 200x30.
        Dimension dSize = renderer.getPreferredSize();
        
        int dWidth = dSize.width;
        int dHeight = dSize.height;
        
        if (width > 0) {
            dWidth = width;
        }
        
        if (height > 0) {
            dHeight = height;
        }
        
        dSize.width = dWidth;
        dSize.height = dHeight;
        
        // The same size is set as the minimum as well, so layouts that honour minimum sizes do not
        // shrink the renderer below the configured size.
        renderer.setPreferredSize(dSize);
        renderer.setMinimumSize(dSize);
    }
    
    /**
     * The cast means any WComponent that is not a WAbstractComponent throws ClassCastException;
     * true means some border is set, of any kind.
     */
    public static boolean hasCustomBorder(WComponent component) {
        if ( ((WAbstractComponent) component).getBorder() != null) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns null when the context has no "scrolling" variable, the layout is not grid, or
     * scrolling is none; the core component is then left unwrapped.
     */
    public static JScrollPane createScrollPane(Component coreComponent, WContainerContext compContext) {
        JScrollPane scrollPane = null;
        
        WContainer container = (WContainer) compContext.getComponent();
        // A scroll pane is built only for the grid layout, when the context defines "scrolling" and
        // scrolling is not none.
        if (container.getLayout() == WContainer.LAYOUT_GRID && compContext.getVariableDefinition("scrolling") != null
                && container.getScrolling() != WContainer.SCROLLING_NONE) {
            // Both bars start as NEVER, so an unknown scrolling value still gives a scroll
            // pane with no bars shown.
            int vp = JScrollPane.VERTICAL_SCROLLBAR_NEVER;
            int hp = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER;
            
            // Auto scrolling maps to AS_NEEDED and manual scrolling to ALWAYS; for example,
            // SCROLLING_BOTH without auto gives both bars ALWAYS, while SCROLLING_VERTICAL leaves
            // the horizontal bar at NEVER.
            switch (container.getScrolling()) {
                case WContainer.SCROLLING_VERTICAL:
                    if (container.isScrollingAuto()) {
                        vp = JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED;
                    } else {
                        vp = JScrollPane.VERTICAL_SCROLLBAR_ALWAYS;
                    }
                    break;
                case WContainer.SCROLLING_HORIZONTAL:
                    if (container.isScrollingAuto()) {
                        hp = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED;
                    } else {
                        hp = JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS;
                    }
                    break;
                case WContainer.SCROLLING_BOTH:
                    if (container.isScrollingAuto()) {
                        vp = JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED;
                        hp = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED;
                    } else {
                        vp = JScrollPane.VERTICAL_SCROLLBAR_ALWAYS;
                        hp = JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS;
                    }
                    break;
            }
            // The JScrollPane constructor takes the vertical policy before the horizontal one.
            scrollPane = new JScrollPane(coreComponent, vp, hp);
            // Both the viewport and the pane are made non-opaque so the container's own background
            // shows through the scroll area.
            scrollPane.getViewport().setOpaque(false);
            scrollPane.setOpaque(false);
        }
        
        return scrollPane;
    }
    
    /**
     * Copies the grid position, span, anchor, fill, insets and weights field by field; padding
     * fields keep their GridBagConstraints defaults, and each call builds new Insets from top,
     * left, bottom and right in that order.
     */
    public static GridBagConstraints convertConstraintsToGridBag(WGridConstraints cs) {
        GridBagConstraints gcs = new GridBagConstraints();
        gcs.gridx = cs.getGridx();
        gcs.gridy = cs.getGridy();
        gcs.gridheight = cs.getGridheight();
        gcs.gridwidth = cs.getGridwidth();
        gcs.anchor = cs.getAnchor();
        gcs.fill = cs.getFill();
        gcs.insets = new Insets(cs.getInsetsTop(), cs.getInsetsLeft(), cs.getInsetsBottom(), cs.getInsetsRight());
        gcs.weightx = cs.getWeightx();
        gcs.weighty = cs.getWeighty();
        return gcs;
    }
    
    /**
     * Initializes such basic properties as <li> enabled; visible; background; toolTipText; foreground; opaque; border; font
     * 
     * @param context - component context
     * @param component - component representing the context
     * @param renderedComponent - component, that {@code component} needs to be rendered into.
     */
    public static void initBasicProperties(WAbstractContext context, WAbstractComponent component, JComponent renderedComponent) {
        // Each property is applied only if the context defines a variable of that name, so a
        // component type without, say, "opaque" keeps the Swing default.
        if (context.getVariableDefinition("enabled") != null) {
            renderedComponent.setEnabled(component.isEnabled());
        }
        
        if (context.getVariableDefinition("visible") != null) {
            renderedComponent.setVisible(component.isVisible());
        }
        
        if (context.getVariableDefinition("background") != null) {
            renderedComponent.setBackground(component.getBackground());
        }
        
        if (context.getVariableDefinition("toolTipText") != null) {
            renderedComponent.setToolTipText(component.getToolTipText());
        }
        
        if (context.getVariableDefinition("foreground") != null) {
            renderedComponent.setForeground(component.getForeground());
        }
        
        if (context.getVariableDefinition("opaque") != null) {
            renderedComponent.setOpaque(component.isOpaque());
        }
        
        // Border and font are applied only when not null, so a missing model value leaves the
        // current Swing border or font in place; the other properties are copied as they are.
        if (context.getVariableDefinition("border") != null) {
            Border b = component.getBorder();
            if (b != null) {
                renderedComponent.setBorder(b);
            }
        }
        
        if (context.getVariableDefinition("font") != null) {
            Font f = component.getFont();
            if (f != null)
                renderedComponent.setFont(f);
        }
    }
    
    /**
     * The match is exact and case-sensitive against five names; a null name gives false because
     * equals is called on the literals.
     */
    public static boolean isIconProperty(String prop) {
        if ("icon".equals(prop) || "selectedIcon".equals(prop) || "rolloverIcon".equals(prop)
                || "disabledIcon".equals(prop) || "pressedIcon".equals(prop)) {
            return true;
        }
        return false;
    }
    
    /**
     * Shows {@code component} as the only content of a panel with a border layout, in place of
     * whatever the panel showed before (e.g. a loading label).
     */
    public static void replaceMainComponent(JPanel panel, JComponent component) {
        // A null component leaves the panel empty; revalidate lays out the new child, and repaint
        // clears what the removed children drew.
        panel.removeAll();
        if (component != null) {
            panel.add(component, BorderLayout.CENTER);
        }
        panel.revalidate();
        panel.repaint();
    }
}

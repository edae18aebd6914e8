package com.renretec.aggregate.common.widget.runtime.renderers.charts;

import com.renretec.aggregate.common.widget.WAbstractComponent;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.DefaultSwingComponentRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Widget chart renderer.
 * 
 * @see DefaultSwingComponentRenderer
 */
public class BaseChartSwingRenderer extends DefaultSwingComponentRenderer<WAbstractComponent, WAbstractContext<WAbstractComponent>, JPanel, SwingRendererSupport> {
    
    /**
     * Creates a new BaseChartSwingRenderer instance.
     * 
     * @param chart - a chart;
     * @param engine - a {@link AbstractSwingWidgetEngine} instance.
     */
    public BaseChartSwingRenderer(WAbstractContext chart, AbstractSwingWidgetEngine engine) {
        // Charts use a panel that starts with a loading label until the chart is built.
        super(chart, engine);
    }
    
    /**
     * Returns a new instance of {@link JPanel} with {@link BorderLayout} installed as layout manager and a {@link javax.swing.JLabel} with
     * text "Loading chart data" set as a central component. This component will be used as a mainComponent.
     */
    @Override
    public JPanel createRender() {
        return ChartRendererHelper.createChartRender();
    }
    
    /**
     * Replaces all the components of {@code mainComponent} with {@code jComponent} and suggests mainComponent to revalidate.
     * 
     * @param mainComponent - a component, whose components will be replaced.
     * @param jComponent - a component to replace the components of {@code mainComponent} with.
     */
    public static void replaceMainComponent(JComponent mainComponent, JComponent jComponent) {
        // Removing everything first leaves jComponent as the only child, in the centre of the
        // BorderLayout.
        mainComponent.removeAll();
        mainComponent.add(jComponent, BorderLayout.CENTER);
        // revalidate queues a new layout so the replaced child is sized and shown.
        mainComponent.revalidate();
    }
}

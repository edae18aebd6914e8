/*
 * Container component that hosts chart children, marked headless, around one delegate chart built
 * by createCompositeChart. The delegate's plot type, XY or category, fixes which child component
 * keys are accepted. The constructor sizes the component at 400x400, builds the delegate, sets the
 * plot's foreground alpha and derives a plot adapter from plotPrototype. Child property events are
 * re-fired as the container's own. Gap is read and written reflectively on the plot, and two
 * crosshair flags are kept as plain fields for the context accessors.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.chart.WRendererChart;
import com.renretec.aggregate.common.widget.chart.util.PlotAdapterAbstract;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;

import java.awt.GridBagConstraints;
import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;

public abstract class WCompositeChart<T extends WRendererChart<?>> extends WContainer {

    public static final String V_GAP = "gap";

    /**
     * Created in the constructor; clone replaces it with a cloned delegate.
     */
    protected T compositeChart;
    private boolean domainCrosshairVisibleMemento;
    private boolean rangeCrosshairVisibleMemento;
    private PlotAdapterAbstract plotAdapter;

    abstract protected T createCompositeChart();

    abstract protected PlotAdapterAbstract plotPrototype();

    public static final Set<String> ACCEPTED_CATEGORY_COMPONENT_KEYS = new HashSet<>(Arrays.asList("areaChart", "intervalBarChart", "barChart", "ganttChart", "statisticalChart", "lineChart"));
    public static final Set<String> ACCEPTED_XY_COMPONENT_KEYS = new HashSet<>(Arrays.asList("blockChart", "vectorChart", "deviationChart", "bubbleChart", "intervalChart", "financialChart", "xyAreaChart", "xyBarChart", "xyLineChart", "xyErrorChart"));
    /**
     * Fixed once in the constructor from the plot type. A plot that is neither XY nor category
     * gets an empty set, so every child key is rejected.
     */
    private final Set<String> acceptedComponentKeys;

    @Override
    public WCompositeChart clone() {
        // super.clone leaves compositeChart shared with the original. The delegate is therefore
        // cloned and the adapter rebuilt on the cloned plot, so the copy does not act on the
        // original's plot.
        WCompositeChart clone = (WCompositeChart) super.clone();
        clone.compositeChart = (T) compositeChart.clone();
        clone.plotAdapter = plotPrototype().prototype(clone.compositeChart.getPlot());
        return clone;
    }

    @Override
    public void prepareToAcceptChild(WComponent childComponent) {
        super.prepareToAcceptChild(childComponent);
        childComponent.setHeadless(true);
    }

    @Override
    public void childPropertyChanged(PropertyChangeEvent evt) {
        // Listeners of the container receive child changes under the child's property name and
        // values.
        firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
    }

    @Override
    public WGridConstraints getDefaultGridConstrains() {
        WGridConstraints result = new WGridConstraints();

        result.setFill(GridBagConstraints.NONE);
        result.setGridx(0);
        result.setGridy(0);
        result.setGridheight(1);
        result.setGridwidth(1);
        result.setWeightx(1.);
        result.setWeighty(1.);

        return result;
    }

    @Override
    public boolean isAcceptedChildComponentKey(String key) {
        return acceptedComponentKeys.contains(key);
    }

    public WCompositeChart(String name, String key, Class contextType, String description, String iconId, String helpId) {
        super(name, key, contextType, description, iconId, helpId);
        setWidth(400);
        setHeight(400);

        // Abstract hooks are called from this constructor, so subclass implementations run before
        // the subclass's own field initializers and must not depend on them.
        compositeChart = createCompositeChart();
        Plot plot = compositeChart.getPlot();
        plot.setForegroundAlpha(0.85f);

        plotAdapter = plotPrototype().prototype(plot);
        // Example: with an XYPlot, "xyLineChart" is accepted while "lineChart" is rejected.
        acceptedComponentKeys = plot instanceof XYPlot ? ACCEPTED_XY_COMPONENT_KEYS : plot instanceof CategoryPlot ? ACCEPTED_CATEGORY_COMPONENT_KEYS : new HashSet<String>();
    }

    public T getCompositeChartComponent() {
        return compositeChart;
    }

    public Plot getCompositePlot() {
        return compositeChart.getPlot();
    }

    public JFreeChart getCompositeChart() {
        return compositeChart.getChart();
    }

    public void setDomainCrosshairVisibleMemento(Boolean v) {
        // The Boolean is unboxed on assignment, so passing null throws NullPointerException.
        this.domainCrosshairVisibleMemento = v;
    }

    public boolean getDomainCrosshairVisibleMemento() {
        return domainCrosshairVisibleMemento;
    }

    public boolean getRangeCrosshairVisibleMemento() {
        return rangeCrosshairVisibleMemento;
    }

    public void setRangeCrosshairVisibleMemento(boolean v) {
        this.rangeCrosshairVisibleMemento = v;
    }

    public PlotAdapterAbstract getCompositePlotAdapter() {
        return plotAdapter;
    }

    public double getGap() {
        try {
            // Reads the bean property "gap" through PropertyUtils, so the plot must expose a
            // numeric gap getter. Any reflection failure is rethrown as IllegalStateException.
            return (double) PropertyUtils.getProperty(compositeChart.getPlot(), "gap");
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public void setGap(double value) {
        try {
            // The old gap is read before the write so the fired event carries the previous value.
            Object o = getGap();
            PropertyUtils.setProperty(compositeChart.getPlot(), "gap", value);
            firePropertyChange(V_GAP, o, value);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}

/*
 * Base context for composite charts. While definitions are created, it diffs the variable list
 * before and after addSharedProperties to learn which names the container owns. Those names, plus
 * width, height, visible, background, border and the layout constraint properties, are removed
 * from every accepted child, so the settings live only on the container. Variable reads and writes
 * that the container component cannot serve fall back to bean properties of the delegate chart. A
 * renderer update is requested when the container or any child asks for one.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.WidgetConstants;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;

import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public abstract class WCompositeChartContext<C extends WComponentContext, T extends WCompositeChart> extends WContainerContext<C, T> {

    /**
     * One integer record limited to 1..2147483647.
     */
    public static final TableFormat VFT_INDEX = new TableFormat(1, 1, "<index><I><F=C><A=1><V=<L=1 2147483647>>");
    public static final VariableDefinition INDEX_VD = new VariableDefinition("index", VFT_INDEX, true, true, Cres.get().getString("wZOrder"), "default");

    public static final List<String> BASE_PROPERTIES = Arrays.asList("width", "height", "visible", "background", "border");

    /**
     * Filled in createVariableDefinitions. editAcceptedChildVariables iterates it, so children
     * must be edited only after definitions are created.
     */
    protected Collection<String> variablesToRemoveFromChildren;

    public WCompositeChartContext(T component, WidgetTemplate widget) {
        super(component, widget);
    }

    abstract protected void addSharedProperties();

    @Override
    protected void createVariableDefinitions() {
        super.createVariableDefinitions();
        List<VariableDefinition> beforeVDs = getVariableDefinitions(null, true);
        addSharedProperties();
        List<VariableDefinition> afterVDs = getVariableDefinitions(null, true);
        // Example: if the before-list holds width and height, and addSharedProperties adds title
        // and legend, the subtraction yields the title and legend definitions, which are then
        // mapped to their names.
        Collection addedVDs = CollectionUtils.subtract(afterVDs, beforeVDs);
        variablesToRemoveFromChildren = CollectionUtils.collect(addedVDs,new WBaseChartContext.VDToNameTransformer());
        variablesToRemoveFromChildren.addAll(BASE_PROPERTIES);
    }

    @Override
    public void editAcceptedChildVariables(WComponentContext child) {
        super.editAcceptedChildVariables(child);
        
        List<VariableDefinition> variableDefinitions = child.getVariableDefinitions();
        for (VariableDefinition vd : variableDefinitions) {
            // Grid constraint variables are dropped because the composite lays out its children
            // itself.
            if (WidgetConstants.CONSTRAINTS_PROPERTIES_LIST.contains(vd.getName())) {
                child.removeVariableDefinition(vd.getName());
            }
        }

        for (String name : variablesToRemoveFromChildren) {
            child.removeVariableDefinition(name);
        }
    }

    @Override
    protected DataTable getComponentVariable(VariableDefinition vd) {
        try {
            return super.getComponentVariable(vd);
        } catch (IllegalStateException e) {
            // An IllegalStateException from the container path is treated as "not a container
            // variable", and the value is then read as a property of the delegate chart.
            return getComponentVariableAsProperty(vd, getComponent().getCompositeChartComponent());
        }
    }

    @Override
    protected boolean setComponentVariable(VariableDefinition vd, DataTable value) throws ContextException {
        try {
            return super.setComponentVariable(vd, value);
        } catch (ContextException e) {
            // Fallback write to the delegate chart. Once super has thrown, the method reports
            // success whenever this call completes.
            setComponentVariableAsProperty(vd, value, getComponent().getCompositeChartComponent());
            return true;
        }
    }

    @Override
    public boolean shouldInformRendererAboutChange(PropertyChangeEvent event, List<WComponentContext> childContexts) {
        if (super.shouldInformRendererAboutChange(event, childContexts)) {
            return true;
        }
        
        if (childContexts != null) {
            for (WComponentContext childContext : childContexts) {
                // Children receive a null list, so each answers only for itself and does not
                // recurse. A null childContexts leaves only the super check.
                if (childContext.shouldInformRendererAboutChange(event, null)) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
}

/*
 * Turns a reference into design-time bindings for a gauge widget. getCreatedBindings returns
 * either one binding from the referenced variable field to row 0 of the gauge's default property,
 * or an empty list.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.chart.WGauge;
import com.renretec.aggregate.common.widget.chart.WGaugeContext;
import com.renretec.aggregate.common.widget.engine.WidgetBinding;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.component.entityselector.EntityNode;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;

public class GaugeEditorRendererSupport extends DefaultEditorComponentRendererSupport<WGauge, WGaugeContext, JPanel> {
    public GaugeEditorRendererSupport(
            AbstractSwingRenderer<WGauge, WGaugeContext, JPanel, SwingRendererSupport> renderer) {
        super(renderer);
    }
    
    @Override
    public List<WidgetBinding> getCreatedBindings(Reference ref, EntityNode en) throws SyntaxErrorException {
        List<WidgetBinding> bindings = new LinkedList<WidgetBinding>();
        
        // Only a variable reference that names a field yields a binding. Any other reference
        // returns an empty list, not null.
        if (ref.getField() != null && ref.getEntityType() == Reference.ET_VARIABLE) {
            // The two flags are OR-ed, so the binding is evaluated at startup and again on events.
            EvaluationOptions eo = new EvaluationOptions(EvaluationOptions.STARTUP | EvaluationOptions.EVENT);
            
            // The binding target is the gauge's own default property, looked up by that property's
            // name.
            Reference elementRef = WBindingUtils.getReferenceForComponentProperty(getRenderer().getComponent(),
                    getRenderer().getComponentContext().getDefaultPropertyName());
            // Row 0 targets the first record of the default property.
            elementRef.setRow(0);
            
            // The source reference is wrapped unchanged in an expression.
            bindings.add(new WidgetBinding(new Binding(elementRef, new Expression(ref)), eo));
        }
        return bindings;
    }
}

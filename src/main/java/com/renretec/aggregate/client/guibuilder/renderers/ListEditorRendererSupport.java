/*
 * Adds the list editor's extra binding that fills a list's items from the "options" property of
 * the referenced field. getCreatedBindings builds that binding first and then appends whatever the
 * base class returns, so the options binding always comes before the inherited ones.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.component.WList;
import com.renretec.aggregate.common.widget.context.WListContext;
import com.renretec.aggregate.common.widget.engine.WidgetBinding;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.component.entityselector.EntityNode;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JList;

public class ListEditorRendererSupport extends DefaultEditorComponentRendererSupport<WList, WListContext, JList>
{
    public ListEditorRendererSupport(AbstractSwingRenderer<WList, WListContext, JList, SwingRendererSupport> renderer)
    {
        super(renderer);
    }

    /**
     * Creates one additional ui-wise binding for the most widely used "options" property
     * 
     * @throws SyntaxErrorException
     */
    @Override
    public List<WidgetBinding> getCreatedBindings(Reference ref, EntityNode en) throws SyntaxErrorException
    {
        List<WidgetBinding> bindings = new LinkedList<WidgetBinding> ();

        // Only a field reference that is not a function reference gets the options binding; any
        // other reference yields just the inherited bindings.
        if (ref.getField() != null && ref.getEntityType() != Reference.ET_FUNCTION)
        {
            // A new Reference is parsed from the image, so setting its property to options leaves
            // the caller's ref unchanged.
            Reference refa = new Reference(ref.getImage());
            refa.setProperty("options");

            // The target is the component's default property reference redirected to the listItems
            // entity, so the options expression ends up writing the list items.
            Reference elRef = WBindingUtils.getReferenceForComponentProperty(getRenderer().getComponent(), getRenderer().getComponentContext().getDefaultPropertyName());
            elRef.setEntity("listItems");

            // STARTUP and EVENT are combined as a bitmask, so the binding is evaluated both when
            // the form starts and on events.
            EvaluationOptions eOpts = new EvaluationOptions(EvaluationOptions.STARTUP | EvaluationOptions.EVENT);

            bindings.add(new WidgetBinding(new Binding(elRef, new Expression(refa)), eOpts));
        }
        
        bindings.addAll(super.getCreatedBindings(ref, en));

        return bindings;
    }
}

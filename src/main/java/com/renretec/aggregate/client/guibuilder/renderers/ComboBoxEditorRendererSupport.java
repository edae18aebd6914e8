/*
 * Extends binding creation for combo box widgets with a binding that fills the box's options. That
 * binding is placed before the bindings the superclass creates for the same reference and entity
 * node.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.component.WComboBox;
import com.renretec.aggregate.common.widget.context.WComboBoxContext;
import com.renretec.aggregate.common.widget.engine.WidgetBinding;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.component.entityselector.EntityNode;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JComboBox;

public class ComboBoxEditorRendererSupport
    extends DefaultEditorComponentRendererSupport<WComboBox, WComboBoxContext,
    JComboBox> {
  public ComboBoxEditorRendererSupport(
      AbstractSwingRenderer<WComboBox, WComboBoxContext,
          JComboBox, SwingRendererSupport> renderer) {
    super(renderer);
  }
  @Override
  public List<WidgetBinding> getCreatedBindings(Reference ref, EntityNode en) throws SyntaxErrorException{
    List<WidgetBinding> ownBindings = new LinkedList<>();

    // Only references to a field that are not function references get an options binding; all
    // other references receive just the superclass bindings.
    if (ref.getField()!=null && ref.getEntityType()!=Reference.ET_FUNCTION){
      // The source reads the options property of the referenced field through a new Reference
      // built from the image, so ref itself is not modified here.
      Reference optionsRef = new Reference(ref.getImage());
      optionsRef.setProperty("options");
      // The target starts as the reference to the component's default property, with its entity
      // then switched to options.
      Reference elRef = WBindingUtils.getReferenceForComponentProperty(getRenderer().getComponent(),
          getRenderer().getComponentContext().getDefaultPropertyName());
      elRef.setEntity("options");
      // The binding is evaluated both at startup and when events fire.
      EvaluationOptions eOpts = new EvaluationOptions(EvaluationOptions.STARTUP | EvaluationOptions.EVENT);
      ownBindings.add(new WidgetBinding(new Binding(elRef, new Expression(optionsRef)), eOpts));
    }

    // Superclass bindings follow the options binding in the returned list.
    ownBindings.addAll(super.getCreatedBindings(ref, en));

    return ownBindings;
  }

}

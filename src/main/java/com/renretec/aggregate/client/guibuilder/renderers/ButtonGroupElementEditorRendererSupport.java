/*
 * Provides design-time support for a button group element. It builds an editable component that
 * wraps the renderer's Swing render but reports no insets or resize handles, draws no selection
 * rectangles and returns no handler for any query. It also extends the inherited binding creation:
 * when a field reference is bound, one extra binding copies that field's options into the group's
 * options, and the superclass bindings are then appended.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.EditableComponent;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.context.WButtonGroupContext;
import com.renretec.aggregate.common.widget.engine.WidgetBinding;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.component.entityselector.EntityNode;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

public class ButtonGroupElementEditorRendererSupport extends
    EditorRendererSupport<WButtonGroup, WButtonGroupContext, JComponent,
        EditableComponent> {
  public ButtonGroupElementEditorRendererSupport(AbstractSwingRenderer renderer) {
    super(renderer);
  }

  @Override
  protected EditableComponent createEditableComponent() {
    // Every handle query answers with an empty set or null, and refreshHandlers does nothing, so
    // this element never offers a handle to drag in the work pane.
    return new DesignerModeComponentRenderer(getRenderer().getComponentContext(),
        getGuiBuilder().getWorkPane(), getRenderer().getRender()) {
      @Override
      public Set<Integer> getInsetsHandlerTypes() {
        // A new set is built on each call, so callers never share or change one instance.
        return new HashSet<>();
      }

      @Override
      public Set<Integer> getResizeHandlerTypes() {
        return new HashSet<>();
      }

      @Override
      public void drawSelectionRects(Component parent, Graphics g,
                                     Set<Integer> insetsHandlerTypes,
                                     Set<Integer> resizeHandlerTypes) {
      }

      @Override
      public Handler getHandlerByType(Handler handlerType) {
        return null;
      }

      @Override
      public Handler getHandlerUnderPoint(Component releasedAt, Point releasePoint) {
        return null;
      }

      @Override
      public void refreshHandlers() {
      }

    };
  }

  @Override
  public List<WidgetBinding> getCreatedBindings(Reference ref, EntityNode en) throws SyntaxErrorException{
    List<WidgetBinding> ownBindings = new LinkedList<>();

    // This only applies when a field is referenced and the entity type is not 2; it then adds a
    // binding that feeds the referenced field's "options" into the group's options.
    if (ref.getField()!=null && ref.getEntityType()!=Reference.ET_FUNCTION){
      // The copy is parsed from the incoming reference's image, so it points at the same field;
      // only its property is then switched to options.
      Reference optionsRef = new Reference(ref.getImage());
      optionsRef.setProperty("options");

      // The component's default property gives the base reference, which the next line retargets.
      Reference elementRef = WBindingUtils.getReferenceForComponentProperty(getRenderer().getComponent(),
          getRenderer().getComponentContext().getDefaultPropertyName());
      // The target is the "options" entity of the component's default property, not the property
      // value itself.
      elementRef.setEntity("options");
      // STARTUP combined with EVENT makes the binding run when the widget starts and again on
      // events, so the choices follow later changes to the source field.
      EvaluationOptions eOpts = new EvaluationOptions(EvaluationOptions.STARTUP | EvaluationOptions.EVENT);
      ownBindings.add(new WidgetBinding(new Binding(elementRef, new Expression(optionsRef)), eOpts));
    }

    // Own bindings come first in the list, ahead of the inherited ones.
    ownBindings.addAll(super.getCreatedBindings(ref, en));

    return ownBindings;

  }
}

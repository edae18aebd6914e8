/*
 * Editor support for a data table editor widget. It adds to the default editor support in two
 * places. When bindings are created for an entity-level reference, it adds a binding that drives
 * the widget's enabled state. On a property change, it calls the shared table helper before the
 * common editor handling.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.component.WDataTableEditor;
import com.renretec.aggregate.common.widget.context.WDataTableEditorContext;
import com.renretec.aggregate.common.widget.engine.WidgetBinding;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.DataTableEditorHelper;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.entityselector.EntityNode;

import java.util.LinkedList;
import java.util.List;

public class DataTableEditorEditorRendererSupport
    extends DefaultEditorComponentRendererSupport<WDataTableEditor, WDataTableEditorContext, DataTableEditor> {

  public DataTableEditorEditorRendererSupport(
      AbstractSwingRenderer<WDataTableEditor, WDataTableEditorContext, DataTableEditor, SwingRendererSupport> renderer) {
    super(renderer);
  }

  /**
   * Returns a new list on each call, holding at most one own binding, followed by every inherited
   * binding for the same reference and entity node.
   */
  @Override
  public List<WidgetBinding> getCreatedBindings(Reference ref, EntityNode en) throws SyntaxErrorException {
    List<WidgetBinding> ownBs = new LinkedList<WidgetBinding>();
    // A non-null entity with no field, and an entity type other than 2, also yields a binding.
    // That binding sets the component's enabled property from the referenced entity's writable
    // property.
    if (ref.getEntity() != null && ref.getField() == null && ref.getEntityType() != Reference.ET_FUNCTION) {
      // refa is rebuilt from the reference's image, so setting its property to writable leaves the
      // incoming ref unchanged.
      Reference refa = new Reference(ref.getImage());
      refa.setProperty("writable");
      // elementRef points at the component's default property. Its copy, elRef, has its entity set
      // to "enabled", which makes it the binding target.
      Reference elementRef = WBindingUtils.getReferenceForComponentProperty(getRenderer().getComponent(),
          getRenderer().getComponentContext().getDefaultPropertyName());
      Reference elRef = new Reference(elementRef.getImage());
      elRef.setEntity("enabled");
      // These bindings are placed ahead of the inherited ones in the returned list.
      EvaluationOptions eOpts = new EvaluationOptions(EvaluationOptions.STARTUP);
      // The options are created with the STARTUP flag.
      ownBs.add(new WidgetBinding(new Binding(elRef, new Expression(refa)), eOpts));
    }
    // A SyntaxErrorException from the inherited call is passed on, and in that case the own
    // binding built above is discarded with the list.
    ownBs.addAll(super.getCreatedBindings(ref, en));
    return ownBs;
  }

  @Override
  public void componentPropertyChanged(String prop) {
    // The table-specific property handling runs before the common editor handling.
    DataTableEditorHelper.dataTableEditorPropertyChanged(getRenderer().getComponentContext(), prop,
        getRenderer().getRender());
    super.componentPropertyChanged(prop);
  }

}

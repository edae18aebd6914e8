/*
 * Keeps, beside the Swing render built by its base class, an editable component that the subclass
 * creates and that is wired to the work pane's sizes-and-insets listener. initView recreates it
 * when the render is not it, and reinitConstraints then either makes it the render or fills the
 * render panel with it. getProduction picks which of the two the work pane shows, and the
 * decoration, size and stop methods act on that pair. A reentrancy flag keeps creation from
 * starting again while it runs.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.CustomTransferHandler;
import com.renretec.aggregate.client.guibuilder.EditableComponent;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.WidgetComponentUtils;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.engine.WidgetBinding;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;
import com.renretec.aggregate.component.entityselector.EntityNode;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Renderer support of the GUI builder: besides the Swing render it keeps an editable component
 * that carries the selection, resize and inset handles on the work pane. A plain component's
 * editable component wraps its render; a container's editable component is the render itself or
 * is placed into it.
 */
public abstract class EditorRendererSupport<C extends WAbstractComponent, T extends WAbstractContext<?, C>, O extends JComponent, U extends EditableComponent>
    extends SwingRendererSupport<C, T, O>
{
  /**
   * GridBagLayout copies constraints when a component is added, so one shared instance serves
   * every render; it fills the whole cell in both directions with no insets.
   */
  private static final GridBagConstraints FILL_CONSTRAINTS = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
      GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
  
  /**
   * Null until first created; replaced only in recreateEditableComponent, which stops the old one.
   */
  private U editableComponent;
  
  /**
   * True only while createEditableComponent runs, so a call back into getEditableComponent or
   * initView during creation does not start a second creation.
   */
  private boolean creatingEditableComponent;
  
  public EditorRendererSupport(AbstractSwingRenderer<C, T, O, SwingRendererSupport> renderer)
  {
    super(renderer);
    // Designed components fire no events of their contexts.
    setInteractive(false);
  }
  
  protected abstract U createEditableComponent();
  
  public GUIBuilder getGuiBuilder()
  {
    // The renderer's engine must be the builder; the cast throws otherwise.
    return (GUIBuilder) getRenderer().getEngine();
  }
  
  /**
   * Created on first use when no render asked for it before.
   */
  public U getEditableComponent()
  {
    if (editableComponent == null && !creatingEditableComponent)
    {
      recreateEditableComponent();
    }
    return editableComponent;
  }
  
  public void recreateEditableComponent()
  {
    U old = editableComponent;
    creatingEditableComponent = true;
    try
    {
      editableComponent = createEditableComponent();
    }
    finally
    {
      // Cleared in finally, so a failed creation leaves no lock behind and the old component stays
      // in the field.
      creatingEditableComponent = false;
    }
    // The work pane's listener selects, drags and resizes the component through its view
    if (editableComponent != null && editableComponent != old)
    {
      editableComponent.addMouseListener(getGuiBuilder().getWorkPane().getSizesInsetsEditingListener());
      editableComponent.addMouseMotionListener(getGuiBuilder().getWorkPane().getSizesInsetsEditingListener());
    }
    if (old != null && old != editableComponent)
    {
      // The slot in the parent is filled by the new component before the old one is stopped.
      replaceInParent(old, editableComponent);
      old.stop();
    }
  }
  
  /**
   * The new editable component takes the place of the old one in the container that shows it, with
   * its constraints and drop handler, so the form shows the component as it is now rather than a
   * stale copy over it.
   */
  private static void replaceInParent(EditableComponent old, EditableComponent ec)
  {
    Container parent = old.getParent();
    // Nothing to do when the old one is not shown anywhere, when there is no new one, or when the
    // new one is already placed.
    if (parent == null || ec == null || ec.getParent() != null)
    {
      return;
    }
    // The Z-order index keeps the new component at the old one's place among its siblings;
    // constraints are copied only from a GridBagLayout, and the bounds serve a parent without a
    // layout manager.
    int index = parent.getComponentZOrder(old);
    Object constraints = parent.getLayout() instanceof GridBagLayout ? ((GridBagLayout) parent.getLayout()).getConstraints(old) : null;
    ec.setBounds(old.getBounds());
    if (old.getTransferHandler() != null)
    {
      ec.setTransferHandler(old.getTransferHandler());
    }
    parent.remove(old);
    parent.add(ec, constraints, index);
    parent.revalidate();
    parent.repaint();
  }
  
  @Override
  public void initView()
  {
    super.initView();
    
    // A render that was built around the editable component keeps it; otherwise the editable
    // component wraps the new render.
    O render = getRenderer().getCurrentRender();
    // Also runs the first time, when no editable component exists; it is skipped during creation,
    // since the render may be built while createEditableComponent runs.
    if (!creatingEditableComponent && (editableComponent == null || render != editableComponent))
    {
      recreateEditableComponent();
    }
    reinitConstraints();
  }
  
  /**
   * Places the editable component into the render when the render is a separate panel that does not
   * show the editable component yet.
   */
  public void reinitConstraints()
  {
    O render = getRenderer().getCurrentRender();
    U ec = editableComponent;
    // Skipped when there is nothing to place, when the render is the editable component itself,
    // when it is not a panel, or when the render already sits inside the editable component.
    if (ec == null || render == null || render == ec || !(render instanceof JPanel) || SwingUtilities.isDescendingFrom(render, ec))
    {
      return;
    }
    if (render instanceof EditableComponent)
    {
      // The render was an earlier editable component: the new one takes its place.
      getRenderer().setRender((O) (JComponent) ec);
      refreshParentWidth();
      return;
    }
    // Earlier content of the render panel is removed, and the editable component fills it as its
    // only child.
    render.removeAll();
    render.setLayout(new GridBagLayout());
    render.add(ec, FILL_CONSTRAINTS);
  }
  
  /**
   * What the work pane shows for the component: the editable component when it holds the render,
   * else the render panel holding the editable component; sized as the component says.
   */
  @Override
  public JPanel getProduction()
  {
    JComponent render = getRenderer().getRender();
    U ec = getEditableComponent();
    JPanel production;
    // A render that is missing, not a panel, or already inside the editable component yields the
    // editable component; only a separate render panel is returned itself, holding the editable
    // component.
    if (ec != null && (render == null || render == ec || !(render instanceof JPanel) || SwingUtilities.isDescendingFrom(render, ec)))
    {
      production = ec;
    }
    else
    {
      production = (JPanel) render;
    }
    WidgetComponentRendererUtilities.setRendererSize(production, getComponent());
    return production;
  }
  
  /**
   * Shows the editor decorations (the editor border of the editable component).
   */
  public void addEditorModeDecorations()
  {
    U ec = getEditableComponent();
    // Components without an editor border keep whatever border they have in both modes.
    if (ec != null && ec.getEditorModeBorder() != null)
    {
      ec.setBorder(ec.getEditorModeBorder());
    }
  }
  
  /**
   * Shows the component as it will run: the editable component takes the component's own border.
   */
  public void removeEditorModeDecorations()
  {
    U ec = getEditableComponent();
    if (ec != null && ec.getEditorModeBorder() != null)
    {
      ec.setBorder(getComponent().getBorder());
    }
  }
  
  public void resetWidth()
  {
    resetSize();
  }
  
  public void resetHeight()
  {
    resetSize();
  }
  
  /**
   * The render and the editable component take their preferred size again, within the size set on
   * the component.
   */
  private void resetSize()
  {
    O render = getRenderer().getCurrentRender();
    if (render != null)
    {
      // Clearing the preferred size first lets the layout's own preferred size count again before
      // the component's sizes are applied.
      render.setPreferredSize(null);
      WidgetComponentRendererUtilities.setRendererSize(render, getComponent());
    }
    U ec = editableComponent;
    // A separate editable component is also asked to review the render, since it wraps it.
    if (ec != null && ec != render)
    {
      ec.reviewRender();
    }
  }
  
  /**
   * Has the container of this component revalidate its size, which follows the sizes of its children.
   */
  public void refreshParentWidth()
  {
    GUIBuilder guiBuilder = getGuiBuilder();
    // Only a WComponent in a builder with a widget can have its parent looked up; otherwise
    // nothing happens.
    if (guiBuilder == null || guiBuilder.getWidget() == null || !(getComponent() instanceof WComponent))
    {
      return;
    }
    WContainer parent = WidgetComponentUtils.getComponentParent((WComponent) getComponent(), guiBuilder.getWidget());
    if (parent != null && guiBuilder.getTemplateChangesManager() != null)
    {
      guiBuilder.getTemplateChangesManager().deferComponentSizeRevalidation(parent);
    }
  }
  
  /**
   * Bindings proposed when an entity is dropped on the component: a variable field feeds the
   * component's default property at startup and on each change.
   */
  public List<WidgetBinding> getCreatedBindings(Reference ref, EntityNode en) throws SyntaxErrorException
  {
    List<WidgetBinding> bindings = new LinkedList<WidgetBinding>();
    
    String property = getComponentContext() instanceof WComponentContext ? ((WComponentContext) getComponentContext()).getDefaultPropertyName() : null;
    
    // Example: a dropped reference to a variable field, on a component whose context names a
    // default property, gives one binding from that field to the property; any other reference, or
    // a component without a default property, gives an empty list.
    if (ref.getField() != null && ref.getEntityType() == Reference.ET_VARIABLE && property != null && getComponent() instanceof WComponent)
    {
      Reference target = WBindingUtils.getReferenceForComponentProperty((WComponent) getComponent(), property);
      bindings.add(new WidgetBinding(new Binding(target, new Expression(ref)), new EvaluationOptions(EvaluationOptions.STARTUP | EvaluationOptions.EVENT)));
    }
    
    return bindings;
  }
  
  /**
   * Handler for drops of the given flavor that the component treats itself; none by default.
   */
  public CustomTransferHandler getCustomTransferHandler(DataFlavor flavor)
  {
    return null;
  }
  
  @Override
  public void stop()
  {
    super.stop();
    if (editableComponent != null)
    {
      editableComponent.stop();
    }
  }
}

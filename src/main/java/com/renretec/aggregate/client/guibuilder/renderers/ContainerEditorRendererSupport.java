/*
 * Keeps a container's designer-side editable component in step with the container widget.
 * Listeners on the container react to a "layout" change by rebuilding the editable component and
 * re-adding every child, and to additions or removals in the "children" collection by placing or
 * displacing that child. A further listener on each added child reacts to its constraint
 * properties. Saves in the template changes manager are switched off around these programmatic
 * edits. The constructor registers the container listeners and stop removes them.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.ContainerEditableComponent;
import com.renretec.aggregate.client.guibuilder.LayoutHelper;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.widget.CollectionChangeListener;
import com.renretec.aggregate.common.widget.CollectionElementAddedEvent;
import com.renretec.aggregate.common.widget.CollectionElementRemovedEvent;
import com.renretec.aggregate.common.widget.CollectionListenerAdapter;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.WidgetConstants;
import com.renretec.aggregate.common.widget.context.ContainerContextLayoutHelper;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ContainerEditorRendererSupport
    extends EditorRendererSupport<WContainer, WContainerContext<WComponentContext, WContainer>, JPanel, AbstractContainerEditableComponent> {

  /**
   * Attached to each added child. Only constraint property names are handled: the new constraints
   * are checked against this container, and then the container is cleaned.
   */
  private PropertyChangeListener childConstraintsListener = new PropertyChangeListener() {

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      if (WidgetConstants.CONSTRAINTS_PROPERTIES_LIST.contains(evt.getPropertyName())) {
        getEditableComponent().checkChildContsraintsIsAcceptable(evt);
        getEditableComponent().cleanContainer();

        // Queued on the event thread; saves are off only while the work pane revalidates and
        // repaints.
        SwingUtilities.invokeLater(() -> {
          getGuiBuilder().getTemplateChangesManager().setStopSaves(true);
          getGuiBuilder().getWorkPane().revalidate();
          getGuiBuilder().getWorkPane().repaint();
          getGuiBuilder().getTemplateChangesManager().setStopSaves(false);
        });

      }
    }
  };

  /**
   * Reacts only to the container's "layout" property. The rebuild runs on the event thread through
   * invokeAndWait, so this listener returns only after every child has been re-added.
   */
  private PropertyChangeListener propertyListener = new PropertyChangeListener() {

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      if (evt.getPropertyName().equals("layout")) {
        try {
          // Saves stay off for the whole rebuild, and the finally block turns them back on even
          // when it fails. A failure inside run reaches the catch wrapped by invokeAndWait and is
          // rethrown as an IllegalStateException naming the container.
          getGuiBuilder().getTemplateChangesManager().setStopSaves(true);
          SwingUtilities.invokeAndWait(new Runnable() {

            @Override
            public void run() {
              recreateEditableComponent();
              reinitConstraints();

              // Only a container with a non-empty name refreshes its parent's width.
              if (!getRenderer().getComponent().getName().equals("")) {
                refreshParentWidth();
              }
              int layout = getRenderer().getComponent().getLayout();

              for (WComponentContext child : getGuiBuilder().getViewer().getChildComponentContexts(getRenderer()
                  .getComponentContext())) {
                // Each child's constraint variable definitions are reset for the new layout before
                // the children are re-added.
                child.resetConstraintsVD(layout);
              }

              WContainer containerComponent = getRenderer().getComponent();
              // The copy lets every child be removed without changing the list being walked.
              // Children are then re-added in their original order, each with the default
              // constraints for the new layout, and the z-order is set from those constraints
              // before the add.
              Collection<WComponent> children = new LinkedList<>(containerComponent.getChildren());

              for (WComponent child : children) {
                containerComponent.remove(child);
              }

              for (WComponent child : children) {
                WConstraints cs = getEditableComponent().getChildDefaultConstraints(child.getKey(), null);
                getGuiBuilder().getViewer().getLayoutHelper(getRenderer().getComponent()).setZOrderForChildComponent(getRenderer()
                    .getComponentContext(), child, cs);
                containerComponent.add(child, cs);
              }

            }
          });
        } catch (Exception e) {
          throw new IllegalStateException("Failed to perform layout property change in " + getRenderer().getComponent().getName() + ": " + e.getMessage(),
              e);
        } finally {
          getGuiBuilder().getTemplateChangesManager().setStopSaves(false);
        }
      }
    }
  };

  /**
   * Handles additions to and removals from the "children" collection only.
   */
  private CollectionListenerAdapter collectionListener = new CollectionListenerAdapter(new CollectionChangeListener() {

    @Override
    public void collectionElementAdded(final CollectionElementAddedEvent event) {
      if ("children".equals(event.getPropertyName())) {
        final WComponent addedComp = (WComponent) event.getNewValue();
        final int layout = getRenderer().getComponent().getLayout();
        if (addedComp.isContainer()) {
          // The previous stop-saves flag is restored rather than forced to false, so a suspension
          // already in force, such as the one during the layout rebuild, stays in effect.
          boolean stopSaves = getGuiBuilder().getTemplateChangesManager().isStopSaves();
          getGuiBuilder().getTemplateChangesManager().setStopSaves(true);
          getGuiBuilder().getViewer().getLayoutHelper(getRenderer().getComponent()).changeContainerDefaultSize(addedComp);
          getGuiBuilder().getTemplateChangesManager().setStopSaves(stopSaves);
        }

        getEditableComponent().placeSubComponent(addedComp);

        // Removing first keeps a child that is added again from holding this listener twice.
        addedComp.removePropertyChangeListener(childConstraintsListener);
        addedComp.addPropertyChangeListener(childConstraintsListener);

        // This step applies only to a child that has a context and is not headless. For each
        // constraint property of the current layout, a missing definition triggers a reset of the
        // constraint definitions, and the value is then set to itself. A ContextException becomes
        // an IllegalStateException naming the child.
        WComponentContext ctx = getGuiBuilder().getViewer().getComponentContextByName(addedComp.getName());
        if (ctx != null && !ctx.getComponent().isHeadless()) {
          ContainerContextLayoutHelper layoutHelper = WContainerContext.getLayoutHelper(layout);
          for (String prop : layoutHelper.getConstraintsPropertiesForLayout()) {
            try {
              if (ctx.getVariableDefinition(prop) == null) {
                ctx.resetConstraintsVD(layout);
              }
              ctx.setVariable(prop, ctx.getVariable(prop));
            } catch (ContextException ex) {
              throw new IllegalStateException("Failed to refresh constraints properties for '" + addedComp.getName() + "' component: " + ex.getMessage(), ex);
            }
          }
        }

        // Deferred until after the add finishes. The new child's renderer is told its x position
        // changed, which is gridx under the grid layout and xCoordinate otherwise. Other vector
        // drawing siblings receive a resize event, the container's size revalidation is deferred,
        // and when cleanContainer returns true the last step in the template changes manager is
        // rewritten.
        SwingUtilities.invokeLater(new Runnable() {

          @Override
          public void run() {
            String prop;
            // The grid layout uses gridx. Every other layout uses xCoordinate.
            if (layout == WContainer.LAYOUT_GRID) {
              prop = "gridx";
            } else {
              prop = "xCoordinate";
            }
            getGuiBuilder().getComponentRenderer(addedComp.getName()).componentPropertyChanged(prop);

            resizeVectorDrawingChildren(addedComp);

            getGuiBuilder().getTemplateChangesManager().deferComponentSizeRevalidation(getRenderer().getComponent());
            if (getEditableComponent().cleanContainer()) {
              getGuiBuilder().getTemplateChangesManager().rewriteLastStep();
            }
          }
        });
      }

    }

    @Override
    public void collectionElementRemoved(CollectionElementRemovedEvent event) {
      if ("children".equals(event.getPropertyName())) {
        // The removed value pairs the child with the constraints it held, and both are passed to
        // displaceSubComponent along with the child's context.
        WContainer.ComponentWithConstrants cc = (WContainer.ComponentWithConstrants) event.getRemovedValue();
        cc.getComponent().removePropertyChangeListener(childConstraintsListener);
        WComponentContext childCtx =
            getGuiBuilder().getViewer().getComponentContextByName(cc.getComponent().getName());
        getEditableComponent().displaceSubComponent(childCtx, cc.getConstraints());

        SwingUtilities.invokeLater(new Runnable() {

          @Override
          public void run() {

            getGuiBuilder().getTemplateChangesManager().deferComponentSizeRevalidation(getRenderer().getComponent());
            if (getEditableComponent().cleanContainer()) {
              getGuiBuilder().getTemplateChangesManager().rewriteLastStep();
            }
          }
        });
        // Passing the container itself, which is never its own child, sends the resize event to
        // every vectorDrawing child.
        resizeVectorDrawingChildren(getRenderer().getComponent());
      }
    }
  });

  /**
   * The listeners registered here stay attached until stop is called.
   */
  public ContainerEditorRendererSupport(AbstractSwingRenderer<WContainer, WContainerContext<WComponentContext, WContainer>, JPanel, SwingRendererSupport> renderer) {
    super(renderer);
    getRenderer().getComponent().addPropertyChangeListener(propertyListener);
    getRenderer().getComponent().addPropertyChangeListener(collectionListener);
  }

  /**
   * For each child whose key is "vectorDrawing", other than the given component, a
   * COMPONENT_RESIZED event is queued with the editable component as its source. The dispatch is
   * skipped when that child has no renderer.
   */
  private void resizeVectorDrawingChildren(WComponent addedComp) {

    for (final WComponentContext childContext : getGuiBuilder().getViewer().getChildComponentContexts(getRenderer().getComponentContext())) {
      if (childContext.getComponent() != addedComp && "vectorDrawing".equals(childContext.getComponent().getKey())) {
        SwingUtilities.invokeLater(new Runnable() {

          @Override
          public void run() {
            AbstractEditorRenderer renderer = (AbstractEditorRenderer) getGuiBuilder().getViewer().getComponentRenderer(childContext);
            if (renderer != null) {
              renderer.getRender().dispatchEvent(new ComponentEvent(getEditableComponent(), ComponentEvent.COMPONENT_RESIZED));
            }
          }
        });
      }
    }
  }

  @Override
  protected AbstractContainerEditableComponent createEditableComponent() {
    ContainerEditableComponent cec = getEditableComponent();
    if (cec != null) {
      cec.removeAuxiliaryListeners();
    }
    LayoutHelper layoutHelper = getGuiBuilder().getViewer().getLayoutHelper(getRenderer().getComponent());
    AbstractContainerEditableComponent ec = layoutHelper.createContainerEditableComponent(getGuiBuilder(), getRenderer().getComponentContext());
    ec.setBackground(getRenderer().getComponent().getBackground());
    ec.setOpaque(getRenderer().getComponent().isOpaque());
    ec.setBorder(getRenderer().getComponent().getBorder());
    return ec;
  }

  @Override
  public void addEditorModeDecorations() {
    super.addEditorModeDecorations();
    getEditableComponent().addEditorModeDecorations();
    getEditableComponent().resetPreferredWidth();
    getEditableComponent().resetPreferredHeight();
  }

  @Override
  public void removeEditorModeDecorations() {
    super.removeEditorModeDecorations();
    getEditableComponent().removeEditorModeDecorations();
    getEditableComponent().resetPreferredWidth();
    getEditableComponent().resetPreferredHeight();
  }

  @Override
  public JPanel getProduction() {
    getEditableComponent().reviewRepresentation();
    return super.getProduction();
  }

  @Override
  public void initView() {
    super.initView();

    // Only a container that is not a dependent container gets the container-cell transfer handler.
    if (!getRenderer().getComponent().isDependentContainer()) {
      getProduction().setTransferHandler(getGuiBuilder().getContainerCellTransferHandler());
    }
  }

  @Override
  public void componentPropertyChanged(String prop) {
    // For "layout" only a revalidate happens here: the rebuild is done by propertyListener, and
    // the superclass handling and representation review are skipped.
    if (prop.equals("layout")) {
      getProduction().revalidate();
      return;
    }

    // A width or height change resets that preferred dimension and re-runs initView. Scrolling and
    // background image properties rebuild the core component and refresh the parent's width.
    // Background and opacity are copied to the editable component. Every path except "layout" then
    // reaches the superclass, the representation review and a revalidate.
    if ("width".equals(prop)) {
      getEditableComponent().resetPreferredWidth();
      initView();
    } else if (prop.equals("height")) {
      getEditableComponent().resetPreferredHeight();
      initView();
    } else if (prop.equals("name")) {
      if (!getGuiBuilder().getViewer().isRealViewMode()) {
        addEditorModeDecorations();
      }
    } else if (prop.equals("scrolling") || prop.equals("scrollingAuto")) {
      getEditableComponent().reinitCoreComponent();
      refreshParentWidth();
    } else if ("backgroundImageAlignment".equals(prop)
        || "backgroundImage".equals(prop)) {
      getEditableComponent().reinitCoreComponent();
      refreshParentWidth();
    } else if (prop.equals("background")) {
      getEditableComponent().setBackground(getRenderer().getComponent().getBackground());
    } else if (prop.equals("opaque")) {
      getEditableComponent().setOpaque(getRenderer().getComponent().isOpaque());
    }
    super.componentPropertyChanged(prop);
    getEditableComponent().reviewRepresentation();
    getProduction().revalidate();

  }

  @Override
  public void stop() {
    getRenderer().getComponent().removePropertyChangeListener(propertyListener);
    getRenderer().getComponent().removePropertyChangeListener(collectionListener);
    super.stop();
  }
}

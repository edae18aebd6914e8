/*
 * Adapts container editing for a container held by another component, such as a tab page. The
 * editable component is wrapped in its own transparent GridBag panel that it fills completely. Tab
 * header property changes are routed to the parent tabbed panel, and an extra listener reacts to
 * changes in the children and the name. The constructor builds the parent's representation first,
 * and stop removes the extra listener before the superclass's listeners.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WTabbedPanelTab;
import com.renretec.aggregate.common.widget.WidgetComponentUtils;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DependentContainerEditorRendererSupport extends ContainerEditorRendererSupport {

  /**
   * Shared by all instances: one cell at 0,0 with weight 1 in both directions, BOTH fill and no
   * insets, so the editable component takes the whole panel.
   */
  private static GridBagConstraints editableComponentConstraints =
      new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);

  private PropertyChangeListener collectionListener;

  /**
   * The container's own panel in its holder (a tab's page), which holds the editable component.
   */
  private JPanel production;

  @Override
  public JPanel getProduction() {
    // The superclass call still reviews the representation, but its panel is ignored. The same
    // lazily created panel is returned on every call.
    super.getProduction();
    if (production == null) {
      production = new JPanel(new GridBagLayout());
      production.setOpaque(false);
    }
    return production;
  }

  @Override
  public void reinitConstraints() {
    getProduction().removeAll();
    getProduction().add(getEditableComponent(), editableComponentConstraints);
  }

  @Override
  public void componentPropertyChanged(String prop) {
    // For a tab, enabled, foreground and background changes end after the parent tabbed panel's
    // production is fetched. Title, icon and tooltip changes only refresh the parent's width.
    // Every other property goes through the superclass and then refreshes the parent's width.
    if ("tab".equals(getRenderer().getComponent().getKey())) {
      if (prop.equals("enabled") || prop.equals("foreground")
          || prop.equals("background")) {
        WTabbedPanelTab tabComponent = (WTabbedPanelTab) getRenderer().getComponent();
        WContainer tabbedPan = WidgetComponentUtils.getComponentParent(tabComponent, getGuiBuilder().getWidget());
        AbstractEditorRenderer rend = getGuiBuilder().getComponentRenderer(tabbedPan);
        // Rebuilding the parent tabbed panel's production refreshes the tab header
        rend.getProduction();
        return;
      }
      if (prop.equals("title")
          || WidgetComponentRendererUtilities.isIconProperty(prop)
          || prop.equals("toolTipText")) {
        refreshParentWidth();
        return;
      }
    }

    super.componentPropertyChanged(prop);
    refreshParentWidth();
  }

  public DependentContainerEditorRendererSupport(AbstractSwingRenderer<WContainer, WContainerContext<WComponentContext, WContainer>, JPanel, SwingRendererSupport> renderer) {
    super(renderer);
    final WContainerContext<WComponentContext, WContainer> containerContext = renderer.getComponentContext();
    final GUIBuilder guiBuilder = getGuiBuilder();

    // When a parent context exists, its representation is requested and the work pane is repainted
    // before this container's own listener is attached.
    WComponentContext parEl = guiBuilder.getViewer().getParentContext(containerContext);
    if (parEl != null) {
      guiBuilder.getViewer().getComponentRepresentation(parEl);
      guiBuilder.getWorkPane().repaint();
    }

    // Registered in addition to the superclass's listeners. A "children" change queues a size
    // revalidation and reuses the gridx path of componentPropertyChanged. A "name" change re-adds
    // the decorations outside real-view mode.
    collectionListener = new PropertyChangeListener() {

      @Override
      public void propertyChange(PropertyChangeEvent evt) {

        if ("children".equals(evt.getPropertyName())) {
          SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
              guiBuilder.getTemplateChangesManager().deferComponentSizeRevalidation(containerContext.getComponent());
              componentPropertyChanged("gridx");
            }
          });
        } else if (evt.getPropertyName().equals("name")) {
          if (!guiBuilder.getViewer().isRealViewMode()) {
            addEditorModeDecorations();
          }
        }
      }
    };

    containerContext.getComponent().addPropertyChangeListener(collectionListener);
  }

  @Override
  public void stop() {
    getRenderer().getComponent().removePropertyChangeListener(collectionListener);
    super.stop();
  }

}

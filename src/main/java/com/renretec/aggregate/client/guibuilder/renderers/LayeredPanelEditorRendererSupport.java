/*
 * Designer support for a layered panel whose children are dependent containers stacked with
 * OverlayLayout. composeLayers fills the editable component. Outside real view mode it shows a
 * single layer: the child that is selected or contains a selected node, or otherwise the child
 * with the lowest index. In real view mode it adds every child in ascending index order. Adding or
 * removing editor decorations recomposes the layers, and getProduction first checks that each
 * child's representation is present and recomposes if one is missing. Changes to border,
 * background and opaque are applied to the editable component, and child additions and removals
 * arrive through the inherited listener that reruns initView.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WDependentContainer;
import com.renretec.aggregate.common.widget.component.WLayeredPanel;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.context.WLayeredPanelContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

import java.awt.Component;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;
import javax.swing.border.Border;

public class LayeredPanelEditorRendererSupport
        extends
        DependentContainersHolderEditorRendererSupport<WLayeredPanel, WLayeredPanelContext, ContainerGridEditableComponent, JComponent> {
    /**
     * Name of the child shown as the single layer outside real view mode.
     */
    private String activeSubcontainer;
    /**
     * Becomes true once a selection has chosen the layer. Nothing here resets it, so later
     * compositions keep the chosen child instead of returning to the lowest index.
     */
    private boolean dontSetDefaultActiveSubcontainer;
    
    public LayeredPanelEditorRendererSupport(
            AbstractSwingRenderer<WLayeredPanel, WLayeredPanelContext, JComponent, SwingRendererSupport> renderer) {
        super(renderer);
    }
    
    @Override
    protected ContainerGridEditableComponent createEditableComponent() {
        ContainerGridEditableComponent composedEditableComponent = new ContainerGridEditableComponent(getGuiBuilder(),
                (WContainerContext) getRenderer().getComponentContext());
        // OverlayLayout stacks every added child on the same area, which is how real view mode
        // shows all layers at once.
        composedEditableComponent.setLayout(new OverlayLayout(composedEditableComponent));
        
        composeLayers(composedEditableComponent);
        // Background and opacity are copied from the model only at creation; later changes arrive
        // through componentPropertyChanged.
        composedEditableComponent.setBackground(getRenderer().getComponent().getBackground());
        composedEditableComponent.setOpaque(getRenderer().getComponent().isOpaque());
        return composedEditableComponent;
    }
    
    @Override
    public void addEditorModeDecorations() {
        super.addEditorModeDecorations();
        composeLayers(getEditableComponent());
    }
    
    @Override
    public void removeEditorModeDecorations() {
        super.removeEditorModeDecorations();
        composeLayers(getEditableComponent());
    }
    
    @Override
    public JPanel getProduction() {
        // Missing layers are restored before the superclass builds the production panel, so
        // children created since the last composition are included.
        reviewLayers();
        return super.getProduction();
    }
    
    @Override
    public void recreateEditableComponent() {
        super.recreateEditableComponent();
        // A non-null model border replaces the recreated component's border; with a null border
        // the recreated component keeps its own.
        Border b = getRenderer().getComponent().getBorder();
        if (b != null) {
            getEditableComponent().setBorder(b);
        }
    }
    
    @Override
    public void componentPropertyChanged(String prop) {
        if (prop.equals("border")) {
            // A border change rebuilds the whole editable component and reruns initView. Editor
            // decorations are added back only when the rebuilt component has no border and the
            // viewer is not in real view mode.
            recreateEditableComponent();
            initView();
            if (getEditableComponent().getBorder() == null && !getGuiBuilder().getViewer().isRealViewMode()) {
                addEditorModeDecorations();
            }
        } else if (prop.equals("background")) {
            getEditableComponent().setBackground(getRenderer().getComponent().getBackground());
        } else if (prop.equals("opaque")) {
            getEditableComponent().setOpaque(getRenderer().getComponent().isOpaque());
        }
        super.componentPropertyChanged(prop);
    }
    
    @Override
    public void initView() {
        super.initView();
        refreshParentWidth();
    }
    
    public void composeLayers(ContainerGridEditableComponent edComp) {
        Collection<WComponent> ch = getRenderer().getComponent().getChildren();
        
        // Default active layer is the child with the lowest index
        if (!dontSetDefaultActiveSubcontainer && !ch.isEmpty()) {
            // Picks the child with the lowest index, and the -1 sentinel guarantees the first
            // child is taken. Example: indexes 3, 1, 2 give minNum 3, then 1, and 2 is not lower,
            // so the child with index 1 is active. Every child must be a WDependentContainer or
            // the cast fails.
            int minNum = -1;
            for (WComponent child : ch) {
                int ind = ((WDependentContainer)child).getIndex();
                if (minNum == -1 || ind < minNum) {
                    activeSubcontainer = child.getName();
                    minNum = ind;
                }
            }
        }
        
        // Existing layers are cleared first, so each composition replaces the content rather than
        // appending to it.
        edComp.removeAll();
        
        if (!getGuiBuilder().getViewer().isRealViewMode()) {
            // A child is activated when it is a selected node or contains one. break leaves only
            // the inner loop, so when several selected nodes match different children, the last
            // matching node decides.
            for (TemplateResourcesTreeModel.TemplateResourceNode node : getGuiBuilder().getWorkPane().getSelectedNodes()) {
                for (WComponent child : getRenderer().getComponent().getChildren()) {
                    if (node.getResource().getID().equals(child.getName())
                            || getGuiBuilder().getDataModel().isDescendant(node.getResource().getID(), child.getName())) {
                        dontSetDefaultActiveSubcontainer = true;
                        activeSubcontainer = child.getName();
                        break;
                    }
                }
            }
            WComponentContext cdc = getGuiBuilder().getViewer().getComponentContextByName(activeSubcontainer);
            // When no context is found for the active name, composition ends and edComp stays
            // empty.
            if (cdc == null) {
                return;
            }
            JComponent curLayer = getGuiBuilder().getViewer().getComponentRepresentation(cdc);
            if (curLayer != null) {
                edComp.add(curLayer);
            }
        } else {
            List<WComponentContext> children = getGuiBuilder().getViewer().getChildComponentContexts(getRenderer()
                    .getComponentContext());
            // Repeatedly takes the entry with the lowest index from the remaining list, adds its
            // representation and removes it. Example: indexes 2, 0, 1 are added as 0, 1, 2. On
            // ties the earlier entry wins because the comparison is strict. The lowest index gets
            // component index 0, which Swing paints on top.
            while (children.size() > 0) {
                WComponentContext lastEl = children.get(0);
                int minNum = ((WDependentContainer)lastEl.getComponent()).getIndex();
                for (WComponentContext el : children) {
                    if (((WDependentContainer)el.getComponent()).getIndex() < minNum) {
                        lastEl = el;
                        minNum = ((WDependentContainer)el.getComponent()).getIndex();
                    }
                }
                edComp.add(getGuiBuilder().getViewer().getComponentRepresentation(lastEl));
                children.remove(lastEl);
            }
        }
        
    }
    
    /**
     * Recomposes on the first child whose representation is not among the editable component's
     * children, then stops checking.
     */
    private void reviewLayers() {
        List<WComponentContext> contexts = getGuiBuilder().getViewer().getChildComponentContexts(getRenderer()
                .getComponentContext());
        
        for (WComponentContext childEl : contexts) {
            boolean present = false;
            for (Component c : getEditableComponent().getComponents()) {
                // Compares by identity, so only the exact representation instance the viewer
                // returns counts as present.
                if (getGuiBuilder().getViewer().getComponentRepresentation(childEl) == c) {
                    present = true;
                    break;
                }
            }
            if (!present) {
                composeLayers(getEditableComponent());
                return;
            }
        }
        
    }
    
}

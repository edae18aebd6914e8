/*
 * Decides and performs drag-and-drop onto a cell of a grid container in the GUI builder. During a
 * drag, canTransfer checks entity references first, then a component moved or cloned from a work
 * pane, then a new palette component. When a drop is accepted or can be redirected,
 * suggestDropVariants shows a hint and may turn it into a new column or row next to the cell. The
 * four edge flags and targetComponentContext are reset and filled by canTransfer, then read by
 * transferData through importElement or importComponent, so an import relies on the canTransfer
 * evaluation for the same drop point. Subclasses supply the suggestions for drops inside a cell
 * and for swapping components.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.DNDVariantsSuggestor.SuggestParameters;
import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.ContainerGridEditableComponent;
import com.renretec.aggregate.client.guibuilder.renderers.MovableComponentTransferHandler;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext.ComponentAndGUIBuilder;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.widget.TemplateComponent;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.context.WDependentContainersHolderContext;
import com.renretec.aggregate.component.entityselector.EntityNode;
import com.renretec.aggregate.component.entityselector.TransferableReference;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.TransferHandler.TransferSupport;

import org.apache.log4j.Logger;

/**
 * Abstract base: subclasses decide drops inside a cell's interior and mutual replacement, while
 * this class handles references, palette components, moved components and edge insertion.
 */
public abstract class GridContainerCellTransferHandler extends MovableComponentTransferHandler {

    /**
     * Edge-zone flags set by suggestDropVariants when the drop point lies in the left, right, top
     * or bottom strip of the hovered cell; the import methods pass them on to insert a column or
     * row before or after the target.
     */
    private boolean colsBefore;
    private boolean colsAfter;
    private boolean rowsBefore;
    private boolean rowsAfter;

    /**
     * Component under the cursor found while suggesting a column or row insertion; when null at
     * import time, the import methods fall back to the context of the drop target component.
     */
    private WComponentContext targetComponentContext;
    /**
     * Localized hint text built by suggestDropVariants and shown near the cursor from its finally
     * block; null means no hint.
     */
    private String sugTitle;

    public GridContainerCellTransferHandler(GUIBuilder guiBuilder) {
        super(guiBuilder);
    }

    @Override
    public boolean canTransfer(AbstractEditorRenderer renderer, TransferSupport support) {

        // Reset on every evaluation so flags from an earlier cursor position cannot leak into this
        // drop.
        colsAfter = false;
        colsBefore = false;
        rowsBefore = false;
        rowsAfter = false;
        this.targetComponentContext = null;
        // True when a component is cloned onto its own cell; then only an edge zone produces a
        // suggestion, because suggestDropVariants gives up when no edge flag is set.
        boolean copyNearItself = false;

        try {
            boolean answer = false;
            TransferredObject trObj = null;
            // Stays -1 until a component payload is seen; values above 1 mean a multi-selection
            // drag.
            int trCount = -1;
            String addedComponent = null;
            WComponentContext thisElement = renderer.getComponentContext();

            // Any exception from these flavor lookups lands in the catch below, which removes the
            // suggestion and refuses the drop.
            Reference[] refs =
                    (Reference[]) support.getTransferable().getTransferData(TransferableReference.getReferenceFlavor());
            if (refs != null && refs.length > 0 && renderer.getComponentContext() != null) {
                EntityNode[] ens =
                        (EntityNode[]) support.getTransferable().getTransferData(TransferableReference.getEntityNodeFlavor());
                return GUIEngineUtilities.canImportReference(getGuiBuilder(), support, renderer, refs, ens, -1, -1);
            }

            ComponentAndGUIBuilder transferData =
                    (ComponentAndGUIBuilder) support.getTransferable().getTransferData(TransferableComponentContext
                            .getFormComponentFlavor());

            if (transferData != null) {
                if (support.getComponent() instanceof EditableComponent) {
                    return false;
                }

                WComponentContext importedCtx = transferData.getCompContext();
                // canImportElement refuses a context dropped onto itself, so the clone-mode check
                // below is what allows copying a component next to itself.
                answer = canImportElement(importedCtx, thisElement, transferData.getGuiBuilder(), getGuiBuilder(), false);

                if (thisElement.getName().equals(importedCtx.getName()) && getGuiBuilder().isCloneMode()) {
                    // а тут мы способны скопировать элемент, переносящийся на себя самого
                    answer = true;
                    copyNearItself = true;
                }

                addedComponent = importedCtx.getName();
                if (getGuiBuilder().isCloneMode()) {
                    trObj = TransferredObject.COPY;
                } else {
                    trObj = TransferredObject.EXISTING_COMPONENT;
                }
                // Counted from the source builder's selection, so dragging several selected nodes
                // gives a count above 1 even though only one context is carried.
                trCount = transferData.getGuiBuilder().getWorkPane().getSelectedNodes().size();
            }

            // If a palette component is also present it overrides the answer, name and kind set
            // above, with the count forced to 1.
            TemplateComponent component =
                    (TemplateComponent) support.getTransferable().getTransferData(TransferableTemplateComponent.getTemplateComponentFlavor());
            if (component != null) {
                answer = canImportComponent(renderer, component, support);
                addedComponent = component.getComponentName();
                trObj = TransferredObject.NEW_COMPONENT;
                trCount = 1;
            }


            // Nearest grid container above the hovered component, or null when the work pane is
            // reached first.
            ContainerGridEditableComponent parRenderer = getContainerGridEditableComponentFromComponent(support.getComponent());

            if (!answer) {
                // A refused drop gets a second chance through edge-zone suggestions only for a
                // single moved or cloned component that is neither the grid itself nor the hovered
                // cell; palette components fall through to removing the suggestion.
                if (parRenderer != null && transferData != null
                        && !thisElement.equals(parRenderer.getComponentContext()) && !thisElement.equals(transferData.getCompContext())
                        && trCount < 2) {

                    String containerName = parRenderer.getComponentContext().getName();

                    if (containerName.equals(addedComponent)) { //нельзя вставить компонент в самого себя
                        return false;
                    }

                    if (getGuiBuilder().getDataModel().isDescendant(containerName, addedComponent)) {
                        // Нельзя вставлять компонент в его потомка
                        return false;
                    }

                    return suggestDropVariants(support, trObj, addedComponent, copyNearItself);
                }
                getGuiBuilder().getWorkPane().removeSuggestion();
                return false;
            } else if (trCount > 1) {
                cleanDropSuggestParameters();
                String comment;
                if (!getGuiBuilder().isCloneMode()) {
                    comment = Pres.get().getString("gbMoveComponents") + ": " + StringUtils.print(transferData
                            .getGuiBuilder().getWorkPane().getSelectedNodes());
                } else {
                    comment = Pres.get().getString("gbCloneComponents") + ": '" + StringUtils.print(transferData
                            .getGuiBuilder().getWorkPane().getSelectedNodes()) + "'";
                }
                getGuiBuilder().getWorkPane().shouldShowComment(comment, support.getDropLocation().getDropPoint(), support.getComponent());
                SuggestParameters params = new SuggestParameters(renderer.getEditableComponent(), renderer.getComponentContext(), GUIBuilder
                        .getDNDCursor(support, getGuiBuilder()), transferData.getGuiBuilder());
                getGuiBuilder().getWorkPane().showSuggest(GBWorkPane.CELL_OCCUPATION_SUGGESTOR, params);
                return true;

            } else {
                // A single accepted drop still passes through the edge-zone check, which can
                // redirect it into a new column or row.
                return suggestDropVariants(support, trObj, addedComponent, copyNearItself);
            }

        } catch (Exception e) {
            Logger.getLogger("ag.gui_builder").warn("Error while canImport in " + this.getClass().getCanonicalName(), e);
            getGuiBuilder().getWorkPane().removeSuggestion();
            return false;
        }
    }

    /**
     * Palette components are accepted on any cell except one whose component is a dependent
     * container.
     */
    private boolean canImportComponent(AbstractEditorRenderer renderer, TemplateComponent component, TransferSupport support) {
        WComponentContext thisContext = renderer.getComponentContext();

        if (thisContext.getComponent().isDependentContainer()) {
            return false;
        }

        return true;
    }

    /**
     * Starts from the component's parent, not the component itself, and stops at the work pane
     * boundary.
     */
    protected ContainerGridEditableComponent getContainerGridEditableComponentFromComponent(Component comp) {
        for (Container parent = comp.getParent(); parent != null && !(parent instanceof GBWorkPane); parent =
                parent.getParent()) {
            if (parent instanceof ContainerGridEditableComponent) {
                return (ContainerGridEditableComponent) parent;
            }
        }
        return null;
    }

    protected boolean suggestDropVariants(TransferSupport support, TransferredObject trObj, String addedComp, boolean copyNearItself) {

        // Cleared first so the finally block shows only a hint built by this call.
        sugTitle = null;

        try {
            if (support.getComponent() == null) {
                return false;
            }
            ContainerGridEditableComponent parRenderer = getContainerGridEditableComponentFromComponent(support.getComponent());
            if (parRenderer == null) {
                return false;
            }

            // Inner area of the grid renderer, i.e. its bounds minus the border insets.
            Rectangle r = SwingUtilities.calculateInnerArea(parRenderer, null);
            int cw = support.getComponent().getBounds().width;
            int ch = support.getComponent().getBounds().height;

            // Width of the edge zone that triggers column/row insertion
            int d = 40;

            // The zone shrinks to a fifth of the cell's width, then of its height, so two opposite
            // zones never meet; e.g. a 150x300 cell gets d = 30 and a 300x100 cell gets d = 20.
            if (cw < 5 * d) {
                d = cw / 5;
            }
            if (ch < 5 * d) {
                d = ch / 5;
            }

            Point p = support.getDropLocation().getDropPoint();
            Point p1 = SwingUtilities.convertPoint(support.getComponent(), p, parRenderer);
            // Cell origin relative to the grid's inner area: e.g. a cell at x = 100 in a grid with
            // a 5-pixel inset, dropped at 10 inside the cell, gives p1.x = 110 and x = 110 - 5 -
            // 10 = 95.
            int x = p1.x - r.x - p.x;
            int y = p1.y - r.y - p.y;
            // Horizontal and vertical zones are tested independently, so a corner sets both a
            // column and a row flag; with cw = 200 and d = 40, p.x up to 40 means before and above
            // 160 means after, and an after edge shifts x to the cell's far side.
            if (p.x <= d) {
                colsBefore = true;
            } else if (p.x > cw - d) {
                colsAfter = true;
                x = x + cw;
            }
            if (p.y <= d) {
                rowsBefore = true;
            } else if (p.y > ch - d) {
                rowsAfter = true;
                y = y + ch;
            }
            // Without an edge zone a copy onto itself gets no suggestion and the method returns
            // false.
            if (colsAfter || colsBefore || rowsAfter || rowsBefore || !copyNearItself) {

                boolean cols = colsAfter || colsBefore;
                boolean rows = rowsBefore || rowsAfter;

                if (cols || rows) {
                    // Hit-tests the drop point against the first child of the main template
                    // component; the renderer of the component found there supplies the target
                    // context, which stays null when there is no renderer.
                    Point pa = SwingUtilities.convertPoint(support.getComponent(), support.getDropLocation().getDropPoint(),
                            getGuiBuilder().getViewer().getMainTemlateComponent().getComponent(0));
                    Component targetComponent = getGuiBuilder().getViewer().getMainTemlateComponent()
                            .getComponent(0).getComponentAt(pa);
                    WComponentContext child = null;
                    AbstractEditorRenderer rend = getGuiBuilder().getViewer()
                            .getCorrespondingRenderer(targetComponent);
                    if (rend != null) {
                        child = rend.getComponentContext();
                    }

                    GUIBuilder sourceGuiBuilder = ComponentTransferHelper.getSourceGuiBuilder(support, getGuiBuilder());

                    // x, y, cw and ch place the insertion line relative to the grid's inner area
                    // so the suggestor can draw it.
                    ColsRowsAdditionParams params = new ColsRowsAdditionParams(parRenderer, child, cols, rows, x, y, cw, ch, GUIBuilder.getDNDCursor(support,getGuiBuilder()), sourceGuiBuilder);
                    getGuiBuilder().getWorkPane().showSuggest(GBWorkPane.COLS_ROWS_ADDITION_SUGGESTOR, params);

                    this.targetComponentContext = child;

                    WComponentContext thisCtx = getGuiBuilder().getViewer().getCorrespondingRenderer(support.getComponent()).getComponentContext();
                    WContainerContext parentCtx = getParentContext(thisCtx, getGuiBuilder());
                    WGridConstraints cs = GridContainerCellTransferHandler.getGridConstraintsForContext(thisCtx, parentCtx, getGuiBuilder());

                    // Column and row reported in the hint come from the hovered cell's
                    // constraints, with after-edges adding its span; e.g. gridx = 2 and gridwidth
                    // = 2 give column 4 for colsAfter and column 2 for colsBefore.
                    int gridx = cs.getGridx();
                    int gridy = cs.getGridy();

                    if (colsAfter) {
                        gridx += cs.getGridwidth();
                    }

                    if (rowsAfter) {
                        gridy += cs.getGridheight();
                    }

                    // The kind of transfer picks the message; any value other than a new or
                    // existing component, including COPY, uses the copy message.
                    if (trObj == TransferredObject.NEW_COMPONENT) {
                        sugTitle = MessageFormat.format(Pres.get().getString("gbPutNewComponentAtColRow"), addedComp, parentCtx.getName(), gridx, gridy);
                        return true;
                    } else if (trObj == TransferredObject.EXISTING_COMPONENT) {
                        sugTitle = MessageFormat.format(Pres.get().getString("gbPutComponentAtColRow"), addedComp, parentCtx.getName(), gridx, gridy);
                        return true;
                    } else {
                        sugTitle = MessageFormat.format(Pres.get().getString("gbPutCopyAtColRow"), addedComp, parentCtx.getName(), gridx, gridy);
                        return true;
                    }
                }

                // With no edge zone, subclasses try a drop inside the cell, passing the zone
                // width, and then a mutual replacement.
                if (internalDropSuggest(support, d, trObj, addedComp)) {
                    return true;
                }

                return mutualReplacementSuggest(support);
            }
        } catch (Exception e) {
            Logger.getLogger("ag.gui_builder").warn("Error while suggestDropVariants in " + this.getClass().getCanonicalName(), e);
            return false;
        } finally {
            // Runs on every exit, so the hint is shown even when a branch has already returned
            // true.
            if (sugTitle != null) {
                getGuiBuilder().getWorkPane().shouldShowComment(sugTitle, support.getDropLocation().getDropPoint(), support.getComponent());
            }
        }
        return false;
    }

    /**
     * Placeholder cells keyed "empty" get filler constraints from the grid's editable component,
     * while real children read their constraints from the container; componentContext must be that
     * container.
     */
    static WGridConstraints getGridConstraintsForContext(WComponentContext thisCtx, WComponentContext componentContext, GUIBuilder guiBuilder) {
        WGridConstraints cs;
        if (thisCtx.getComponent().getKey().equals("empty")) {
            ContainerGridEditableComponent ec = (ContainerGridEditableComponent)
                    guiBuilder.getComponentRenderer(componentContext).getEditableComponent();
            cs = ec.getFillerConstraints(thisCtx);
        } else {
            cs = (WGridConstraints) ((WContainer) componentContext.getComponent()).getChildConstraints(thisCtx.getComponent());
        }
        return cs;
    }

    protected abstract boolean mutualReplacementSuggest(TransferSupport support);

    /**
     * distance is the edge-zone width computed in suggestDropVariants, so implementations know how
     * much of the cell border is reserved for insertion.
     */
    protected abstract boolean internalDropSuggest(TransferSupport support, int distance, TransferredObject trObj, String addedComp);

    @Override
    public boolean transferData(AbstractEditorRenderer renderer, TransferSupport info) {
        // Removed before importing so the hint does not remain after the drop; the payload order
        // here checks palette components before moved components.
        getGuiBuilder().getWorkPane().removeSuggestion();
        try {
            Reference[] refs =
                    (Reference[]) info.getTransferable().getTransferData(TransferableReference.getReferenceFlavor());
            if (refs != null && renderer != null) {
                EntityNode[] ens =
                        (EntityNode[]) info.getTransferable().getTransferData(TransferableReference.getEntityNodeFlavor());
                GUIEngineUtilities.importEntityReference(renderer.getComponentContext(), refs, getGuiBuilder(), ens);
                return true;
            }
            TemplateComponent importedComp = (TemplateComponent) info.getTransferable().getTransferData(TransferableTemplateComponent.getTemplateComponentFlavor());
            if (importedComp != null) {
                importComponent(info, importedComp);
                return true;
            }

            ComponentAndGUIBuilder transferData = (ComponentAndGUIBuilder) info.getTransferable().getTransferData(TransferableComponentContext
                    .getFormComponentFlavor());
            if (transferData != null) {
                // Selection and component names are captured before the import so names that
                // appear afterwards identify the copies it created.
                Set<TemplateResourceNode> oldSelected = getGuiBuilder().getWorkPane().getSelectedNodes();
                Set<String> oldComps = new HashSet<String>();
                for (WComponent comp : getGuiBuilder().getWidget().getFullComponentList()) {
                    oldComps.add(comp.getName());
                }
                importElement(info, transferData);
                Set<String> newComps = new HashSet<String>();
                for (WComponent comp : getGuiBuilder().getWidget().getFullComponentList()) {
                    if (!oldComps.contains(comp.getName())) {
                        newComps.add(comp.getName());
                    }
                }
                // The old selection is cleared first, then the new components are selected with
                // the third argument true only for the final item.
                for (TemplateResourceNode selNode : oldSelected) {
                    getGuiBuilder().deselectResource(selNode.getResource());
                }
                int i = 0;
                if (newComps.size() > 0) {
                    for (String newID : newComps) {
                        getGuiBuilder().setSelectedResourceID(newID, true, i == newComps.size() - 1, false);
                        i++;
                    }
                } else { // перенесли на себя самого
                    for (TemplateResourceNode selNode : oldSelected) {
                        getGuiBuilder().setSelectedResourceID(selNode.getResource().getID(), true, i == oldSelected.size() - 1, false);
                        i++;
                    }
                }
                return true;
            }

        } catch (Exception e) {
            Logger.getLogger("ag.gui_builder").error("Error while importData in " + this.getClass().getCanonicalName(), e);
            return false;
        }
        return false;
    }

    /**
     * Uses the context found during the last suggestion, else the renderer of the drop target, and
     * passes the edge flags in the order before, before, after, after.
     */
    protected void importElement(TransferSupport info, ComponentAndGUIBuilder transferData) {
        if (targetComponentContext == null) {
            targetComponentContext =
                    getGuiBuilder().getViewer().getCorrespondingRenderer(info.getComponent())
                            .getComponentContext();
        }
        ContainerGridEditableComponent parRenderer = getContainerGridEditableComponentFromComponent(info.getComponent());

        ComponentTransferHelper.importElement(parRenderer, targetComponentContext, transferData.getCompContext(),
                transferData.getGuiBuilder(), getGuiBuilder(), colsBefore, rowsBefore, colsAfter, rowsAfter);
    }

    /**
     * Saves are suspended during the insertion and resumed afterwards, then one change step named
     * after the new resource is recorded.
     */
    protected void importComponent(TransferSupport info, TemplateComponent importedComp) {
        getGuiBuilder().getTemplateChangesManager().setStopSaves(true);
        TemplateResourcesTreeModel model = getGuiBuilder().getResourcesFrame().getResTree().getTreeModel();

        if (targetComponentContext == null) {
            targetComponentContext = getGuiBuilder().getWorkPane().getComponentContext(info.getComponent());
        }
        ContainerGridEditableComponent parRenderer = getContainerGridEditableComponentFromComponent(info.getComponent());

        // Flags go in the order colsAfter, colsBefore, rowsAfter, rowsBefore, which differs from
        // importElement.
        TemplateResourceNode newNode = ComponentTransferHelper.importComponentIntoGrid(parRenderer, importedComp, model, getGuiBuilder(), targetComponentContext,
                colsAfter, colsBefore, rowsAfter, rowsBefore);
        getGuiBuilder().getTemplateChangesManager().setStopSaves(false);
        getGuiBuilder().getTemplateChangesManager().addChangesStep(Pres.get().getString("gbInsertNewComponent")+": '" + newNode.getResource().getID()+"'");
    }

    /**
     * With replacement unused in the checks, a drop is refused onto itself, onto a button group,
     * for a headless component, onto its current container, onto a dependent-container holder, for
     * several nodes onto a non-container, or into the dragged component or its descendants.
     */
    public static boolean canImportElement(WComponentContext importedCtx, WComponentContext thisContext,
            GUIBuilder sourceGuiBuilder, GUIBuilder targetGuiBuilder, boolean replacement) {

        if (thisContext.equals(importedCtx)) {
            return false;
        }

        if (thisContext.getComponent().getKey().equals("buttonGroup")) {
            return false;
        }

        if (importedCtx.getComponent().isHeadless()) {
            return false;
        }
        WComponentContext containerEl = getParentContext(thisContext, targetGuiBuilder);

        // Тут бы неплохо понимать, какая операция - репликация или таки мув
        if (thisContext instanceof WContainerContext && thisContext.equals(getParentContext(importedCtx, sourceGuiBuilder))) {
            return false;
        }

        if (thisContext instanceof WDependentContainersHolderContext) {
            return false;
        }

        if (!(thisContext instanceof WContainerContext) && sourceGuiBuilder.getWorkPane().getSelectedNodes().size() > 1) {
            return false;
        }

        // containerEl is the target's parent; if it is the dragged component or lies inside a
        // dragged container, the drop would place the component inside itself.
        if (containerEl != null) {
            if (containerEl.equals(importedCtx)) {
                return false;
            }

            if (importedCtx instanceof WContainerContext) {
                if (targetGuiBuilder.getDataModel().isDescendant(containerEl.getName(), importedCtx.getName())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Clears only the edge flags; targetComponentContext and sugTitle keep their values.
     */
    public void cleanDropSuggestParameters() {
        colsAfter = false;
        colsBefore = false;
        rowsAfter = false;
        rowsBefore = false;
    }

    /**
     * Filler cell contexts report their grid container themselves; every other context is resolved
     * through the viewer.
     */
    protected static WContainerContext getParentContext(WComponentContext ctx, GUIBuilder guiBuilder) {
        if (ctx instanceof ContainerGridEditableComponent.CellFillerComponentContext) {
            return ((ContainerGridEditableComponent.CellFillerComponentContext) ctx).getContainer();
        }
        return guiBuilder.getViewer().getParentContext(ctx);
    }

    public boolean isColsAfter() {
        return colsAfter;
    }

    public boolean isColsBefore() {
        return colsBefore;
    }

    public boolean isRowsAfter() {
        return rowsAfter;
    }

    public boolean isRowsBefore() {
        return rowsBefore;
    }

    public String getSugTitle() {
        return sugTitle;
    }

    /**
     * Returns the drop target context found during suggestion, not a renderer's own context.
     */
    public WComponentContext getComponentContext() {
        return targetComponentContext;
    }

    public void setSugTitle(String sugTitle) {
        this.sugTitle = sugTitle;
    }


}

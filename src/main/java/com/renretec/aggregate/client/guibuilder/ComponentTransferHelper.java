/*
 * Static helpers for drag-and-drop in the GUI builder. They move or clone an existing component
 * into a grid container, insert a new template component, wrap a drop target in a new panel beside
 * the dropped item, and swap two components' positions. The grid operations change the widget
 * containers (WContainer add/remove with constraints) and the resources tree model together so the
 * two stay in step, then tidy the affected grid renderers. Operations that record an undo step
 * suspend saves on the target builder's changes manager, re-enable them, and only then add a
 * localized step. The target builder's clone mode decides whether the source component is moved or
 * copied through cloneWithChildren.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractContainerEditableComponent;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.ContainerEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.ContainerGridEditableComponent;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext;
import com.renretec.aggregate.common.widget.TemplateComponent;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetComponentUtils;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.runtime.renderers.WidgetComponentRenderer;

import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.TransferHandler;

import org.apache.log4j.Logger;

/**
 * Holds only static methods and no state; each call gets the builders, renderers and contexts it
 * works on as arguments.
 */
public class ComponentTransferHelper {
	/**
	 * Runs importElementWithoutStep as one undoable action. The note says move or clone, following
	 * the target builder's clone mode, and names the imported element by its toString().
	 */
	public static void importElement(ContainerGridEditableComponent parRenderer, WComponentContext targetCtx, WComponentContext importedCtx,
			GUIBuilder sourceGuiBuilder, GUIBuilder targetGuiBuilder, boolean colsBefore, boolean rowsBefore, boolean colsAfter, boolean rowsAfter) {
		// Saves stay suspended for the whole multi-step edit and are re-enabled before the step is
		// recorded.
		targetGuiBuilder.getTemplateChangesManager().setStopSaves(true);

		importElementWithoutStep(parRenderer, targetCtx, importedCtx, sourceGuiBuilder, targetGuiBuilder, colsBefore, rowsBefore, colsAfter, rowsAfter);

		String note = "";
		if (!targetGuiBuilder.isCloneMode())
			note = Pres.get().getString("gbMoveComponent") + ": '" +importedCtx.toString() + "'";
		else
			note =  Pres.get().getString("gbCloneComponents") + ": '" + importedCtx.toString() + "'";

		targetGuiBuilder.getTemplateChangesManager().setStopSaves(false);
		targetGuiBuilder.getTemplateChangesManager().addChangesStep(note);

	}

	/**
	 * Places importedCtx into parRenderer's grid. With a non-null targetCtx, it inserts a row
	 * and/or column at the target cell and puts the component there in a 1x1 cell. Otherwise it
	 * uses the free cell that parRenderer reports. Either way, the non-coordinate properties of
	 * the old constraints are kept. No change step is recorded here; callers do that.
	 */
	public static void importElementWithoutStep(ContainerGridEditableComponent parRenderer, WComponentContext targetCtx, WComponentContext importedCtx,
			GUIBuilder sourceGuiBuilder, GUIBuilder targetGuiBuilder, boolean colsBefore, boolean rowsBefore, boolean colsAfter, boolean rowsAfter) {
		// The parent is resolved in the source viewer while the component is still attached to it.
		WComponentContext<?, WContainer> parentCtx = sourceGuiBuilder.getViewer().getParentContext (importedCtx);

		WComponent importedComponent = importedCtx.getComponent();
		
		// getting old constraints
		WConstraints imOldCs = parentCtx.getComponent().getChildConstraints(importedComponent);

		WContainer targetContainer = (WContainer)parRenderer.getComponentContext().getComponent();
		

		TemplateResourcesTreeModel model = targetGuiBuilder.getResourcesFrame().getResTree().getTreeModel();

		// Free-cell constraints are only used in the targetCtx == null branch; the other branch
		// replaces them.
		WGridConstraints newCs = parRenderer.getFreeCellConstraints (importedCtx.getComponent().getKey());

		WidgetComponentRenderer aer = sourceGuiBuilder.getViewer().getComponentRenderer (parentCtx);
		
		// The tree node is moved only for a real move into a different container; a clone, or a
		// move within the same grid, leaves the tree untouched here.
		if (!targetGuiBuilder.isCloneMode() && aer != parRenderer)
		{
			TemplateResourcesTreeModel sourceModel = sourceGuiBuilder.getResourcesFrame().getResTree().getTreeModel();
			model.moveChildResource (importedCtx.getName(), targetContainer.getName(), sourceModel);
		}

		// The old parent's editable component is captured now so that container can be tidied
		// after the component leaves it.
		WContainer cont = WidgetComponentUtils.getComponentParent (importedCtx.getComponent(), sourceGuiBuilder.getWidget());
		AbstractEditorRenderer containerRenderer = sourceGuiBuilder.getComponentRenderer(cont.getName());

		ContainerEditableComponent firstParent = null;
		
		if (containerRenderer.getEditableComponent() instanceof ContainerEditableComponent)
		{
			firstParent = (ContainerEditableComponent) containerRenderer.getEditableComponent();
		}
		
		// In clone mode the original stays where it is and only a copy is added below.
		if (!targetGuiBuilder.isCloneMode())
			cont.remove(importedCtx.getComponent());

		if (targetCtx != null)
		{

			WGridConstraints cs = GridContainerCellTransferHandler.getGridConstraintsForContext(targetCtx, parRenderer.getComponentContext(), targetGuiBuilder);


			// Insertion column is the target's left edge, or just past its right edge when
			// colsAfter is set; e.g. gridx 2, gridwidth 3 gives 5 after and 2 before. Rows work
			// the same way.
			int sCol = cs.getGridx();
			if (colsAfter)
				sCol += cs.getGridwidth();

			int sRow = cs.getGridy();
			if (rowsAfter)
				sRow += cs.getGridheight();

			// At most one row and one column are inserted; with no flags both counts are 0.
			int rowsCount = 0;
			if (rowsAfter || rowsBefore)
				rowsCount = 1;

			int colsCount = 0;
			if (colsAfter || colsBefore)
				colsCount = 1;
			
			// Called even when both counts are 0, in which case no line is requested.
			parRenderer.addColsRows(colsCount, sCol, rowsCount, sRow);
			
			// A move starts from the component's default grid constraints, while a clone starts
			// from a copy of the target cell's constraints.
			if (!targetGuiBuilder.isCloneMode())
				newCs = (WGridConstraints) WidgetComponentUtils.getComponentDefaultConstraints (importedCtx.getComponent().getKey(), WContainer.LAYOUT_GRID);
			else
				newCs = cs.clone();

			//copying old constraints
			newCs.copyNoneCoordinateProperties (imOldCs);

			// Position and size are forced after copying, so the element always lands as a 1x1
			// cell at the insertion point, whatever span it had before.
			newCs.setGridx(sCol);
			newCs.setGridy(sRow);

			newCs.setGridwidth(1);
			newCs.setGridheight(1);

			if (!targetGuiBuilder.isCloneMode())
			{
				targetContainer.add(importedComponent, newCs);
			}
			else
			{
				// The clone, with its children, is built by the target builder directly into
				// targetContainer with newCs.
				targetGuiBuilder.cloneWithChildren(importedCtx, sourceGuiBuilder, targetContainer, newCs, true);
			}
		}
		else
		{

			// Keeps the old non-coordinate properties while using the free cell's coordinates.
			newCs.copyNoneCoordinateProperties (imOldCs);
			
			if (!targetGuiBuilder.isCloneMode())
			{
				targetContainer.add(importedComponent, newCs);
			}
			else
			{
				targetGuiBuilder.cloneWithChildren(importedCtx, sourceGuiBuilder, targetContainer, newCs, true);
			}

			// Size revalidation is deferred only in this branch and always for the original
			// component, even when a clone was added.
			targetGuiBuilder.getTemplateChangesManager().deferComponentSizeRevalidation(importedComponent);
		}
	    // After a move the parent context is looked up in the target viewer, so it is the new
	    // container that updates its accepted child variables.
	    if (!targetGuiBuilder.isCloneMode())
	    	targetGuiBuilder.getViewer().getParentContext (importedCtx).editAcceptedChildVariables (importedCtx);

		// Source container is tidied first (when its editable component is a container), then the
		// target grid.
		if (firstParent != null)
			firstParent.cleanContainer();
		
		parRenderer.cleanContainer();
	}

	/**
	 * Inserts a new component from a template next to the target cell and returns its tree node.
	 * Unlike importElementWithoutStep, it keeps the target's span on any axis where no line was
	 * inserted. E.g. target width 2, height 3 with only rowsAfter gives rowsCount 1 and colsCount
	 * 0, so the new cell is 2 wide and 1 high.
	 */
	public static TemplateResourcesTreeModel.TemplateResourceNode importComponentIntoGrid(
			final ContainerGridEditableComponent parRenderer, TemplateComponent importedComp, TemplateResourcesTreeModel model,
			final GUIBuilder guiBuilder, final WComponentContext targetComponentContext, boolean colsAfter, boolean colsBefore, boolean rowsAfter,
			boolean rowsBefore) {

		// Target cell geometry comes from the target's parent context, not from parRenderer.
		WContainerContext parentCtx = GridContainerCellTransferHandler.getParentContext(
				targetComponentContext, guiBuilder);

		WGridConstraints cs = GridContainerCellTransferHandler.getGridConstraintsForContext(targetComponentContext,
				parentCtx,
				guiBuilder);

		int sCol = cs.getGridx();
		if (colsAfter)
			sCol += cs.getGridwidth();

		int sRow = cs.getGridy();
		if (rowsAfter)
			sRow += cs.getGridheight();

		int rowsCount = 0;
		if (rowsAfter || rowsBefore)
			rowsCount = 1;

		int colsCount = 0;
		if (colsAfter || colsBefore)
			colsCount = 1;


		int nHeight = (rowsCount == 0) ? cs.getGridheight() : 1;
		int nWidth = (colsCount == 0) ? cs.getGridwidth() : 1;

		parRenderer.addColsRows(colsCount, sCol, rowsCount, sRow);

		// Default grid constraints for the template's key, then overwritten with the computed
		// cell.
		WGridConstraints ncs = (WGridConstraints) WidgetComponentUtils.getComponentDefaultConstraints(importedComp.getKey(), WContainer.LAYOUT_GRID);

		ncs.setGridx(sCol);
		ncs.setGridwidth(nWidth);
		ncs.setGridheight(nHeight);
		ncs.setGridy(sRow);

		// The component is created through the tree model under parRenderer's container rather
		// than added to the container directly.
		TemplateResourcesTreeModel.TemplateResourceNode newNode = model.addNode(parRenderer.getComponentContext().getName(), importedComp.getKey(), ncs, true);
		
		parRenderer.cleanContainer();
		
		return newNode;

	}

	/**
	 * Replaces the drop-target component with a new panel that takes its exact cell span, moves
	 * the target into that panel, and adds a new template component beside it. xPos/yPos choose
	 * the side on each axis: 1 gives the existing element index 1 and the new one 0; any value
	 * above 1 does the reverse; 0 or less puts both at 0. E.g. xPos 2, yPos 0 puts the existing
	 * element at (0,0) and the new one at (1,0). Returns the new component's context; no change
	 * step is recorded.
	 */
	public static WComponentContext importWithInternalPanelAddition(ContainerGridEditableComponent parRenderer,
			TransferHandler.TransferSupport info, TemplateComponent importedComp, GUIBuilder guiBuilder, int xPos, int yPos) {

		TemplateResourcesTreeModel model = guiBuilder.getResourcesFrame().getResTree().getTreeModel();

		// The drop target is found through the renderer of the Swing component the drop landed on.
		WComponentContext thisElement = guiBuilder.getViewer().getCorrespondingRenderer(info.getComponent()).getComponentContext();

		WContainer parContainer = (WContainer) parRenderer.getComponentContext().getComponent();
		// Read before removal, because the panel copies these coordinates and spans.
		WGridConstraints cs = (WGridConstraints) parContainer.getChildConstraints(thisElement.getComponent());

		WGridConstraints panelcs = (WGridConstraints) WidgetComponentUtils.getComponentDefaultConstraints("panel", WContainer.LAYOUT_GRID);

		panelcs.setGridx(cs.getGridx());
		panelcs.setGridy(cs.getGridy());
		panelcs.setGridwidth(cs.getGridwidth());
		panelcs.setGridheight(cs.getGridheight());

		// The target is detached before the panel node is added, which frees its cell for the
		// panel.
		parContainer.remove(thisElement.getComponent());


		TemplateResourcesTreeModel.TemplateResourceNode newPanNode = model.addNode(parRenderer.getComponentContext().getName(), "panel", panelcs, false);

		WComponentContext panelEl = guiBuilder.getViewer().getComponentContextByName(newPanNode.getResource().getID());
		ContainerGridEditableComponent newPanRenderer = (ContainerGridEditableComponent) guiBuilder.getComponentRenderer(panelEl)
				.getEditableComponent();

		// Moves the target's tree node under the new panel within the same model.
		model.moveChildResource(thisElement.getName(), newPanNode.getResource().getID(), model);


		int x1 = 0;
		int x2 = 0;
		int y1 = 0;
		int y2 = 0;

		if (xPos > 0) {
			if (xPos == 1)
				x1 = 1;
			else
				x2 = 1;
		}

		if (yPos > 0) {
			if (yPos == 1)
				y1 = 1;
			else
				y2 = 1;
		}

		WContainer parc = (WContainer) panelEl.getComponent();

		WGridConstraints dcs = ((WGridConstraints) WidgetComponentUtils.getComponentDefaultConstraints(thisElement.getComponent().getKey(), WContainer.LAYOUT_GRID));

		dcs.setGridx(x1);
		dcs.setGridy(y1);

		// Added with plain default constraints at (x1, y1); the target's other old constraint
		// properties are not carried over here.
		parc.add(thisElement.getComponent(), dcs);


		WGridConstraints importedcs = ((WGridConstraints) WidgetComponentUtils.getComponentDefaultConstraints(importedComp.getKey(), WContainer.LAYOUT_GRID));

		importedcs.setGridx(x2);
		importedcs.setGridy(y2);

		// The new component is created through the tree model directly under the panel's ID.
		TemplateResourcesTreeModel.TemplateResourceNode newNode = model.addNode(newPanNode.getResource().getID(), importedComp.getKey(), importedcs, true);

		WComponentContext importedEl = guiBuilder.getViewer().getComponentContextByName(newNode.getResource().getID());

		parRenderer.cleanContainer();
		newPanRenderer.cleanContainer();

		// Both elements changed containers, so the size check is deferred for each.
		guiBuilder.getTemplateChangesManager().deferComponentSizeRevalidation(thisElement.getComponent());
		guiBuilder.getTemplateChangesManager().deferComponentSizeRevalidation(importedEl.getComponent());
		

		return importedEl;
	}

	/**
	 * Swaps the positions of two components, possibly across two builders, as one undoable step.
	 * Each component takes the other's cloned constraints and parent, in the widgets and in both
	 * tree models.
	 */
	public static void mutualReplacement(WComponentContext thisElement, WComponentContext importedEl, GUIBuilder sourceGuiBuilder, GUIBuilder targetGuiBuilder) {
		targetGuiBuilder.getTemplateChangesManager().setStopSaves(true);

		WContainer thisP = WidgetComponentUtils.getComponentParent(thisElement.getComponent(), thisElement.getWidget());
		WContainer importedP = WidgetComponentUtils.getComponentParent(importedEl.getComponent(), importedEl.getWidget());

		WConstraints thisConstr = thisP.getChildConstraints(thisElement.getComponent()).clone();
		WConstraints importedConstr = importedP.getChildConstraints(importedEl.getComponent()).clone();

		// Renderers are resolved before the swap: this parent in the target builder and the
		// imported parent in the source builder.
		ContainerGridEditableComponent thisParRenderer = null;
		// Only grid parents get empty rows and columns trimmed after the swap.
		if (thisP.getLayout() == WContainer.LAYOUT_GRID)
			thisParRenderer = (ContainerGridEditableComponent)(targetGuiBuilder.getComponentRenderer(thisP.getName())).getEditableComponent();

		ContainerGridEditableComponent importParRenderer = null;
		if (importedP.getLayout() == WContainer.LAYOUT_GRID)
			importParRenderer = (ContainerGridEditableComponent)(sourceGuiBuilder.getComponentRenderer(importedP.getName())).getEditableComponent();

		TemplateResourcesTreeModel model = targetGuiBuilder.getResourcesFrame().getResTree().getTreeModel();
		TemplateResourcesTreeModel sourceModel = sourceGuiBuilder.getResourcesFrame().getResTree().getTreeModel();

		// Each tree move passes the other model as the source, so the two nodes trade parents
		// across the models.
		model.moveChildResource(importedEl.getName(), thisP.getName(), sourceModel);
		sourceModel.moveChildResource(thisElement.getName(), importedP.getName(), model);

		// Both components are detached before either is re-added, so neither parent briefly holds
		// both.
		thisP.remove(thisElement.getComponent());
		importedP.remove(importedEl.getComponent());

		// Swaps the two constraint objects. E.g. this at (0,0) and imported at (3,1) end with this
		// at (3,1) in importedP and imported at (0,0) in thisP.
		WConstraints tempCs = importedConstr.clone();

		importedConstr = thisConstr.clone();
		thisConstr = tempCs;

		importedP.add(thisElement.getComponent(), thisConstr);
		thisP.add(importedEl.getComponent(), importedConstr);

		if (thisParRenderer != null)
			thisParRenderer.removeEmptyColsRows();
		
		if (importParRenderer != null)
			importParRenderer.removeEmptyColsRows();
		

		targetGuiBuilder.getTemplateChangesManager().setStopSaves(false);

		// The message pattern takes the imported element first and this element second.
		String step = MessageFormat.format(Pres.get().getString("gbExchangePositions"), importedEl.toString(), thisElement.toString());

		targetGuiBuilder.getTemplateChangesManager().addChangesStep(step);
	}

	/**
	 * Like importWithInternalPanelAddition, but the item dropped beside the target is an existing
	 * component, possibly from another builder. Both keep their non-coordinate constraint
	 * properties. It moves the item, or clones it in clone mode, and returns a note for the caller
	 * to record; no step is added here.
	 */
	public static String importElementWithPanelAddition(GUIBuilder sourceGuiBuilder, GUIBuilder targetGuiBuilder,
			ContainerGridEditableComponent parRenderer, final WComponentContext importedEl, final WComponentContext targetElement, int xPos, int yPos) {

		WComponentContext thisElement = targetElement;

		// The target's constraints are taken from its parent in the target builder's widget, and
		// the panel copies their position and span.
		WGridConstraints thiscs = (WGridConstraints) WidgetComponentUtils.getComponentParent(thisElement.getComponent(),
				targetGuiBuilder.getWidget())
				.getChildConstraints(thisElement.getComponent());

		WGridConstraints panelcs = (WGridConstraints) WidgetComponentUtils.getComponentDefaultConstraints("panel", WContainer.LAYOUT_GRID);

		panelcs.setGridx(thiscs.getGridx());
		panelcs.setGridy(thiscs.getGridy());
		panelcs.setGridwidth(thiscs.getGridwidth());
		panelcs.setGridheight(thiscs.getGridheight());
		

		WContainer tP = (WContainer) parRenderer.getComponentContext().getComponent();
		// Old constraints are kept for later copying, then the target leaves its cell so the panel
		// can take it.
		WConstraints thisOldCs = tP.getChildConstraints(thisElement.getComponent());
		tP.remove(thisElement.getComponent());

		TemplateResourcesTreeModel model = targetGuiBuilder.getResourcesFrame().getResTree().getTreeModel();
		final TemplateResourcesTreeModel.TemplateResourceNode newPanNode = model.addNode(parRenderer.getComponentContext().getName(), "panel", panelcs, false);

		final WComponentContext panelEl = targetGuiBuilder.getViewer().getComponentContextByName(newPanNode.getResource().getID());

		ContainerGridEditableComponent newPanRenderer = (ContainerGridEditableComponent) targetGuiBuilder.getComponentRenderer(panelEl)
				.getEditableComponent();

		int x1 = 0;
		int x2 = 0;
		int y1 = 0;
		int y2 = 0;

		if (xPos > 0)
		{
			if (xPos == 1)
				x1 = 1;
			else
				x2 = 1;
		}

		if (yPos > 0)
		{
			if (yPos == 1)
				y1 = 1;
			else
				y2 = 1;
		}
		
		// The imported element's parent, its constraints and its container renderer are all
		// captured before any move detaches it.
		WContainer imP = WidgetComponentUtils.getComponentParent (importedEl.getComponent(), importedEl.getWidget());

		WConstraints imOldCs = imP.getChildConstraints(importedEl.getComponent());

		AbstractContainerEditableComponent cec1 = (AbstractContainerEditableComponent) sourceGuiBuilder.getComponentRenderer(imP.getName())
				.getEditableComponent();

		model.moveChildResource(thisElement.getName(), newPanNode.getResource().getID(), model);

		WContainer npc = (WContainer) panelEl.getComponent();
		// Defaults use the new panel's own layout; the cast assumes that layout yields grid
		// constraints.
		WGridConstraints tcs = ((WGridConstraints) WidgetComponentUtils.getComponentDefaultConstraints(thisElement.getComponent().getKey(),
				npc.getLayout()));

		tcs.setGridx(x1);
		tcs.setGridy(y1);

		// copying old constraints;
		tcs.copyNoneCoordinateProperties (thisOldCs);

		npc.add(thisElement.getComponent(), tcs);

		WGridConstraints ics = ((WGridConstraints) WidgetComponentUtils.getComponentDefaultConstraints(importedEl.getComponent().getKey(),
				npc.getLayout())).clone();

		ics.setGridx(x2);
		ics.setGridy(y2);

		// copying old constraints;
		ics.copyNoneCoordinateProperties (imOldCs);


		// A move updates both the tree and the containers; a clone leaves the original in imP and
		// builds a copy inside the panel.
		if (!targetGuiBuilder.isCloneMode())
		{
			TemplateResourcesTreeModel sourceModel = sourceGuiBuilder.getResourcesFrame().getResTree().getTreeModel();
			model.moveChildResource (importedEl.getName(), newPanNode.getResource().getID(), sourceModel);

			imP.remove(importedEl.getComponent());
			npc.add(importedEl.getComponent(), ics);
		}
		else
		{
			targetGuiBuilder.cloneWithChildren(importedEl, sourceGuiBuilder, npc, ics, true);
		}

		// The old grid, the imported element's former container and the new panel are each tidied
		// after the edit.
		parRenderer.cleanContainer();
		cec1.cleanContainer();
		newPanRenderer.cleanContainer();

		String note = Pres.get().getString("gbMoveComponent") + ": '" + importedEl.toString() + "'";

		return note;
	}

	/**
	 * Inserts the dragged template component as a new child of node's component. If node's
	 * renderer is a container renderer, the component gets that container's default child
	 * constraints, is added through the ResourcesTree, has its size check deferred and is recorded
	 * as one insert step. Any other renderer gets the drop through its custom handler for the
	 * template flavor, if it has one. If node or the template is null, nothing happens.
	 */
	protected static void importTemplateComponent(GUIBuilder guiBuilder, final TransferHandler.TransferSupport info, TemplateResourcesTreeModel.TemplateResourceNode node) 
	
		throws IOException, UnsupportedFlavorException {

		TemplateComponent tcomp = (TemplateComponent) info.getTransferable().getTransferData(TransferableTemplateComponent.getTemplateComponentFlavor());

		if (tcomp==null){
			tcomp = (TemplateComponent) info.getTransferable().getTransferData(TransferableTemplateComponent.getTemplateComponentFlavor());
		}

		if (node!=null && tcomp!=null){
			AbstractEditorRenderer renderer = (AbstractEditorRenderer) guiBuilder.getViewer().getComponentRenderer(node.getResource().getID());

			if (renderer instanceof ContainerEditorRenderer){
				guiBuilder.getTemplateChangesManager().setStopSaves(true);

				ContainerEditorRenderer containerRenderer = (ContainerEditorRenderer) renderer;
				WConstraints cs = containerRenderer.getEditableComponent().getChildDefaultConstraints(tcomp.getKey(), null);

				// info.getComponent() is cast to ResourcesTree, so this path expects the drop to
				// come from the resources tree.
				TemplateResourcesTreeModel.TemplateResourceNode child = ((ResourcesTree)info.getComponent()).getTreeModel().addNode(node.getResource().getID(), tcomp.getKey(), cs, true);

				WComponentContext newCtx = guiBuilder.getViewer().getComponentContextByName(child.getResource().getID());

				guiBuilder.getTemplateChangesManager().deferComponentSizeRevalidation(newCtx.getComponent());
				
				guiBuilder.getTemplateChangesManager().setStopSaves(false);

				guiBuilder.getTemplateChangesManager().addChangesStep(Pres.get().getString("gbInsertNewComponent") + ": '" + child.getResource().getID() + "'");

			} else {
				// A renderer without a handler for this flavor ignores the drop.
				CustomTransferHandler cth = renderer.getCustomTransferHandler (TransferableTemplateComponent.getTemplateComponentFlavor());
				
				if (cth != null)
					cth.doImport(info.getTransferable ());
			}
		}

	}
	
	/**
	 * Finds the builder the dragged component came from, using the ComponentAndGUIBuilder payload.
	 * A null payload or any exception while reading it, such as an unsupported flavor, falls back
	 * to the given builder; exceptions are also logged as a warning.
	 */
	public static GUIBuilder getSourceGuiBuilder(TransferHandler.TransferSupport support, GUIBuilder guiBuilder) {

		GUIBuilder sourceGuiBuilder;
		
		TransferableComponentContext.ComponentAndGUIBuilder cag;

		try {
			
			cag = (TransferableComponentContext.ComponentAndGUIBuilder) support.getTransferable().getTransferData(TransferableComponentContext.getFormComponentFlavor ());
			
			if (cag == null)
				return guiBuilder;
			else
				sourceGuiBuilder = cag.getGuiBuilder();
			
			
		} catch (Exception e) {
			Logger.getLogger("ag.gui_builder").warn("Error during transfering: " + e.getMessage(), e);
			sourceGuiBuilder = guiBuilder;
		}
		
		return sourceGuiBuilder;
	}

}

/*
 * Handles drag-and-drop onto a grid cell that already holds a component, choosing between three
 * outcomes by where the drop point falls: wrap both components in a new panel, swap their
 * positions, or import into the cell as usual. The suggestion methods run while the drag is in
 * progress and record the chosen outcome in the fields xPos, yPos and mutualReplacement. The
 * import methods run later, on the drop, and read those fields to decide what to do.
 * suggestDropVariants resets the fields before each suggestion pass, so a drop acts only on the
 * latest hover position.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.ContainerGridEditableComponent;
import com.renretec.aggregate.client.guibuilder.renderers.MovableComponentTransferHandler;
import com.renretec.aggregate.client.guibuilder.renderers.PanelWithPaintHelper;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.widget.TemplateComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.Point;
import java.awt.Rectangle;
import java.text.MessageFormat;
import java.util.Set;

import javax.swing.TransferHandler;

public class OccupiedCellTransferHandler extends GridContainerCellTransferHandler {

  private int xPos = 0; // when == 1 || == 2 then create new panel before (after)
  /**
   * Vertical counterpart of xPos: 0 means no new panel, 1 means the drop is in the top band, 2
   * means it is in the bottom band.
   */
  private int yPos = 0;
  /**
   * Set only by mutualReplacementSuggest; when true and no edge band was hit, importElement swaps
   * the two components instead of importing.
   */
  private boolean mutualReplacement;
  /**
   * Name of the cell component from the last edge-band suggestion; cleanDropSuggestParameters does
   * not reset it, and it is only quoted in the layout-mismatch exception.
   */
  private String lastComponent;
  
  public OccupiedCellTransferHandler(GUIBuilder guiBuilder) {
    super(guiBuilder);
  }
  
  @Override
  protected boolean internalDropSuggest(TransferHandler.TransferSupport support, int d, MovableComponentTransferHandler.TransferredObject trObj, String addedComp) {
    Point p = support.getDropLocation().getDropPoint();
    // internal rectangle, inside of which - no suggest, move to the center
    // ( 0ooooooooooooooooooooooooooo0 )
    // ( o  d  ...             d   o )
    // ( o ............................... o )
    // ( o ............................... o )
    // ( o d   ...             d   o )
    // ( 0ooooooooooooooooooooooooooo0 )
    Rectangle r = support.getComponent().getBounds();
    // The bands sit at distance d from the outer edge, so the left band ends at r1.x + d = 2d. For
    // example, with width 100 and d 10, x below 20 means left and x above 80 means right.
    Rectangle r1 = new Rectangle(d, d, r.width-2*d, r.height - 2*d);
    xPos = 0;
    yPos = 0;
    int col1 = 0;
    int row1 = 0;
    int col2 = 0;
    int row2 = 0;
    // A drop in the left band places the dropped component in column 0, so the occupant moves to
    // column 1 (col2).
    if (p.x < r1.x + d) {
      xPos = 1;
      col2 = 1;
    }
    // A drop in the right band reverses that: the dropped item takes column 1 (col1) and the
    // occupant keeps column 0.
    if (p.x > r1.x + r1.width - d) {
      xPos = 2;
      col1 = 1;
    }
    if (p.y < r1.y + d) {
      yPos = 1;
      row2 = 1;
    }
    if (p.y > r1.y + r1.height - d) {
      yPos = 2;
      row1 = 1;
    }
    // The centre region gives no panel suggestion, so the caller can fall back to other drop
    // variants.
    if (xPos == 0 && yPos == 0) {
      return false;
    }

    GUIBuilder sourceGui = ComponentTransferHelper.getSourceGuiBuilder(support, getGuiBuilder());
    SuggestParamsWithCoordinates params = new SuggestParamsWithCoordinates(
    		getGuiBuilder(), (PanelWithPaintHelper) support.getComponent(), getComponentContext(), 
    		xPos, yPos, GUIBuilder.getDNDCursor(support, getGuiBuilder()), sourceGui);
    getGuiBuilder().getWorkPane().showSuggest(GBWorkPane.CELL_EXTENSION_SUGGESTOR, params);
    WComponentContext thisRes = getGuiBuilder().getViewer().getCorrespondingRenderer(support.getComponent()).getComponentContext();
    // Remembered so the layout-mismatch error raised later in importElement can name the cell that
    // was suggested.
    lastComponent = thisRes.getName();
    String parentContainer = getParentContext(thisRes, getGuiBuilder()).getName();

    // The title is built as HTML so that each <br> starts a new line in the suggestion text.
    String sugT = "<html>"+MessageFormat.format(Pres.get().getString("gbCreateNewPanel"), parentContainer);
    // The second line differs only in its message key, which depends on whether a new component,
    // an existing one, or a copy is being dropped.
    if (trObj == MovableComponentTransferHandler.TransferredObject.NEW_COMPONENT) {
      sugT += "<br>"+MessageFormat.format(Pres.get().getString("gbPutNewComponentAtColRowInNewPanel"), addedComp, col1, row1);
    } else if (trObj == MovableComponentTransferHandler.TransferredObject.EXISTING_COMPONENT) {
      sugT += "<br>"+MessageFormat.format(Pres.get().getString("gbPutComponentAtColRowInNewPanel"), addedComp, col1, row1);
    } else {
      sugT += "<br>"+MessageFormat.format(Pres.get().getString("gbPutCopyAtColRowInNewPanel"), addedComp, col1, row1);
    }
    sugT += "<br>"+MessageFormat.format(Pres.get().getString("gbComponentWillBeMoved"), thisRes.getName(), col2, row2);

    this.setSugTitle(sugT);
    return true;
  }
  
  @Override
  protected void importComponent(TransferHandler.TransferSupport info, TemplateComponent importedComp) {
  // The non-zero position fields come from the last internalDropSuggest call, so the drop follows
  // the suggestion shown while hovering.
  if (xPos != 0 || yPos != 0) {
      // this is "add with new panel"
      getGuiBuilder().getTemplateChangesManager().setStopSaves(true);
      ContainerGridEditableComponent parRenderer = getContainerGridEditableComponentFromComponent(info.getComponent());
      WComponentContext importedEl = ComponentTransferHelper.importWithInternalPanelAddition(
      		parRenderer, info, importedComp, getGuiBuilder(), xPos, yPos);
      getGuiBuilder().getTemplateChangesManager().setStopSaves(false);
      getGuiBuilder().getTemplateChangesManager()
          .addChangesStep(Pres.get().getString("gbInsertNewComponent") + ": '" + importedEl.toString() + "'");
      
    } else {
      super.importComponent(info, importedComp);
    }
  }
  

  @Override
  protected void importElement(TransferHandler.TransferSupport info, TransferableComponentContext.ComponentAndGUIBuilder transferData) {
    ContainerGridEditableComponent parRenderer = getContainerGridEditableComponentFromComponent(info.getComponent());
    WorkFormViewer viewer = getGuiBuilder().getViewer();
    AbstractEditorRenderer infRend = viewer.getCorrespondingRenderer(info.getComponent());
    WComponentContext targetElement = infRend.getComponentContext();

    GUIBuilder sourceGuiBuilder = transferData.getGuiBuilder();
    if (xPos == 0 && yPos == 0) {
      // this is just import of element or mutual exchange position
      if (!mutualReplacement) {
        Set<TemplateResourcesTreeModel.TemplateResourceNode> selectedNodes = sourceGuiBuilder.getWorkPane().getSelectedNodes();
        // Any selection size other than one, including an empty one, takes the group path.
        if (selectedNodes.size() != 1) {
          // import of group of nodes
          getGuiBuilder().getTemplateChangesManager().setStopSaves(true);
          // The group path needs a grid editor, because every node is inserted through
          // ContainerGridEditableComponent.
          if (!(infRend.getEditableComponent() instanceof ContainerGridEditableComponent)) {
            throw new IllegalArgumentException("Component '"+infRend.getComponent().getName()+"' has editable component "
                +"for absolute layout, but transfer handler for grid layout is activated. Last "
                +"suggestions were made for '"+lastComponent+"'.");
          }
          ContainerGridEditableComponent thisEditable = (ContainerGridEditableComponent) infRend.getEditableComponent();
          for (TemplateResourcesTreeModel.TemplateResourceNode nextImported : selectedNodes) {
            WComponentContext nextEl = sourceGuiBuilder.getViewer().getComponentContextByName(nextImported.getResource().getID());
            // Each node is imported without recording its own step. The note built below then
            // records the whole group as one step, labelled as a clone or as a move depending on
            // clone mode.
            ComponentTransferHelper.importElementWithoutStep(thisEditable, null, nextEl, 
                sourceGuiBuilder, getGuiBuilder(), false, false, false, false);
          }
          String note = "";
          if (!getGuiBuilder().isCloneMode()) {
            note = Pres.get().getString("gbMoveComponents") + ": " + StringUtils.print(selectedNodes);
          } else {
            note = Pres.get().getString("gbCloneComponents") + ": '" + StringUtils.print(selectedNodes) + "'";
          }
          getGuiBuilder().getTemplateChangesManager().setStopSaves(false);
          getGuiBuilder().getTemplateChangesManager().addChangesStep(note);
        } else {
          // A single element is imported as one step, and the before/after column and row flags
          // from the superclass choose where it lands.
          ComponentTransferHelper.importElement(parRenderer, targetElement, transferData.getCompContext(), 
                                    sourceGuiBuilder, getGuiBuilder(), isColsBefore(), isRowsBefore(), isColsAfter(), isRowsAfter());
        }
      } else {
        ComponentTransferHelper.mutualReplacement(targetElement, transferData.getCompContext(), sourceGuiBuilder, getGuiBuilder());
      }
    } else { 
      // insert new panel
      getGuiBuilder().getTemplateChangesManager().setStopSaves(true);
      // The source builder's saves are paused as well, because moving an element out of it also
      // changes its template.
      sourceGuiBuilder.getTemplateChangesManager().setStopSaves(true);
      String note = ComponentTransferHelper.importElementWithPanelAddition(
                              sourceGuiBuilder, getGuiBuilder(), parRenderer, 
                              transferData.getCompContext(), targetElement, xPos, yPos);
      
      getGuiBuilder().getTemplateChangesManager().setStopSaves(false);
      sourceGuiBuilder.getTemplateChangesManager().setStopSaves(false);
      getGuiBuilder().getTemplateChangesManager().addChangesStep(note);
      // When the element came from a different builder, both builders record the same note, so
      // each has the step in its own history.
      if (sourceGuiBuilder != getGuiBuilder()) {
        sourceGuiBuilder.getTemplateChangesManager().addChangesStep(note);
      }
    }
  }

  @Override
  protected boolean mutualReplacementSuggest(TransferHandler.TransferSupport support) {
    TransferableComponentContext.ComponentAndGUIBuilder transferData = null;
    try {
      // Any failure while reading the transfer data rules out a swap instead of propagating.
      transferData = (TransferableComponentContext.ComponentAndGUIBuilder) support.getTransferable().getTransferData(TransferableComponentContext.getFormComponentFlavor());
    } catch (Exception ex) {
      return false;
    }
    if (transferData == null) return false; // external import
    WComponentContext thisElement = getGuiBuilder().getViewer().getCorrespondingRenderer(support.getComponent()).getComponentContext();
    WComponentContext importedEl = transferData.getCompContext();
    // Swapping an element with one of its own descendants would nest it inside itself, so that
    // case is rejected.
    if (getGuiBuilder().getDataModel().isDescendant(importedEl.getName(), thisElement.getName())) return false;  //circular dependency

    // A swap is offered only when one element is moved; clone mode and multi-node selections
    // return false.
    if (getGuiBuilder().isCloneMode() || transferData.getGuiBuilder().getWorkPane().getSelectedNodes().size() > 1) {
      //group clone or move, do not exchange locations
      return false;
    }
    
    // Remembered for the drop, where importElement checks it before importing.
    mutualReplacement = true;
    GUIBuilder sourceGui = ComponentTransferHelper.getSourceGuiBuilder(support, getGuiBuilder());
    DNDVariantsSuggestor.SuggestParameters params = new DNDVariantsSuggestor.SuggestParameters(getGuiBuilder().getComponentRenderer(thisElement).getEditableComponent(), thisElement,
                                     GUIBuilder.getDNDCursor(support, getGuiBuilder()), sourceGui);
    getGuiBuilder().getWorkPane().showSuggest(GBWorkPane.CELL_OCCUPATION_SUGGESTOR, params);
    setSugTitle("<html>"+MessageFormat.format(Pres.get().getString("gbExchangePositions"), importedEl.getName(), thisElement.getName()));
    return true;
  }

  @Override
  protected boolean suggestDropVariants(TransferHandler.TransferSupport support, MovableComponentTransferHandler.TransferredObject trObj, String addedComp, boolean copyNearItself) {
    // Clearing first means that a position or swap flag left over from an earlier hover cannot
    // carry into this pass.
    cleanDropSuggestParameters();
    return super.suggestDropVariants(support, trObj, addedComp, copyNearItself);
  }

  @Override
  public void cleanDropSuggestParameters() {
    xPos = 0;
    yPos = 0;
    mutualReplacement = false;
  }
}

/*
 * Keeps a grid container editable in the GUI builder. It lays the container out with a grid-bag
 * layout in which each empty cell holds a placeholder "filler" context, so every cell stays
 * visible and can take drops. The grid size is tracked in gridCols and gridRows, and the fillers
 * map records the cell of each filler. Placing a child removes the fillers under its area, and
 * displacing it puts them back. Adding columns or rows shifts or stretches children and appends
 * filler cells, while cleaning drops columns and rows that hold only fillers. Inner classes give
 * fillers their context, renderer, bordered panel and a drop handler that names the target cell.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.ComponentTransferHelper;
import com.renretec.aggregate.client.guibuilder.DNDVariantsSuggestor;
import com.renretec.aggregate.client.guibuilder.EditableComponent;
import com.renretec.aggregate.client.guibuilder.GBWorkPane;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.GridContainerCellTransferHandler;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.WEmptyComponent;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetComponentUtils;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.WidgetComponentRenderer;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.TransferHandler;
import javax.swing.border.BevelBorder;

import org.apache.log4j.Logger;

public class ContainerGridEditableComponent extends AbstractContainerEditableComponent
{
    /**
     * Only compared by getFreeCellConstraints, through getDefaultResizeDirection, to choose
     * whether a full grid grows by a row or by a column.
     */
    public static boolean VERTICAL_RESIZING_DIRECTION = false;
    public static boolean HORIZONTAL_RESIZING_DIRECTION = true;
    
    // Directions used when adding cells to the grid
    public static final int RIGHT = 1;
    public static final int BOTTOM = 2;

    // Size of an empty cell in editor mode
    public static final int CELL_MINIMAL_SIZE = 40;

    /**
     * Maps each filler context to the one-cell constraints of the cell it occupies. Real children
     * are not kept here; their constraints live in the container widget. A cell with no entry is
     * covered by a child.
     */
    private Map<CellFillerComponentContext, WGridConstraints> fillers = new HashMap<CellFillerComponentContext, WGridConstraints>();

    /**
     * Current grid size, starting as one cell. Every method that adds or removes cells updates
     * these counts together with the fillers map.
     */
    private int gridCols = 1;
    private int gridRows = 1;

    private CellFillerTransferHandler cfTransferHandler;
    private JPanel corePanel;

    public ContainerGridEditableComponent(GUIBuilder guiBuilder, WContainerContext containerComp)
    {
        super(guiBuilder, containerComp);
        cfTransferHandler = new CellFillerTransferHandler(guiBuilder);
        initView();
    }

    /**
     * Looks up the renderer the viewer holds for every filler and switches its support into editor
     * mode, showing the bordered 40x40 placeholder.
     */
    public void decorateCellFillers()
    {
        for (CellFillerComponentContext filler : fillers.keySet()) {
            AbstractEditorRenderer<WAbstractComponent, WAbstractContext<?, WAbstractComponent>, EditableComponent, JComponent> fr = getGuiBuilder()
                        .getComponentRenderer(filler);
            ((EditorRendererSupport) fr.getRendererSupport()).addEditorModeDecorations();
        }
    }

    /**
     * Reverse of decorateCellFillers: each filler collapses to zero size with no border, so empty
     * cells take no space.
     */
    public void undecorateCellFillers()
    {
        for (CellFillerComponentContext filler : fillers.keySet()) {
            AbstractEditorRenderer<WAbstractComponent, WAbstractContext<?, WAbstractComponent>, EditableComponent, JComponent> fr = getGuiBuilder()
                        .getComponentRenderer(filler);
            ((EditorRendererSupport) fr.getRendererSupport()).removeEditorModeDecorations();
        }
    }

    /**
     * Builds the grid as a single filler cell at (0, 0). This container and the core panel are
     * given the same GridBagLayout instance. It is also called from removeEmptyColsRows when the
     * grid has shrunk to nothing, after the counts are reset to 1x1.
     */
    public void initView()
    {
        GridBagLayout gbLayout = new GridBagLayout();
        setLayout(gbLayout);

        corePanel = createPanel();
        corePanel.setOpaque(false);
        corePanel.setLayout(gbLayout);

        CellFillerComponentContext filler = new CellFillerComponentContext(getContainerContext(), null);
        WGridConstraints cs = createFillerConstraints(0, 0, true);

        // The renderer must be registered before addComponentRepresentation, which asks the viewer
        // for the filler's Swing view and silently skips it when none exists.
        getGuiBuilder().getViewer().setComponentContextRenderer(
            new CellFillerComponentRenderer(filler, getGuiBuilder()), filler);
        // register filler constraints
        fillers.put(filler, cs);
        addComponentRepresentation(filler);
        reinitCoreComponent();
    }

    private WContainerContext<WComponentContext, WContainer> getContainerContext()
    {
        return (WContainerContext<WComponentContext, WContainer>) getComponentContext();
    }

    private CellFillerTransferHandler getCellFillerTransferHandler()
    {
        return cfTransferHandler;
    }

    /**
     * Builds one-cell, fill-both constraints for a filler at (x, y). Only the lone starting filler
     * gets weight 1.0, so it stretches over the whole empty panel; fillers created later get
     * weight 0.0 and take no extra space.
     */
    private WGridConstraints createFillerConstraints(int x, int y, boolean singleCell)
    {
        WGridConstraints c = new WGridConstraints();
        c.setGridheight(1);
        c.setGridwidth(1);
        c.setFill(GridBagConstraints.BOTH);
        c.setGridx(x);
        c.setGridy(y);
        if (singleCell) {
            c.setWeightx(1.0);
            c.setWeighty(1.0);
        } else {
            c.setWeightx(0.0);
            c.setWeighty(0.0);
        }
        return c;
    }

    private boolean getDefaultResizeDirection()
    {
        return VERTICAL_RESIZING_DIRECTION;
    }

    /**
     * Appends one column at index gridCols - 1 with a new filler in every existing row. For
     * example, a 2x3 grid gains fillers at (2, 0), (2, 1) and (2, 2).
     */
    private void increaseGridCols()
    {
        gridCols++;
        for (int row = 0; row < gridRows; row++) {
            CellFillerComponentContext filler = new CellFillerComponentContext(getContainerContext(), null);
            getGuiBuilder().getViewer().setComponentContextRenderer(
                new CellFillerComponentRenderer(filler, getGuiBuilder()), filler);
            WGridConstraints cs = createFillerConstraints(gridCols - 1, row, false);
            fillers.put(filler, cs);
            addComponentRepresentation(filler);
        }
    }

    /**
     * Appends one row at index gridRows - 1 with a new filler in every existing column,
     * registering each filler's renderer before adding its view.
     */
    private void increaseGridRows()
    {
        gridRows++;
        for (int col = 0; col < gridCols; col++) {
            CellFillerComponentContext filler = new CellFillerComponentContext(getContainerContext(), null);
            getGuiBuilder().getViewer().setComponentContextRenderer(
                new CellFillerComponentRenderer(filler, getGuiBuilder()), filler);

            WGridConstraints cs = createFillerConstraints(col, gridRows - 1, false);
            fillers.put(filler, cs);
            addComponentRepresentation(filler);
        }

    }

    /**
     * Context for one empty cell. It wraps a new WEmptyComponent under the container's widget and
     * starts at CELL_MINIMAL_SIZE on both sides; the renderer argument is not stored.
     */
    public class CellFillerComponentContext extends WAbstractContext
    {
        private WContainerContext<WComponentContext, WContainer> container;

        public CellFillerComponentContext(WContainerContext<WComponentContext, WContainer> container, WidgetComponentRenderer renderer)
        {
            super(new WEmptyComponent(), container.getWidget());
            this.container = container;
            this.getComponent().setWidth(CELL_MINIMAL_SIZE);
            this.getComponent().setHeight(CELL_MINIMAL_SIZE);
        }

        public WContainerContext<WComponentContext, WContainer> getContainer()
        {
            return container;
        }

    }

    /**
     * Renderer for a filler. All of its Swing output comes from the
     * CellFillerComponentRendererSupport installed in the constructor.
     */
    public class CellFillerComponentRenderer extends AbstractEditorRenderer
    {
        public CellFillerComponentRenderer(CellFillerComponentContext fillerContext, GUIBuilder guiBuilder)
        {
            super(guiBuilder, fillerContext);

            CellFillerComponentRendererSupport sup = new CellFillerComponentRendererSupport(this, fillerContext);
            setRendererSupport(sup);
        }

        @Override
        public JComponent getRender()
        {
            return null;
        }

        @Override
        public JComponent createRender()
        {
            return null;
        }
    }

    /**
     * Supplies the filler's Swing panel and switches it between editor and real-view appearance.
     * The filler has no editable component of its own.
     */
    public class CellFillerComponentRendererSupport extends EditorRendererSupport
    {
        private CellFillerComponentContext fillerContext;
        private PanelWithPaintHelper panelWithHelper;

        public CellFillerComponentRendererSupport(AbstractSwingRenderer renderer, CellFillerComponentContext fillerContext)
        {
            super(renderer);
            this.fillerContext = fillerContext;
        }

        @Override
        public void initView()
        {
            // The panel is created once and then reused, so initView can run again without losing
            // the filler's Swing view. Its drop handler is set once too: setting it again gives the
            // panel a new drop target, which ends a drag that is over it
            if (panelWithHelper == null) {
                panelWithHelper = new PanelWithPaintHelper();
                panelWithHelper.setTransferHandler(getCellFillerTransferHandler());
            }

            panelWithHelper.setLayout(new GridBagLayout());
            panelWithHelper.setOpaque(false);
            getProduction().setBackground(Color.WHITE);
            // Real-view mode hides empty cells, and any other state, including having no viewer
            // yet, shows them as editor placeholders.
            if (getGuiBuilder().getViewer() != null && getGuiBuilder().getViewer().isRealViewMode()) {
                removeEditorModeDecorations();
            }
            else {
                addEditorModeDecorations();
            }
        }

        /**
         * Resizes the panel from the filler component's width and height on every call. Sizes set
         * by the decoration methods therefore take effect on the next call.
         */
        @Override
        public JPanel getProduction()
        {
            WidgetComponentRendererUtilities.setRendererSize(panelWithHelper, fillerContext.getComponent());
            return panelWithHelper;
        }

        @Override
        public void componentPropertyChanged(String prop)
        {
        }

        /**
         * Editor look: an opaque panel with a lowered bevel border, capped and preferred at 40x40.
         * The component's own size is set too, so later getProduction calls keep the panel at
         * 40x40.
         */
        @Override
        public void addEditorModeDecorations()
        {
            getProduction().setOpaque(true);
            getProduction().setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
            if (fillerContext != null) {
                fillerContext.getComponent().setWidth(CELL_MINIMAL_SIZE);
                fillerContext.getComponent().setHeight(CELL_MINIMAL_SIZE);
            }
            getProduction().setMaximumSize(new Dimension(CELL_MINIMAL_SIZE, CELL_MINIMAL_SIZE));
            getProduction().setPreferredSize(new Dimension(CELL_MINIMAL_SIZE, CELL_MINIMAL_SIZE));
        }

        /**
         * Real-view look: a transparent panel with no border, sized 0x0 in both the component and
         * the panel, so empty cells vanish from the layout.
         */
        @Override
        public void removeEditorModeDecorations()
        {
            getProduction().setOpaque(false);
            getProduction().setBorder(null);
            if (fillerContext != null) {
                fillerContext.getComponent().setWidth(0);
                fillerContext.getComponent().setHeight(0);
            }
            getProduction().setMaximumSize(new Dimension(0, 0));
            getProduction().setPreferredSize(new Dimension(0, 0));
        }

        @Override
        public void recreateEditableComponent()
        {
        }

        @Override
        protected EditableComponent createEditableComponent()
        {
            return null;
        }

        @Override
        public EditableComponent getEditableComponent()
        {
            return null;
        }
    }

    /**
     * Writes the grid size, every child placed in the core panel with its constraints, and every
     * filler cell to the "ag.widgets" log. Children without constraints are skipped.
     */
    public void reportCondition()
    {
        Logger.getLogger("ag.widgets").info("Report about container: " + getComponentContext().toString());
        Logger.getLogger("ag.widgets").info("gridCols: " + gridCols);
        Logger.getLogger("ag.widgets").info("gridRows: " + gridRows);
        for (WComponentContext child : getContainedChildComponentContexts()) {
            WGridConstraints cs = (WGridConstraints) ((WContainer) getComponentContext().getComponent()).getChildConstraints(child.getComponent());
            if (cs == null) {
                continue;
            }
            Logger.getLogger("ag.widgets").info(
                child.getClass().getSimpleName() + " fillerContext: '" + child.getName() + "' constraints: x: " + cs.getGridx() + " y: "
                        + cs.getGridy() + " gridwidth: " + cs.getGridwidth() + " gridheight: " + cs.getGridheight());
        }
        for (CellFillerComponentContext filler : fillers.keySet()) {
            WGridConstraints cs = fillers.get(filler);
            Logger.getLogger("ag.widgets").info(
                "Filler: constraints: x: " + cs.getGridx() + " y: " + cs.getGridy() + " gridwidth: " + cs.getGridwidth() + " gridheight: "
                        + cs.getGridheight());
        }
    }

    /**
     * Puts a child into the grid at the constraints the container already holds for it. It returns
     * at once if the child has no Swing view yet. Before anything changes, it throws if the area
     * overlaps another placed child. Then it grows the grid so the area fits, removes the fillers
     * under the area and adds the child's view.
     */
    @Override
    public void placeSubComponent(WComponent comp)
    {
        WComponentContext subContext = getGuiBuilder().getViewer().getComponentContextByName(comp.getName());
        if (getGuiBuilder().getViewer().getComponentRepresentation(subContext) == null) {
            return;
        }
        int neededCols = 1;
        int neededRows = 1;
        WGridConstraints cs = (WGridConstraints) ((WContainer) getComponentContext().getComponent()).getChildConstraints(subContext
                .getComponent());
        // The grid must reach the far edges of the area. For example, gridx 2 with gridwidth 2
        // needs 4 columns, so a 3-column grid gets one more column.
        neededCols = cs.getGridx() + cs.getGridwidth();
        neededRows = cs.getGridy() + cs.getGridheight();

        // check that no other component occupies the chosen place
        for (WComponentContext existChild : getContainedChildComponentContexts()) {
            WGridConstraints ecs = (WGridConstraints) ((WContainer) getComponentContext().getComponent()).getChildConstraints(existChild
                    .getComponent());
            if (subContext.equals(existChild))
                continue;
            // The reported cell is the larger of the two origins on each axis, the top-left cell
            // the areas share. For example, a new child at (0, 0) spanning 2 columns against one
            // at (1, 0) gives (1, 0).
            if (WContainerContext.isInterference(ecs, cs)) {
                int ox = 0;
                int oy = 0;
                if (ecs.getGridx() >= cs.getGridx()) {
                    ox = ecs.getGridx();
                }
                else {
                    ox = cs.getGridx();
                }
                if (ecs.getGridy() >= cs.getGridy()) {
                    oy = ecs.getGridy();
                }
                else {
                    oy = cs.getGridy();
                }

                String error =
                    MessageFormat.format(Res.get().getString("cannotOccupy"), subContext.getName(), ox, oy, existChild.getName());
                throw new IllegalStateException(error);
            }
        }

        if (gridCols < neededCols) {
            addCells(RIGHT, neededCols - gridCols);
        }
        if (gridRows < neededRows) {
            addCells(BOTTOM, neededRows - gridRows);
        }

        // Fillers must go before the child is added, otherwise they would share its cells in the
        // panel.
        removeFillersByConstraints(cs);

        addComponentRepresentation(subContext);
        revalidate();
    }

    /**
     * Returns whichever filler the HashMap yields first, so not necessarily the top-left empty
     * cell, or null when every cell is covered.
     */
    private CellFillerComponentContext getFreeFiller()
    {
        if (fillers.size() > 0) {
            return (CellFillerComponentContext) fillers.keySet().toArray()[0];
        }
        return null;
    }

    /**
     * Gives the default constraints for a component of type key, moved to a free cell. With no
     * filler left, the grid grows: the comparison below reads VERTICAL_RESIZING_DIRECTION against
     * itself, so a row is added and the cell is column 0 of that row. For example, a full 2x2 grid
     * becomes 2x3 and the result is (0, 2).
     */
    public WGridConstraints getFreeCellConstraints(String key)
    {
        WContainer container = (WContainer) getComponentContext().getComponent();
        CellFillerComponentContext filler = getFreeFiller();
        int x, y;
        if (filler == null) {
            if (getDefaultResizeDirection() == VERTICAL_RESIZING_DIRECTION) {
                increaseGridRows();
                x = 0;
                y = gridRows - 1;
            }
            else {
                increaseGridCols();
                x = gridCols - 1;
                y = 0;
            }
        }
        else {
            WGridConstraints cs = fillers.get(filler);
            x = cs.getGridx();
            y = cs.getGridy();
        }
        WGridConstraints ccs = (WGridConstraints) WidgetComponentUtils.getComponentDefaultConstraints(key, container.getLayout());
        ccs.setGridx(x);
        ccs.setGridy(y);
        return ccs;
    }

    private void addCells(int where, int count)
    {
        if (where == RIGHT) {
            for (int i = 0; i < count; i++) {
                increaseGridCols();
            }
            return;
        }
        if (where == BOTTOM) {
            for (int i = 0; i < count; i++) {
                increaseGridRows();
            }
            return;
        }
    }

    /**
     * Linear scan that matches on the top-left corner only, which is enough because every filler
     * covers exactly one cell.
     */
    private CellFillerComponentContext getFillerInCell(int gridx, int gridy)
    {
        for (CellFillerComponentContext filler : fillers.keySet()) {
            WGridConstraints cs = fillers.get(filler);
            if (cs.getGridx() == gridx && cs.getGridy() == gridy) {
                return filler;
            }
        }
        return null;
    }

    /**
     * Takes a child's view out of the core panel and refills each cell of its former area that has
     * no filler.
     */
    private void removeSubElement(WComponentContext subCon, WGridConstraints constrs)
    {
        JComponent comp = getGuiBuilder().getViewer().getComponentRepresentation(subCon);
        if (comp != null) {
            corePanel.remove(comp);
        }
        insertFillersByConstraints(constrs);
    }

    /**
     * True only if the context's current Swing view is one of the core panel's components; views
     * are compared by identity.
     */
    public boolean isElementContained(WComponentContext cContext)
    {
        boolean present = false;
        JComponent representation = getGuiBuilder().getViewer().getComponentRepresentation(cContext);
        for (Component c : corePanel.getComponents()) {
            if (c == representation) {
                present = true;
                break;
            }
        }
        return present;
    }

    /**
     * Adds a view to the core panel at grid-bag constraints derived from its grid constraints. A
     * key of "empty" marks a filler: its constraints come from the fillers map and its panel keeps
     * its own drop handler. Other children get the builder's cell transfer handler and their
     * constraints from the container. Fill is forced to BOTH and insets to zero whatever the
     * stored constraints say.
     */
    private void addComponentRepresentation(WComponentContext childContext)
    {
        JComponent repr = getGuiBuilder().getViewer().getComponentRepresentation(childContext);
        if (repr == null) {
            return;
        }
        if (!childContext.getComponent().getKey().equals("empty")) {
            repr.setTransferHandler(getGuiBuilder().getContainerCellTransferHandler());
        }
        WGridConstraints wgcs;
        WContainer container = (WContainer) getComponentContext().getComponent();
        if (childContext.getComponent().getKey().equals("empty")) {
            wgcs = fillers.get(childContext);
        }
        else {

            wgcs = (WGridConstraints) container.getChildConstraints(childContext.getComponent());
        }
        GridBagConstraints cs = WidgetComponentRendererUtilities.convertConstraintsToGridBag(wgcs);
        cs.fill = GridBagConstraints.BOTH;
        cs.insets = new Insets(0, 0, 0, 0);
        corePanel.add(repr, cs);
    }

    /**
     * Removes the given row indexes, which removeEmptyColsRows supplies in ascending order, and
     * does nothing for an empty list.
     */
    private void removeRows(List<Integer> removedRows)
    {
        Map<WComponentContext, WGridConstraints> shiftedEls = new HashMap<WComponentContext, WGridConstraints>();
        WContainer container = (WContainer) getComponentContext().getComponent();
        if (removedRows.size() == 0) {
            return;
        }
        int startRow = removedRows.get(0);

        for (WComponentContext child : getContainedChildComponentContexts()) {
            WGridConstraints cs = ((WGridConstraints) container.getChildConstraints(child.getComponent())).clone();
            // Each child below the first removed row moves up by the number of removed rows at or
            // above its top. For example, with rows [1, 3] removed, a child at row 4 moves to row
            // 2 and one at row 2 moves to row 1.
            if (cs.getGridy() > startRow) {
                int shift = 0;
                for (int col : removedRows) {
                    if (col > cs.getGridy()) {
                        break;
                    }
                    shift++;
                }
                cs.setGridy(cs.getGridy() - shift);
                shiftedEls.put(child, cs);
            }
        }

        // Re-adds shifted children one target row at a time from the top. The copy of the map lets
        // entries be removed while looping.
        for (int i = 0; i < gridRows; i++) {
            Map<WComponentContext, WGridConstraints> temp = new HashMap<WComponentContext, WGridConstraints>(shiftedEls);
            for (WComponentContext ctx : temp.keySet()) {
                if (shiftedEls.get(ctx).getGridy() == i) {
                    container.remove(ctx.getComponent());
                    container.add(ctx.getComponent(), shiftedEls.get(ctx));
                    shiftedEls.remove(ctx);
                }
            }

        }
        // After shifting, the last removedRows.size() rows are the surplus, so their fillers are
        // dropped before the count shrinks.
        for (int row = gridRows - removedRows.size(); row < gridRows; row++) {
            for (int i = 0; i < gridCols; i++) {
                CellFillerComponentContext f = removeFillerInCell(i, row);
                container.remove(f.getComponent());
            }
        }

        gridRows -= removedRows.size();
    }

    /**
     * Removes the given column indexes in ascending order, the same way removeRows handles rows.
     * Children right of the first removed column shift left by the number of removed columns at or
     * left of them.
     */
    private void removeCols(List<Integer> removedCols)
    {
        WContainer container = (WContainer) getComponentContext().getComponent();
        Map<WComponentContext, WGridConstraints> shiftedEls = new HashMap<WComponentContext, WGridConstraints>();
        if (removedCols.size() == 0) {
            return;
        }
        int startCol = removedCols.get(0);

        for (WComponentContext child : getContainedChildComponentContexts()) {
            WGridConstraints cs = ((WGridConstraints) container.getChildConstraints(child.getComponent())).clone();
            if (cs.getGridx() > startCol) {
                int shift = 0;
                for (int col : removedCols) {
                    if (col > cs.getGridx()) {
                        break;
                    }
                    shift++;
                }
                cs.setGridx(cs.getGridx() - shift);
                shiftedEls.put(child, cs);
            }
        }

        for (int i = 0; i < gridCols; i++) {
            Map<WComponentContext, WGridConstraints> temp = new HashMap<WComponentContext, WGridConstraints>(shiftedEls);
            for (WComponentContext ctx : temp.keySet()) {
                if (shiftedEls.get(ctx).getGridx() == i) {
                    container.remove(ctx.getComponent());
                    container.add(ctx.getComponent(), shiftedEls.get(ctx));
                    shiftedEls.remove(ctx);
                }
            }
        }
        // Drops the fillers of the trailing columns that no longer exist. A missing filler there
        // is skipped.
        for (int col = gridCols - removedCols.size(); col < gridCols; col++) {
            for (int j = 0; j < gridRows; j++) {
                CellFillerComponentContext f = removeFillerInCell(col, j);
                if (f != null) {
                    container.remove(f.getComponent());
                }
            }
        }

        gridCols -= removedCols.size();
    }

    /**
     * Deletes the filler at (x, y) from the map, the core panel and the viewer, then stops its
     * context. It returns the removed filler, or null if the cell had none.
     */
    private CellFillerComponentContext removeFillerInCell(int x, int y)
    {
        CellFillerComponentContext filler = getFillerInCell(x, y);
        if (filler != null) {
            fillers.remove(filler);
            corePanel.remove(getGuiBuilder().getViewer().getComponentRepresentation(filler));
            getGuiBuilder().getViewer().removeComponentRenderer(filler);
            filler.stop();
        }
        return filler;
    }

    /**
     * Inserts cols columns before beforeCol and rows rows before beforeRow. New positions for
     * affected children are first gathered in one map, combining both shifts.
     */
    public void addColsRows(int cols, int beforeCol, int rows, int beforeRow)
    {
        WContainer container = (WContainer) getComponentContext().getComponent();
        if (cols == 0 && rows == 0) {
            return;
        }
        Map<WComponentContext, WGridConstraints> shiftedEls = new HashMap<WComponentContext, WGridConstraints>();
        if (cols > 0) {
            addCols(beforeCol, cols, shiftedEls);
        }
        if (rows > 0) {
            addRows(beforeRow, rows, shiftedEls);
        }
        // Moves children in order of lowest bottom edge (gridy + gridheight) first, ties going to
        // the furthest right edge. For example, bottoms and rights (3, 2), (3, 4) and (1, 5) are
        // moved in the order (3, 4), (3, 2), (1, 5). Each child's old area is refilled with
        // fillers before it is added at its new constraints.
        while (shiftedEls.size() > 0) {
            int maxX = 0;
            int maxY = 0;
            WComponentContext next = null;
            for (WComponentContext ctx : shiftedEls.keySet()) {
                WGridConstraints cs = shiftedEls.get(ctx);
                int x = cs.getGridx() + cs.getGridwidth();
                int y = cs.getGridy() + cs.getGridheight();
                if (maxY < y) {
                    maxY = y;
                    maxX = x;
                    next = ctx;
                }
                else
                    if (maxY == y) {
                        if (maxX < x) {
                            maxX = x;
                            next = ctx;
                        }
                    }

            }
            WGridConstraints cs = (WGridConstraints) container.getChildConstraints(next.getComponent());
            displaceSubComponent(next, cs);
            container.add(next.getComponent(), shiftedEls.get(next));
            shiftedEls.remove(next);
        }
    }

    /**
     * A child starting at or below beforeRow moves down by count; a child starting above but
     * reaching into beforeRow grows taller by count. For example, with beforeRow 2 and count 1, a
     * child at row 3 moves to row 4, and one at row 1 with height 2 gets height 3. Constraints
     * already shifted by addCols are reused, so both changes apply.
     */
    private void addRows(int beforeRow, int count, Map<WComponentContext, WGridConstraints> shiftedEls)
    {
        WContainer container = (WContainer) getComponentContext().getComponent();
        for (WComponentContext child : getContainedChildComponentContexts()) {
            WGridConstraints newC = shiftedEls.get(child);
            if (newC == null) {
                WGridConstraints cs = (WGridConstraints) container.getChildConstraints(child.getComponent());
                newC = cs.clone();
            }
            if (newC.getGridy() >= beforeRow) {
                newC.setGridy(newC.getGridy() + count);
                shiftedEls.put(child, newC);
            }
            else
                if (newC.getGridy() + newC.getGridheight() - 1 >= beforeRow) {
                    newC.setGridheight(newC.getGridheight() + count);
                    shiftedEls.put(child, newC);
                }
        }

        for (int i = 0; i < count; i++) {
            increaseGridRows();
        }
    }

    /**
     * Same rule for columns: children at or right of beforeCol shift right by count, and children
     * spanning into it widen. It always starts from a fresh clone of the container's constraints,
     * so it must run before addRows.
     */
    private void addCols(int beforeCol, int count, Map<WComponentContext, WGridConstraints> shiftedEls)
    {
        WContainer container = (WContainer) getComponentContext().getComponent();
        for (WComponentContext child : getContainedChildComponentContexts()) {
            WGridConstraints newC =
                ((WGridConstraints) container.getChildConstraints(child.getComponent())).clone();
            if (newC.getGridx() >= beforeCol) {
                newC.setGridx(newC.getGridx() + count);
                shiftedEls.put(child, newC);
            }
            else
                if (newC.getGridx() + newC.getGridwidth() - 1 >= beforeCol) {
                    newC.setGridwidth(newC.getGridwidth() + count);
                    shiftedEls.put(child, newC);
                }
        }

        for (int i = 0; i < count; i++) {
            increaseGridCols();
        }
    }

    /**
     * Anything other than grid constraints is ignored. Otherwise the child's view leaves the panel
     * and the area described by constrs, which should be its old area, is refilled with fillers.
     */
    @Override
    public void displaceSubComponent(WComponentContext childCon, WConstraints constrs)
    {
        if (constrs == null || !(constrs instanceof WGridConstraints)) {
            return;
        }
        removeSubElement(childCon, (WGridConstraints) constrs);

    }

    /**
     * Keeps only the viewer's child contexts whose views are currently in the core panel, so
     * children not yet placed are left out.
     */
    private List<WComponentContext> getContainedChildComponentContexts()
    {
        List<WComponentContext> contained = new LinkedList<WComponentContext>();
        for (WComponentContext childEl : getGuiBuilder().getViewer().getChildComponentContexts(getContainerContext())) {
            if (isElementContained(childEl)) {
                contained.add(childEl);
            }
        }
        return contained;
    }

    /**
     * Removes the filler from every cell of the area; cells without a filler are skipped.
     */
    private void removeFillersByConstraints(WGridConstraints c)
    {

        for (int x = c.getGridx(); x < c.getGridx() + c.getGridwidth(); x++) {
            for (int y = c.getGridy(); y < c.getGridy() + c.getGridheight(); y++) {
                removeFillerInCell(x, y);
            }
        }

    }

    /**
     * Creates a filler, with weight 0, for each cell of the area that lacks one. Cells that
     * already have a filler keep it, so no duplicates arise.
     */
    private void insertFillersByConstraints(WGridConstraints cs)
    {
        GridBagConstraints c = WidgetComponentRendererUtilities.convertConstraintsToGridBag(cs);
        for (int x = c.gridx; x < c.gridx + c.gridwidth; x++) {
            for (int y = c.gridy; y < c.gridy + c.gridheight; y++) {
                CellFillerComponentContext ef = getFillerInCell(x, y);
                if (ef == null) {
                    CellFillerComponentContext filler = new CellFillerComponentContext(getContainerContext(), null);
                    WGridConstraints fcs = createFillerConstraints(x, y, false);
                    getGuiBuilder().getViewer().setComponentContextRenderer(
                        new CellFillerComponentRenderer(filler, getGuiBuilder()), filler);
                    fillers.put(filler, fcs);
                    addComponentRepresentation(filler);
                }
            }
        }
    }

    /**
     * Drop handler installed on every filler panel. It phrases suggestions in terms of the
     * filler's cell.
     */
    public class CellFillerTransferHandler extends GridContainerCellTransferHandler
    {
        public CellFillerTransferHandler(GUIBuilder guiBuilder)
        {
            super(guiBuilder);
        }

        @Override
        protected boolean suggestDropVariants(TransferSupport support, TransferredObject trObj, String addedComp, boolean copyNear)
        {
            int d = CELL_MINIMAL_SIZE;
            // In a 1x1 grid the only cell is (0, 0), so the message uses those numbers directly.
            // Larger grids go to the superclass.
            if (gridCols == 1 && gridRows == 1) {
                boolean accepted = internalDropSuggest(support, d, trObj, addedComp);
                if (accepted) {
                    AbstractEditorRenderer renderer =
                        getGuiBuilder().getViewer().getCorrespondingRenderer(support.getComponent());
                    String container = ((CellFillerComponentContext) renderer.getComponentContext()).getContainer().getName();
                    String sugTitle;
                    // The message key depends on what is dropped: a new component, an existing
                    // one, or anything else, which is treated as a copy.
                    if (trObj == TransferredObject.NEW_COMPONENT) {
                        sugTitle =
                            MessageFormat
                                    .format(Pres.get().getString("gbPutNewComponentAtColRow"), addedComp, container, 0, 0);

                    }
                    else
                        if (trObj == TransferredObject.EXISTING_COMPONENT) {
                            sugTitle =
                                MessageFormat.format(Pres.get().getString("gbPutComponentAtColRow"), addedComp, container, 0, 0);

                        }
                        else {
                            sugTitle = MessageFormat.format(Pres.get().getString("gbPutCopyAtColRow"), addedComp, container, 0, 0);
                        }
                    getGuiBuilder().getWorkPane().shouldShowComment(sugTitle, support.getDropLocation().getDropPoint(),
                        support.getComponent());
                }
                return accepted;

            }
            else {
                return super.suggestDropVariants(support, trObj, addedComp, copyNear);
            }
        }

        /**
         * Opens the cell-occupation suggestor at the drop cursor for the filler under the drop. It
         * sets a title naming the filler's container and cell, and always accepts.
         */
        @Override
        protected boolean internalDropSuggest(TransferSupport support, int d, TransferredObject trObj, String addedComp)
        {

            GUIBuilder sourceGui = ComponentTransferHelper.getSourceGuiBuilder(support, getGuiBuilder());
            DNDVariantsSuggestor.SuggestParameters params =
                new DNDVariantsSuggestor.SuggestParameters((PanelWithPaintHelper) support.getComponent(),
                    ContainerGridEditableComponent.this.getContainerContext(),
                    GUIBuilder.getDNDCursor(support, getGuiBuilder()), sourceGui);
            getGuiBuilder().getWorkPane().showSuggest(GBWorkPane.CELL_OCCUPATION_SUGGESTOR, params);
            CellFillerComponentRenderer rend =
                (CellFillerComponentRenderer) getGuiBuilder().getViewer().getCorrespondingRenderer(support
                        .getComponent());
            CellFillerComponentContext filler = (CellFillerComponentContext) rend.getComponentContext();
            String container = filler.getContainer().getName();
            WGridConstraints cs = fillers.get(filler);
            String sugT;
            if (trObj == TransferredObject.NEW_COMPONENT) {
                sugT =
                    MessageFormat.format(Pres.get().getString("gbPutNewComponentAtColRow"), addedComp, container, cs.getGridx(), cs
                            .getGridy());
            }
            else
                if (trObj == TransferredObject.EXISTING_COMPONENT) {
                    sugT =
                        MessageFormat.format(Pres.get().getString("gbPutComponentAtColRow"), addedComp, container, cs.getGridx(), cs
                                .getGridy());
                }
                else {
                    sugT =
                        MessageFormat.format(Pres.get().getString("gbPutCopyAtColRow"), addedComp, container, cs.getGridx(), cs
                                .getGridy());
                }
            setSugTitle(sugT);
            return true;
        }

        /**
         * Drops on an empty cell are never offered a swap with another component.
         */
        @Override
        protected boolean mutualReplacementSuggest(TransferSupport support)
        {

            return false;
        }

    }

    @Override
    public void addEditorModeDecorations()
    {
        decorateCellFillers();
    }

    @Override
    public void removeEditorModeDecorations()
    {
        undecorateCellFillers();
    }

    // For property change event
    @Override
    public void checkChildContsraintsIsAcceptable(PropertyChangeEvent evt)
    {
        WComponent changedChild = (WComponent) evt.getSource();
        WContainer container = (WContainer) getComponentContext().getComponent();
        WComponentContext addedContext = getGuiBuilder().getViewer().getComponentContextByName(changedChild.getName());
        WGridConstraints cs = (WGridConstraints) container.getChildConstraints(changedChild);
        for (WComponentContext child : getGuiBuilder().getViewer().getChildComponentContexts(getContainerContext())) {
            WGridConstraints ecs = (WGridConstraints) container.getChildConstraints(child.getComponent());
            if (addedContext.equals(child))
                continue;
            if (WContainerContext.isInterference(ecs, cs)) {

                int ox = 0;
                int oy = 0;
                if (ecs.getGridx() >= cs.getGridx()) {
                    ox = ecs.getGridx();
                }
                else {
                    ox = cs.getGridx();
                }
                if (ecs.getGridy() >= cs.getGridy()) {
                    oy = ecs.getGridy();
                }
                else {
                    oy = cs.getGridy();
                }

                container.add(changedChild, (WConstraints) evt.getOldValue());
                cleanContainer();
                String error =
                    MessageFormat.format(Res.get().getString("cannotOccupy"), addedContext.getName(), ox, oy, child.getName());
                throw new IllegalArgumentException(error);
            }
        }

    }

    /**
     * The drop point is ignored; the next free cell is used, growing the grid when full.
     */
    @Override
    public WConstraints getChildDefaultConstraints(String key, Point p)
    {
        return getFreeCellConstraints(key);
    }

    /**
     * Finds every column and every row whose cells all hold fillers and removes them, returning
     * whether any were found. For example, in a 3x2 grid with fillers in both cells of column 1,
     * column 1 goes and two columns remain. Columns are checked only when there is more than one
     * column, and rows likewise.
     */
    public boolean removeEmptyColsRows()
    {

        List<Integer> removedCols = new LinkedList<Integer>();
        List<Integer> removedRows = new LinkedList<Integer>();
        if (gridCols > 1) {
            for (int i = 0; i < gridCols; i++) {
                boolean shouldRemoveCol = true;
                for (int j = 0; j < gridRows; j++) {
                    if (getFillerInCell(i, j) == null) {
                        shouldRemoveCol = false;
                        break;
                    }
                }
                if (shouldRemoveCol) {
                    removedCols.add(i);
                }
            }
        }
        if (gridRows > 1) {
            for (int j = 0; j < gridRows; j++) {
                boolean shouldRemoveRow = true;
                for (int i = 0; i < gridCols; i++) {
                    if (getFillerInCell(i, j) == null) {
                        shouldRemoveRow = false;
                        break;
                    }
                }
                if (shouldRemoveRow) {
                    removedRows.add(j);
                }
            }
        }

        boolean changed = removedCols.size() > 0 || removedRows.size() > 0;
        removeCols(removedCols);
        removeRows(removedRows);

        // When every column or row was empty and removed, the grid is rebuilt as the single
        // starting cell.
        if (gridRows == 0 || gridCols == 0) {
            gridRows = 1;
            gridCols = 1;
            initView();
        }
        revalidate();
        return changed;
    }

    @Override
    public JPanel getCoreComponent()
    {
        return corePanel;
    }

    /**
     * Stops each filler's context. stop runs this before the superclass shuts down the container.
     */
    @Override
    public void removeAuxiliaryListeners()
    {
        for (CellFillerComponentContext filler : fillers.keySet()) {
            filler.stop();
        }
    }

    @Override
    public void stop()
    {
        removeAuxiliaryListeners();
        super.stop();
    }

    /**
     * Returns the cell of a filler context, or null for any other context.
     */
    public WGridConstraints getFillerConstraints(WComponentContext position)
    {
        return fillers.get(position);
    }

    @Override
    public boolean importElements(List<WComponentContext> importedEls, WComponentContext leading, GUIBuilder sourceGuiBuilder,
            GUIBuilder targetGuiBuilder)
    {
        // Saves are held off during the loop so the whole import is recorded as one changes step.
        // The note says move or clone depending on the target builder's mode.
        targetGuiBuilder.getTemplateChangesManager().setStopSaves(true);
        for (WComponentContext imported : importedEls) {
            ComponentTransferHelper.importElementWithoutStep(this, null, imported, sourceGuiBuilder, targetGuiBuilder, false, false, false, false);
        }
        String note = "";
        if (!targetGuiBuilder.isCloneMode()) {
            note = Pres.get().getString("gbMoveComponents") + ": " + StringUtils.print(importedEls);
        }
        else {
            note = Pres.get().getString("gbCloneComponents") + ": '" + StringUtils.print(importedEls) + "'";
        }
        targetGuiBuilder.getTemplateChangesManager().setStopSaves(false);
        targetGuiBuilder.getTemplateChangesManager().addChangesStep(note);
        return true;
    }

    /**
     * Brings the core panel in line with the viewer's children. The first pass clears fillers
     * under every child and stops at the first child without grid constraints. The second pass
     * adds any child or filler whose view is missing: fillers directly, children through
     * placeSubComponent, which also grows the grid and checks overlaps.
     */
    @Override
    public void reviewRepresentation()
    {
        if (getGuiBuilder().getViewer() == null) {
            return;
        }
        List<WComponentContext> children =
            new LinkedList<WComponentContext>(
                getGuiBuilder().getViewer().getChildComponentContexts(getContainerContext()));
        WContainer container = (WContainer) getComponentContext().getComponent();
        for (WComponentContext child : children) {
            WConstraints c = container.getChildConstraints(child.getComponent());
            if (c == null || !(c instanceof WGridConstraints)) {
                return;
            }
            WGridConstraints cs = (WGridConstraints) c;
            removeFillersByConstraints(cs);
        }
        children.addAll(fillers.keySet());
        boolean changed = false;
        List<Component> remained = new LinkedList<Component>(Arrays.asList(corePanel.getComponents()));
        for (WComponentContext child : children) {
            Component repr = getGuiBuilder().getViewer().getComponentRepresentation(child);
            boolean present = false;
            for (Component comp : remained) {
                if (repr == comp) {
                    present = true;
                    break;
                }
            }
            if (!present) {
                if (fillers.containsKey(child)) {
                    addComponentRepresentation(child);
                }
                else {
                    placeSubComponent(child.getComponent());
                }
                changed = true;
            }
            else {
                // Each matched view is dropped from the list, so a view already found is not
                // counted again for a later context.
                remained.remove(repr);
            }
        }
        // Preferred sizes are reset only when a view was added, since the grid may have grown.
        if (changed) {
            resetPreferredWidth();
            resetPreferredHeight();
        }
    }

    @Override
    public boolean cleanContainer()
    {
        return removeEmptyColsRows();
    }

}

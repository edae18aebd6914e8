/*
 * Builds a modal chooser that lists functions from a caller-supplied table model and returns the
 * picked one as a call signature. The source model feeds a FunctionsQuickFilterPane that filters
 * on column 3. That pane's display model feeds a text filter field searching columns 2 and 3, and
 * the field's display model backs the visible table, so both filters stack. The dialog keeps a
 * first-row selection after every filter change. A double-click or Enter confirms through onOk,
 * after which getSelectedFunction rebuilds "name(parameters)" from hidden columns 0 and 1 of the
 * selected filtered row.
 */
package com.renretec.aggregate.component.expressionbuilder;

import com.jidesoft.grid.IFilterableTableModel;
import com.jidesoft.grid.QuickFilterPane;
import com.jidesoft.grid.QuickTableFilterField;
import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.component.InternationalizedQuickTableFilterField;

import java.awt.BorderLayout;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

class FunctionsDialog extends OkCancelDialog
{
    /**
     * Width given to the first visible column, which shows model column 2; the second visible
     * column keeps the TableColumn default width.
     */
    public static final int DEFINITION_COLUMN_WIDTH = 300;
    
    public static final String ACCEPT_ACTION_KEY = "ACCEPT_ACTION_KEY";
    
    /**
     * Looked up by FunctionsQuickFilterPane before its inherited resource strings, so only the two
     * "Search.*" keys filled below are replaced with application-localized text.
     */
    public static final HashMap<String, String> RESOURCES = new HashMap<String, String>();
    
    static
    {
        RESOURCES.put("Search.all", Pres.get().getString("fdAll"));
        RESOURCES.put("Search.allItem", Pres.get().getString("fdAllItem"));
    }
    
    /**
     * Unfiltered source model; it is the start of the filter chain, and its column names become
     * the headers of the two visible columns.
     */
    private DefaultTableModel tableModel;
    private JTable sortableTable;
    
    public FunctionsDialog(Window window, DefaultTableModel tableModel) throws HeadlessException
    {
        super(window, Pres.get().getString("dteFunctionChooser"), true, true);
        initFD(tableModel);
    }
    
    /**
     * Returns null when nothing is selected; otherwise joins columns 0 and 1 of the selected row,
     * e.g. name "f" and footprint "a, b" give "f(a, b)".
     */
    public String getSelectedFunction()
    {
        ListSelectionModel selectionModel = sortableTable.getSelectionModel();
        int minSelectionIndex = selectionModel.getMinSelectionIndex();
        if (minSelectionIndex >= 0)
        {
            // Reads from the table's filtered display model, not from tableModel, because the
            // selection index counts filtered rows; no RowSorter is set, so view and display-model
            // rows coincide.
            TableModel model = sortableTable.getModel();
            String name = model.getValueAt(minSelectionIndex, 0).toString();
            String parametersFootprint = model.getValueAt(minSelectionIndex, 1).toString();
            
            return name + "(" + parametersFootprint + ")";
        }
        return null;
    }
    
    private void initFD(DefaultTableModel tableModel)
    {
        this.tableModel = tableModel;
        
        addHelpButton("ls_internals_expressions_functions");
        
        setIconImage(ResourceManager.getImageIcon("fr_expression_builder").getImage());
        
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        
        // Order matters: the field is built on the pane's display model, so the text filter
        // applies to rows already filtered by the pane.
        QuickFilterPane filterPane = new FunctionsQuickFilterPane(this.tableModel);
        QuickTableFilterField filterField = new FunctionsQuickTableFilterField(filterPane);
        sortableTable = createKeepingSelectionTable(filterField.getDisplayTableModel());
        
        // Both filter components are attached only after the table exists, since the table itself
        // is built from the field's display model.
        filterPane.setTable(sortableTable);
        filterPane.setFocusable(false);
        
        filterField.setTable(sortableTable);
        
        JScrollPane scrollPane = new JScrollPane(sortableTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setFocusable(false);
        
        panel.add(filterField, BorderLayout.PAGE_START);
        panel.add(filterPane, BorderLayout.CENTER);
        panel.add(scrollPane, BorderLayout.PAGE_END);
        
        setMainComponent(panel);
        
        // Bound on the root pane for the whole focused window, so Enter confirms even while the
        // filter field has focus.
        addAcceptOnEnterKey(getRootPane());
    }
    
    /**
     * Shows only model columns 2 and 3 through an explicit column model; columns 0 and 1 stay
     * hidden but remain readable for getSelectedFunction.
     */
    private JTable createKeepingSelectionTable(IFilterableTableModel displayTableModel)
    {
        DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
        
        TableColumn aColumn = new TableColumn(2, DEFINITION_COLUMN_WIDTH);
        aColumn.setHeaderValue(tableModel.getColumnName(2));
        columnModel.addColumn(aColumn);
        
        aColumn = new TableColumn(3);
        aColumn.setHeaderValue(tableModel.getColumnName(3));
        columnModel.addColumn(aColumn);
        
        // Cells are read-only so a double-click is never consumed by starting an editor and always
        // reaches the mouse listener below.
        final JTable result = new JTable(displayTableModel, columnModel)
        {
            
            public boolean isCellEditable(int row, int column)
            {
                return false;
            }
        };
        
        result.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Preselects the first row so OK or Enter yields a function without an explicit click.
        result.changeSelection(0, 0, false, false);
        
        result.addMouseListener(new MouseAdapter()
        {
            
            public void mouseClicked(MouseEvent e)
            {
                // Only an exact double-click confirms; a triple click reports a count of 3 and is
                // ignored.
                if (e.getClickCount() == 2)
                {
                    onOk();
                }
            }
        });
        
        // Reselect the first row whenever filtering changes the displayed rows
        displayTableModel.addTableModelListener(new TableModelListener()
        {
            
            public void tableChanged(TableModelEvent e)
            {
                // Deferred so it runs after the change has been dispatched to every listener, the
                // table included, which may reset the selection while handling the event.
                SwingUtilities.invokeLater(new Runnable()
                {
                    
                    public void run()
                    {
                        // Skips selection when the filter leaves no rows, so getSelectedFunction
                        // then returns null.
                        if (result.getRowCount() > 0)
                        {
                            result.changeSelection(0, 0, false, false);
                        }
                    }
                });
            }
        });
        
        return result;
    }
    
    private void addAcceptOnEnterKey(JComponent component)
    {
        int noModifiers = 0;
        // The false flag binds the key press rather than its release.
        KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, noModifiers, false);
        InputMap inputMap = component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        inputMap.put(enterKey, ACCEPT_ACTION_KEY);
        
        AbstractAction acceptAction = new AbstractAction()
        {
            
            public void actionPerformed(ActionEvent e)
            {
                onOk();
            }
        };
        
        component.getActionMap().put(ACCEPT_ACTION_KEY, acceptAction);
    }
    
    static class FunctionsQuickFilterPane extends QuickFilterPane
    {
        
        public FunctionsQuickFilterPane(TableModel tableModel)
        {
            // Restricts this pane's filtering to column 3 of the source model.
            super(tableModel, new int[]{3});
        }
        
        protected String getResourceString(String key)
        {
            String str = RESOURCES.get(key);
            // Unmapped keys fall back to the inherited lookup.
            return str != null ? str : super.getResourceString(key);
        }
    }
    
    static class FunctionsQuickTableFilterField extends InternationalizedQuickTableFilterField
    {
        
        public FunctionsQuickTableFilterField(QuickFilterPane filterPane)
        {
            // Text typed into the field is matched against columns 2 and 3 of the rows left by the
            // filter pane.
            super(filterPane.getDisplayTableModel(), new int[]{2, 3});
            setHintText(Pres.get().getString("fdFilterHint"));
        }
    }
}

/*
 * A Swing panel that edits a DataTable held in a DataTableEditorModel, using a JIDE table over a
 * stack of models: originalTableModel at the bottom, an optional hiding-field filter, the optional
 * quick-filter field's model in full mode, and a GroupTableModel on top, with a sortable layer
 * found inside the table's own model. The constructors configure the model and, in full mode,
 * create the toolbar widgets, but the table exists only after start(), setDataTable(),
 * setReadOnly() or reset() runs reinit(), which rebuilds every layer, the table and the toolbar.
 * Toolbar actions change the data table under the model's table lock, notify originalTableModel so
 * the upper layers follow, mark the data as changed and fire TableEditorListener events. The
 * convert* methods map view cells down through the layers to data table records and fields, and
 * back. Import and export run on the IO thread pool, and reports go through a nested editor dialog
 * and then JasperReports.
 */
package com.renretec.aggregate.component.datatableeditor;

import com.jidesoft.grid.AbstractTableFilter;
import com.jidesoft.grid.DefaultGroupTableModel;
import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.SortEvent;
import com.jidesoft.grid.SortListener;
import com.jidesoft.grid.SortableTreeTableModel;
import com.jidesoft.grid.TableFilter;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableScrollPane;
import com.jidesoft.grid.TableUtils;
import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.client.macro.PlatformEventMulticaster;
import com.renretec.aggregate.client.util.ClientImportExportHelper;
import com.renretec.aggregate.client.util.ClientTableUtils;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.client.util.ReportViewer;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.binding.BindingException;
import com.renretec.aggregate.common.binding.ReferenceWriter;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableEditorModel;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.report.DesignBuilder;
import com.renretec.aggregate.common.report.JRDataTableDataSource;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.util.AggreGateSwingWorker;
import com.renretec.aggregate.common.util.Holder;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.DmfComponent;
import com.renretec.aggregate.component.InternationalizedQuickTableFilterField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Macro control (addRow, removeSelection, moveSelection) is routed through the toolbar buttons, so
 * it obeys the same enable rules as a user click; writeReference forwards to the model's binding
 * support.
 */
public class DataTableEditor extends DmfComponent<EditorFrameData> implements TableEditorControllable, ReferenceWriter
{
  
  /**
   * Column count above which reinit switches horizontal scrolling on: with the default 12, a table
   * with 13 or more columns gets it.
   */
  private static final int DEFAULT_AUTOSCROLL_COLUMN_COUNT = 12;
  private static final int DEFAULT_COLUMN_PREFERRED_WIDTH_INCREASE = 10;
  /**
   * Background of the HTML help pane that reinitFullMode puts above the toolbar.
   */
  private static final Color HELP_PANEL_BACKGROUND = Color.decode("0xFFFFD1");
  
  private static final String TYPE_HTML = "text/html";
  
  /**
   * Base file name handed to the export helper.
   */
  private static final String DATA_TABLE_FILE_NAME = "data";
  
  /**
   * Design name passed to DesignBuilder.makeDesign when a report is built.
   */
  private static final String DTE_DESIGN = "dte";
  
  // Properties
  
  public static final String PROPERTY_CHANGED = "changed";
  
  /**
   * Holds the data table, the original copy used by reset, the mode flags, the modified-record map
   * and the table lock; it lives as long as the editor, while the Swing models around it are
   * rebuilt by every reinit.
   */
  private final DataTableEditorModel model = new DataTableEditorModel();

  private EditorTable table;
  /**
   * Bottom of the model stack and the only layer that receives insert, delete and update events
   * directly; getLowLevelTableModel and getOriginalTableModel both return it.
   */
  private EditorTableModel originalTableModel;
  /**
   * Null unless the model has a hiding field; when present it hides rows through
   * hidingFieldRowFilter.
   */
  private FilterableTableModel filterTableModel;
  /**
   * Topmost layer, passed to EditorTable and to the scroll pane.
   */
  private DefaultGroupTableModel groupTableModel;
  /**
   * Looked up inside the table's model after each rebuild; it may be null, and every row/column
   * conversion passes it to TableModelWrapperUtils.
   */
  private SortableTreeTableModel sortableTableModel;
  
  private DesignBuilder designBuilder;
  
  /**
   * Set to true by start() after the first rebuild; read only through isStarted().
   */
  private boolean started;
  /**
   * True means AUTO_RESIZE_OFF, so columns keep their widths and a horizontal scroll bar appears;
   * it survives reinit, which applies it to each new table.
   */
  private boolean horizontalScrolling;
  /**
   * Built lazily by getImportExportHelper.
   */
  private ClientImportExportHelper importExportHelper;
  /**
   * When true, focusHierarchyListener moves focus into the table each time the editor becomes
   * showing.
   */
  private boolean autoStartEditing;
  private int autoscrollColumnCount = DEFAULT_AUTOSCROLL_COLUMN_COUNT;
  private int columnPreferredWidthIncrease = DEFAULT_COLUMN_PREFERRED_WIDTH_INCREASE;
  
  /**
   * Null until the first action is added; getContextMenuActions hides that difference.
   */
  private List<EditorMenuAction> contextMenuActions;
  
  /**
   * Parent window for error dialogs, the import/export helper and the report dialogs.
   */
  private final Window owner;
  
  /**
   * Receives the TableEditorEvents sent by the fire* methods below.
   */
  private final EventListenerList tableEditorListeners = new EventListenerList();
  
  /**
   * The buttons, top pane, toolbar and filter are created only by initFullMode, so they stay null
   * outside full mode; updateButtonState and updateScrollingStatus check for that.
   */
  private JButton addRowButton;
  private JButton removeRowButton;
  private JButton rowUpButton;
  private JButton rowDownButton;
  private JButton resetButton;
  private JButton toggleHorizontalScrollingButton;
  private JButton exportButton;
  private JButton importButton;
  private JButton reportButton;
  private JButton helpButton;
  
  /**
   * Set only in full mode; outside it the table is added to the panel without a scroll pane.
   */
  private JScrollPane tableScrollPane;
  private JPanel topPane;
  private JToolBar toolBar;
  /**
   * Quick search field; in full mode its display model becomes the source of the group model, so
   * typing in it filters the rows the table shows.
   */
  private QuickTableFilterField filter;
  
  /**
   * Only configures the model and builds the widgets; no table or Swing model exists until start()
   * or another call runs reinit. Record numbers start visible only for editable tables.
   */
  public DataTableEditor(Window owner, DataTable dataTable, UserSettings userSettings, boolean readOnly, boolean fullMode, boolean disableVerticalModel, boolean showNonReplicatedFields)
  {
    this.owner = owner;
    
    model.changeTable(dataTable);
    if (userSettings != null)
    {
      model.setUserSettings(userSettings);
    }
    model.setBindingSupport(new ClientDataTableEditorBindingProvider(this));
    model.setReadOnly(readOnly);
    model.setShowRecordNumbers(!readOnly);
    model.setFullMode(fullMode);
    model.setDisableVerticalMode(disableVerticalModel);
    model.setShowNonReplicatedFields(showNonReplicatedFields);
    
    init();
  }
  
  /**
   * Defaults: full mode, vertical mode allowed, non-replicated fields shown.
   */
  public DataTableEditor(Window owner, DataTable dataTable, UserSettings userSettings, boolean readOnly)
  {
    this(owner, dataTable, userSettings, readOnly, true, false, true);
  }
  
  /**
   * No user settings are passed, so the model keeps its own.
   */
  public DataTableEditor(Window owner, DataTable dataTable, boolean readOnly, boolean fullMode)
  {
    this(owner, dataTable, null, readOnly, fullMode, false, true);
  }
  
  public DataTableEditor(Window owner, DataTable dataTable, boolean readOnly)
  {
    this(owner, dataTable, null, readOnly);
  }
  
  /**
   * The focus listener is added once here, unlike controllableHierarchyListener, which reinit adds
   * again after removing it.
   */
  private void init()
  {
    addHierarchyListener(focusHierarchyListener);
    
    setLayout(new BorderLayout());
    
    if (model.isFullMode())
    {
      initFullMode();
    }
  }
  
  /**
   * Only creates the widgets and wires their handlers; which buttons land on the toolbar is
   * decided later by reinitFullMode from the current modes.
   */
  private void initFullMode()
  {
    addRowButton = new JButton();
    removeRowButton = new JButton();
    rowUpButton = new JButton();
    rowDownButton = new JButton();
    resetButton = new JButton();
    toggleHorizontalScrollingButton = new JButton();
    exportButton = new JButton();
    importButton = new JButton();
    reportButton = new JButton();
    helpButton = new JButton();
    topPane = new JPanel();
    toolBar = new JToolBar();
    filter = new InternationalizedQuickTableFilterField();
    // Fixes the filter width at 250 while keeping the height it asks for.
    filter.setPreferredSize(new Dimension(250, filter.getPreferredSize().height));
    
    addRowButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        addRecord(e);
      }
    });
    
    removeRowButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        removeRows(e);
      }
    });
    
    rowUpButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        rowUp(e);
      }
    });
    
    rowDownButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        rowDown(e);
      }
    });
    
    addRowButton.setToolTipText(Cres.get().getString("dteAddRow"));
    addRowButton.setIcon(ResourceManager.getImageIcon("dte_add_row"));
    
    removeRowButton.setToolTipText(Cres.get().getString("dteRemoveRow"));
    removeRowButton.setIcon(ResourceManager.getImageIcon("dte_remove_row"));
    
    rowUpButton.setToolTipText(Cres.get().getString("dteRowUp"));
    rowUpButton.setIcon(ResourceManager.getImageIcon("dte_row_up"));
    
    rowDownButton.setToolTipText(Cres.get().getString("dteRowDown"));
    rowDownButton.setIcon(ResourceManager.getImageIcon("dte_row_down"));
    
    resetButton.setToolTipText(Cres.get().getString("dteResetTooltip"));
    resetButton.setIcon(ResourceManager.getImageIcon("dte_reset"));
    // Nothing has changed yet, so reset starts disabled; setDataChanged and updateButtonState turn
    // it on later.
    resetButton.setEnabled(false);
    
    resetButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        reset();
      }
    });
    
    toggleHorizontalScrollingButton.setIcon(ResourceManager.getImageIcon("dte_enable_hscroll"));
    toggleHorizontalScrollingButton.setToolTipText(Cres.get().getString("clEnableHorizontalScrolling"));
    
    toggleHorizontalScrollingButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        toggleHorizontalScrolling();
      }
    });
    
    exportButton.setIcon(ResourceManager.getImageIcon("dte_export"));
    exportButton.setToolTipText(Cres.get().getString("export"));
    
    exportButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Export runs on the IO pool; stopEditing first commits any open cell edit through
        // invokeAndWait, so the exported table includes it.
        SwingWorker sw = new SwingWorker<Void, Object>()
        {
          @Override
          public Void doInBackground()
          {
            stopEditing();
            getImportExportHelper().exportDataTable(getDataTable(), DATA_TABLE_FILE_NAME, getModel().getContextManager());
            
            return null;
          }
        };
        ComponentHelper.getIoThreadPool().submit(sw);
      }
    });
    
    importButton.setIcon(ResourceManager.getImageIcon("dte_import"));
    importButton.setToolTipText(Cres.get().getString("import"));
    
    importButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // The worker returns any exception instead of throwing it, so done(), which runs on the
        // event thread, can show it. A null import result means nothing was imported and the table
        // is left as it is; otherwise the table is replaced and rebuilt and marked changed.
        SwingWorker<Exception, Object> sw = new SwingWorker<Exception, Object>()
        {
          @Override
          public Exception doInBackground()
          {
            stopEditing();
            try
            {
              DataTable imported = getImportExportHelper().importDataTable(getDataTable(), getModel().getContextManager());
              if (imported != null)
              {
                setDataTable(imported);
                setDataChanged(true);
              }
            }
            catch (Exception ex)
            {
              return ex;
            }
            
            return null;
          }
          
          @Override
          protected void done()
          {
            try
            {
              // get() yields the exception returned by doInBackground; a failure of get() itself
              // is rethrown as IllegalStateException.
              Exception ex = get();
              if (ex != null)
                ClientUtils.showError(owner, Level.INFO, null, Pres.get().getString("dteErrImportingData"), ex);
            }
            catch (Exception ex)
            {
              throw new IllegalStateException(ex.getMessage(), ex);
            }
          }
        };
        ComponentHelper.getIoThreadPool().submit(sw);
      }
    });
    
    reportButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        makeReport(e);
      }
    });
    
    reportButton.setToolTipText(Cres.get().getString("dteCreateReport"));
    reportButton.setIcon(ResourceManager.getImageIcon("dte_report"));
    
    helpButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        ClientUtils.showHelp(getModel().getHelpId());
      }
    });
    
    helpButton.setToolTipText(Cres.get().getString("help"));
    helpButton.setIcon(ResourceManager.getImageIcon("dte_help"));
    
    // Keeps the toolbar fixed inside the top pane.
    toolBar.setFloatable(false);
    
    topPane.setLayout(new BorderLayout());
  }
  
  /**
   * Rebuilds the whole view from the model's current data table: the model stack, the table, the
   * scroll pane, the toolbar, renderers, editors and bindings. Every call replaces all Swing
   * models, so any references to the old ones go stale.
   */
  private void reinit()
  {
    // Takes the old table or scroll pane and the top pane off this panel so that they can be added
    // again below.
    removeAll();
    // Lets the model refresh its own state for the current table before a new EditorTableModel is
    // built over it.
    model.reinit();
    originalTableModel = new EditorTableModel(this);
    
    // The hiding-field layer is added only when the model names such a field, and its filter is
    // switched on at once.
    if (model.getHidingField() != null)
    {
      filterTableModel = new FilterableTableModel(originalTableModel);
      filterTableModel.addFilter(hidingFieldRowFilter);
      filterTableModel.setFiltersApplied(true);
    }
    else
    {
      filterTableModel = null;
    }
    
    // In full mode the quick filter wraps the highest layer so far and contributes its display
    // model; otherwise no quick-filter layer exists.
    TableModel quickFilterTableModel = null;
    if (model.isFullMode())
    {
      filter.setTableModel(filterTableModel != null ? filterTableModel : originalTableModel);
      quickFilterTableModel = filter.getDisplayTableModel();
    }
    
    // Picks the highest layer that exists: quick filter, else hiding filter, else
    // originalTableModel. For example, outside full mode with no hiding field, grouping sits
    // directly on originalTableModel.
    groupTableModel = new GroupTableModel(this, quickFilterTableModel != null ? quickFilterTableModel : (filterTableModel != null ? filterTableModel : originalTableModel));
    // Keeps column order and grouping when the structure of the wrapped model changes.
    groupTableModel.setKeepColumnOrder(true);
    groupTableModel.setKeepGroupingOnStructureChange(true);
    
    // The previous table is shut down before it is replaced.
    if (table != null)
    {
      table.shutdown();
    }
    table = new EditorTable(this, groupTableModel);
    // Sorting disables add and move, so a sort listener re-evaluates the buttons whenever the sort
    // order changes.
    sortableTableModel = (SortableTreeTableModel)TableModelWrapperUtils.getActualTableModel(table.getModel(), SortableTreeTableModel.class);
    if (sortableTableModel != null)
    {
      sortableTableModel.addSortListener(new ButtonUpdateSortListener());
    }
    
    // The enabled state of remove, up and down depends on the selected row, so it is recomputed on
    // every selection change.
    table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
    {
      @Override
      public void valueChanged(ListSelectionEvent e)
      {
        updateButtonState();
      }
    });
    
    // The column header is given to the scroll pane explicitly; the existing comment below gives
    // the reason.
    if (model.isFullMode())
    {
      tableScrollPane = new TableScrollPane(groupTableModel);
      tableScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      tableScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      tableScrollPane.getVerticalScrollBar().setUnitIncrement(10);
      tableScrollPane.getHorizontalScrollBar().setUnitIncrement(10);
      tableScrollPane.setViewportView(table);
      // The header counts in the editor's preferred size before the editor is shown
      tableScrollPane.setColumnHeaderView(table.getTableHeader());
      
      add(tableScrollPane, BorderLayout.CENTER);
    }
    else
    {
      // Without a scroll pane, nothing else places the header in this mode.
      add(table, BorderLayout.CENTER);
    }
    
    // The toolbar is emptied because reinitFullMode adds back only the buttons that suit the
    // current modes; outside full mode it is null.
    if (toolBar != null)
    {
      toolBar.removeAll();
    }
    if (model.isFullMode())
    {
      reinitFullMode();
    }
    
    // Only switches horizontal scrolling on, never off. With the default of 12, a table with 15
    // columns turns it on, and it stays on after a later rebuild with fewer columns.
    if (getOriginalTableModel().getColumnCount() > autoscrollColumnCount && !horizontalScrolling)
    {
      toggleHorizontalScrolling();
    }
    // Applies the scrolling flag to the newly created table.
    updateScrollingStatus();
    
    // Renderers and editors are installed before bindings start and before columns are packed.
    createRenderersAndEditors();
    model.initBindings();
    updateButtonState();
    // Column and row packing run on a worker thread, so sizes may change after reinit returns.
    pack();
    initControllable();
    
    revalidate();
    repaint();
  }
  
  /**
   * Fills the top pane: editing buttons only when the editor is not read-only, report and help
   * buttons only when the model asks for them, the help pane only when help text exists, and the
   * quick filter always last.
   */
  private void reinitFullMode()
  {
    topPane.removeAll();
    add(topPane, BorderLayout.NORTH);
    
    if (!model.isReadOnly())
    {
      TableFormat format = model.getDataTable().getFormat();
      // Add and remove appear together, as the model's canAddAndRemoveRecords allows.
      if (model.canAddAndRemoveRecords())
      {
        toolBar.add(addRowButton);
        toolBar.add(removeRowButton);
      }
      
      // Up and down appear only in the horizontal layout and only when the table format allows
      // reordering.
      if (model.isFullMode() && !model.isVerticalMode() && format.isReorderable())
      {
        toolBar.add(rowUpButton);
        toolBar.add(rowDownButton);
      }
    }
    
    if (!model.isReadOnly())
    {
      toolBar.add(resetButton);
    }
    toolBar.add(toggleHorizontalScrollingButton);
    
    if (!model.isReadOnly())
    {
      toolBar.add(importButton);
    }
    toolBar.add(exportButton);
    if (model.isShowReportButton())
    {
      toolBar.add(reportButton);
    }
    if (model.getHelpId() != null)
    {
      toolBar.add(helpButton);
    }
    // The help text is shown as HTML in a non-editable, scrollable pane above the toolbar.
    if (model.getHelpText() != null)
    {
      JEditorPane ep = new JEditorPane(TYPE_HTML, model.getHelpText());
      ep.setEditable(false);
      ep.setBackground(HELP_PANEL_BACKGROUND);
      topPane.add(new JScrollPane(ep), BorderLayout.NORTH);
    }
    topPane.add(toolBar, BorderLayout.SOUTH);
    toolBar.add(filter);
    
    // In vertical mode with field groups, rows are grouped by model column 1 with sort order 0,
    // the group column is hidden and null groups are removed; in horizontal mode grouping comes
    // from the fields' group settings instead.
    if (model.isVerticalMode())
    {
      if (model.isShowFieldGroups())
      {
        groupTableModel.setRemoveNullGrouper(true);
        groupTableModel.setKeepColumnOrder(false);
        groupTableModel.setDisplayGroupColumns(false);
        groupTableModel.addGroupColumn(1, 0);
        groupTableModel.groupAndRefresh();
      }
    }
    else
    {
      processRowGroups();
    }
  }
  
  /**
   * Groups horizontal rows by every field whose group setting is non-null, in field order, and
   * regroups only once, after all group columns have been added.
   */
  private void processRowGroups()
  {
    boolean foundGroups = false;
    for (FieldFormat ff : getDataTable().getFormat())
    {
      if (ff.getGroup() != null)
      {
        // The group value is converted to a boolean: true gives descending order (-1), anything
        // else ascending (1).
        boolean descending = Util.convertToBoolean(ff.getGroup(), false, false);
        int sortOrder = descending ? -1 : 1;
        // The field's view column, taken for record 0, is converted back to a model column index
        // for the group model.
        groupTableModel.addGroupColumn(table.convertColumnIndexToModel(convertDataTableToTableColumn(0, ff.getName())), sortOrder);
        foundGroups = true;
      }
    }
    
    // Without any group field the group model is left untouched.
    if (foundGroups)
    {
      groupTableModel.groupAndRefresh();
    }
  }
  
  /**
   * Walks the visible fields, keyed by their data table field index, and installs an editor or
   * renderer only where a custom one is returned; null keeps the table's default.
   */
  private void createRenderersAndEditors()
  {
    for (int i = 0; i < model.getVisibleFieldMapping().size(); i++)
    {
      int dataTableField = model.getVisibleFieldMapping().get(i);
      
      // Uses the same data table field index that setEditor is keyed by.
      TableCellEditor tce = table.createCustomCellEditor(dataTableField);
      if (tce != null)
      {
        table.setEditor(dataTableField, tce);
      }
      
      TableCellRenderer tre = createCustomCellRenderer(getDataTable().getFormat().getField(dataTableField));
      if (tre != null)
      {
        table.setRenderer(dataTableField, tre);
      }
    }
  }
  
  /**
   * Built on the first call with the owner, user settings and context manager current at that
   * moment, and reused afterwards.
   */
  public ClientImportExportHelper getImportExportHelper()
  {
    if (importExportHelper == null)
    {
      importExportHelper = new ClientImportExportHelper(getOwner(), getUserSettings(), getModel().getContextManager());
    }
    
    return importExportHelper;
  }
  
  /**
   * Replaces the edited table with the stored original and rebuilds; without an original nothing
   * happens.
   */
  public void reset()
  {
    if (model.getOriginal() != null)
    {
      model.changeTable(model.getOriginal());
      
      reinit();
      
      // After a reset, dynamic tables are still reported as changed, while others are reported as
      // unchanged.
      setDataChanged(model.isDynamic());
    }
  }
  
  /**
   * Commits any open cell edit, then stores a clone of the current table as the new original so
   * that later resets return to this state. The clone is stored even when the commit fails, and
   * the result only reports the commit.
   */
  public boolean onOk()
  {
    boolean result = stopEditing();
    
    // A clone is stored, so later edits do not alter the saved original.
    model.setOriginal(model.getDataTable().clone());
    
    return result;
  }
  
  /**
   * Commits the open edit first so that a half-typed value counts as a change, then restores the
   * original when anything changed.
   */
  public void onCancel()
  {
    stopEditing();
    
    if (isDataChanged())
    {
      reset();
    }
  }
  
  /**
   * Toolbar handler for adding rows; vertical mode has no per-record rows, so it does nothing
   * there.
   */
  private void addRecord(ActionEvent e)
  {
    if (model.isVerticalMode())
    {
      return;
    }
    
    stopEditing();
    
    // Holding Shift turns the add into a duplicate of the record at the insertion index.
    boolean duplicate = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
    // Selected rows are handled from last to first, so each insertion does not shift the rows
    // still to be processed. Each new record goes in at the selected row's model index, ahead of
    // it.
    if (table.getSelectedRowCount() > 0)
    {
      int[] rows = table.getSelectedRows();
      for (int i = rows.length - 1; i >= 0; i--)
      {
        int index = table.convertRowIndexToModel(rows[i]);
        // Exception: a plain add with only the last record selected appends after it. For example,
        // with 5 records and row 4 selected, the new record goes to index 5.
        if (!duplicate && rows.length == 1 && index == model.getDataTable().getRecordCount() - 1)
        {
          index++;
        }
        addRecord(index, duplicate);
      }
    }
    else
    {
      // Without a selection, a plain add appends at index count, and a duplicate copies the last
      // record into index count-1. With 5 records: add gives index 5, Shift-add gives index 4, and
      // an empty table gives index 0 either way.
      int index = model.getDataTable().getRecordCount() - 1;
      
      if (!duplicate || index < 0)
      {
        index++;
      }
      addRecord(index, duplicate);
    }
  }
  
  /**
   * Post-processing shared by the index-based add paths; it runs only when the insert succeeded.
   */
  private void processNewRow(int index)
  {
    // Marks the new record as modified, of kind 0 (added).
    model.getModifiedRecords().put(model.getDataTable().getRecord(index), 0);
    
    setDataChanged(true);
    
    // The view row is -1 when a filter hides the new record, and then neither selection nor
    // scrolling happens.
    int viewIndex = table.convertRowIndexToView(index);
    if (viewIndex != -1)
    {
      table.setRowSelectionInterval(viewIndex, viewIndex);
    }
    
    if (viewIndex != -1)
    {
      table.scrollRectToVisible(table.getCellRect(viewIndex, 0, false));
    }
    
    // When the first record arrives, columns that were sized for an empty table are resized.
    if (model.getDataTable().getRecordCount() == 1)
    {
      TableUtils.autoResizeAllColumns(table);
    }
  }
  
  /**
   * Inserts either the given record or a new record on a copy of the table format, optionally
   * filled from the record currently at the index. Returns false after showing an error dialog, so
   * that callers skip processNewRow.
   */
  private boolean processAddOrDuplicate(Integer index, boolean duplicate, DataRecord record)
  {
    try
    {
      // A null index means append at the end.
      if (index == null)
      {
        index = model.getDataTable().getRecordCount();
      }
      
      // The source exists only when the index points at an existing record; when appending there
      // is nothing to copy.
      DataRecord source = model.getDataTable().getRecordCount() > index ? model.getDataTable().getRecord(index) : null;
      
      // A new record gets a cloned format, so later format changes on it do not reach the table's
      // format.
      DataRecord newRecord = (record == null ? new DataRecord(model.getDataTable().getFormat().clone()) : record);
      // Runs for caller-supplied records too, not only for new ones.
      newRecord.cloneFormatFromTable();
      
      // Copy errors are logged and the duplicate is still inserted with whatever was copied.
      if (source != null && duplicate)
      {
        Set<String> errors = DataTableReplication.copyRecord(source, newRecord);
        if (errors.size() > 0)
        {
          Logger.getLogger("ag.data_table_editor").warn("Errors during data table record duplication: " + StringUtils.print(errors));
        }
        
        // Omit file IDs
        
        for (FieldFormat ff : newRecord.getFormat())
        {
          // For fields of type 'A' the copy's Data id is cleared, and its preview is dropped when
          // it carries no data content.
          if (ff.getType() == 'A')
          {
            Data data = newRecord.getData(ff.getName());
            data.setId(null);
            if (data.getData() == null)
            {
              data.setPreview(null);
            }
          }
        }
      }
      
      // The record list changes only while the model's table lock is held, so code that takes the
      // same lock never sees a half-finished insert.
      getModel().getTableLock().lock();
      try
      {
        model.getDataTable().addRecord(index, newRecord);
      }
      finally
      {
        getModel().getTableLock().unlock();
      }
      
      // Only the bottom model is notified; the filter, group and sort layers rebuild from its
      // event.
      originalTableModel.fireTableRowsInserted(index, index);
      fireRowsAdded(index);
      updateButtonState();
      
      return true;
    }
    catch (Exception ex)
    {
      // The exception is shown to the user rather than propagated.
      ClientUtils.showError(owner, Level.INFO, null, Pres.get().getString("dteErrAddingRecord"), ex);
      
      return false;
    }
  }
  
  /**
   * Toolbar handler for removing the selected rows; it does nothing in vertical mode.
   */
  private void removeRows(ActionEvent e)
  {
    if (model.isVerticalMode())
    {
      return;
    }
    
    stopEditing();
    
    int index = table.getSelectedRow();
    
    int[] sel = table.getSelectedRows();
    
    // Rows are removed from the last selected to the first, so earlier view indices stay valid
    // after each removal.
    for (int i = sel.length - 1; i >= 0; i--)
    {
      int recNum = convertTableToDataTableRecord(sel[i], 0);
      
      // Stops at the first row with no record or once the format's minimum count is reached. For
      // example, with a minimum of 2, 3 records and all selected, only the last selected row is
      // removed.
      if (recNum == -1 || model.getDataTable().getRecordCount() <= model.getDataTable().getFormat().getMinRecords())
      {
        break;
      }
      
      processRemove(recNum);
    }
    
    // Selection moves to the row above the first previously selected row, or stays on row 0 while
    // any rows remain.
    if (index > 0)
    {
      table.setRowSelectionInterval(index - 1, index - 1);
    }
    else if (index == 0 && table.getRowCount() > 0)
    {
      table.setRowSelectionInterval(index, index);
    }
    
    setDataChanged(true);
    updateButtonState();
  }
  
  /**
   * Removal path shared with the public removeRecord. It repeats the minimum-count check and,
   * unlike removeRows, does not mark data as changed.
   */
  private void processRemove(int index)
  {
    if (model.getDataTable().getRecordCount() <= model.getDataTable().getFormat().getMinRecords())
    {
      return;
    }
    
    getModel().getTableLock().lock();
    try
    {
      model.getDataTable().removeRecord(index);
    }
    finally
    {
      getModel().getTableLock().unlock();
    }
    
    originalTableModel.fireTableRowsDeleted(index, index);
    fireRowsRemoved(index);
  }
  
  /**
   * View rows are used directly as record indices; this holds because updateButtonState enables up
   * and down only when no filter, sort or grouping reorders the view. Rows are processed in
   * ascending order: selecting 2 and 3 swaps 2 with 1, then 3 with 2, leaving rows 1 and 2
   * selected.
   */
  private void rowUp(ActionEvent e)
  {
    if (model.isVerticalMode())
    {
      return;
    }
    
    stopEditing();
    
    int[] selection = table.getSelectedRows();
    ListSelectionModel sm = table.getSelectionModel();
    sm.clearSelection();
    
    // Already cleared, so each moved row is added back to the selection at its new position.
    for (int i = 0; i < selection.length; i++)
    {
      int sel = selection[i];
      // Reaching row 0 ends the whole move, so later selected rows stay where they are and stay
      // unselected.
      if (sel == 0)
      {
        return;
      }
      model.getDataTable().swapRecords(sel, sel - 1);
      setDataChanged(true);
      originalTableModel.fireTableRowsUpdated(sel - 1, sel);
      sm.addSelectionInterval(sel - 1, sel - 1);
      fireRowsMoved(-1, sel);
    }
    
    updateButtonState();
  }
  
  /**
   * Mirror of rowUp. It runs in descending order so that a selected block moves down as a whole
   * instead of swapping with itself.
   */
  private void rowDown(ActionEvent e)
  {
    if (model.isVerticalMode())
    {
      return;
    }
    
    stopEditing();
    
    int[] selection = table.getSelectedRows();
    ListSelectionModel sm = table.getSelectionModel();
    sm.clearSelection();
    
    // Stops entirely once a selected row is the last record.
    for (int i = selection.length - 1; i >= 0; i--)
    {
      int sel = selection[i];
      if (sel == model.getDataTable().getRecordCount() - 1)
      {
        return;
      }
      model.getDataTable().swapRecords(sel, sel + 1);
      setDataChanged(true);
      originalTableModel.fireTableRowsUpdated(sel, sel + 1);
      sm.addSelectionInterval(sel + 1, sel + 1);
      fireRowsMoved(1, sel);
    }
    
    updateButtonState();
  }
  
  /**
   * Builds a report from the rows currently visible. Report parameters are edited in a nested
   * editor dialog, and only OK continues; the design is then compiled, filled and shown. Any
   * failure is shown as an error dialog.
   */
  private void makeReport(ActionEvent e)
  {
    stopEditing();
    
    try
    {
      DesignBuilder db = getDesignBuilder();
      
      // Works on a clone, so hiding rows for the report leaves the edited table untouched.
      DataTable source = model.getDataTable().clone();
      
      // In horizontal mode, records with no view row (filtered out) are dropped, going from the
      // end so that indices not yet checked stay valid.
      if (!model.isVerticalMode())
      {
        for (int i = model.getDataTable().getRecordCount() - 1; i >= 0; i--)
        {
          if (table.convertRowIndexToView(i) == -1)
          {
            source.removeRecord(i);
          }
        }
      }
      
      // The nested editor has no report button of its own and shares this editor's context
      // manager; start() is needed before it is shown.
      DataTableEditor dte = new DataTableEditor(owner, db.getParameters(source), getUserSettings(), false, true, false, true);
      dte.getModel().setShowReportButton(false);
      dte.getModel().setContextManager(getModel().getContextManager());
      dte.start();
      
      DataTableEditorDialog ed = new DataTableEditorDialog(owner, Cres.get().getString("dteReportProps"), true, false, dte);
      ed.run();
      // Any option other than OK abandons the report.
      if (ed.getSelectedOption() != DataTableEditorDialog.OK_OPTION)
        return;
      
      // The design is built from the filtered source and the parameters edited in the dialog.
      JasperDesign design = db.makeDesign(DTE_DESIGN, source, dte.getDataTable());
      JasperReport report = JasperCompileManager.compileReport(design);
      
      // The same filtered clone feeds the report data.
      JasperPrint print = JasperFillManager.fillReport(report, new HashMap<String, Object>(), new JRDataTableDataSource(source, true));
      
      ReportViewer.viewReport(print);
    }
    catch (Exception ex)
    {
      ClientUtils.showError(owner, Level.INFO, null, Pres.get().getString("dteErrCreatingReport"), ex);
    }
  }
  
  /**
   * Created lazily, with the title taken from the model's data description at the first report.
   */
  private DesignBuilder getDesignBuilder()
  {
    if (designBuilder == null)
    {
      designBuilder = new DesignBuilder();
      designBuilder.setTitle(getModel().getDataDescription());
    }
    return designBuilder;
  }
  
  /**
   * Must run on the event dispatch thread; it returns the cell editor's answer, which is false
   * when the typed value is rejected and editing continues.
   */
  private boolean unsafeStopEditing()
  {
    if (table != null && table.isEditing())
    {
      return table.getCellEditor().stopCellEditing();
    }
    return true;
  }
  
  /**
   * Drops any uncommitted cell value; does nothing when the table is missing or not editing.
   */
  public void cancelEditing()
  {
    if (table != null && table.isEditing())
    {
      table.getCellEditor().cancelCellEditing();
    }
  }
  
  /**
   * Callable from any thread: on the event thread it commits directly, and elsewhere it waits on
   * invokeAndWait. Exceptions become false. It reads the table without a null check, so it belongs
   * after start().
   */
  public boolean stopEditing()
  {
    if (!table.isEditing())
    {
      return true;
    }
    
    // Running directly avoids invokeAndWait, which cannot be called from the event dispatch
    // thread.
    if (SwingUtilities.isEventDispatchThread())
    {
      try
      {
        return unsafeStopEditing();
      }
      catch (Exception ex)
      {
        return false;
      }
    }
    
    // Carries the result out of the Runnable run on the event thread.
    final Holder<Boolean> result = new Holder<>();
    try
    {
      SwingUtilities.invokeAndWait(new Runnable()
      {
        @Override
        public void run()
        {
          result.put(unsafeStopEditing());
        }
      });
    }
    catch (Exception ex)
    {
      Logger.getLogger("ag.data_table_editor").warn("Error stopping editing", ex);
      return false;
    }
    return result.get();
  }
  
  @Override
  public DataTable getDataTable()
  {
    return model.getDataTable();
  }
  
  public boolean isDataChanged()
  {
    return model.isDataChanged();
  }
  
  public UserSettings getUserSettings()
  {
    return model.getUserSettings();
  }
  
  public EditorTable getTable()
  {
    return table;
  }
  
  /**
   * Renderer chosen by the field's editor name, or null for the default one; subclasses may supply
   * their own for some fields.
   */
  protected TableCellRenderer createCustomCellRenderer(FieldFormat ff)
  {
    return table.createCustomCellRenderer(getDataTable().getFormat().getFieldIndex(ff.getName()));
  }
  
  /**
   * The model nearest to the data table, under the filtering, grouping and sorting layers.
   */
  public EditorTableModel getLowLevelTableModel()
  {
    return originalTableModel;
  }
  
  public EditorTableModel getOriginalTableModel()
  {
    return originalTableModel;
  }
  
  public Window getOwner()
  {
    return owner;
  }
  
  /**
   * Reflects the model's current lock, separately from the configured read-only flag.
   */
  public boolean isCurrentlyReadOnly()
  {
    return model.isCurrentlyLocked();
  }
  
  /**
   * Outside full mode there are no buttons, so it returns at once.
   */
  protected void updateButtonState()
  {
    if (!model.isFullMode())
    {
      return;
    }
    // Read-only or locked disables every editing button, while export, help and the scrolling
    // toggle stay usable.
    if (model.isReadOnly() || isCurrentlyReadOnly())
    {
      removeRowButton.setEnabled(false);
      addRowButton.setEnabled(false);
      rowUpButton.setEnabled(false);
      rowDownButton.setEnabled(false);
      resetButton.setEnabled(false);
      importButton.setEnabled(false);
      
      return;
    }
    
    boolean isFiltered = filterTableModel != null && filterTableModel.hasFilter();
    boolean isQuickFiltered = filter != null && filter.getSearchingText() != null && filter.getSearchingText().length() > 0;
    boolean isSorted = sortableTableModel != null && sortableTableModel.getSortingColumns().size() > 0;
    boolean isGrouped = groupTableModel.hasGroupColumns();
    // Any filtering, non-empty quick search, sorting or grouping makes view order differ from
    // record order, so add, up and down are disabled while it lasts.
    boolean converted = isFiltered || isQuickFiltered || isSorted || isGrouped;
    
    // Remove depends only on the model's rule for the first selected row, not on the view layers.
    removeRowButton.setEnabled(model.canRemoveRecord(table.getSelectedRow()));
    // Example: with 5 rows and row 2 selected in an unsorted, ungrouped view, add, up (2 > 0) and
    // down (2 < 4) are all enabled.
    addRowButton.setEnabled(!converted && model.canAddRecord());
    rowUpButton.setEnabled(!converted && table.getSelectedRow() != -1 && table.getSelectedRow() > 0);
    rowDownButton.setEnabled(!converted && table.getSelectedRow() != -1 && table.getSelectedRow() < table.getRowCount() - 1);
    resetButton.setEnabled(isDataChanged());
    importButton.setEnabled(true);
  }
  
  /**
   * Applies the scrolling flag to the table's resize mode and, in full mode, flips the toggle's
   * icon and tooltip to the opposite action.
   */
  private void updateScrollingStatus()
  {
    if (horizontalScrolling)
    {
      table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    }
    else
    {
      table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    }
    
    if (toggleHorizontalScrollingButton != null)
    {
      toggleHorizontalScrollingButton.setToolTipText(horizontalScrolling ? Cres.get().getString("clDisableHorizontalScrolling") : Cres.get().getString("clEnableHorizontalScrolling"));
      toggleHorizontalScrollingButton.setIcon(horizontalScrolling ? ResourceManager.getImageIcon("dte_disable_hscroll") : ResourceManager.getImageIcon("dte_enable_hscroll"));
    }
  }
  
  /**
   * Central change flag. Clearing it also clears the modified-record map, and every call fires the
   * data-changed event to editor listeners.
   */
  public void setDataChanged(boolean dataChanged)
  {
    if (!dataChanged)
    {
      model.getModifiedRecords().clear();
    }
    boolean old = model.isDataChanged();
    model.setDataChanged(dataChanged);
    if (model.isFullMode())
    {
      resetButton.setEnabled(dataChanged);
    }
    // Property listeners hear only real transitions, because PropertyChangeSupport skips equal old
    // and new values.
    firePropertyChange(PROPERTY_CHANGED, old, dataChanged);
    
    fireDataChanged();
    
    revalidate();
  }
  
  /**
   * Commits any open edit, then refreshes the button state and repaints.
   */
  public void updateState()
  {
    stopEditing();
    updateButtonState();
    revalidate();
    repaint();
  }
  
  private void toggleHorizontalScrolling()
  {
    horizontalScrolling = !horizontalScrolling;
    updateScrollingStatus();
  }
  
  /**
   * Replaces the table in the model and rebuilds the whole view.
   */
  public void setDataTable(DataTable dataTable)
  {
    model.changeTable(dataTable);
    
    reinit();
  }
  
  /**
   * Rebuilds because the toolbar contents and the enabled buttons depend on the read-only flag.
   */
  public void setReadOnly(boolean readOnly)
  {
    model.setReadOnly(readOnly);
    
    reinit();
  }
  
  public void setAutoStartEditing(boolean autoStartEditing)
  {
    this.autoStartEditing = autoStartEditing;
  }
  
  public boolean isAutoStartEditing()
  {
    return autoStartEditing;
  }
  
  /**
   * Actions accumulate in the order added; duplicates are kept.
   */
  public void addContextMenuAction(EditorMenuAction action)
  {
    if (contextMenuActions == null)
      contextMenuActions = new LinkedList<>();
    contextMenuActions.add(action);
  }
  
  public void addContextMenuActions(List<EditorMenuAction> actions)
  {
    if (contextMenuActions == null)
      contextMenuActions = new LinkedList<>();
    contextMenuActions.addAll(actions);
  }
  
  /**
   * Read-only view; an empty list when no actions were added.
   */
  List<EditorMenuAction> getContextMenuActions()
  {
    return contextMenuActions != null ? Collections.unmodifiableList(contextMenuActions) : Collections.<EditorMenuAction>emptyList();
  }
  
  /**
   * Saves only column widths.
   */
  @Override
  public EditorFrameData readFrameData()
  {
    return new EditorFrameData(ClientTableUtils.getColumnsWidth(table));
  }
  
  /**
   * Reapplies saved widths to the current table, so it needs a table already built.
   */
  @Override
  public void writeFrameData(EditorFrameData data)
  {
    ClientTableUtils.updateColumnsWidth(table, data.getColumnsWidth());
  }
  
  /**
   * Must be called once before the editor is used, because it creates the table.
   */
  public void start()
  {
    reinit();
    
    started = true;
  }
  
  /**
   * Converts the mouse position from this panel's coordinates to the table's, so the table's
   * per-cell tooltips show over the whole editor.
   */
  @Override
  public String getToolTipText(MouseEvent event)
  {
    return table.getToolTipText(SwingUtilities.convertMouseEvent(this, event, table));
  }
  
  /**
   * Delegates to the binding support installed by the constructor, unless it has since been
   * replaced on the model.
   */
  @Override
  public void writeReference(Reference ref, Object value) throws BindingException
  {
    model.getBindingSupport().writeReference(ref, value);
  }
  
  /**
   * Only usable in full mode, where the toolbar exists.
   */
  public void setToolbarVisible(boolean visible)
  {
    toolBar.setVisible(visible);
  }
  
  public int getAutoscrollColumnCount()
  {
    return autoscrollColumnCount;
  }
  
  /**
   * Read only by reinit, so a new value takes effect at the next rebuild.
   */
  public void setAutoscrollColumnCount(int autoscrollColumnCount)
  {
    this.autoscrollColumnCount = autoscrollColumnCount;
  }
  
  public int getColumnPreferredWidthIncrease()
  {
    return columnPreferredWidthIncrease;
  }
  
  public void setColumnPreferredWidthIncrease(int columnPreferredWidthIncrease)
  {
    this.columnPreferredWidthIncrease = columnPreferredWidthIncrease;
  }
  
  public boolean isShowRecordNumbers()
  {
    return model.isShowRecordNumbers();
  }
  
  /**
   * Only updates the model; no rebuild is triggered here.
   */
  public void setShowRecordNumbers(boolean showRecordNumbers)
  {
    model.setShowRecordNumbers(showRecordNumbers);
  }
  
  public boolean isStarted()
  {
    return started;
  }
  
  /**
   * Maps a view cell to a data table field index: view to table model index, then through the
   * sortable layer to originalTableModel, then the model's own mapping.
   */
  public int convertTableToDataTableField(int row, int column)
  {
    int mrow = table.convertRowIndexToModel(row);
    int mcol = table.convertColumnIndexToModel(column);
    
    int inrow = TableModelWrapperUtils.getActualRowAt(sortableTableModel, mrow);
    int incol = TableModelWrapperUtils.getActualColumnAt(sortableTableModel, mcol);
    
    return model.convertModelToDataTableField(inrow, incol);
  }
  
  /**
   * Same path as convertTableToDataTableField but yields the record index; -1 means the cell has
   * no record, which removeRows relies on.
   */
  public int convertTableToDataTableRecord(int row, int column)
  {
    int mrow = table.convertRowIndexToModel(row);
    int mcol = table.convertColumnIndexToModel(column);
    
    int inrow = TableModelWrapperUtils.getActualRowAt(sortableTableModel, mrow);
    int incol = TableModelWrapperUtils.getActualColumnAt(sortableTableModel, mcol);
    
    return model.convertModelToDataTableRecord(inrow, incol);
  }
  
  /**
   * Reverse path: data table record and field to an originalTableModel row, then outward to a view
   * row. The result is -1 when the row is hidden.
   */
  public int convertDataTableToTableRow(int record, String field)
  {
    int mrow = getModel().convertDataTableToModelRow(record, field);
    int outrow = TableModelWrapperUtils.getRowAt(originalTableModel, mrow);
    
    return table.convertRowIndexToView(outrow);
  }
  
  /**
   * Column counterpart of convertDataTableToTableRow; processRowGroups calls it with record 0.
   */
  public int convertDataTableToTableColumn(int record, String field)
  {
    int mcol = getModel().convertDataTableToModelColumn(record, field);
    int outcol = TableModelWrapperUtils.getColumnAt(originalTableModel, mcol);
    
    return table.convertColumnIndexToView(outcol);
  }
  
  /**
   * View column of a field; in horizontal mode a field's column is the same for every record.
   */
  public int convertDataTableToTableColumn(String field)
  {
    return convertDataTableToTableColumn(0, field);
  }
  
  /**
   * Stops at originalTableModel without mapping to a data table record.
   */
  public int convertTableToOriginalModelRow(int row)
  {
    int mrow = table.convertRowIndexToModel(row);
    return TableModelWrapperUtils.getActualRowAt(sortableTableModel, mrow);
  }
  
  public int convertTableToOriginalModelColumn(int column)
  {
    int mcol = table.convertColumnIndexToModel(column);
    return TableModelWrapperUtils.getActualColumnAt(sortableTableModel, mcol);
  }
  
  /**
   * Writes a value by record index and field name. Shown cells go through originalTableModel,
   * which reports whether the value changed. Fields with no model cell are written straight into
   * the record and count as changed without any table event.
   */
  public void setValue(int record, String field, Object value)
  {
    boolean changed = false;
    int mrow = getModel().convertDataTableToModelRow(record, field);
    int mcol = getModel().convertDataTableToModelColumn(record, field);
    if (mrow != -1 && mcol != -1)
    {
      changed = getOriginalTableModel().setValueAt(value, mrow, mcol, true);
    }
    else
    {
      model.getDataTable().getRecord(record).setValue(field, value);
      changed = true;
    }
    // Refreshing the hiding filter lets a changed hiding-field value show or hide its row at once.
    if (changed && filterTableModel != null)
    {
      filterTableModel.refresh();
      revalidate();
    }
  }
  
  /**
   * Public add with the same follow-up as the toolbar: modified mark, changed flag, selection and
   * scrolling.
   */
  public void addRecord(int index, boolean duplicate)
  {
    if (processAddOrDuplicate(index, duplicate, null))
    {
      processNewRow(index);
    }
  }
  
  /**
   * Appends the given record without marking it modified, changing the data flag or moving the
   * selection, unlike the index variant.
   */
  public void addRecord(DataRecord record)
  {
    processAddOrDuplicate(null, false, record);
  }
  
  /**
   * Subject to the format's minimum record count; it does not mark data as changed.
   */
  public void removeRecord(int index)
  {
    processRemove(index);
  }
  
  /**
   * Stops the model's binding processor and shuts down the current table, if one was built.
   */
  @Override
  public void shutdown()
  {
    model.stopBindingProcessor();
    if (table != null)
    {
      table.shutdown();
    }
  }
  
  /**
   * Packs columns and then rows on a worker thread; the last argument is true only when the table
   * is locked while not configured read-only.
   */
  void pack()
  {
    new AggreGateSwingWorker()
    {
      @Override
      public void run()
      {
        ClientTableUtils.packColumns(table, 2, isCurrentlyReadOnly() && !getModel().isReadOnly());
        ClientTableUtils.packRows(table, 0, isCurrentlyReadOnly() && !getModel().isReadOnly());
      }
    }.start();
  }
  
  private final HierarchyListener focusHierarchyListener = new HierarchyListener()
  {
    @Override
    public void hierarchyChanged(HierarchyEvent e)
    {
      // The exact-equality test ignores hierarchy events that carry other flags alongside
      // SHOWING_CHANGED.
      if (isAutoStartEditing() && e.getChangeFlags() == HierarchyEvent.SHOWING_CHANGED && e.getComponent().isShowing())
        table.requestFocus();
    }
  };
  
  /**
   * Takes view row indices and replaces the current selection with them.
   */
  @Override
  public void selectRows(int... indexes)
  {
    table.getSelectionModel().clearSelection();
    for (int i = 0; i < indexes.length; i++)
    {
      table.getSelectionModel().addSelectionInterval(indexes[i], indexes[i]);
    }
  }
  
  /**
   * Goes through the button, so the click has effect only while add is enabled and needs full
   * mode.
   */
  @Override
  public void addRow()
  {
    addRowButton.doClick();
  }
  
  @Override
  public void removeSelection()
  {
    removeRowButton.doClick();
  }
  
  /**
   * Clicks up or down |shift| times: -2 means two clicks on up, and 0 does nothing. Each click
   * obeys the button's enabled state.
   */
  @Override
  public void moveSelection(int shift)
  {
    for (int i = Math.abs(shift); i > 0; i--)
    {
      if (shift < 0)
      {
        rowUpButton.doClick();
      }
      if (shift > 0)
      {
        rowDownButton.doClick();
      }
    }
  }
  
  /**
   * The row is a data table record index; it is mapped to a view cell before editing starts.
   */
  @Override
  public void editCell(int row, String field)
  {
    int trow = convertDataTableToTableRow(row, field);
    int tcol = convertDataTableToTableColumn(row, field);
    table.editCellAt(trow, tcol);
  }
  
  @Override
  public void addListener(TableEditorListener listener)
  {
    tableEditorListeners.add(TableEditorListener.class, listener);
  }
  
  @Override
  public void removeListener(TableEditorListener listener)
  {
    tableEditorListeners.remove(TableEditorListener.class, listener);
  }
  
  public DataTableEditorModel getModel()
  {
    return model;
  }
  
  /**
   * Created with the editor but applied only when reinit builds the hiding-field layer; a true
   * result hides the row.
   */
  private final TableFilter hidingFieldRowFilter = new AbstractTableFilter()
  {
    @Override
    public boolean isValueFiltered(Object value)
    {
      // Records whose hiding field is true are hidden; rows with no record, or vertical mode, are
      // never filtered out.
      if (model.getHidingField() != null && !model.isVerticalMode())
      {
        // getRowIndex is the row being tested in the model beneath the filter, which is
        // originalTableModel.
        int record = model.convertModelToDataTableRecord(getRowIndex(), 0);
        if (record == -1)
        {
          return false;
        }
        return model.getDataTable().getRecord(record).getBoolean(model.getHidingField());
      }
      
      return false;
    }
  };
  
  /**
   * Re-evaluates the buttons after every sort, because sorting disables add and move.
   */
  private final class ButtonUpdateSortListener implements SortListener
  {
    @Override
    public void sortChanging(SortEvent event)
    {
    }
    
    @Override
    public void sortChanged(SortEvent event)
    {
      updateButtonState();
    }
  }
  
  /**
   * Group model that also resizes columns after each regroup.
   */
  final class GroupTableModel extends DefaultGroupTableModel
  {
    private final DataTableEditor editor;
    
    private GroupTableModel(DataTableEditor editor, TableModel table)
    {
      super(table);
      this.editor = editor;
    }
    
    @Override
    public void groupAndRefresh()
    {
      super.groupAndRefresh();
      // Deferred with invokeLater so that the table has processed the regroup before the columns
      // are measured.
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          TableUtils.autoResizeAllColumns(DataTableEditor.this.table);
        }
      });
    }
    
    /**
     * Lets code that holds only the table model reach the editor.
     */
    public DataTableEditor getEditor()
    {
      return editor;
    }
  }
  
  //
  // Listeners
  //
  
  private void initControllable()
  {
    // Removing before adding keeps a single registration across repeated reinit calls.
    removeHierarchyListener(controllableHierarchyListener);
    addHierarchyListener(controllableHierarchyListener);
    
    PlatformEventMulticaster.registerTableEditor(this);
  }
  
  /**
   * Each listener gets its own event object.
   */
  private void fireEditorShown()
  {
    TableEditorListener lst[] = tableEditorListeners.getListeners(TableEditorListener.class);
    for (int i = 0; i < lst.length; i++)
    {
      lst[i].editorShown(new TableEditorEvent(this));
    }
  }
  
  /**
   * Row indices are data table record indices at the time of the change.
   */
  private void fireRowsAdded(int... rows)
  {
    TableEditorEvent e = new TableEditorEvent(this, rows);
    TableEditorListener lst[] = tableEditorListeners.getListeners(TableEditorListener.class);
    for (int i = 0; i < lst.length; i++)
    {
      lst[i].rowsAdded(e);
    }
  }
  
  /**
   * The shift is -1 for up and 1 for down, and the row is the record's index before the move.
   */
  private void fireRowsMoved(int shift, int... rows)
  {
    TableEditorEvent e = new TableEditorEvent(this, rows, shift);
    TableEditorListener lst[] = tableEditorListeners.getListeners(TableEditorListener.class);
    for (int i = 0; i < lst.length; i++)
    {
      lst[i].rowsMoved(e);
    }
  }
  
  private void fireRowsRemoved(int... rows)
  {
    TableEditorEvent e = new TableEditorEvent(this, rows);
    TableEditorListener lst[] = tableEditorListeners.getListeners(TableEditorListener.class);
    for (int i = 0; i < lst.length; i++)
    {
      lst[i].rowsRemoved(e);
    }
  }
  
  /**
   * Not called from this class; package access lets other classes in this package report edits.
   */
  void fireCellEditingStarted(int row, String field)
  {
    TableEditorEvent e = new TableEditorEvent(this, row, field, null);
    TableEditorListener lst[] = tableEditorListeners.getListeners(TableEditorListener.class);
    for (int i = 0; i < lst.length; i++)
    {
      lst[i].cellEditingStarted(e);
    }
  }
  
  void fireCellEditingStopped(int row, String field, Object value)
  {
    TableEditorEvent e = new TableEditorEvent(this, row, field, value);
    TableEditorListener lst[] = tableEditorListeners.getListeners(TableEditorListener.class);
    for (int i = 0; i < lst.length; i++)
    {
      lst[i].cellEditingStopped(e);
    }
  }
  
  /**
   * Sent by every setDataChanged call, whether the flag actually changed or not.
   */
  void fireDataChanged()
  {
    TableEditorEvent e = new TableEditorEvent(this);
    TableEditorListener lst[] = tableEditorListeners.getListeners(TableEditorListener.class);
    for (int i = 0; i < lst.length; i++)
    {
      lst[i].dataChanged(e);
    }
  }
  
  private void fireEditorHidden()
  {
    TableEditorEvent e = new TableEditorEvent(this);
    TableEditorListener lst[] = tableEditorListeners.getListeners(TableEditorListener.class);
    for (int i = 0; i < lst.length; i++)
    {
      lst[i].editorHidden(e);
    }
  }
  
  /**
   * Turns showing and hiding of the editor into editorShown and editorHidden events for
   * TableEditorListeners.
   */
  private final HierarchyListener controllableHierarchyListener = new HierarchyListener()
  {
    @Override
    public void hierarchyChanged(HierarchyEvent e)
    {
      // Events that change other hierarchy flags along with showing are ignored.
      if (e.getChangeFlags() == HierarchyEvent.SHOWING_CHANGED)
      {
        if (e.getComponent().isShowing())
        {
          fireEditorShown();
        }
        else
        {
          fireEditorHidden();
        }
      }
    }
  };
  
  /**
   * Includes the whole table's data, so the string grows with the record count.
   */
  @Override
  public String toString()
  {
    return "DataTableEditor: " + model.getDataTable().dataAsString();
  }
}

/*
 * Presents a data table for viewing and editing in a web session, on top of a DataTableEditorModel
 * that owns the table, its lock and its bindings. The column model lists only the fields in the
 * model's visible-field mapping. The row model is a filtered and sorted copy of the table's
 * records; it is built lazily on first read and cached until a filter, sort or mode change empties
 * it. Cell editors are created per record on demand and keyed by record identity. Writes go
 * through setValueAt, which converts the value, stores it under the table lock, marks the data
 * changed, fires the property event and cell bindings, and records rejected values. Toolbar
 * buttons are re-enabled from the selection, record limits and sort state, and bindings stop when
 * the session ends or the editor closes.
 */
package com.renretec.web.model;

import com.icesoft.faces.component.commandsortheader.CommandSortHeader;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.client.DataTableEditorHelper.DTEValueStorage;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableEditorModel;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.DataTableUtils.FilterMode;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.FilterHelper;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.component.datatableeditor.EditorUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.web.WebBindingProvider;
import com.renretec.web.SessionContext;
import com.renretec.web.SessionContext.SessionContextListener;
import com.renretec.web.action.ImportDataTableAction;
import com.renretec.web.action.ResetDataTableAction;
import com.renretec.web.action.Utilities;
import com.renretec.web.controller.AddTableRowAction;
import com.renretec.web.controller.MoveDownRowAction;
import com.renretec.web.controller.MoveUpRowAction;
import com.renretec.web.controller.RemoveTableRowsAction;
import com.renretec.web.controller.TableEntryStyleSupport;
import com.renretec.web.lang.Res;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.faces.event.ActionEvent;
import javax.faces.model.DataModel;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class WebDataTableEditor extends AbstractRenderable {

  protected static final String HORIZONTALL_FACELET = "data-table-facelet.xhtml";
  protected static final String VERTICAL_FACELET = "data-record-facelet.xhtml";
  /**
   * Becomes true after the first successful write in setValueAt and is never reset here; from then
   * on, a write whose string form equals the current value is skipped.
   */
  private boolean saved;
  
  /**
   * Property name fired by setDataChanged with the old and new data-changed flags.
   */
  public static final String PROPERTY_CHANGED = "changed";

  private String title;
  private String icon;
  private String fieldHeader = Cres.get().getString("field");
  /**
   * When null, reinit and toolbarReinit build no toolbar, and updateToolbarButtons then finds
   * nothing to update.
   */
  private ToolbarCreator toolbarCreator;

  /**
   * Holds at most one entry per record (compared by identity) and field, because setIncorrectValue
   * replaces older ones; isCorrect is true only when this is empty.
   */
  private Collection<IncorrectFieldValue> incorrectFieldValues = new ArrayList<WebDataTableEditor.IncorrectFieldValue>();

  private String sortColumnName;
  private boolean sortAscending;
  
  /**
   * Fallback sort column; switching to it does not count as a change in setSortColumnName, so the
   * cached rows survive.
   */
  private String savedSortColumn;
  /**
   * When not null, this overrides sortAscending in isSortAscending; it is cleared whenever the
   * sort column really changes.
   */
  private Boolean savedSortAscending;
  private DefaultDataModel<ColumnHeader> columnModel;
  /**
   * Cached filtered and sorted rows; null means stale, and sort() rebuilds it on the next read.
   */
  private DefaultDataModel<DataRecord> sortedRowModel;

  /**
   * Empty or null means defaultSort removes no records.
   */
  private String filterString = "";

  private FilterMode filterMode = DataTableUtils.FilterMode.TEXT;
  /**
   * Reused for every record checked in REGEXP mode; built lazily by toLeave or by setFilterString,
   * and dropped when the mode changes.
   */
  private Matcher matcher;

  // kept per record object: a record's hash follows its values, which change while it is edited
  private Map<DataRecord, java.util.List<CellEditor>> cellEditors = new IdentityHashMap<DataRecord, java.util.List<CellEditor>>();
  /**
   * Field name to the length of its longest String value, filled by setupInputSizes and applied to
   * each CellEditor as initCells creates it.
   */
  private Map<String, Integer> inputSizes = new LinkedHashMap<String, Integer>();
  private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
  private String statusHeader;
  /**
   * Per-field overrides consulted before the field format's own description.
   */
  private Map<String, String> fieldDescriptions = new HashMap<String, String>();
  /**
   * Per-field overrides consulted before a hint is built by createFieldHint.
   */
  private Map<String, String> fieldHints = new HashMap<String, String>();
  private boolean multiContext;
  private boolean checkBoxColumn;
  /**
   * Positions, in the table's record order, of the records the filter removed during the last
   * rebuild of the row model.
   */
  private List<Integer> sortUnsuitable;
  private TableEntryStyleSupport contextMenuGenerator;
  protected static final String FACELET = "table-facelet.xhtml";
  private UserSortListener userSortListener;
  private DataTableEditorModel editorModel;
  /**
   * Row positions in the displayed row model, kept in insertion order; they are cleared whenever
   * that model is emptied because the positions would no longer point at the same records.
   */
  private Set<Integer> selectedRecords = new LinkedHashSet<Integer>();
  private DTEValueStorage valueStorage;
  private WebBindingProvider bindingSupport;
  /**
   * Status labels and comments keyed by field name, copied onto cell editors only when those
   * editors are created.
   */
  private Map<String, String> statusLabels = new HashMap<String, String>();
  private Map<String, String> statusComments = new HashMap<String, String>();
  private boolean dynamic;
  /**
   * When true, sort() keeps the table's own record order and applies no filter either.
   */
  private boolean lockSort;
  private SessionContextListener sessionContextListener;
  /**
   * Editors registered here are shut down before this one stops its binding processor.
   */
  private List<EmbeddedEditor> embeddedEditors = new LinkedList<EmbeddedEditor>();

  public WebDataTableEditor(SessionContext sessionContext, DataTableEditorModel editorModel) {
    this(sessionContext, editorModel, null, null);
  }

  /**
   * The context manager and binding provider are set on the model before recreateColumnModel runs.
   * The session listener is registered last, so a stopped session calls shutdown, which removes
   * the listener again.
   */
  public WebDataTableEditor(SessionContext sessionContext, DataTableEditorModel editorModel, String expression, Long period) {
    super(sessionContext);
    this.editorModel = editorModel;
    editorModel.setContextManager((ContextManager) Server.getContextManager());
    bindingSupport = new WebBindingProvider(this, expression, period);
    editorModel.setBindingSupport(bindingSupport);
    recreateColumnModel();
    toolbarCreator = new ToolbarCreator(this);
    this.sessionContextListener = new SessionContextListener() {

      @Override
      public void sessionContextStopPerformed() {
        shutdown();
      }

    };
    sessionContext.addSessionContextListener(sessionContextListener);
  }

  /**
   * An editor without the table toolbar when noToolbar is set (e.g. a small embedded editor),
   * with the given generator of cell colors and context menus if not null.
   */
  public WebDataTableEditor(SessionContext sessionContext, DataTableEditorModel editorModel, boolean noToolbar, TableEntryStyleSupport contextMenuGenerator) {
    // The delegated constructor always creates a toolbar creator; noToolbar discards it
    // afterwards.
    this(sessionContext, editorModel);
    if (noToolbar) {
      toolbarCreator = null;
    }
    this.contextMenuGenerator = contextMenuGenerator;
  }

  /**
   * rIndex is a data table record index, not a displayed row. The column name is resolved to its
   * position among visible columns; for example, with fields a, b, c and b hidden, column "c"
   * gives 1. The result is null until initCells has run for that record.
   */
  public CellEditor getCellEditor(int rIndex, String column) {
    DataRecord rec = getEditorModel().getDataTable().getRecord(rIndex);
    int cIndex = getColumnNumber(column);
    java.util.List<CellEditor> list = cellEditors.get(rec);
    if (list != null) {
      return list.get(cIndex);
    } else {
      return null;
    }
  }
 
  /**
   * cIndex is the position among visible columns, because each editor list holds only visible
   * fields in field order.
   */
  public CellEditor getCellEditor(int rIndex, int cIndex) {
    DataRecord rec = getEditorModel().getDataTable().getRecord(rIndex);
    java.util.List<CellEditor> list = cellEditors.get(rec);
    if (list != null) {
      return list.get(cIndex);
    } else {
      return null;
    }
  }

  @Override
  public String getHelpId() {
    // Uses the model's help id only when the parent class provides none.
    String helpId = super.getHelpId();
    if (helpId == null) {
      helpId = editorModel.getHelpId();
    }
    return helpId;
  }


  /**
   * @param title the title to set
   */
  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * @return the toolbarCreator
   */
  public ToolbarCreator getToolbarCreator() {
    return toolbarCreator;
  }
  
  public boolean isDynamic() {
    return dynamic;
  }

  public void setDynamic(boolean dynamic) {
    this.dynamic = dynamic;
  }
  
  public boolean isLockSort() {
    return lockSort;
  }

  public void setLockSort(boolean lockSort) {
    this.lockSort = lockSort;
  }

  /**
   * @param toolbarCreator the toolbarCreator to set
   */
  public void setToolbarCreator(ToolbarCreator toolbarCreator) {
    this.toolbarCreator = toolbarCreator;
  }

  public String getFieldHeader() {
    return fieldHeader;
  }

  public void setFieldHeader(String fieldHeader) {
    this.fieldHeader = fieldHeader;
  }

  public String getValueHeader() {
    // Always read from resources; setValueHeader does not change it.
    return Cres.get().getString("value");
  }

  public void setValueHeader(String s) {
  }

  public String getStatusHeader() {
    return statusHeader;
  }
  
  public void setStatusHeader(String statusHeader) {
    this.statusHeader = statusHeader;
  }


  public void setIcon(String icon) {
    this.icon = icon;
  }

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public String getIcon() {
    return icon;
  }

  @Override
  public String getFacelet() {
    // Chosen anew on each call, so switching the model's vertical mode changes the layout on the
    // next render.
    return (editorModel.isVerticalMode() ? VERTICAL_FACELET : HORIZONTALL_FACELET);
  }

  /**
   * Columns keep the table's field order and include only indexes in the visible-field mapping;
   * for example, fields a, b, c with mapping {0, 2} give columns a and c. Cell editors are dropped
   * because their lists are positional against the old columns. The method returns quietly while
   * no table is set.
   */
  public void recreateColumnModel() {
    if (editorModel == null || editorModel.getDataTable() == null) {
      return;
    }

    List<FieldFormat> fields = editorModel.getDataTable().getFormat().getFields();

    List<ColumnHeader> visible = new LinkedList<ColumnHeader>();
    for (int i = 0; i < fields.size(); i++) {
      if (editorModel.getVisibleFieldMapping().contains(i)) {
        FieldFormat fieldFormat = fields.get(i);
        visible.add(new ColumnHeader(fieldFormat));
      }
    }

    columnModel = new DefaultDataModel<ColumnHeader>(visible);
    cellEditors.clear();
  }

  /**
   * @return the sortAscending
   */
  public boolean isSortAscending() {
    // A direction toggled by userSortActivated takes precedence over the one set through
    // setSortAscending.
    if(savedSortAscending != null) {
      return savedSortAscending;
    }
    return sortAscending;
  }

  /**
   * @return the sortColumnName
   */
  public String getSortColumnName() {
    return sortColumnName;
  }

  /**
   * @return the contextMenuGenerator
   */
  public TableEntryStyleSupport getContextMenuGenerator() {
    return contextMenuGenerator;
  }

  /**
   * @param contextMenuGenerator the contextMenuGenerator to set
   */
  public void setContextMenuGenerator(TableEntryStyleSupport contextMenuGenerator) {
    this.contextMenuGenerator = contextMenuGenerator;
  }

  /**
   * @return the filterString
   */
  public String getFilterString() {
    return filterString;
  }

  /**
   * @return the savedSortColumn
   */
  public String getSavedSortColumn() {
    return savedSortColumn;
  }

  /**
   * @param savedSortColumn the savedSortColumn to set
   */
  public void setSavedSortColumn(String savedSortColumn) {
    this.savedSortColumn = savedSortColumn;
  }

  /**
   * @return the columnModel
   */
  public DefaultDataModel<ColumnHeader> getColumnModel() {
    return columnModel;
  }

  /**
   * @return the rows
   */
  public java.util.List<DataRecord> getRows() {
    // Builds the row model first if it is stale; callers get a read-only view of the cached list.
    this.sort();
    return Collections.unmodifiableList(sortedRowModel.getWrappedData());
  }

  /**
   * @return the checkBoxColumn
   */
  public boolean isCheckBoxColumn() {
    return checkBoxColumn;
  }

  /**
   * @param checkBoxColumn the checkBoxColumn to set
   */
  public void setCheckBoxColumn(boolean checkBoxColumn) {
    this.checkBoxColumn = checkBoxColumn;
  }

  /**
   * @return the multiContext
   */
  public boolean isMultiContext() {
    return multiContext;
  }

  /**
   * @param multiContext the multiContext to set
   */
  public void setMultiContext(boolean multiContext) {
    this.multiContext = multiContext;
  }

  /**
   * @return the filterMode
   */
  public FilterMode getFilterMode() {
    return filterMode;
  }

  /**
   * @param filterMode the filterMode to set
   */
  public void setFilterMode(FilterMode filterMode) {
    // Only a real change of mode empties the rows and drops the matcher; setting the same mode
    // keeps the cache.
    FilterMode oldMode = this.filterMode;
    this.filterMode = filterMode;
    if (oldMode != filterMode) {
      emptyRowModel();
      matcher = null;
    }
  }

  /**
   * Selection goes with the rows because its indices are positions in the model being discarded.
   */
  public void emptyRowModel() {
    Logger.getLogger("ag.web").debug(new StringBuilder("Row model of '").append(title).append("' emptied").toString());
    sortedRowModel = null;
    selectedRecords.clear();
  }

  /**
   * @param sortAscending the sortAscending to set
   */
  public void setSortAscending(boolean sortAscending) {
    // The old value is compared before it is assigned, so an unchanged direction keeps the cached
    // rows.
    if (this.sortAscending != sortAscending) {
      emptyRowModel();
    }
    this.sortAscending = sortAscending;
  }

  /**
   * @param sortColumnName the sortColumnName to set
   */
  public void setSortColumnName(String sortColumnName) {
    // A change means going from null to a name, or to a name that differs from both the current
    // and the saved column. For example, with current "a" and saved "b", setting "b" is not a
    // change, but setting "c" empties the rows and clears the saved direction. This lets
    // defaultSort fall back to the saved column without emptying the model it is building.
    boolean changed;
    if (this.sortColumnName == null) {
      changed = sortColumnName != null;
    } else {
      changed = !this.sortColumnName.equals(sortColumnName) && !sortColumnName.equals(savedSortColumn);
    }
    if (changed) {
      emptyRowModel();
      savedSortAscending = null;
    }
    this.sortColumnName = sortColumnName;
    // Runs after the assignment because the move buttons read sortColumnName.
    if (changed) {
        updateToolbarButtons();
    }
  }

  public void setFilterString(String filterString) {
    // Null-safe comparison; only a different text empties the cached rows.
    if (this.filterString == null ? filterString != null : !this.filterString.equals(filterString)) {
      emptyRowModel();
    }
    this.filterString = filterString;

    // The matcher is rebuilt for every filter text in REGEXP mode; in other modes none is built,
    // and changing the mode drops it.
    if (filterMode == FilterMode.REGEXP) {
      matcher = createMatcher(filterString);
    }
  }

  /**
   * Invalid patterns fall back to matching the text literally, so "a(" matches the characters a
   * and (. The matcher starts on empty input.
   */
  private Matcher createMatcher(String regexp) {
    try {
      return Pattern.compile(regexp).matcher("");
    } catch (PatternSyntaxException ex) {
      return Pattern.compile(Pattern.quote(regexp)).matcher("");
    }
  }

  /**
   * Synchronized so that concurrent readers do not both rebuild the cache.
   */
  public synchronized DataModel getRowDataModel() {
    this.sort();
    return sortedRowModel;
  }

  /**
   * Only String values are measured; for example, "ab", "abcd" and 42 give 4. A column with no
   * String value keeps any size stored earlier. This must run after recreateColumnModel, as reinit
   * does, so that it measures the current columns.
   */
  public void setupInputSizes() {
    for (ColumnHeader column : columnModel.getWrappedData()) {
      int maxWidth = 0;
      for (DataRecord row : editorModel.getDataTable().getRecords()) {
        Object data = row.getValue(column.getName());
        if (!(data instanceof String)) {
          continue;
        }
        String s = (String) data;
        maxWidth = Math.max(maxWidth, s.length());
      }

      if (maxWidth > 0) {
        inputSizes.put(column.getFieldFormat().getName(), maxWidth);
      }
    }
  }

  /**
   * Called per cell while rendering, with both the row model and the column model positioned. The
   * editor list is indexed by the column model's position, which lines up because both follow
   * visible-field order.
   */
  public Object getCell() {
    DataModel sortedModel = getRowDataModel();
    
    if (sortedModel.isRowAvailable() && columnModel.isRowAvailable()) {
      DataRecord record = (DataRecord) sortedModel.getRowData();

      if (cellEditors.get(record) == null) {
        initCells(record);
      }

      return cellEditors.get(record).get(columnModel.getRowIndex());
    } else {
      return null;
    }
  }

  /**
   * Walks the record's own format and creates one editor per visible field, in field order, so
   * list positions match the column model. Input size, status label and comment are applied only
   * where configured.
   */
  private void initCells(DataRecord record) {
    java.util.List<CellEditor> cells = new LinkedList<CellEditor>();
    TableFormat format = record.getFormat();

    for (int i = 0; i < format.getFieldCount(); i++) {
      if (editorModel.getVisibleFieldMapping().contains(i)) {
        FieldFormat ff = format.getField(i);
        CellEditor cell = new CellEditor(sessionContext, this, record, ff.getName());
        if (inputSizes.containsKey(ff.getName())) {
          cell.setInputSize(inputSizes.get(ff.getName()));
        }

        String statusLabel = statusLabels.get(ff.getName());
        if (statusLabel != null) {
          cell.setStatusLabel(statusLabel);
        }
        String statusComment = statusComments.get(ff.getName());
        if (statusComment != null) {
          cell.setStatusComment(statusComment);
        }
        cells.add(cell);
      }
    }

    cellEditors.put(record, cells);
  }

  /**
   * The records are copied so that filtering and sorting never reorder or shrink the table itself;
   * sortUnsuitable is reset on each rebuild.
   */
  protected void sort() {
    if (sortedRowModel != null) {
      return;
    }

    sortUnsuitable = new LinkedList<Integer>();

    List<DataRecord> rows = new LinkedList<DataRecord>(editorModel.getDataTable().getRecords());
    
    if(!lockSort) {
      defaultSort(rows);
    }
    
    sortedRowModel = new DefaultDataModel<DataRecord>(rows);
  }

  /**
   * @return the sortUnsuitable
   */
  public List<Integer> getSortUnsuitable() {
    // Returns a fresh empty list when no row model has been built or it has been emptied, so stale
    // positions are not reported.
    if (sortUnsuitable == null || sortedRowModel == null) {
      sortUnsuitable = new LinkedList<Integer>();
    }
    return sortUnsuitable;
  }


  /**
   * A true result keeps the record. record is its position in the unfiltered order. EXPRESSION
   * mode builds a new expression and evaluator on each call; any mode other than TEXT and
   * EXPRESSION is handled by the regular expression check.
   */
  private boolean toLeave(String data, int record, DataTable currentTable) {

    if (filterMode == FilterMode.TEXT) {
      return FilterHelper.plainTextCheck(data, filterString);

    } else if (filterMode == FilterMode.EXPRESSION) {
      Expression expression = new Expression(filterString);
      Evaluator evaluator = DataTableUtils.createEvaluator(currentTable, (ContextManager) Server.getContextManager(), getEditorModel().getContext());
      return FilterHelper.expressionCheck(evaluator, expression, record, data);

    } else {
      if (matcher == null) {
        matcher = createMatcher(filterString);

      }
      return FilterHelper.regularExpressionCheck(matcher, record, data);
    }
  }

  /**
   * @return the savedSortAscending
   */
  public Boolean isSavedSortAscending() {
    return savedSortAscending;
  }

  /**
   * @param savedSortAscending the savedSortAscending to set
   */
  public void setSavedSortAscending(Boolean savedSortAscending) {
    this.savedSortAscending = savedSortAscending;
  }

  /**
   * A record stays if any non-null field, hidden ones included, passes toLeave. For example,
   * filter "x" over rows "ax", "b" and "cx" removes row 1 and adds 1 to sortUnsuitable. This
   * expects sortUnsuitable to have been set, as sort() does before calling it.
   */
  public void defaultSort(List<DataRecord> rows) {

    String filterString = getFilterString();

    DataTable currentTable = editorModel.getDataTable();
    if (filterString != null && !filterString.isEmpty()) {
      // Iterates over a copy because matching records are removed from rows inside the loop.
      LinkedList<DataRecord> rowsCopy = new LinkedList<DataRecord>(rows);
      int index = 0;
      for (DataRecord row : rowsCopy) {
        boolean leave = false;

        for (FieldFormat column : currentTable.getFormat().getFields()) {
          Object data = row.getValue(column.getName());
          if (data == null) {
            continue;
          }
          String dataAsString = data.toString();
          if (dataAsString != null) {
            if (toLeave(dataAsString, index, currentTable)) {
              leave = true;
              break;
            }
          }
        }

        if (!leave) {
          rows.remove(row);
          sortUnsuitable.add(index);
        }
        index++;
      }
    }

    final String sortColumnName = getSortColumnName();
    if (sortColumnName == null) {
      return;
    }
    
    // The index is a position among visible columns; a name that is not visible falls back to the
    // saved column, with no sorting in this pass.
    int sortColumnIndex = getColumnNumber(sortColumnName);
    if (sortColumnIndex < 0) {
      if (savedSortColumn != null) {
        // The saved column is not counted as a change, so this does not empty the model sort() is
        // about to store.
        setSortColumnName(savedSortColumn);
      }

      return;
    }

    if (sortColumnIndex >= currentTable.getFormat().getFieldCount()) {
      return;
    }

    // The direction is read once so that every comparison uses the same value.
    final boolean sortAscending = isSortAscending();
    Collections.sort(rows, new Comparator<DataRecord>() {

      @Override
      public int compare(DataRecord r1, DataRecord r2) {
        // Compares value descriptions rather than raw values. Nulls come first when ascending and
        // last when descending. Values that are not Comparable, or whose comparison throws, count
        // as equal, and the stable sort keeps their filtered order; for example, ascending [null,
        // 3, 1] becomes [null, 1, 3].
        Object v1 = r1.getValueDescription(sortColumnName);
        Object v2 = r2.getValueDescription(sortColumnName);

        int asc = sortAscending ? 1 : -1;
        if (v1 == null && v2 != null) {
          return -1 * asc;
        } else if (v1 != null && v2 == null) {
          return 1 * asc;
        } else if (v1 instanceof Comparable && v2 instanceof Comparable) {
          try {
            Logger.getLogger("ag.web").info(v1+ " versus "+v2);
            return asc * ((Comparable) v1).compareTo((Comparable) v2);
          } catch (Exception ex) {
          }
        }
        return 0;
      }
    });
  }

  /**
   * Indices at or beyond the current record count are removed from the selection for good; the
   * rest are returned in insertion order. For example, a selection of {4, 1} with 3 records
   * becomes {1} and yields [1].
   */
  public int[] getSelectedRowIndices() {
    List<Integer> selection = new LinkedList<Integer>(selectedRecords);
    
    DataTable currentTable = getEditorModel().getDataTable();
    
    // Remove old indices
    for (Integer record : selection) {
      if (currentTable.getRecordCount() <= record) {
        selectedRecords.remove(record);
      }
    }
    
    int selectedIndices[] = new int[selectedRecords.size()];
    int i = 0;
    for (int record : selectedRecords) {
      selectedIndices[i] = record;
      i++;
    }
    return selectedIndices;
  }

  public boolean isReadonly() {
    return editorModel.isReadOnly();
  }

  @Override
  public String toString() {
    return title;
  }

  public void setUserSortListener(UserSortListener userSortListener) {
    this.userSortListener = userSortListener;
  }

  /**
   * With a listener, the listener gets the visible column position; otherwise the saved direction
   * toggles, null becoming true and then alternating. The row model is not emptied here.
   */
  public void userSortActivated(ActionEvent e) {
    CommandSortHeader header = (CommandSortHeader) e.getSource();
    String cn = header.getColumnName();
    
    Logger.getLogger("ag.web").debug(new StringBuilder("User sorted table (").append(title).append(") by ").append(cn).append(" column").toString());
    if (userSortListener != null) {
      userSortListener.userSortPerformed(getColumnNumber(cn));
    } else {
      this.setSavedSortAscending(isSavedSortAscending() == null ? true : !isSavedSortAscending());
    }
    return;
  }

  /**
   * Record numbers are shown only when the table is editable; reinit then rebuilds everything
   * derived from the new table.
   */
  public void setupModel(DataTable dataTable, boolean readOnly, boolean fullMode, boolean disableVerticalModel, boolean showNonReplicatedFields) {
    editorModel.changeTable(dataTable);
    editorModel.setReadOnly(readOnly);
    editorModel.setShowRecordNumbers(!readOnly);
    editorModel.setFullMode(fullMode);
    editorModel.setDisableVerticalMode(disableVerticalModel);
    editorModel.setShowNonReplicatedFields(showNonReplicatedFields);
    reinit();
  }

  /**
   * Order matters: the model reinitializes first, the toolbar is rebuilt, the rows are emptied,
   * and the columns are recreated, which also clears cell editors. Input sizes are then measured
   * over the new columns and bindings are initialized; buttons are updated last so that they see
   * the new toolbar.
   */
  public void reinit() {
    editorModel.reinit();

    if (toolbarCreator != null) {
      setToolbar(toolbarCreator.createToolbar());
    }

    emptyRowModel();
    recreateColumnModel();
    setupInputSizes();
    editorModel.initBindings();
    updateToolbarButtons();
  }

  /**
   * Builds the toolbar again, e.g. after the read-only state changed, and updates its buttons.
   */
  public void toolbarReinit() {
    if (toolbarCreator != null) {
      setToolbar(toolbarCreator.createToolbar());
    }
    updateToolbarButtons();
  }

  public DataTableEditorModel getEditorModel() {
    return editorModel;
  }

  public void setEditorModel(DataTableEditorModel editorModel) {
    this.editorModel = editorModel;
  }

  /**
   * Null when no generator is set, leaving the cell with its default color.
   */
  public Color getColor(CellEditor cellEditor) {
    if ((this.getContextMenuGenerator() != null)) {
      return getContextMenuGenerator().getColor(cellEditor);
    }
    
    return null;
  }

  public ActionMenu getContextMenu(CellEditor cellEditor, boolean cellEdit) {
    if (contextMenuGenerator == null) {
      return null;
    } else {
      return contextMenuGenerator.createContextMenu(cellEditor, cellEdit);
    }
  }

  /**
   * Captures the row model's current row index while rendering, so the selector refers to a
   * displayed row, not a table record.
   */
  public RecordSelector getRecordSelector() {
    return new RecordSelector(getRowDataModel().getRowIndex());
  }
  
  public class RecordSelector {
    private int record;
    
    public RecordSelector(int record) {
      this.record = record;
    }
    /**
     * The toolbar is refreshed because the remove and move buttons depend on the selection.
     */
    public void setSelected(boolean selected) {
      if (selected) {
        selectedRecords.add(record);
      } else {
        selectedRecords.remove(record);
      }
      updateToolbarButtons();
    }
    
    public boolean isSelected() {
      return selectedRecords.contains(record);
    }
  }

  /**
   * The base state is editable and either unlocked or locked by this thread. Remove also needs
   * more records than the minimum and a selection; Add needs fewer than the maximum. Move down and
   * up need an unsorted table and a selection that excludes the last or first displayed row. Reset
   * also needs changed data. For example, with 5 records and a minimum of 5, Remove is disabled.
   * Buttons with other actions are left as they are.
   */
  public void updateToolbarButtons() {
    Toolbar t = getToolbar();
    if (t == null) {
        return;
    }

    for (Renderable child : t.getChildren()) {
        if (child instanceof Button) {
            Button but = (Button) child;
            // Buttons stay disabled while the table is read-only or locked by another thread; this
            // thread holds the lock when setDataChanged calls here.
            boolean enabled = !getEditorModel().isReadOnly() && (!getEditorModel().isCurrentlyLocked() || getEditorModel().getTableLock().isHeldByCurrentThread());
            DataTable dataTable = getEditorModel().getDataTable();
            // May prune stale indices from the selection as a side effect.
            int selectedRowIndices[] = this.getSelectedRowIndices();

            boolean sorted = sortColumnName != null;

            if (but.getAction() instanceof RemoveTableRowsAction) {
                enabled &= dataTable.getRecordCount() > dataTable.getFormat().getMinRecords();
                enabled &= (selectedRowIndices.length > 0);
                ((RemoveTableRowsAction) but.getAction()).setEnabled(enabled);
            } else if (but.getAction() instanceof AddTableRowAction) {
                enabled &= dataTable.getRecordCount() < dataTable.getFormat().getMaxRecords();
                ((AddTableRowAction) but.getAction()).setEnabled(enabled);
            } else if (but.getAction() instanceof MoveDownRowAction) {
                // Reading the row count rebuilds the row model if it is stale.
                enabled &= !sorted && selectedRowIndices.length > 0 && !ArrayUtils.contains(selectedRowIndices, getRowDataModel().getRowCount()-1);
                ((MoveDownRowAction) but.getAction()).setEnabled(enabled);
            } else if (but.getAction() instanceof MoveUpRowAction) {
                enabled &= !sorted && selectedRowIndices.length > 0 && !ArrayUtils.contains(selectedRowIndices, 0);
                ((MoveUpRowAction) but.getAction()).setEnabled(enabled);
            } else if (but.getAction() instanceof ImportDataTableAction) {
                ((ImportDataTableAction) but.getAction()).setEnabled(enabled);
            } else if (but.getAction() instanceof ResetDataTableAction) {
                enabled &= getEditorModel().isDataChanged();
                ((ResetDataTableAction) but.getAction()).setEnabled(enabled);
            }
        }
    }
  }

  /**
   * rIndex is the table record index, used for the cell editor lookup and the binding event.
   * Returns true only when the value was stored.
   */
  public boolean setValueAt(Object value, int rIndex, DataRecord record, FieldFormat ff, boolean showErrors) {
    try {
      // Map a displayed selection value back to its key
      Map<Object, String> selVals = ff.getSelectionValues();
      if (selVals != null && value != null) {
        for (Object choice : selVals.keySet()) {
          if (Util.equals(value, EditorUtils.getChoicedValueRepresentation(selVals, choice))) {
                value = choice;
          }
        }
      }

      // Old and new values are compared in their string forms, using the field format unless a
      // value is already a String.
      Object oldValue = record.getValue(ff.getName());
      
      String oldStr;
      if (oldValue instanceof String) {
        oldStr = (String) oldValue;
      } else {
        oldStr = ff.valueToString(oldValue);
      }

      String valueStr;
      if (value instanceof String) {
        valueStr = (String) value;
      } else {
        valueStr = ff.valueToString(value);
      }

      if (Util.equals(oldStr, valueStr) && saved) {
        return false;
      }
      
      CellEditor cellEditor = getCellEditor(rIndex, ff.getName());
      IncorrectFieldValue iv = getIncorrectCellValue(cellEditor);
      
      // An error recorded for this cell is dropped once different text arrives; retyping the same
      // rejected text keeps it.
      if (iv != null && !Util.equals(iv.getValue(), valueStr)) {
        incorrectFieldValues.remove(iv);
      }
      
      // If new data already set
      if (value != null && value instanceof Data && !((Data)value).getAttachments().containsKey("changed") && oldValue != null && oldValue instanceof Data && ((Data)value).getId() != null && ((Data)value).getId() == ((Data)oldValue).getId()) {
        return false;
      }
      
      try {
        // Conversion happens before locking, so a value that fails to convert never touches the
        // record.
        Object finalValue = DataTableConversion.convertValueToField(ff, value);

        // The lock covers only the write; setDataChanged takes it again itself.
        editorModel.getTableLock().lock();
        
        try {
          record.setValue(ff.getName(), finalValue);
        } finally {
          editorModel.getTableLock().unlock();
        }

        setDataChanged(true);

        // Only records with an id are entered into the model's modified records, with null as the
        // map value.
        if (record.getId() != null) {
          editorModel.getModifiedRecords().put(record, null);
        }

        fireCellUpdated(ff.getName(), rIndex);
        
        saved = true;

        return true;

      } catch (Exception ex) {
        setIncorrectValue(record, ff.getName(), ex.getMessage(), valueStr, null);

        if (!showErrors) {
          throw ex;
        } else {
          return false;
        }
      }
    } catch (Throwable ex) {
      // The message uses the record's index in the table, found by equality, or -1 if it is
      // absent.
      int rowIndex = getRecordIndex(record);

      String mess = MessageFormat.format(Res.get().getString("errorSettingValue"), rowIndex, ff.getName(), value);

      if (showErrors) {
        StringWriter s = new StringWriter();
        ex.printStackTrace(new PrintWriter(s));

        Utilities.showError(sessionContext, mess, Cres.get().getString("error"), s.toString(), true);
        return false;
      } else {
        Logger.getLogger("ag.web").debug(mess, ex);
        return false;
      }
    }
  }
  
  /**
   * Displayed coordinates are converted to a table record and field by the model; a missing record
   * or a field of -1 returns false without writing.
   */
  public boolean setValueAt(Object value, int rowIndex, int columnIndex, boolean showErrors) {

    int dtRecord = editorModel.convertModelToDataTableRecord(rowIndex, columnIndex);
    int dtField = editorModel.convertModelToDataTableField(rowIndex, columnIndex);

    DataRecord record = editorModel.getDataTable().getRecord(dtRecord);
    
    if (record == null || dtField == -1) {
      return false;
    }

    FieldFormat ff = record.getFormat(dtField);
    
    return setValueAt(value, dtRecord, record, ff, showErrors);
  }

  protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    // PropertyChangeSupport fires nothing when the old and new values are equal and not null.
    propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.removePropertyChangeListener(l);
  }

  
  /**
   * half is stored as given; setValueAt passes null. Any earlier entry for the same record and
   * field is replaced.
   */
  public void setIncorrectValue(DataRecord record, String field, String message, String value, String half) {
    IncorrectFieldValue ifv = new IncorrectFieldValue();
    
    ifv.setField(field);
    ifv.setRecord(record);
    ifv.setValue(value);
    ifv.setHalf(half);
    ifv.setMessage(message);
    
    // A cell holds the value last refused in it, so that a good value typed next clears it
    incorrectFieldValues.removeIf(val -> val.getRecord() == record && val.getField().equals(field));
    incorrectFieldValues.add(ifv);
  }

  
  /**
   * false also clears the modified records. The toolbar is refreshed only in full mode. The event
   * fires while the lock is held, so listeners run under it; a thread already holding the lock, as
   * checked in updateToolbarButtons, may call this.
   */
  public void setDataChanged(boolean dataChanged) {
    editorModel.getTableLock().lock();
    
    try {
      if (!dataChanged) {
        editorModel.getModifiedRecords().clear();
      }
      
      boolean old = editorModel.isDataChanged();
      
      editorModel.setDataChanged(dataChanged);

      if (editorModel.isFullMode()) {
        updateToolbarButtons();
      }

      firePropertyChange(PROPERTY_CHANGED, old, dataChanged);
    } finally {
      editorModel.getTableLock().unlock();
    }
  }
  
  /**
   * Uses equals, so it returns the first equal record's index, or -1 if there is none.
   */
  public int getRecordIndex(DataRecord record) {
    return getEditorModel().getDataTable().getRecords().indexOf(record);
  }

  /**
   * Maps a displayed row to its table index; for example, table [A, B, C] shown as [C, A, B] maps
   * row 0 to 2.
   */
  public int convertRowIndexToModel(int i) {
    List<DataRecord> list = (java.util.List<DataRecord>) getRowDataModel().getWrappedData();
    
    DataRecord record = list.get(i);
    return getEditorModel().getDataTable().getRecords().indexOf(record);
  }

  /**
   * The reverse mapping; in the same example, table index 1 (B) maps to row 2, and a record
   * removed by the filter gives -1.
   */
  public int convertRowIndexToView(Integer index) {
    List<DataRecord> list = (java.util.List<DataRecord>) getRowDataModel().getWrappedData();
    
    DataRecord record = getEditorModel().getDataTable().getRecords().get(index);
    return list.indexOf(record);
  }

  /**
   * Returns the position among visible columns, or -1 when the name is not among them.
   */
  public int getColumnNumber(String name) {
    List<ColumnHeader> list = new LinkedList<ColumnHeader>(getColumnModel().getWrappedData());

    for (ColumnHeader colHeader : list) {
      if (colHeader.getName().equals(name)) {
        return list.indexOf(colHeader);
      }
    }
    return -1;
  }
  
  public void fireCellUpdated(String field, int record) {
    bindingSupport.processCellBindings(field, record);
  }

  /**
   * Created once and reused; setValue turns the field name into its visible column number and
   * writes through the displayed-coordinate setValueAt with errors shown.
   */
  public DTEValueStorage getValueStorage() {
    if (valueStorage == null) {
      valueStorage = new DTEValueStorage() {
        public void setValue(int record, String field, Object value) {
          int colNumber = getColumnNumber(field);
          setValueAt(value, record, colNumber, true);
        }

        public DataTable getDataTable() {
          return WebDataTableEditor.this.getEditorModel().getDataTable();
        }
      };
    }
    return valueStorage;
  }
  
  /**
   * Only the first reference with a matching field decides. A reference with no row binds the
   * whole column; for example, field "a" with a null row is bound for every record.
   */
  public boolean isCellBound(String field, int recordIndex) {
    for (Reference ref : bindingSupport.getListeners().values()) {
      if (field.equals(ref.getField())) {
        return ref.getRow() == null ? true : ref.getRow() == recordIndex;
      }
    }
    return false;
  }

  /**
   * Describes a rejected input: the record and field it targeted, the rejected text, the message
   * of the failure, and the half value passed to setIncorrectValue.
   */
  public class IncorrectFieldValue {
 
    private DataRecord record;
    private String field;
    private String value;
    private String half;
    
    private String message;
    
    public DataRecord getRecord() {
      return record;
    }
    
    public void setRecord(DataRecord record) {
      this.record = record;
    }
    
    public String getField() {
      return field;
    }
    
    public void setField(String field) {
      this.field = field;
    }
    
    public String getValue() {
      return value;
    }
    
    public void setValue(String value) {
      this.value = value;
    }

    public String getHalf() {
      return half;
    }

    public void setHalf(String half) {
      this.half = half;
    }
    
    /**
     * @return the message
     */
    public String getMessage() {
      return message;
    }
    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
      this.message = message;
    }
  }
  
  /**
   * Returns the editors for the record the table's rec() returns, creating them on first use. The
   * result is null for an empty table and read-only otherwise.
   */
  public java.util.List<CellEditor> getCellEditors() {
    if (getEditorModel().getDataTable().getRecordCount() == 0) {
      return null;
    }

    DataRecord record = getEditorModel().getDataTable().rec();

    if (cellEditors.get(record) == null) {
      initCells(record);
    }

    java.util.List<CellEditor> cells = cellEditors.get(record);

    if (cells != null) {
      return Collections.unmodifiableList(cells);
    } else {
      return null;
    }
  }
  
  public boolean stopEditing() {
    return true;
  }

  public void addStatusComment(String name, String statusComment) {
    statusComments.put(name, statusComment);
  }
  
  public void addStatusLabel(String name, String statusLabel) {
    statusLabels.put(name, statusLabel);
  }
  
  /**
   * The data-changed flag comes from the model's dynamic flag, not from the dynamic field of this
   * class.
   */
  public void resetVariableValue(DataTable value) {
    getEditorModel().changeTable(value);
    reinit();
    setDataChanged(getEditorModel().isDynamic());
  }

  public String getFieldHint(CellEditor cellEditor) {
   FieldFormat fieldFormat = cellEditor.getFieldFormat();
   
    String hint = fieldHints.get(fieldFormat.getName());
    if (hint != null) {
      return hint;
    }
    
    return createFieldHint(fieldFormat);
  }
  
  /**
   * Uses help text or else the description, followed by the name and type in parentheses after
   * their resource labels; for example, help "Port", name "p" and type "Integer" yield "Port
   * (<name label>: p) (<type label>: Integer)". With neither help nor description, the result is
   * just the name.
   */
  public static String createFieldHint(FieldFormat ff) {
    String tale = "";
     if (ff.getName() != null) {
       tale = new StringBuilder(" (").append(Cres.get().getString("name")).append(": ").append(ff.getName()).append(")").toString();
     }
     if (ff.getTypeName() != null) {
       tale = new StringBuilder(tale).append(" (").append(Cres.get().getString("type")).append(": ").append(ff.getTypeName()).append(")").toString();
     }

   return ff.getHelp() != null ? new StringBuilder(ff.getHelp()).append(tale).toString() :
       ff.getDescription() != null ? new StringBuilder(ff.getDescription()).append(tale).toString() :
         ff.getName();
  }


  public String getFieldDescription(CellEditor cellEditor) {
    FieldFormat fieldFormat = cellEditor.getFieldFormat();

    String descr = fieldDescriptions.get(fieldFormat.getName());
    if (descr != null) {
      return descr;
    }
    
    return fieldFormat.getDescription();
  }
  
  public void addFieldDescription(String field, String description) {
    fieldDescriptions.put(field, description);
  }
  
  public void addFieldHint(String field, String hint) {
    fieldHints.put(field, hint);
  }
  
  /**
   * Compares the string forms of the original table's value at the same index with the cell's
   * current data. Records whose index is -1 or beyond the original's count report no change.
   */
  public boolean isCellValueChanged(CellEditor cellEditor) {
    DataRecord cellRecord = cellEditor.getRecord();
    FieldFormat ff = cellEditor.getFieldFormat();
    
    final int rIndex = getRecordIndex(cellRecord);

    // Records missing from the original table are not compared
    if(rIndex < 0 || getEditorModel().getOriginal().getRecordCount() <= rIndex) {
      return false;
    }
    
    Object oldValue = getEditorModel().getOriginal().getRecord(rIndex).getValue(cellEditor.getField());
    String oldStr = ff.valueToString(oldValue);
    String valueStr = ff.valueToString(cellEditor.getData());
    return !Util.equals(oldStr, valueStr);

  }

  /**
   * The record is matched by identity and the field by name.
   */
  public IncorrectFieldValue getIncorrectCellValue(CellEditor cellEditor) {
    for (IncorrectFieldValue val : incorrectFieldValues) {
      if (val.getRecord() == cellEditor.getRecord() && val.getField().equals(cellEditor.getField())) {
        return val;
      }
    }
    return null;
  }

  public boolean isCorrect() {
    if (incorrectFieldValues.size() == 0) {
      return true;
    } else {
      return false;
    }
  }
  
  public void addEmbeddedEditorToShutdown(EmbeddedEditor editor) {
    embeddedEditors.add(editor);
  }
  
  @Override
  public void close() {
    // The parent close runs first, then the same shutdown used when the session stops.
    super.close();
    shutdown();
  }

  /**
   * Embedded editors are stopped before this editor's binding processor; the session listener is
   * removed last.
   */
  public void shutdown() {
    for (EmbeddedEditor ee : embeddedEditors) {
      ee.shutdown();
    }
    editorModel.stopBindingProcessor();
    sessionContext.removeSessionContextListener(sessionContextListener);
  }

}

/*
 * Holds the editing state behind a table editor and translates between the grid the editor draws
 * and the records and fields of the table. setDataTable starts a session by cloning the table as
 * the original and clearing change tracking, while changeTable swaps in a table without touching
 * either. Both rebuild visibleFieldMapping, which every cell conversion reads, so a change to the
 * table or to a field-visibility flag must be followed by updateVisibleFieldMapping. In vertical
 * mode rows stand for visible fields and columns for records, otherwise the reverse, with leading
 * label or record-number columns subtracted. Bindings run through a processor that initBindings
 * builds from the binding provider and the context fields, which must be set first;
 * stopBindingProcessor or reinit tears it down.
 */
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.binding.DefaultBindingProcessor;
import com.renretec.aggregate.common.binding.ReferenceWriter;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.ReferenceResolver;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.protocol.AggreGateDeviceControllerProvider;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.util.UserSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The state of a table editor, shared by the desktop and web editors: the table being edited and
 * its original, which fields are shown, and how model cells map to table cells. A table of at most
 * one record is shown vertically (a row per field) unless that is disabled.
 */
public class DataTableEditorModel
{
  /**
   * The table as edited now; null until setDataTable or changeTable is called, and the mapping
   * methods then treat the editor as having no fields.
   */
  private DataTable dataTable;
  /**
   * Snapshot cloned when editing starts, so edits to dataTable do not reach it; changeTable leaves
   * it as it is.
   */
  private DataTable original;
  /**
   * Handed out through getTableLock so callers can serialize access to the table; the model never
   * locks it itself and only reads its state in isCurrentlyLocked.
   */
  private final ReentrantLock tableLock = new ReentrantLock();
  /**
   * Format positions of the shown fields, in format order; an index into this list is the model
   * row (vertical) or the column less the leading columns. Example: fields 0 to 3 with field 1
   * hidden give [0, 2, 3].
   */
  private final List<Integer> visibleFieldMapping = new ArrayList<Integer>();
  /**
   * Insertion-ordered, so records come out in the order they were first tracked; cleared only by
   * setDataTable. Keys are records, so lookups follow DataRecord equality.
   */
  private final Map<DataRecord, Integer> modifiedRecords = new LinkedHashMap<DataRecord, Integer>();
  
  private boolean readOnly;
  private boolean fullMode;
  private boolean dynamic;
  private boolean async;
  private boolean dataChanged;
  private boolean disableVerticalMode;
  private boolean showRecordNumbers;
  private boolean showReportButton;
  private boolean showBindings;
  private boolean showAdvancedFields;
  /**
   * The only flag that starts true, so non-replicated fields are shown until this is turned off.
   */
  private boolean showNonReplicatedFields = true;
  private boolean useWhiteBackground;
  private boolean lockedByPropertiesEditor;
  private boolean processingBindings;
  
  private String helpId;
  private String helpText;
  private String hidingField;
  private String coloringField;
  private String entity;
  private String dataDescription;
  private RemoteConnector connector;
  
  private ContextManager contextManager;
  private Context context;
  private CallerController callerController;
  private UserSettings userSettings;
  private Map<String, ReferenceResolver> referenceResolvers;
  private AggreGateDeviceController deviceController;
  private AggreGateDeviceControllerProvider deviceControllerProvider;
  private ReferenceWriter externalReferenceWriter;
  private AbstractDataTableEditorBindingProvider bindingSupport;
  private DefaultBindingProcessor bindingProcessor;
  
  // Table
  
  public DataTable getDataTable()
  {
    return dataTable;
  }
  
  /**
   * Starts editing a table: it becomes the original too, and nothing is changed yet.
   */
  public void setDataTable(DataTable dataTable)
  {
    this.dataTable = dataTable;
    // The clone keeps later edits to the shown table out of the original; a null table gives a
    // null original.
    this.original = dataTable != null ? dataTable.clone() : null;
    // A new session starts with no tracked records and no change flag; changeTable does neither.
    modifiedRecords.clear();
    dataChanged = false;
    // Must come after the assignment, since the mapping is read from the new table's format.
    updateVisibleFieldMapping();
  }
  
  /**
   * Replaces the table shown (e.g. by a binding) keeping the original and the changed flag.
   */
  public void changeTable(DataTable dataTable)
  {
    this.dataTable = dataTable;
    // Only the field mapping is rebuilt; original, modifiedRecords and dataChanged stay as they
    // were.
    updateVisibleFieldMapping();
  }
  
  public DataTable getOriginal()
  {
    return original;
  }
  
  public void setOriginal(DataTable original)
  {
    // Stores the reference without cloning, so later edits to the passed table appear in the
    // original too.
    this.original = original;
  }
  
  public ReentrantLock getTableLock()
  {
    return tableLock;
  }
  
  public boolean isCurrentlyLocked()
  {
    // True while any thread holds the lock, not only the calling one.
    return tableLock.isLocked();
  }
  
  /**
   * Records changed since editing started, with their kind of change: 0 added, 1 changed, 2
   * removed.
   */
  public Map<DataRecord, Integer> getModifiedRecords()
  {
    return modifiedRecords;
  }
  
  /**
   * The description given to the edited data, else the table's own.
   */
  public String getDataDescription()
  {
    // Example: with no description set and a table described as X, returns X; with neither a
    // description nor a table, null.
    return dataDescription != null ? dataDescription : dataTable != null ? dataTable.getDescription() : null;
  }
  
  public void setDataDescription(String dataDescription)
  {
    this.dataDescription = dataDescription;
  }
  
  public boolean isRecordChanged(DataRecord record)
  {
    // Tested by key only, so a record tracked with any kind of change counts as changed.
    return modifiedRecords.containsKey(record);
  }
  
  // Field and cell mapping
  
  public List<Integer> getVisibleFieldMapping()
  {
    return visibleFieldMapping;
  }
  
  /**
   * Shows every field that is not hidden, advanced (unless asked for) or not replicated (unless
   * asked for).
   */
  public void updateVisibleFieldMapping()
  {
    // Cleared first so a null table leaves no stale fields behind.
    visibleFieldMapping.clear();
    if (dataTable == null)
    {
      return;
    }
    TableFormat format = dataTable.getFormat();
    for (int i = 0; i < format.getFieldCount(); i++)
    {
      FieldFormat ff = format.getField(i);
      // Hidden fields are always dropped, advanced and non-replicated ones only while their flag
      // is off. Example: fields a, b (advanced), c (hidden) with showAdvancedFields false give
      // [0].
      if (ff.isHidden() || (ff.isAdvanced() && !showAdvancedFields) || (ff.isNotReplicated() && !showNonReplicatedFields))
      {
        continue;
      }
      visibleFieldMapping.add(i);
    }
  }
  
  public boolean isVerticalMode()
  {
    // Depends only on the format's maximum, so an empty table limited to one record is vertical,
    // while a table allowed two records stays horizontal even when it holds one.
    return !disableVerticalMode && dataTable != null && dataTable.getFormat().getMaxRecords() == 1;
  }
  
  public void setDisableVerticalMode(boolean disableVerticalMode)
  {
    // Read on the next conversion; the field mapping does not depend on it, so nothing is rebuilt
    // here.
    this.disableVerticalMode = disableVerticalMode;
  }
  
  /**
   * Columns before the first one of values: the field name (and group) columns of the full vertical
   * mode, or the record number column.
   */
  private int getLeadingColumns()
  {
    if (isVerticalMode())
    {
      // In vertical mode the labels take two columns when any field has a group and one otherwise,
      // and none outside full mode; record numbers are never counted here.
      return fullMode ? (isShowFieldGroups() ? 2 : 1) : 0;
    }
    return showRecordNumbers ? 1 : 0;
  }
  
  public int convertModelToDataTableField(int row, int column)
  {
    // Example, horizontal with record numbers: column 3 gives index 2, which mapping [0, 2, 3]
    // turns into field 3.
    int index = isVerticalMode() ? row : column - getLeadingColumns();
    // Returns -1 for a label or record-number column and for an index past the visible fields.
    return index >= 0 && index < visibleFieldMapping.size() ? visibleFieldMapping.get(index) : -1;
  }
  
  public int convertModelToDataTableRecord(int row, int column)
  {
    // Only a negative result becomes -1; a row or column past the last record is returned
    // unchanged.
    int record = isVerticalMode() ? column - getLeadingColumns() : row;
    return record >= 0 ? record : -1;
  }
  
  public int convertDataTableToModelRow(int record, String field)
  {
    // A field that is not visible yields -1 from indexOf; in horizontal mode the field is ignored
    // and the row is the record.
    return isVerticalMode() ? visibleFieldMapping.indexOf(dataTable.getFormat().getFieldIndex(field)) : record;
  }
  
  public int convertDataTableToModelColumn(int record, String field)
  {
    // In vertical mode the record picks the column, otherwise the field's visible position does.
    // Example: vertical, full mode, no groups, record 0 gives column 1.
    int column = isVerticalMode() ? record : visibleFieldMapping.indexOf(dataTable.getFormat().getFieldIndex(field));
    return column >= 0 ? column + getLeadingColumns() : -1;
  }
  
  public boolean isShowFieldGroups()
  {
    if (dataTable == null)
    {
      return false;
    }
    // One field with a group is enough to add the group column in full vertical mode.
    for (FieldFormat ff : dataTable.getFormat())
    {
      if (ff.getGroup() != null)
      {
        return true;
      }
    }
    return false;
  }
  
  // Record operations
  
  public boolean canAddRecord()
  {
    // Adding is allowed only while the count is below the format's maximum; a read-only editor or
    // an unresizable format never allows it.
    return !readOnly && dataTable != null && !dataTable.getFormat().isUnresizable() && dataTable.getRecordCount() < dataTable.getFormat().getMaxRecords();
  }
  
  /**
   * A row is selected (not -1) and the table may lose a record.
   */
  public boolean canRemoveRecord(int row)
  {
    // Keeps the count from dropping below the format's minimum: with minimum 1, a table of one
    // record cannot lose it.
    return row != -1 && !readOnly && dataTable != null && !dataTable.getFormat().isUnresizable() && dataTable.getRecordCount() > dataTable.getFormat().getMinRecords();
  }
  
  public boolean canAddAndRemoveRecords()
  {
    // Equal minimum and maximum fix the record count, so neither adding nor removing applies
    // whatever the current count.
    return !readOnly && dataTable != null && !dataTable.getFormat().isUnresizable() && dataTable.getFormat().getMinRecords() != dataTable.getFormat().getMaxRecords();
  }
  
  // Bindings
  
  public AbstractDataTableEditorBindingProvider getBindingSupport()
  {
    return bindingSupport;
  }
  
  public void setBindingSupport(AbstractDataTableEditorBindingProvider bindingSupport)
  {
    this.bindingSupport = bindingSupport;
  }
  
  /**
   * Runs the bindings of the table's format through a binding processor that evaluates them against
   * the table, the editor's context and its context manager.
   */
  public void initBindings()
  {
    if (bindingSupport != null)
    {
      // The evaluator is built from the context manager, context, table and caller controller held
      // at this moment, so these must be set before this call.
      bindingProcessor = new DefaultBindingProcessor(bindingSupport, new Evaluator(contextManager, context, dataTable, callerController));
      // The provider is told processing starts before the processor starts and stops once start
      // returns; with no binding support nothing is created and getBindingEvaluator stays null.
      bindingSupport.startBindingsProcessing();
      bindingProcessor.start();
      bindingSupport.stopBindingsProcessing();
    }
  }
  
  /**
   * The evaluator of the running bindings, null when they are stopped.
   */
  Evaluator getBindingEvaluator()
  {
    // Also null before initBindings has run.
    return bindingProcessor != null ? bindingProcessor.getEvaluator() : null;
  }
  
  public void stopBindingProcessor()
  {
    if (bindingProcessor != null)
    {
      bindingProcessor.stop();
      // Cleared so getBindingEvaluator returns null and a second call does nothing.
      bindingProcessor = null;
    }
  }
  
  /**
   * Stops the bindings and maps the fields of the current table anew, e.g. after its format
   * changed; the editor starts the bindings again (initBindings) once its table is rebuilt.
   */
  public void reinit()
  {
    stopBindingProcessor();
    updateVisibleFieldMapping();
  }
  
  public boolean isProcessingBindings()
  {
    return processingBindings;
  }
  
  public void setProcessingBindings(boolean processingBindings)
  {
    this.processingBindings = processingBindings;
  }
  
  public boolean isShowBindings()
  {
    return showBindings;
  }
  
  public void setShowBindings(boolean showBindings)
  {
    this.showBindings = showBindings;
  }
  
  public ReferenceWriter getExternalReferenceWriter()
  {
    return externalReferenceWriter;
  }
  
  public void setExternalReferenceWriter(ReferenceWriter externalReferenceWriter)
  {
    this.externalReferenceWriter = externalReferenceWriter;
  }
  
  // Flags
  
  public boolean isReadOnly()
  {
    return readOnly;
  }
  
  public void setReadOnly(boolean readOnly)
  {
    this.readOnly = readOnly;
  }
  
  public boolean isFullMode()
  {
    return fullMode;
  }
  
  public void setFullMode(boolean fullMode)
  {
    // In this model the flag only changes how many leading columns vertical mode has.
    this.fullMode = fullMode;
  }
  
  public boolean isDynamic()
  {
    return dynamic;
  }
  
  public void setDynamic(boolean dynamic)
  {
    this.dynamic = dynamic;
  }
  
  public boolean isAsync()
  {
    return async;
  }
  
  public void setAsync(boolean async)
  {
    this.async = async;
  }
  
  public boolean isDataChanged()
  {
    return dataChanged;
  }
  
  public void setDataChanged(boolean dataChanged)
  {
    this.dataChanged = dataChanged;
  }
  
  public boolean isShowRecordNumbers()
  {
    return showRecordNumbers;
  }
  
  public void setShowRecordNumbers(boolean showRecordNumbers)
  {
    // Adds a leading column only outside vertical mode.
    this.showRecordNumbers = showRecordNumbers;
  }
  
  public boolean isShowReportButton()
  {
    return showReportButton;
  }
  
  public void setShowReportButton(boolean showReportButton)
  {
    this.showReportButton = showReportButton;
  }
  
  public boolean isShowAdvancedFields()
  {
    return showAdvancedFields;
  }
  
  public void setShowAdvancedFields(boolean showAdvancedFields)
  {
    this.showAdvancedFields = showAdvancedFields;
    // Rebuilt at once so conversions right after this call already use the new visibility.
    updateVisibleFieldMapping();
  }
  
  public boolean isShowNonReplicatedFields()
  {
    return showNonReplicatedFields;
  }
  
  public void setShowNonReplicatedFields(boolean showNonReplicatedFields)
  {
    this.showNonReplicatedFields = showNonReplicatedFields;
    // As with advanced fields, the mapping follows the flag at once.
    updateVisibleFieldMapping();
  }
  
  public boolean isUseWhiteBackground()
  {
    return useWhiteBackground;
  }
  
  public void setUseWhiteBackground(boolean useWhiteBackground)
  {
    this.useWhiteBackground = useWhiteBackground;
  }
  
  public boolean isLockedByPropertiesEditor()
  {
    return lockedByPropertiesEditor;
  }
  
  public void setLockedByPropertiesEditor(boolean lockedByPropertiesEditor)
  {
    this.lockedByPropertiesEditor = lockedByPropertiesEditor;
  }
  
  // Texts and names
  
  public String getHelpId()
  {
    return helpId;
  }
  
  public void setHelpId(String helpId)
  {
    this.helpId = helpId;
  }
  
  public String getHelpText()
  {
    return helpText;
  }
  
  public void setHelpText(String helpText)
  {
    this.helpText = helpText;
  }
  
  /**
   * A boolean field whose true value hides a record.
   */
  public String getHidingField()
  {
    return hidingField;
  }
  
  public void setHidingField(String hidingField)
  {
    this.hidingField = hidingField;
  }
  
  /**
   * A color field that colors its record.
   */
  public String getColoringField()
  {
    return coloringField;
  }
  
  public void setColoringField(String coloringField)
  {
    this.coloringField = coloringField;
  }
  
  /**
   * Name of the variable, function or event whose data is edited.
   */
  public String getEntity()
  {
    return entity;
  }
  
  public void setEntity(String entity)
  {
    this.entity = entity;
  }
  
  // Environment
  
  public ContextManager getContextManager()
  {
    return contextManager;
  }
  
  public void setContextManager(ContextManager contextManager)
  {
    this.contextManager = contextManager;
  }
  
  public Context getContext()
  {
    return context;
  }
  
  public void setContext(Context context)
  {
    this.context = context;
  }
  
  public CallerController getCallerController()
  {
    return callerController;
  }
  
  public void setCallerController(CallerController callerController)
  {
    this.callerController = callerController;
  }
  
  public UserSettings getUserSettings()
  {
    return userSettings;
  }
  
  public void setUserSettings(UserSettings userSettings)
  {
    this.userSettings = userSettings;
  }
  
  public Map<String, ReferenceResolver> getReferenceResolvers()
  {
    return referenceResolvers;
  }
  
  public void setReferenceResolvers(Map<String, ReferenceResolver> referenceResolvers)
  {
    this.referenceResolvers = referenceResolvers;
  }
  
  /**
   * The connection of the editor to a remote peer, if it edits remote data.
   */
  public RemoteConnector getConnector()
  {
    return connector;
  }
  
  public void setConnector(RemoteConnector connector)
  {
    this.connector = connector;
  }
  
  public AggreGateDeviceController getDeviceController()
  {
    return deviceController;
  }
  
  public void setDeviceController(AggreGateDeviceController deviceController)
  {
    this.deviceController = deviceController;
  }
  
  public AggreGateDeviceControllerProvider getDeviceControllerProvider()
  {
    return deviceControllerProvider;
  }
  
  public void setDeviceControllerProvider(AggreGateDeviceControllerProvider deviceControllerProvider)
  {
    this.deviceControllerProvider = deviceControllerProvider;
  }
}

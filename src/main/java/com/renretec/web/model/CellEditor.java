/*
 * Binds one field of one DataRecord to a page editor and converts between the stored value and the
 * text the page posts and shows. Reads go through getPageData, getFirstHalf and getSecondHalf,
 * which first return any incorrect text the owning WebDataTableEditor holds for this cell, then
 * format dates, periods, colors, passwords and selection values. Writes go through setPageData,
 * setData, setFirstHalf, setSecondHalf and setSelectionValue, which parse the input and pass it to
 * editor.setValueAt, or on failure record an incorrect value with the editor. Selection fields are
 * coded as "item<N>" by position in the format's selection map, plus "other" for a value outside
 * it, and selectionValue keeps the current choice. User changes reach registered listeners as
 * "data" property changes, and the static factories build a one-record table to get a standalone
 * cell editor.
 */
package com.renretec.web.model;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableEditorModel;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.TimeUnit;
import com.renretec.aggregate.common.util.TimeUnitsManager;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.web.TreeProducer;
import com.renretec.linkserver.web.TypeMapper;
import com.renretec.linkserver.web.executor.ActionHelper;
import com.renretec.web.SessionContext;
import com.renretec.web.action.TreeSelectionDialog;
import com.renretec.web.controller.ContextMenuBean;
import com.renretec.web.resource.ResourceManager;
import com.renretec.web.resource.UserPreferences;
import com.renretec.web.visualization.tree.TreeUIProducer;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.faces.convert.ConverterException;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.event.ValueChangeListener;
import javax.faces.model.SelectItem;

import org.apache.log4j.Logger;

public class CellEditor extends AbstractRenderable
{
  /**
   * Property name fired by selectionChangedByUser, dataChangedByUser and the tree selection
   * listener; isBoundToListeners checks for listeners on it.
   */
  public static final String DATA_PROPERTY = "data";
  public static final String SELECTION_VALUES_PROPERTY = "selectionValues";
  public static final String ITEM_PREFIX = "item";
  public static final String EXTENSIBLE_SELECTION_STRING = "other";
  /**
   * Sentinel for the "other" choice; a plain Object's equals is identity, so only this instance
   * matches it.
   */
  public static final Object EXTENSIBLE_SELECTION_VALUE = new Object();
  
  /**
   * Format used by the one-argument factory.
   */
  private static final FieldFormat SINGLE_DATA_FORMAT = FieldFormat.create("<d><A>");
    
  /**
   * Owning table editor; it stores values, incorrect inputs, colors, hints and context menus for
   * this cell.
   */
  private final WebDataTableEditor editor;
  private final String field;
  private final EditorType editorType;
  
  /**
   * Cached description of the time unit chosen for a period field; filled by getSecondaryData and
   * replaced by setFirstHalf when the user picks another unit.
   */
  private Object secondaryData;
  
  private boolean enabled = true;
  
  private DataRecord record;
  
  /**
   * Current selection as an object, which may be EXTENSIBLE_SELECTION_VALUE while the user types a
   * free value.
   */
  private Object selectionValue = null;
  
  /**
   * Cached options built by getSelectItems; rebuildSelectItems clears it.
   */
  private SelectItem[] selectItems;
  
  private String emptyMessage = getResourceManager().getResourceString("webDesktop_Editor_emptyMessage");
  
  private TimeUnitsManager timeUnitsManager;

  private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
  private int inputSize;
  private EmbeddedEditor embeddedEditor;
  private String icon;
  private boolean largeEditor;
  /**
   * Passed to every setValueAt call and error message; setRecord leaves it unchanged.
   */
  private int recordIndex;
  private String statusLabel;
  
  private String statusComment;
  
  private String group;
  
  public CellEditor(SessionContext sessionContext, WebDataTableEditor editor, DataRecord record, String field) 
  {
    // Without an editor the record index falls back to 0.
    this(sessionContext, editor, record, field, editor != null ? editor.getRecordIndex(record) : 0);
  }
  
  /**
   * For a caller that already knows the position of the record in the table.
   */
  public CellEditor(SessionContext sessionContext, WebDataTableEditor editor, DataRecord record, String field, int recordIndex) 
  {
    super(sessionContext);
    
    this.editor = editor;
    this.record = record;
    
    this.field = field;
    
    // getFieldFormat reads record and field, so both are assigned before this call.
    FieldFormat fieldFormat = getFieldFormat();
    
    editorType = TypeMapper.getEditorType(fieldFormat);
    
    this.recordIndex = recordIndex;
    
    // With an empty-string default the placeholder is also "", so a blank input matches it in
    // setPageData and the default "" is written back.
    if ("".equals(fieldFormat.getDefaultValue()))
    {
      emptyMessage = "";
    } 
    else
    {
      emptyMessage = getResourceManager().getResourceString("webDesktop_Editor_emptyMessage");
    }
    
    // Initializes the selection value from the current cell value
    resetSelectionValue(record.getValue(field));
  }
  
  public String getEditorOptions()
  {
    FieldFormat fieldFormat = getFieldFormat();
    // Both branches yield the options, or null when there are none.
    return (fieldFormat.getEditorOptions() != null) ? fieldFormat.getEditorOptions() : null;
  }
  
  public String getEditorOptionsOrData(){
    FieldFormat fieldFormat = getFieldFormat();
    // Falls back to the cell value's text, so getLinkImage and executeAction can read a reference
    // stored either in the options or in the cell itself.
    return (fieldFormat.getEditorOptions() != null) ? fieldFormat.getEditorOptions() : getData().toString();
  }
  
  public boolean isEditorReadonly()
  {
    return editor.isReadonly();
  }
  
  public FieldFormat getFieldFormat()
  {
    return record.getFormat(field);
  }
  
  public Object getData()
  {
    return record.getValue(field);
  }

  public WebDataTableEditor getEditor()
  {
    return editor;
  }
  
  public String getField()
  {
    return field;
  }
  
  public EditorType getEditorType() 
  {
    return editorType;
  }

  public int getInputSize()
  {
    return inputSize;
  }

  public void setInputSize(int inputSize)
  {
    this.inputSize = inputSize;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }
  
  public DataRecord getRecord()
  {
    return record;
  }
  
  public void setRecord(DataRecord record)
  {
    this.record = record;
  }
  
  
  
  public EmbeddedEditor getEmbeddedEditor()
  {
    // Built on first use; cellUpdated drops it unless it is a table editor, so the next call
    // builds a fresh one.
    if (embeddedEditor == null)
    {
      embeddedEditor = EmbeddedEditorFactory.getEmbeddedEditorFactory().getEmbeddedEditor(this, getEditorType(), getSessionContext());
      embeddedEditor.setEditor(this);
    }
    
    return embeddedEditor;
  }

  public void setData(Object data)
  {
    // Writes with true as the last argument, where setPageData passes false.
    editor.setValueAt(data, recordIndex, record, getFieldFormat(), true);
    
    resetSelectionValue(data);
  }

  /**
   * For selection fields the value goes through the string coding: a known key becomes "item<N>"
   * and maps back to itself, null maps to null, and an unknown value becomes "other" and maps to
   * the sentinel, which is kept. With keys {A, B}, data C leaves the sentinel while data B sets
   * selectionValue to B. An earlier sentinel also survives when the format has no selection map.
   */
  public void resetSelectionValue(Object data)
  {
    if (getFieldFormat().getSelectionValues() != null)
    {
      selectionValue = selectionValueAsObject(selectionValueAsString(data));
    }
    
    if (!EXTENSIBLE_SELECTION_VALUE.equals(selectionValue))
      selectionValue = data;
  }

  public void selectionChangedByUser(ValueChangeEvent event)
  {
    // The page posts coded strings, so both values are decoded before listeners get them.
    Object oldValue = selectionValueAsObject((String) event.getOldValue());
    Object newValue = selectionValueAsObject((String) event.getNewValue());
    
    firePropertyChange(DATA_PROPERTY, oldValue, newValue);
  }
  
  public void dataChangedByUser(ValueChangeEvent event)
  {
    firePropertyChange(DATA_PROPERTY, event.getOldValue(), event.getNewValue());
  }
  
  /**
   * Inverse of selectionValueAsString: blank gives null, "other" gives the sentinel, and "item<N>"
   * gives the Nth key in map iteration order. With keys {x, y, z}, "item2" gives z. A non-numeric
   * or out-of-range index and any other text throw ConverterException.
   */
  private Object selectionValueAsObject(String value)
  {
    Map<Object, String> selectionValues = getFieldFormat().getSelectionValues();
    if (selectionValues == null)
      throw new IllegalStateException("No selectionValues availible for the editor");

    if (value == null || value.trim().length() == 0)
    {
      return null;
    } 
    else if (EXTENSIBLE_SELECTION_STRING.equals(value))
    {
      return EXTENSIBLE_SELECTION_VALUE;
    } 
    else if (value.startsWith(ITEM_PREFIX))
    {
      String itemNumberString = value.substring(ITEM_PREFIX.length());
      int itemNumber;
      
      try 
      {
        itemNumber = Integer.parseInt(itemNumberString);
      } 
      catch (NumberFormatException ex)
      {
        throw new ConverterException(ex);
      }
      
      // Positional scan; it matches the index assigned by selectionValueAsString only while the
      // map keeps the same iteration order.
      int i = 0;
      for (Object item : selectionValues.keySet())
      {
        if (i == itemNumber)
          return item;
        
        i++;
      }
      
      throw new ConverterException();
    } 
    else
    {
      throw new ConverterException("Illegal string value: " + value);
    }
  }

  /**
   * Without a selection map the value's plain text is returned. Otherwise null gives "", the
   * sentinel gives "other", a key gives "item" plus its position, and a value not among the keys
   * also gives "other".
   */
  public String selectionValueAsString(Object value)
  {
    Map<Object, String> selectionValues = getFieldFormat().getSelectionValues();
    
    if (selectionValues == null)
      return value == null ? null : value.toString();
    
    if (value == null)
    {
      return "";
    } 
    else if (EXTENSIBLE_SELECTION_VALUE.equals(value))
    {
      return EXTENSIBLE_SELECTION_STRING;
    } 
    else
    {
      int i = 0;
      for (Object item : selectionValues.keySet())
      {
        // Null keys are never matched.
        if (item != null && item.equals(value))
          return ITEM_PREFIX + i;
        
        i++;
      }
      
      return EXTENSIBLE_SELECTION_STRING;
    }
  }
  
  public String getFieldHint()
  {
    return editor.getFieldHint(this);
  }

  public void setPageData(Object data)
  {
    // Fields whose format type is 'T' are never written from page text.
    if ('T' == getFieldFormat().getType())
    {
      return;
    }

    // The stored password never goes to the page, so an empty one posted back means none was typed
    if ("password".equals(getFieldFormat().getEditor()) && "".equals(data))
    {
      return;
    }

    Object dataToWrite = data;

    try
    {      
      // The placeholder shown for an empty value, posted back unchanged, stands for the format's
      // default value.
      if (getEmptyMessage().equals(dataToWrite))
      {
        dataToWrite = getFieldFormat().getDefaultValue();
      }

      if (dataToWrite != null) 
      {
        // Only date editors other than "date" receive text, which is parsed with the user's format
        // for that editor name; a "date" editor's value is written as posted.
        if (getEditorType() == EditorType.DATE && !"date".equals(getFieldFormat().getEditor()))
        {
          UserPreferences up = sessionContext.getUserPreferences();
          DateFormat format = up.getDateFormatForEditor(getFieldFormat().getEditor());
          
          try
          {
            dataToWrite = format.parse(dataToWrite.toString());
          }
          catch (ParseException e)
          {
            Logger.getLogger("ag.web").debug("Error parsing input data to required date format: " + e.getMessage(), e);
            
            String mess = "Error parsing input data to required date format: " + dataToWrite;
            
            // The text is not written on: its failed conversion would leave a second incorrect
            // value in the cell, which the next good date does not clear
            editor.setIncorrectValue(getRecord(), getField(), mess, dataToWrite.toString(), null);
            return;
          }
        } 
        else if (getEditorType() == EditorType.TEXTFIELD && "period".equals(getFieldFormat().getEditor()))
        {
          TimeUnitsManager tum = getTimeUnitsManager();
          // The typed count is multiplied by the length of the currently chosen unit: 5 with a
          // unit of length 60000 stores 300000.
          dataToWrite = Long.parseLong(dataToWrite.toString()) * tum.getUnitByDescription(getSecondaryData().toString()).getLength();
        }
        else if (getEditorType() == EditorType.COLOR)
        {
          // Accepts the "#rrggbb" text that getConvertedValueForPageData produces, so a shown
          // color posts back to the same Color.
          dataToWrite = Color.decode(dataToWrite.toString());
        }
      }
      
      // The sentinel is kept so the free-text input stays visible after the typed value is stored.
      if (!EXTENSIBLE_SELECTION_VALUE.equals(selectionValue))
        selectionValue = dataToWrite;

      editor.setValueAt(dataToWrite, recordIndex, record, getFieldFormat(), false);
    }
    catch (Exception ex)
    {
      // Any failure, such as a non-numeric period or a bad color, is stored as an incorrect value
      // with no half, which getPageData then shows in place of the stored value.
      String mess = "Failed to set '" + field + "' in record " + recordIndex + ": " + ex.getMessage();
      
      editor.setIncorrectValue(getRecord(), getField(), mess, dataToWrite == null ? null : dataToWrite.toString(), null);
    }
  }
  
  /**
   * Uses the cell's own Color for color fields, otherwise the color the table editor assigns to
   * this cell.
   */
  public String getColor()
  {
    Object pd = getData();
    
    Color color;
    
    if (getEditorType() == EditorType.COLOR && pd != null)
    {
      color = (Color) pd;
    }
    else
    {
      color = editor.getColor(this);
    }
    
    if (color != null)
    {
      // Drops the alpha byte: opaque red has getRGB 0xffff0000, which prints "ffff0000" and
      // becomes "ff0000".
      String rgb = String.format("%08x", color.getRGB());
      rgb = rgb.substring(2, rgb.length());
      return rgb;
    }
    
    return null;
  }
  
  public void showContextAndCellMenu(ActionEvent e) 
  {
    ActionMenu contextMenu = editor.getContextMenu(this, true);
    // A missing or empty menu shows nothing.
    if (contextMenu == null || contextMenu.getChildren() == null || contextMenu.getChildren().isEmpty())
      return;
    
    ContextMenuBean.get(getSessionContext()).showContextMenu(contextMenu, e.getComponent(), getSessionContext().getModalComponents());
  }
  
  public void showContextMenu(ActionEvent e) 
  {
    ActionMenu contextMenu = editor.getContextMenu(this, false);
    if (contextMenu == null || contextMenu.getChildren() == null || contextMenu.getChildren().isEmpty())
      return;
    
    ContextMenuBean.get(getSessionContext()).showContextMenu(contextMenu, e.getComponent(), getSessionContext().getModalComponents());
  }
  
  /**
   * Option values use the same coding as getSelectionValue, so the page can match the current
   * choice. An extensible format adds an "other" entry, and a format without selection values
   * throws.
   */
  public SelectItem[] getSelectItems()
  {
    if (selectItems != null)
      return selectItems;
    
    LinkedList selectItems = new LinkedList();
    Map<Object, String> selectionValues = getFieldFormat().getSelectionValues();
    
    if (selectionValues == null)
      throw new IllegalStateException();
    
    for (Map.Entry<Object, String> entry : selectionValues.entrySet())
      selectItems.add(new SelectItem(selectionValueAsString(entry.getKey()), entry.getValue()));
    
    if (getFieldFormat().isExtendableSelectionValues())
    {
      selectItems.add(new SelectItem(selectionValueAsString(EXTENSIBLE_SELECTION_VALUE), getResourceManager().getResourceString("webDesktop_Editor_other")));
    }
    
    this.selectItems = (SelectItem[]) selectItems.toArray(new SelectItem[] {});
    
    return this.selectItems;
  }

  public String getSelectionValue()
  {
    return selectionValueAsString(selectionValue);
  }

  /**
   * Choosing "other" only records the sentinel and leaves the stored value as it is until the free
   * value arrives through setPageData. Any other choice is decoded and written, and null clears
   * the cell.
   */
  public void setSelectionValue(String selectionValue)
  {
    if (selectionValue != null)
    {
      this.selectionValue = selectionValueAsObject(selectionValue);
      
      if (!EXTENSIBLE_SELECTION_VALUE.equals(this.selectionValue))
      {
        setData(this.selectionValue);
        resetSelectionValue(this.selectionValue);
      }
    }
    else
    {
      setData(null);
      resetSelectionValue(null);
    }
  }
  
  public boolean isShowExtensibleSelection()
  {
    return EXTENSIBLE_SELECTION_VALUE.equals(selectionValue);
  }
  
  public String getEmptyMessage()
  {
    return emptyMessage;
  }

  public boolean isBoundToListeners()
  {
    // A cell counts as bound when it has "data" listeners or the table editor reports the field at
    // this record's current index as bound.
    if (!propertyChangeSupport.hasListeners(DATA_PROPERTY) && !editor.isCellBound(field, editor.getRecordIndex(record)))
    {
      return false;
    }
    return true;
  }

  public void setEmptyMessage(String emptyMessage)
  {
  }
  
  @Override
  public String getTitle()
  {
    return getFieldFormat().getDescription();
  }
  
  @Override
  public String getIcon() 
  {
    // The icon is resolved once and cached: first the field format's icon, then one from the table
    // editor's context menu generator.
    if (icon != null)
      return icon;
    
    icon = getFieldFormat() == null ? null : getFieldFormat().getIcon();
    
    if (icon == null)
    {
      icon = editor.getContextMenuGenerator().getIcon(this);
    }
    
    return icon;
  }
  
  public void setIcon(String icon)
  {
    this.icon = icon;
  }
  
  @Override
  public String getFacelet()
  {
    return null;
  }
  
 // Just a way to embed an image to the inline action editor
  public String getLinkImage() 
  {
    // For reference editors the image is the icon named by the reference's field, or "empty_16x16"
    // when the reference has no field.
    if ("reference".equals(getFieldFormat().getEditor()))
    {
      String eo = getEditorOptionsOrData();
      Reference ref = new Reference(eo);
      
      if (ref.getField() == null)
      {
        return ResourceManager.getIconPath("empty_16x16");
      }
      else
      {
        return ResourceManager.getIconPath(ref.getField());
      }
    }
    
    return null;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    // "contextmask" editors allow masks in the tree, "context" editors do not, and any other
    // editor runs the referenced action.
    boolean allowMasks = true;
    
    if ("contextmask".equals(getFieldFormat().getEditor()))
    {
      showEntityMaskSelector(allowMasks);
    }
    else if ("context".equals(getFieldFormat().getEditor()))
    {
      showEntityMaskSelector(false);
    }
    else
    {
      executeAction();
    }
  }
  
  /**
   * Builds a context tree limited to the types listed in the editor options (all types when the
   * list is empty) and shows it in a selection dialog. When it closes, the chosen path is written
   * to the cell and announced as a data change.
   */
  public void showEntityMaskSelector(boolean allowMasks)
  {
    Set<String> contextTypes = new HashSet<String>();
    
    List<String> list = StringFieldFormat.decodeMaskEditorOptions(getEditorOptions());
    if (list != null)
      contextTypes.addAll(list);

    Context defaultContext = null;
    
    TreeProducer treeModelProvider = new TreeProducer(getSessionContext(), false, false, true, allowMasks, contextTypes, defaultContext);
    TreeUIProducer treeUIProducer = new TreeUIProducer(getSessionContext(), treeModelProvider, true, Server.getContextManager().getRoot());
    
    boolean singleSelection = true;
    
    final Tree tree = treeUIProducer.execute();
    
    tree.setSingleSelection(true);
    tree.setTitle(Cres.get().getString("dteMakeSelection"));
    
    // The tree opens at the current path unless the value is the empty-message placeholder and
    // differs from the default.
    if (getData() != null && (!getData().equals(getEmptyMessage()) || getData().equals(getFieldFormat().getDefaultValue())))
      tree.expandPath(getData().toString(), false, true);
    
    final TreeSelectionDialog treeSelectionDialog = new TreeSelectionDialog();
    
    tree.addCloseListener(new Renderable.RenderableClosedListener() 
    {
      @Override
      public void renderableClosed() 
      {
        if (tree.getSingleSelectedNode() == null)
          return;
        
        // A node that was selected but is not in the dialog's result, as when the dialog is
        // dismissed, writes nothing.
        if (treeSelectionDialog.getResult() == null || !treeSelectionDialog.getResult().contains(tree.getSingleSelectedNode()))
          return;
        
        String contextPath = (String) tree.getSingleSelectedNode().getUserObject();
        
        // A leading dot is removed, so ".a.b" is stored as "a.b".
        if (contextPath.startsWith("."))
          contextPath = contextPath.substring(1);
        
        // Read before setData so listeners receive the previous value.
        Object oldValue = getData();
        setData(contextPath);
        
        firePropertyChange(DATA_PROPERTY, oldValue, contextPath);
      }
    });
    
    treeSelectionDialog.showDialog(tree, getSessionContext(), true);
  }

  protected void firePropertyChange(String propertyName, Object oldValue, Object newValue)
  {
    propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
  }
  
  public void addPropertyChangeListener(PropertyChangeListener l)
  {
    propertyChangeSupport.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l)
  {
    propertyChangeSupport.removePropertyChangeListener(l);
  }
  
  public void executeAction() 
  {
    // Only a reference with the "action" schema runs; a context the caller cannot resolve ends
    // silently.
    String eo = getEditorOptionsOrData();
    
    Reference ref = new Reference(eo);
    
    if (!"action".equals(ref.getSchema()))
      return;

    CallerController cc = getSessionContext().getCallerController();
    
    ServerContext ctx = Server.getContextManager().get(ref.getContext(), cc);

    if (ctx == null) 
      return;
    
    ActionDefinition actionDef = ctx.getActionDefinition(ref.getEntity(), cc);
    
    ActionHelper.executeAction(getSessionContext(), null, ctx, actionDef, null);
    
  }
  
  private TimeUnitsManager getTimeUnitsManager()
  {
    // Built once from the editor options, which list the units a period field offers.
    if (timeUnitsManager == null)
      timeUnitsManager = new TimeUnitsManager(getEditorOptions());
    
    return timeUnitsManager;
  }

  private Object getSecondaryData()
  {
    // The first unit is chosen by selectUnitByPeriod from the stored value, or from 0 when the
    // cell is empty.
    if (secondaryData == null)
    {
      TimeUnitsManager tum = getTimeUnitsManager();
      
      long value = 0;
      
      if (getData() != null)
        value = Long.parseLong(getData().toString());
      
      secondaryData = tum.selectUnitByPeriod(value).getDescription();
    }
    
    return secondaryData;
  }

  /**
   * Left part of a split editor. A "first" incorrect text wins; date editors other than "date" and
   * "time" show the Date itself, period fields show the unit description, and other fields show
   * null.
   */
  public Object getFirstHalf()
  {
    WebDataTableEditor.IncorrectFieldValue incorrectCellValue = editor.getIncorrectCellValue(this);
    if (incorrectCellValue != null && "first".equals(incorrectCellValue.getHalf()))
    {
      return incorrectCellValue.getValue();
    }
    if (getEditorType() == EditorType.DATE && !"date".equals(getFieldFormat().getEditor()) && !"time".equals(getFieldFormat().getEditor()))
    {
      return getData();
    }
    else if (getEditorType() == EditorType.TEXTFIELD && "period".equals(getFieldFormat().getEditor()))
    {
      return getSecondaryData();
    }
    else
    {
      return null;
    }
  }

  /**
   * Sets the date part of a date-time field or the unit of a period field; any exception is stored
   * as a "first" incorrect value.
   */
  public void setFirstHalf(Object firstHalf)
  {
    try
    {
    if (getEditorType() == EditorType.DATE && !"date".equals(getFieldFormat().getEditor()) && !"time".equals(getFieldFormat().getEditor()))
    {
      if (firstHalf == null)
      {
        // Clearing the date clears the whole value.
        editor.setValueAt(null, recordIndex, record, getFieldFormat(), true);
        return;
      }
       
      Date date = (Date) firstHalf;
     
      // The chosen date is placed in a calendar in the user's time zone, when one is set, so the
      // time of day below applies in that zone.
      Calendar value = new GregorianCalendar();
      
      UserPreferences userPreferences = sessionContext.getUserPreferences();
      
      String tz = userPreferences.getTimeZone();
      
      if (tz != null)
      {
        value.setTimeZone(TimeZone.getTimeZone(tz));
      }
      
      value.setTimeInMillis(date.getTime());
     
      // Starts at the current time, so without a parsable time text the new date takes the clock's
      // time of day.
      Calendar secondHalf = new GregorianCalendar();
      
      SimpleDateFormat format = userPreferences.getDateFormat(userPreferences.getTimePattern(), false);
      
      // getSecondHalf gives the shown time text, which may be an incorrect "second" text, so the
      // merge uses what the user sees.
      String timeVal = (String) getSecondHalf();
      
      if (timeVal != null && timeVal.length() != 0 && !getEmptyMessage().equals(timeVal)) 
      {
        try
        {
          secondHalf.setTime(format.parse(timeVal));
        }
        catch (ParseException e)
        {
          // A time that cannot be parsed leaves the stored value unchanged.
          Logger.getLogger("ag.web").error("Unexpected error in cell '" + field + "' of " + recordIndex + " record ");
          return;
        }
      }
          
      value.set(Calendar.HOUR_OF_DAY, secondHalf.get(Calendar.HOUR_OF_DAY));
      value.set(Calendar.MINUTE, secondHalf.get(Calendar.MINUTE));
      value.set(Calendar.SECOND, secondHalf.get(Calendar.SECOND));
      value.set(Calendar.MILLISECOND, secondHalf.get(Calendar.MILLISECOND));
      
      editor.setValueAt(value.getTime(), recordIndex, record, getFieldFormat(), true);
    }
    
    else if (getEditorType() == EditorType.TEXTFIELD && "period".equals(getFieldFormat().getEditor()))
    {
      if (firstHalf != null)
      {
        TimeUnitsManager tum = getTimeUnitsManager();
        
        Object secData = getSecondaryData();
        
        Long rawValue;
        if (getData() != null && secData != null)
        {
          // The stored value is converted back to a count in the old unit; the integer division
          // drops any remainder.
          rawValue = (((Long.parseLong(getData().toString())) / (tum.getUnitByDescription(secData.toString()).getLength())));
        }
        else
        {
          rawValue = null;
        }
        
        // Switching units keeps the count, not the duration: 7200000 with a unit of length 3600000
        // gives 2, and switching to a unit of length 60000 stores 120000.
        secondaryData = firstHalf;
        
        TimeUnit unit = secondaryData == null ? null : tum.getUnitByDescription(secondaryData.toString());
        
        Long value = rawValue != null && unit != null ? rawValue * unit.getLength() : null;
          
        editor.setValueAt(value, recordIndex, record, getFieldFormat(), true);
      }
    }
    }
    catch (Exception ex)
    {
      String mess = "Failed to set '" + field + "' in record " + recordIndex + ": " + ex.getMessage();
      editor.setIncorrectValue(getRecord(), getField(), mess,  firstHalf == null ? null : firstHalf.toString(), "first");
    }
  }
  
  /**
   * Sets the time part of a date-time field. Empty input on an empty cell does nothing, empty
   * input on a dated cell and a time without a date are both stored as "second" incorrect values,
   * and any parse failure is stored the same way.
   */
  public void setSecondHalf(Object secondHalf)
  {
    if (getEditorType() == EditorType.DATE && !"date".equals(getFieldFormat().getEditor()) && !"time".equals(getFieldFormat().getEditor()))
    {
      UserPreferences up = sessionContext.getUserPreferences();
      DateFormat format = up.getDateFormat(up.getTimePattern(), false);
      
      try{ 
        if (secondHalf == null || secondHalf.toString().length() == 0 || getEmptyMessage().equals(secondHalf)) 
        {
          if (getData() == null) 
          {
            return;
          }
          String mess = "Can not parse empty value as time";
          editor.setIncorrectValue(getRecord(), getField(), mess, secondHalf == null ? null : secondHalf.toString(), "second");
          return;
        }
        
        if (getData() == null)
        {
          String mess = "Can not save time while date is not set";
          editor.setIncorrectValue(getRecord(), getField(), mess, secondHalf == null ? null : secondHalf.toString(), "second");
          return;
        }
      
        String tz = up.getTimeZone();
        
        SimpleDateFormat dFormat = up.getDateFormat(up.getDatePattern(), true);
        
        // Formatting and reparsing with the date pattern keeps only what that pattern shows, so
        // the stored time of day is dropped before the new time is applied.
        String str = dFormat.format((Date) getData());
        
        Date dat = dFormat.parse(str);
        
        Calendar newValue = new GregorianCalendar();
        
        if (tz != null)
        {
          newValue.setTimeZone(TimeZone.getTimeZone(tz));
        }
        
        newValue.setTimeInMillis(dat.getTime());
        
        Calendar secondCal = new GregorianCalendar();
        
        secondCal.setTime(format.parse((String) secondHalf));
        
        newValue.set(Calendar.HOUR_OF_DAY, secondCal.get(Calendar.HOUR_OF_DAY));
        newValue.set(Calendar.MINUTE, secondCal.get(Calendar.MINUTE));
        newValue.set(Calendar.SECOND, secondCal.get(Calendar.SECOND));
        newValue.set(Calendar.MILLISECOND, secondCal.get(Calendar.MILLISECOND));
        
        editor.setValueAt(newValue.getTime(), recordIndex, record, getFieldFormat(), true);
      }
      catch (Exception e)
      {
        Logger.getLogger("ag.web").debug("Error parsing input data to required time format: " + e.getMessage(), e);
        
        String mess = "Error parsing input data to required time format: " + secondHalf;
        
        editor.setIncorrectValue(getRecord(), getField(), mess, secondHalf == null ? null : secondHalf.toString(), "second");
      }
    }
  }
  
  /**
   * Right part of a split editor. A "second" incorrect text wins; date editors other than "date"
   * give the time text or the empty placeholder, and period fields give the list of unit options
   * rather than a value.
   */
  public Object getSecondHalf()
  {
    WebDataTableEditor.IncorrectFieldValue incorrectCellValue = editor.getIncorrectCellValue(this);
    if (incorrectCellValue != null && "second".equals(incorrectCellValue.getHalf()))
    {
      return incorrectCellValue.getValue();
    }
    if (getEditorType() == EditorType.DATE && !"date".equals(getFieldFormat().getEditor()))
    {
      UserPreferences up = sessionContext.getUserPreferences();
      
      DateFormat format = up.getDateFormat(up.getTimePattern(), true);
      
      try
      {
        Object data = getData();
        
        return data != null ? format.format(data) : getEmptyMessage();
      }
      catch (Exception e)
      {
        Logger.getLogger("ag.web").debug("Error formatting input data to required date format: " + e.getMessage(), e);
        return null;
      }      
    }
    else if (getEditorType() == EditorType.TEXTFIELD && "period".equals(getFieldFormat().getEditor()))
    {
      return getPeriodSelections();
    }
    else
    {
      return null;
    }
  }
    
  /**
   * One option per unit offered by the editor options, labelled and valued by the unit
   * description.
   */
  private List<SelectItem> getPeriodSelections()
  { 
    List<SelectItem> list = new LinkedList<SelectItem>();
    
    TimeUnitsManager tum = getTimeUnitsManager();
    
    for (TimeUnit tu : tum.getUnits())
    {
      SelectItem si = new SelectItem(tu.getDescription());
      
      list.add(si);
    }
    
    return list;
  }

  public String getStatusLabel()
  {
    return statusLabel;
  }

  public void setStatusLabel(String statusLabel)
  {
    this.statusLabel = statusLabel;
  }

  public String getStatusComment()
  {
    return statusComment;
  }

  /**
   * The group of the field, under which the view shows it with the other fields of that group.
   */
  public String getGroup()
  {
    return group;
  }

  public void setGroup(String group)
  {
    this.group = group;
  }

  public void setStatusComment(String statusComment)
  {
    this.statusComment = statusComment;
  }

  /**
   * Returns the data in the form suitable for single cell editor component.
   */
  public Object getPageData()
  {
    // Incorrect text with no half is shown as typed. For selection fields a known value is shown
    // as its description, while in "other" mode the raw value is shown so the user can edit it.
    WebDataTableEditor.IncorrectFieldValue incorrectCellValue = editor.getIncorrectCellValue(this);
    
    if (incorrectCellValue != null && incorrectCellValue.getHalf() == null)
    {
      return incorrectCellValue.getValue();
    }
    
    Object data = getConvertedValueForPageData();
    
    Map<Object, String> selVals = getFieldFormat().getSelectionValues();
      
    if (selVals != null)
    {
      if (EXTENSIBLE_SELECTION_VALUE.equals(selectionValue))
        return data;
      
      String descr = selVals.get(data);
      
      if (descr != null)
        return descr;
    }
    
    return data;
  }
  
  private Object getConvertedValueForPageData()
  {
    Object data = getData();
    
    // A "date" editor keeps the Date object, an empty "time" editor shows the placeholder, and
    // other date editors get text in the user's format for that editor.
    if (getEditorType() == EditorType.DATE)
    {
      if ("date".equals(getFieldFormat().getEditor()))
      {
        return data;
      }
      if ("time".equals(getFieldFormat().getEditor()) && data == null)
      {
        return getEmptyMessage();
      }
      
      UserPreferences up = sessionContext.getUserPreferences();
      
      DateFormat format = up.getDateFormatForEditor(getFieldFormat().getEditor());
      
      try
      {
        return data != null ? format.format(data) : null; 
      }
      catch (Exception e)
      {
        // On a formatting failure control falls through to the end and the raw value is returned.
        Logger.getLogger("ag.web").debug("Error formatting input data to required date format: " + e.getMessage(), e);
      }
    }
    else if (getEditorType() == EditorType.TEXTFIELD && "period".equals(getFieldFormat().getEditor()))
    {
      if (data == null)
      {
        return getEmptyMessage();
      }
      
      TimeUnitsManager tum = getTimeUnitsManager();
      
      // The stored value is divided by the chosen unit's length: 300000 with a unit of length
      // 60000 shows 5.
      return Long.parseLong(data.toString()) / tum.getUnitByDescription(getSecondaryData().toString()).getLength();
    }
    
    else if ("password".equals(getFieldFormat().getEditor()))
    {
      // The stored password is never sent to the page; setPageData ignores the resulting blank
      // input.
      return "";
    }
    else if (getEditorType() == EditorType.COLOR)
    {
      if (data == null)
        return null;
      // Same hex as getColor with "#" added, the form Color.decode reads back in setPageData.
      String rgb = String.format("%08x", ((Color)data).getRGB());
      rgb = rgb.substring(2, rgb.length());
      return "#" + rgb;
    }
    
    // An empty value shows the placeholder except for date editors other than "time", which show
    // null.
    if (data == null && (editorType != EditorType.DATE || "time".equals(getFieldFormat().getEditor())))
    {
      return getEmptyMessage();
    }
    else
    {
      return data;
    }    
  }
  
  public boolean isLargeEditor()
  {
    return largeEditor;
  }

  public void setLargeEditor(boolean largeEditor)
  {
    this.largeEditor = largeEditor;
  }
  
  protected void rebuildSelectItems()
  {
    selectItems = null;
  }
  
  /**
   * To be invoked when the associated row is changed dynamically.
   */
  public void cellUpdated()
  {
    rebuildSelectItems();
    
    if (embeddedEditor instanceof EmbeddedTableEditor)
    {
      WebDataTableEditor embeddedDTE = ((EmbeddedTableEditor) embeddedEditor).getTableIfExists();

      if (embeddedDTE != null)
      {
        embeddedDTE.getEditorModel().setDataTable((DataTable) getData());
        embeddedDTE.reinit();
      }
    } 
    else
    {
      embeddedEditor = null;
    }
    
    resetSelectionValue(record.getValue(field));
  }

  public String getCurrentTime() 
  {
    // Now, formatted with the user's time pattern.
    UserPreferences up = sessionContext.getUserPreferences();
    
    DateFormat format = up.getDateFormat(up.getTimePattern(), true);
    
    return format.format(new Date());
  }

  public void setCurrentTime(String currentTime)
  { 
  }
  
  public ValueChangeListener getSelectionChangedByUserListener()
  {
    return selectionChangedByUserListener;
  }
  
  /**
   * Wraps selectionChangedByUser so a page component can bind it as a value change listener.
   */
  private final ValueChangeListener selectionChangedByUserListener = new ValueChangeListener()
  {
    public void processValueChange(ValueChangeEvent event) throws AbortProcessingException
    {
      selectionChangedByUser(event);
    }
  };

  public String getFieldDescription()
  {
    return editor.getFieldDescription(this);
  }
  
  public String getIncorrectValue()
  {
    WebDataTableEditor.IncorrectFieldValue incorrectCellValue = editor.getIncorrectCellValue(this);
    if (incorrectCellValue != null)
    {
      return incorrectCellValue.getValue();
    }
    else
    {
      return null;
    }
  }
  
  public boolean isIncorrect()
  {
    if (editor.getIncorrectCellValue(this) != null)
    {
      return true;
    }
    return false;
  }
  
  public void setIncorrectValue(String value)
  {
  }
  
  public void setIncorrect(boolean incorrect)
  {
  }
  
  /**
   * Builds a one-record table for the given format and value, wires it into a new table editor and
   * returns that editor's cell editor for record 0.
   */
  public static CellEditor createSingleFieldCellEditor(SessionContext sessionContext)
  {
    return createSingleFieldCellEditor(sessionContext, SINGLE_DATA_FORMAT, new Data());
  }
  
  public static CellEditor createSingleFieldCellEditor(SessionContext sessionContext, FieldFormat ff, Object value)
  {
    DataTable dt = new DataTable(ff.wrap());
    DataRecord record = dt.addRecord();
    record.setValue(ff.getName(), value);
    
    DataTableEditorModel editorModel = new WebDataTableEditorModel();
    editorModel.setCallerController(sessionContext.getCallerController());
    WebDataTableEditor internalDTE = new WebDataTableEditor(sessionContext, editorModel)
    {
      @Override
      public void recreateColumnModel()
      {
        // Builds the column model only the first time it is requested.
        if (getColumnModel() == null)
    {
          super.recreateColumnModel();
        }
      }
    };
    // The table is set before reinit, and cell editors are requested after it, before the editor
    // for record 0 and the format's field is taken.
    editorModel.setDataTable(dt);
    internalDTE.setToolbarCreator(null);
    internalDTE.reinit();
    internalDTE.getCellEditors();
    
    CellEditor ed = internalDTE.getCellEditor(0, ff.getName());
    
    return ed;
  }
}

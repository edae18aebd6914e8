/*
 * Bridges the bindings declared in an editor's table format to the editor. createBindings hands
 * them to the base provider. writeReference applies each binding result to the whole table, a
 * cell, a field property, or the owner through an external writer. processBindings wakes the
 * listeners whose references read a changed cell. Subclasses supply the editor side through the
 * abstract hooks that repaint, resize, enable or replace it. Between start and stop, property
 * writes go to a private copy of the format.
 */
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.binding.AbstractBindingProvider;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.BindingException;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.binding.ReferenceListener;
import com.renretec.aggregate.common.binding.ReferenceWriter;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.Util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs the bindings of the format of the table a table editor shows: a binding's target is a cell
 * ("field", "field[row]") or a property of a field ("field#hidden", "field#readonly", "field#choices"
 * from a table of values and descriptions, "field#options" for its editor), or the
 * editor itself ("#enabled"). Changes of cells made in the editor are passed to the bindings that
 * read them. Subclasses connect it to the desktop or web editor.
 */
public abstract class AbstractDataTableEditorBindingProvider extends AbstractBindingProvider<Object>
{
  public static final String PROPERTY_HIDDEN = "hidden";
  public static final String PROPERTY_READONLY = "readonly";
  public static final String PROPERTY_ENABLED = "enabled";
  public static final String PROPERTY_CHOICES = "choices";
  public static final String PROPERTY_OPTIONS = "options";
  
  private final DataTableEditorModel model;
  /**
   * Whether the table already has its own format in this run; start clears it so the next property
   * write splits again.
   */
  private boolean formatSplit;
  /**
   * Lets stop act only after start, so a second stop does nothing.
   */
  private boolean started;
  
  public AbstractDataTableEditorBindingProvider(DataTableEditorModel model)
  {
    this.model = model;
  }
  
  public DataTableEditorModel getEditorModel()
  {
    return model;
  }
  
  protected abstract void packEditor();
  
  protected abstract void updateEditor();
  
  protected abstract void fireCellUpdated(int mcol, int mrow);
  
  protected abstract void fireTableUpdated();
  
  protected abstract void setValue(Object value, int mcol, int mrow);
  
  protected abstract void setEditorEnabled(boolean enabled);
  
  protected abstract void setTable(DataTable table);
  
  protected abstract void startBindingsProcessing();
  
  protected abstract void stopBindingsProcessing();
  
  /**
   * The bindings of the table format, run at startup and when what they read changes.
   */
  public Map<Binding, EvaluationOptions> createBindings()
  {
    Map<Binding, EvaluationOptions> res = new LinkedHashMap<Binding, EvaluationOptions>();
    DataTable table = model.getDataTable();
    if (table != null)
    {
      for (Binding binding : table.getFormat().getBindings())
      {
        // Every binding of the format gets the same options, in format order kept by the
        // LinkedHashMap. With no table there are no bindings.
        res.put(binding, new EvaluationOptions(true, true));
      }
    }
    return res;
  }
  
  @Override
  public void start()
  {
    // Cleared before the base start runs the bindings, so their property writes split the format
    // afresh.
    formatSplit = false;
    started = true;
    super.start();
  }
  
  /**
   * Does nothing before start.
   */
  @Override
  public void stop()
  {
    if (!started)
    {
      return;
    }
    started = false;
    super.stop();
  }
  
  /**
   * Tells the bindings that read a cell of the field (in any row, or in this record) that it
   * changed. References to contexts or to the whole table are not told.
   */
  protected void processBindings(String field, int record, boolean init)
  {
    // Cleared in finally, so an exception from a listener cannot leave the model marked as
    // processing.
    model.setProcessingBindings(true);
    try
    {
      for (Map.Entry<ReferenceListener<Object>, Reference> en : getListenersCopy().entrySet())
      {
        Reference ref = en.getValue();
        // Only references to a field of this table qualify; a null field argument matches
        // listeners of every field.
        if (ref == null || ref.getContext() != null || ref.getEntity() != null || ref.getField() == null || (field != null && !ref.getField().equals(field)))
        {
          continue;
        }
        // A listener bound to one row hears only that row; one with no row hears every row.
        if (ref.getRow() != null && ref.getRow() != record)
        {
          continue;
        }
        // The cause is a copy given the changed row, so the listener's own reference keeps its row
        // unset.
        Reference cause = ref.clone();
        cause.setRow(record);
        // The binding reads the cells of the changed record
        if (model.getBindingEvaluator() != null)
        {
          model.getBindingEvaluator().getDefaultResolver().setDefaultRow(record);
        }
        try
        {
          en.getKey().referenceChanged(cause, null, null, false);
        }
        catch (BindingException ex)
        {
          // A failing binding is reported, and the loop goes on with the others.
          processError(en.getKey().getBinding(), EvaluationOptions.EVENT, cause, ex);
        }
      }
    }
    finally
    {
      model.setProcessingBindings(false);
    }
  }
  
  /**
   * The same for the field at this index of the table's format.
   */
  public void processBindings(int field, int record, boolean init)
  {
    DataTable table = model.getDataTable();
    // An index outside the format, e.g. -1 or the field count, is silently ignored.
    if (table != null && field >= 0 && field < table.getFieldCount())
    {
      processBindings(table.getFormat().getField(field).getName(), record, init);
    }
  }
  
  public void processCellBindings(String field, int record)
  {
    processBindings(field, record, false);
  }
  
  public void writeReference(int method, Reference destination, Reference cause, Object value) throws BindingException
  {
    DataTable table = model.getDataTable();
    if (table == null)
    {
      return;
    }
    if (destination.getEntity() != null)
    {
      // Another variable of the editor's owner ("entity$#enabled"): the owner, e.g. a properties
      // editor, writes it to the editor of that variable
      ReferenceWriter writer = model.getExternalReferenceWriter();
      if (writer == null)
      {
        // Without a writer from the owner, such a write fails.
        throw new BindingException("Cannot write '" + destination + "' in table editor");
      }
      writer.writeReference(destination, value);
      return;
    }
    
    String field = destination.getField();
    String property = destination.getProperty();
    
    if (field == null)
    {
      if (PROPERTY_ENABLED.equals(property))
      {
        // Only a change is written: the editor starts its bindings again when it is enabled or disabled
        boolean enabled = value != null && Boolean.parseBoolean(value.toString()) || Boolean.TRUE.equals(value);
        // E.g. a read-only editor and value "true" match, so the editor is enabled, while an
        // editable editor ignores "true". "TRUE" counts too, because parseBoolean ignores case;
        // null and other values count as false.
        if (model.isReadOnly() == enabled)
        {
          setEditorEnabled(enabled);
        }
        return;
      }
      // A binding of the whole table replaces it; null or an equal table leaves it as it is
      if (value == null || value instanceof DataTable)
      {
        if (value != null && !value.equals(table))
        {
          setTable((DataTable) value);
        }
        return;
      }
      // Any other value for the whole table is an error.
      throw new BindingException("Cannot write '" + destination + "' in table editor");
    }
    
    if (!table.getFormat().hasField(field))
    {
      // Checked before both properties and cells, so both fail the same way on an unknown field.
      throw new BindingException("Field not found: " + field);
    }
    
    if (property != null)
    {
      boolean flag = Boolean.TRUE.equals(value) || (value != null && Boolean.parseBoolean(value.toString()));
      // Fetching the field splits the format first, even when the property turns out unchanged or
      // unknown.
      FieldFormat ff = ownFormat(table).getField(field);
      if (PROPERTY_HIDDEN.equals(property))
      {
        if (ff.isHidden() != flag)
        {
          ff.setHidden(flag);
          // The fields shown are mapped anew with the editor's table (fireTableUpdated), whose row
          // count follows them only then
          fireTableUpdated();
          packEditor();
        }
      }
      else if (PROPERTY_READONLY.equals(property) || PROPERTY_ENABLED.equals(property))
      {
        // "#enabled" on a field is the inverse of "#readonly": enabled true makes readonly false.
        boolean readonly = PROPERTY_READONLY.equals(property) ? flag : !flag;
        if (ff.isReadonly() != readonly)
        {
          ff.setReadonly(readonly);
          fireTableUpdated();
        }
      }
      else if (PROPERTY_CHOICES.equals(property))
      {
        Map<Object, String> choices = new LinkedHashMap<Object, String>();
        if (value instanceof DataTable)
        {
          for (DataRecord rec : (DataTable) value)
          {
            // The first column is the value and the second, if present, the description. String
            // values go through the field's valueFromString. A value that is not a table yields an
            // empty map, which clears any existing choices.
            Object choice = rec.getValue(0);
            Object desc = rec.getFieldCount() > 1 ? rec.getValue(1) : null;
            choices.put(choice instanceof String ? ff.valueFromString((String) choice) : choice, desc != null ? desc.toString() : null);
          }
        }
        if (!choices.equals(ff.getSelectionValues()))
        {
          ff.setSelectionValues(choices);
          fireTableUpdated();
        }
      }
      else if (PROPERTY_OPTIONS.equals(property))
      {
        String options = value != null ? value.toString() : null;
        // Null-safe comparison: a null value clears the options only when some are set.
        if (options == null ? ff.getEditorOptions() != null : !options.equals(ff.getEditorOptions()))
        {
          ff.setEditorOptions(options);
          fireTableUpdated();
        }
      }
      else
      {
        throw new BindingException("Unknown field property: " + property);
      }
      // Runs after every known property, even when nothing changed.
      updateEditor();
      return;
    }
    
    // The row comes from the destination, else from the cause, else 0: writing "field" with cause
    // "other[3]" targets row 3.
    int row = destination.getRow() != null ? destination.getRow() : cause != null && cause.getRow() != null ? cause.getRow() : 0;
    if (row >= table.getRecordCount())
    {
      // E.g. row 5 in a table of 5 records fails, since rows run from 0 to 4.
      throw new BindingException("Record " + row + " not found in table of " + table.getRecordCount() + " records");
    }
    // Model coordinates may differ from the table's row and field; -1 in either means the editor
    // shows no such cell.
    int mcol = model.convertDataTableToModelColumn(row, field);
    int mrow = model.convertDataTableToModelRow(row, field);
    // Only a change is passed on to the bindings that read the cell, or a binding of a cell that
    // reads the cell itself would run for ever
    Object old = table.getRecord(row).getValue(field);
    if (mcol == -1 || mrow == -1)
    {
      // A hidden field is not in the editor's model, so it is set in the table itself
      try
      {
        table.getRecord(row).setValue(field, value);
      }
      catch (RuntimeException ex)
      {
        throw new BindingException(ex.getMessage(), ex);
      }
      // Compared with the value read back from the table, not with the value passed in.
      if (!Util.equals(old, table.getRecord(row).getValue(field)))
      {
        processBindings(field, row, false);
      }
      return;
    }
    // Visible cells are written through the editor, which is told of the change only when the
    // stored value differs.
    setValue(value, mcol, mrow);
    if (!Util.equals(old, table.getRecord(row).getValue(field)))
    {
      fireCellUpdated(mcol, mrow);
    }
  }
  
  /**
   * Writes a value set from outside the bindings (e.g. by another editor).
   */
  public void writeReference(Reference ref, Object value) throws BindingException
  {
    // With no cause, the row comes from the reference or defaults to 0.
    writeReference(EvaluationOptions.EVENT, ref, null, value);
  }
  
  /**
   * Bindings that change field properties work on a copy of the format, so that tables sharing it
   * are not affected.
   */
  private TableFormat ownFormat(DataTable table)
  {
    // Splits once per run, and again whenever the current format is immutable; a second property
    // write in the same run reuses the copy.
    if (!formatSplit || table.getFormat().isImmutable())
    {
      table.splitFormat();
      formatSplit = true;
    }
    return table.getFormat();
  }
}

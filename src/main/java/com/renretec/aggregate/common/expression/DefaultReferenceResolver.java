/*
 * Resolves one reference by its shape, following the cases in the class comment. With no context
 * and no entity, it reads only the default table. With a context and no entity, it returns a
 * context property. With an entity, it reads the variable or calls the function in that context,
 * then takes a field, a definition property or a table property of the result. getContext falls
 * back to the default context, and resolveEntity evaluates function parameters with the bound
 * evaluator. getFieldValue does the field and row lookup for both the default table and entity
 * tables.
 */
package com.renretec.aggregate.common.expression;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.util.SyntaxErrorException;

import java.util.Map;

/**
 * Resolves references against a context manager, a default context, a default table (at a default
 * row) and the evaluation environment:
 * <ul>
 * <li>no context and no entity: the default table ("{}"), one of its fields ("{str}", at the
 * reference's row or the default row, else row 0) or a property ("{#records}", "{#row}");</li>
 * <li>a context without entity: its path ("{.:}") or a property ("{.:#type}", name, description,
 * icon);</li>
 * <li>an entity: the value of a variable or the result of a function (parameters are evaluated
 * first) of the named or the default context, then the field and row of that table ("{.:status$connectionStatus}",
 * row 0 by default) or a property of the entity (description, help, readable, writable, group, records).</li>
 * </ul>
 * Field properties: svdesc (description of the selection value), description, help, type, string.
 */
public class DefaultReferenceResolver extends AbstractReferenceResolver
{
  public DefaultReferenceResolver()
  {
  }
  
  public DefaultReferenceResolver(DataTable defaultTable)
  {
    setDefaultTable(defaultTable);
  }
  
  public Object resolveReference(Reference ref, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException, ContextException
  {
    // References such as "{str}" or "{#records}" never need a context, so a resolver with only a
    // default table can handle them.
    if (ref.getContext() == null && ref.getEntity() == null)
    {
      return resolveDefaultTableReference(ref);
    }
    
    // A context is needed from here on; getContext throws ContextException when none is found,
    // which Evaluator wraps in an EvaluationException.
    Context con = getContext(ref);
    
    if (ref.getEntity() == null)
    {
      return getContextProperty(con, ref);
    }
    
    // Events and actions have no value to read, so only their definitions are consulted, without a
    // table.
    if (ref.getEntityType() == Reference.ET_EVENT || ref.getEntityType() == Reference.ET_ACTION)
    {
      return getDefinitionProperty(con, ref, null);
    }
    
    // Variables are read and functions are called here, so a function reference runs the function
    // each time it is resolved.
    DataTable table = resolveEntity(ref, con, environment);
    
    if (ref.getField() == null)
    {
      if (ref.getProperty() == null)
      {
        return table;
      }
      
      return getDefinitionProperty(con, ref, table);
    }
    
    // Entity tables default to row 0; the default row applies only to the default table.
    return getFieldValue(table, ref, ref.getRow() != null ? ref.getRow() : 0);
  }
  
  private Object resolveDefaultTableReference(Reference ref) throws EvaluationException
  {
    DataTable table = getDefaultTable();
    
    if (ref.getField() == null)
    {
      String property = ref.getProperty();
      
      if (property == null)
      {
        return getDefaultTableAggregate(table);
      }
      
      if (Reference.PROPERTY_ROW.equals(property))
      {
        // The reference's row comes first, then the default row, then 0. This works even when
        // there is no default table.
        return ref.getRow() != null ? ref.getRow() : getDefaultRow() != null ? getDefaultRow() : 0;
      }
      
      if (table == null)
      {
        throw new EvaluationException("No default table to resolve: " + ref.getImage());
      }
      
      return getTableProperty(table, property, ref);
    }
    
    if (table == null)
    {
      throw new EvaluationException("No default table to resolve: " + ref.getImage());
    }
    
    // A reference row of 2 wins. Without one, a default row of 5 is used, and with neither the row
    // is 0.
    int row = ref.getRow() != null ? ref.getRow() : getDefaultRow() != null ? getDefaultRow() : 0;
    
    return getFieldValue(table, ref, row);
  }
  
  /**
   * The value of "{}": the default table itself.
   */
  protected Object getDefaultTableAggregate(DataTable table)
  {
    return table;
  }
  
  /**
   * The context that a reference names: the default context for no context or ".", otherwise the
   * one the context manager finds.
   */
  public Context getContext(Reference ref) throws ContextException
  {
    String path = ref.getContext();
    
    // Both null and "." mean the default context; without one, the ContextException names the
    // path.
    if (path == null || path.equals("."))
    {
      if (getDefaultContext() == null)
      {
        throw new ContextException(Cres.get().getString("conNotAvail") + (path != null ? path : "") + " (no default context)");
      }
      
      return getDefaultContext();
    }
    
    Context con = null;
    ContextManager cm = getContextManager();
    
    // The context manager is preferred. Without one, the path is resolved from the default
    // context. With neither, the context stays null and the error below is thrown.
    if (cm != null)
    {
      con = cm.get(path, getCallerController());
    }
    else if (getDefaultContext() != null)
    {
      con = getDefaultContext().get(path, getCallerController());
    }
    
    if (con == null)
    {
      throw new ContextException(Cres.get().getString("conNotAvail") + path);
    }
    
    return con;
  }
  
  /**
   * The table of an entity: a variable's value or a function's output for the reference's
   * parameters.
   */
  protected DataTable resolveEntity(Reference ref, Context context, EvaluationEnvironment environment) throws ContextException, SyntaxErrorException, EvaluationException
  {
    if (ref.getEntityType() == Reference.ET_FUNCTION)
    {
      FunctionDefinition fd = context.getFunctionDefinition(ref.getEntity(), getCallerController());
      
      if (fd == null)
      {
        throw new ContextException("Function '" + ref.getEntity() + "' not available in context '" + context.getPath() + "'");
      }
      
      // The parameters may hold expressions. They are evaluated with the bound evaluator, or with
      // a new one around this resolver when none is set.
      Evaluator evaluator = getEvaluator() != null ? getEvaluator() : new Evaluator(this);
      
      // The parameters are built to fit the function's input format before the call.
      DataTable parameters = ContextUtils.constructTable(ref.getParameters(), fd.getInputFormat(), evaluator, environment);
      
      return context.callFunction(ref.getEntity(), getCallerController(), parameters);
    }
    
    // Any entity type other than function is read as a variable.
    return context.getVariable(ref.getEntity(), getCallerController());
  }
  
  private Object getContextProperty(Context con, Reference ref) throws EvaluationException
  {
    String property = ref.getProperty();
    
    // A missing property means the path, so "{.:}" gives the default context's path.
    if (property == null || property.equals("path"))
    {
      return con.getPath();
    }
    if (property.equals(Reference.PROPERTY_NAME))
    {
      return con.getName();
    }
    if (property.equals(Reference.PROPERTY_TYPE))
    {
      return con.getType();
    }
    if (property.equals(Reference.PROPERTY_DESCRIPTION))
    {
      return con.getDescription();
    }
    if (property.equals("icon"))
    {
      return con.getIconId();
    }
    
    throw new EvaluationException("Unknown context property '" + property + "' in reference: " + ref.getImage());
  }
  
  private Object getDefinitionProperty(Context con, Reference ref, DataTable table) throws ContextException, EvaluationException
  {
    String property = ref.getProperty();
    String entity = ref.getEntity();
    
    if (ref.getEntityType() == Reference.ET_VARIABLE)
    {
      // For variables and functions, the property is never null here, because resolveReference
      // only comes here for them when a property is set.
      VariableDefinition vd = con.getVariableDefinition(entity, getCallerController());
      
      if (vd != null)
      {
        if (property.equals(Reference.PROPERTY_DESCRIPTION))
        {
          return vd.getDescription();
        }
        if (property.equals("help"))
        {
          return vd.getHelp();
        }
        if (property.equals("readable"))
        {
          return vd.isReadable();
        }
        if (property.equals("writable"))
        {
          return vd.isWritable();
        }
        if (property.equals("group"))
        {
          return vd.getGroup();
        }
        if (property.equals("icon"))
        {
          return vd.getIconId();
        }
      }
    }
    else if (ref.getEntityType() == Reference.ET_FUNCTION)
    {
      FunctionDefinition fd = con.getFunctionDefinition(entity, getCallerController());
      
      if (fd != null)
      {
        if (property.equals(Reference.PROPERTY_DESCRIPTION))
        {
          return fd.getDescription();
        }
        if (property.equals("help"))
        {
          return fd.getHelp();
        }
        if (property.equals("group"))
        {
          return fd.getGroup();
        }
      }
    }
    else if (ref.getEntityType() == Reference.ET_EVENT)
    {
      EventDefinition ed = con.getEventDefinition(entity, getCallerController());
      
      // An event reference without a property tests whether the event exists: it is true when the
      // definition is found for this caller.
      if (property == null)
      {
        return ed != null;
      }
      
      if (ed != null)
      {
        if (property.equals(Reference.PROPERTY_DESCRIPTION))
        {
          return ed.getDescription();
        }
        if (property.equals("help"))
        {
          return ed.getHelp();
        }
        if (property.equals("group"))
        {
          return ed.getGroup();
        }
      }
    }
    
    // A property the definition does not know falls through to the table properties, so records of
    // a variable gives the record count of its value. Events have no table and end at the error.
    if (table != null && property != null)
    {
      return getTableProperty(table, property, ref);
    }
    
    throw new EvaluationException("Cannot resolve property '" + property + "' of entity '" + entity + "' in reference: " + ref.getImage());
  }
  
  private static Object getTableProperty(DataTable table, String property, Reference ref) throws EvaluationException
  {
    if (property.equals(Reference.PROPERTY_RECORDS))
    {
      return table.getRecordCount();
    }
    if (property.equals(Reference.PROPERTY_DESCRIPTION))
    {
      return table.getDescription();
    }
    if (property.equals("timestamp"))
    {
      return table.getTimestamp();
    }
    if (property.equals("fields"))
    {
      return table.getFieldCount();
    }
    
    throw new EvaluationException("Unknown table property '" + property + "' in reference: " + ref.getImage());
  }
  
  /**
   * A field of a row, or a property of it. A field that the table lacks may be given by its index
   * ("{0}"). A row beyond the table gives null.
   */
  protected Object getFieldValue(DataTable table, Reference ref, int row) throws EvaluationException
  {
    if (table == null)
    {
      throw new EvaluationException("No data to resolve: " + ref.getImage());
    }
    
    String field = ref.getField();
    FieldFormat ff;
    
    // The name is tried first, so a field actually named "0" wins over index 0.
    if (table.getFormat().hasField(field))
    {
      ff = table.getFormat().getField(field);
    }
    else
    {
      int index = -1;
      
      try
      {
        // A name that is not a number leaves the index at -1, which fails the range check. With 3
        // fields, "2" is the last field and "3" throws.
        index = Integer.parseInt(field);
      }
      catch (NumberFormatException ex)
      {
        // Not an index
      }
      
      if (index < 0 || index >= table.getFieldCount())
      {
        throw new EvaluationException("Field '" + field + "' not found in data table (" + table.getFormat() + "): " + ref.getImage());
      }
      
      ff = table.getFormat().getField(index);
    }
    
    Object value = null;
    
    // A row outside the table gives null for the value itself. Field properties such as
    // description or type still resolve, with the value left null.
    if (row >= 0 && row < table.getRecordCount())
    {
      DataRecord rec = table.getRecord(row);
      value = rec.getValue(ff.getName());
    }
    else if (ref.getProperty() == null)
    {
      return null;
    }
    
    String property = ref.getProperty();
    
    if (property == null)
    {
      return value;
    }
    // svdesc maps the value to its selection-value description. A value without an entry is
    // formatted by the field instead, and null stays null.
    if (property.equals(Reference.PROPERTY_SVDESC))
    {
      Map selectionValues = ff.getSelectionValues();
      if (selectionValues != null && selectionValues.containsKey(value))
      {
        Object desc = selectionValues.get(value);
        return desc != null ? desc.toString() : null;
      }
      return value != null ? ff.valueToString(value) : null;
    }
    if (property.equals(Reference.PROPERTY_DESCRIPTION))
    {
      return ff.getDescription();
    }
    if (property.equals("help"))
    {
      return ff.getHelp();
    }
    if (property.equals(Reference.PROPERTY_TYPE))
    {
      return String.valueOf(ff.getType());
    }
    if (property.equals("string"))
    {
      return value != null ? ff.valueToString(value) : null;
    }
    // records applies only when the cell holds a nested table; otherwise it falls through to the
    // error.
    if (property.equals(Reference.PROPERTY_RECORDS) && value instanceof DataTable)
    {
      return ((DataTable) value).getRecordCount();
    }
    
    throw new EvaluationException("Unknown field property '" + property + "' in reference: " + ref.getImage());
  }
}

/*
 * Turns a filter's plain rules into parameterized ones. getSourceData copies the "rules" table
 * into a selection table with a leading checkbox column. It drops rules that already have an
 * expression or a non-default parameterizer. applyParameterization keeps the ticked rows whose
 * mask yields events with a format, merges those formats and stores generated parameterizer XML in
 * each row. It then copies the rows back into "rules". parameterize runs both steps at once;
 * ParameterizeFilterAction lets the user edit the selection between them.
 */
package com.renretec.linkserver.filter;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.parameterization.ParameterizerFactory;
import com.renretec.linkserver.query.FormatHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FilterParameterizer
{
  public static final String FIELD_PARAMETERIZE = "parameterize";
  
  /**
   * This path has no user step, so every eligible rule keeps the default true in the checkbox
   * column and is parameterized.
   */
  public static void parameterize(EventFilterContext con, CallerController caller) throws ContextException
  {
    DataTable data = getSourceData(con, caller); 
    
    applyParameterization(con, data, caller);
  }
  
  static DataTable getSourceData(EventFilterContext con, CallerController caller) throws ContextException
  {
    DataTable data = con.getVariable("rules", caller);
    
    // Only the new checkbox column stays editable: every copied field is read-only and rows can't
    // be added or removed.
    TableFormat rf = data.getFormat().clone();
    rf.setUnresizable(true);
    
    for (FieldFormat ff:rf)
    {
      ff.setReadonly(true);
    }
    
    // Read back with getBoolean in applyParameterization; the default true marks each listed rule
    // as selected.
    FieldFormat ff = FieldFormat.create(FIELD_PARAMETERIZE, 'B');
    ff.setDescription(Lsres.get().getString("efAutoParameterizeField"));
    ff.setDefault(true);
    
    // Index 0 places the checkbox before all rule fields.
    rf.addField(ff, 0);
    
    DataTable selectData = new DataTable(rf);
    
    DataTableReplication.copy(data, selectData, true, true, true);
    
    // Skip rules that already have an expression or a custom parameterizer
    Iterator i = selectData.iterator();
    while (i.hasNext())
    {
      DataRecord rec = (DataRecord)i.next();
      
      String expression = rec.getString("expression");
      
      if (expression != null && expression.length() > 0)
      {
        i.remove();
        continue;
      }
      
      String parameterizer = rec.getString("parameterizer");
      
      // A parameterizer counts as custom only when it is non-empty and differs from the field's
      // default, so a rule holding exactly the default stays selectable.
      if (parameterizer != null && parameterizer.length() > 0 && !parameterizer.equals(selectData.getFormat("parameterizer").getDefaultValue()))
      {
        i.remove();
      }
    }
    
    return selectData;
  }
  
  /**
   * Changes sourceData in place. Rows left unticked are removed, and so are rows whose mask yields
   * no event definition with a format. Every remaining row gets generated parameterizer XML.
   */
  static void applyParameterization(EventFilterContext con, DataTable sourceData, CallerController caller) throws ContextException
  {
    Iterator i = sourceData.iterator();
    while (i.hasNext())
    {
      DataRecord rec = (DataRecord)i.next();
      
      if (!rec.getBoolean(FIELD_PARAMETERIZE))
      {
        i.remove();
        continue;
      }
      
      String contextMask = rec.getString("mask");
      
      List<Context> contexts = ContextUtils.expandMaskToContexts(contextMask, Server.getContextManager(), caller);
      
      List<TableFormat> rfs = new LinkedList<TableFormat>();
      
      for (Context context:contexts)
      {
        // Contexts lacking the event, or whose event has no format, add nothing to the merge.
        EventDefinition ed = context.getEventDefinition(rec.getString("event"), caller);
        
        if (ed == null)
        {
          continue;
        }
        
        TableFormat erf = ed.getFormat();
        
        if (erf != null)
        {
          rfs.add(erf);
        }
      }
      
      if (rfs.size() == 0)
      {
        i.remove();
        continue;
      }
      
      TableFormat mrf = mergeFormats(rfs);
      
      // For example, mask users.* becomes users__, and with event change the prefix is
      // users___change, so a field named value becomes users___change_value.
      String mcm = contextMask.replace("*", "_").replace(".", "_");
      String prefix = mcm + '_' + rec.getString("event");
      
      HashMap<String, String> prefixedToField = new HashMap<String, String>();
      
      for (FieldFormat mff:mrf)
      {
        String origName = mff.getName();
        
        String prefixedName = prefix + '_' + origName;
        
        // Maps each prefixed name back to its event field name for the XML generator.
        prefixedToField.put(prefixedName, origName);
        
        mff.setName(prefixedName);
        mff.setDescription("  " + mff.getDescription());
      }
      
      String xml = ParameterizerFactory.xmlForEventFormat(mrf, prefixedToField);
      
      rec.setValue("parameterized", true);
      rec.setValue("parameterizer", xml);
    }
    
    // Rows are copied onto a fresh read of the rules table, and only the setVariable below stores
    // the result.
    DataTable data = con.getVariable("rules", caller);
    
    DataTableReplication.copy(sourceData, data, true, true, false);
    
    con.setVariable("rules", caller, data);
  }
  
  /**
   * Groups the fields of all formats by name in first-seen order, and FormatHelper merges each
   * group into one field. For example, formats with (value, time) and (value, user) give value
   * merged from both, then time, then user.
   */
  private static TableFormat mergeFormats(Collection<TableFormat> rfs)
  {
    final LinkedHashMap<String, LinkedList<FieldFormat>> fields = new LinkedHashMap<String, LinkedList<FieldFormat>>();
    
    for (TableFormat rf:rfs)
    {
      List<FieldFormat> ffs = rf.getFields();
      
      for (FieldFormat ff:ffs)
      {
        LinkedList<FieldFormat> list;
        
        if (fields.containsKey(ff.getName()))
        {
          list = fields.get(ff.getName());
        }
        else
        {
          list = new LinkedList<FieldFormat>();
          fields.put(ff.getName(), list);
        }
        
        list.add(ff);
      }
    }
    
    TableFormat rf = new TableFormat();
    
    for (Map.Entry<String, LinkedList<FieldFormat>> entry : fields.entrySet())
    {
      FieldFormat ff = FormatHelper.mergeFormats(entry.getKey(), entry.getValue());
      
      rf.addField(ff);
    }
    
    return rf;
  }
}

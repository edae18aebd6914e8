/*
 * Turns the rules of an event filter into parameterized rules. getSourceData copies the rules into
 * a selection table with a new leading parameterize column. It drops rules that already carry a
 * manual expression or a non-default parameterizer. applyParameterization takes each ticked row,
 * merges the formats of the events it matches and prefixes their field names. It stores the
 * generated parameterizer XML in the row and writes the rows back into the rules variable.
 * parameterize chains the two steps directly, with the selection table unchanged in between.
 */
package com.renretec.linkserver.plugin.context.filters;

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
import com.renretec.aggregate.common.event.EventUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.parameterization.ParameterizerFactory;
import com.renretec.linkserver.query.FormatHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FilterParameterizer {
  
  public static final String FIELD_PARAMETERIZE = "parameterize";

  public static void parameterize(EventFilterContext con, CallerController caller) throws ContextException {
    DataTable data = getSourceData(con, caller);
    
    applyParameterization(con, data, caller);
  }
  
  static DataTable getSourceData(EventFilterContext con, CallerController caller) throws ContextException {
    // Get original DataTable 
    DataTable data = con.getVariable("rules", caller).clone();
    
    // Disable editing
    TableFormat rf = data.getFormat().clone();
    // Each field already in the cloned format becomes read-only; the parameterize field is added
    // after this loop, so the flag is not set on it.
    for (FieldFormat ff : rf) {
      ff.setReadonly(true);
    }
    
    // Add first column
    FieldFormat ff = FieldFormat.create(FIELD_PARAMETERIZE, FieldFormat.BOOLEAN_FIELD);
    ff.setDescription(Lsres.get().getString("efAutoParameterizeField"));
    ff.setDefault(true);
    // Index 0 makes parameterize the leading column, with true as its default.
    rf.addField(ff, 0);
    
    // Remove records with manual expressions    
    Iterator i = data.iterator();
    while (i.hasNext()) {
      DataRecord rec = (DataRecord)i.next();
      String expression = rec.getString("expression");
      // A rule with a non-empty manual expression is dropped, and continue skips the parameterizer
      // check for it.
      if (expression != null && expression.length() > 0) {
        i.remove();
        continue;
      }
      String parameterizer = rec.getString("parameterizer");
      // A non-empty parameterizer equal to the format's default value counts as unset. Only a
      // parameterizer that differs from the default drops the rule.
      if (parameterizer != null && parameterizer.length() > 0 && !parameterizer.equals(data.getFormat("parameterizer").getDefaultValue())) {
        i.remove();
      }
    }
    
    // Create new table and copy records back
    DataTable selectData = new DataTable(rf);
    // This method writes nothing back to the rules variable; the pruned records only go into the
    // table with the new format.
    DataTableReplication.copy(data, selectData, true, true, true, true);
    
    selectData.fixRecords();
    
    return selectData;
  }
  
  static void applyParameterization(EventFilterContext con, DataTable sourceData, CallerController caller) throws ContextException {
    Iterator i = sourceData.iterator();
    while (i.hasNext()) {
      DataRecord rec = (DataRecord)i.next();
      
      // Unticked rows are removed in the else branch, so only parameterized rows reach the final
      // copy.
      if (rec.getBoolean(FIELD_PARAMETERIZE)) {
        String contextMask = rec.getString("mask");
        // The mask is expanded with the caller's controller. Every event definition matching the
        // row's event on each resulting context adds its format when it has one.
        List<Context> contexts = ContextUtils.expandMaskToContexts(contextMask, Server.getContextManager(), caller);
        
        List<TableFormat> rfs = new LinkedList<>();
        for (Context context : contexts) {
          for (EventDefinition ed : EventUtils.getEventDefinitions(context.getContextManager(), context.getPath(), rec.getString("event"), caller)) {
            TableFormat erf = ed.getFormat();
            if (erf != null) {
              rfs.add(erf);
            }
          }
        }
        
        // Removes events with no available formats
        if (rfs.size() == 0) {
          // A row whose events yield no format is dropped and gets no parameterizer.
          i.remove();
          continue;
        }
        
        TableFormat mrf = mergeFormats(rfs);
        
        // Example: mask users.* and event alert give the prefix users_ALL_alert. A field value is
        // then renamed users_ALL_alert_value, and prefixedToField maps that name back to value.
        String mcm = contextMask.replace("*", "ALL").replace(".", "_");
        String men = rec.getString("event").replace("*", "ALLEVENTS");
        
        String prefix = mcm+'_'+men;
        
        HashMap<String,String> prefixedToField = new HashMap<>();
        for (FieldFormat mff : mrf) {
          String origName = mff.getName();
          String prefixedName = prefix+'_'+origName; 
          prefixedToField.put(prefixedName, origName);
          mrf.renameField(mff.getName(), prefixedName);
          mff.setDescription("  "+mff.getDescription());    
        }
        
        // The XML is built from the renamed merged format plus the map back to the original field
        // names.
        String xml = ParameterizerFactory.xmlForEventFormat(mrf, prefixedToField);
        
        rec.setValue("parameterized", true);
        rec.setValue("parameterizer", xml);
      } else {
        i.remove();
      }
    }
    
    // The surviving rows are replicated into the table read again from the rules variable, which
    // setVariable then stores.
    DataTable data = con.getVariable("rules", caller);
    DataTableReplication.copy(sourceData, data, true, true, false);
    
    con.setVariable("rules", caller, data);
  }

  /**
   * Groups fields by name across all formats in first-seen order and merges each group with
   * FormatHelper.mergeFormats. For example, formats [a, b] and [b, c] yield a, b, c, where b is
   * merged from two field formats.
   */
  private static TableFormat mergeFormats(Collection<TableFormat> rfs) {
    LinkedHashMap<String, LinkedList<FieldFormat>> fields = new LinkedHashMap<>();
    for (TableFormat rf : rfs) {
      List<FieldFormat> ffs = rf.getFields();
      for (FieldFormat ff : ffs) {
        LinkedList<FieldFormat> list;
        if (fields.containsKey(ff.getName())) {
          list = fields.get(ff.getName());
        } else {
          list = new LinkedList<>();
          fields.put(ff.getName(), list);
        }
        list.add(ff);
      }
    }
    TableFormat rf = new TableFormat();
    for (Map.Entry<String, LinkedList<FieldFormat>> entry : fields.entrySet()) {
      FieldFormat ff =  FormatHelper.mergeFormats(entry.getKey(), entry.getValue());
      rf.addField(ff);
    }
    return rf;
  }
}

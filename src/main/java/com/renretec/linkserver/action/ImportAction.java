/*
 * Imports rows of a generic data table as new children of an editable container. The outer
 * definition holds the container and the shared mapping and report formats. The inner action reads
 * the data, collects writable variables from the existing children and lets the user edit a
 * target-to-source mapping table. For each data row it then builds the "create" input, creates the
 * child and sets each mapped variable on it. Failures for a row or a variable are logged and
 * written to a report, which is shown at the end, and the loop carries on.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.Action;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.EditableChildrenContext;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ImportAction extends ServerActionDefinition {

  /**
   * Non-static, so it reads the enclosing definition's container field; instances must come from
   * instantiate on a definition object.
   */
  public class ImportActionImpl extends AbstractImportAction { // inner class to access the container

    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException {
      try {
        // A null result ends the action with no report; the null argument means no help text is
        // passed.
        DataTable data = importGenericDataTable(null);
        
        if (data == null) return null;
        
        // Runs before the mapping dialog, so an empty container throws before the user is asked
        // anything; the outer catch rewraps that exception.
        Map<String, VariableDefinition> variables = collectVariableDefinitions();
        
        // The editor is prefilled with one row per writable target; a null result means the dialog
        // was dismissed and nothing is created.
        DataTable mappings = getProcessor().editData(Cres.get().getString("mappings"), createMappingsTable(variables, data), "cm_import", "ls_actions_import", null);
        
        if (mappings == null) return null;
        
        DataTable report = new DataTable(FORMAT_REPORT);
        
        // Starts at -1 and is incremented first in the loop, so it equals the row number of rec;
        // it is the default row for evaluation and the index column of the report.
        int index = -1;
        
        for (DataRecord rec : data) {
          index++;
          
          FunctionDefinition fd = container.getFunctionDefinition("create");
          
          DataTable childInfo;
          
          try {
            // Only mapping rows whose target entity is the literal "childInfo" are used here; the
            // prefilled rows use variable names as entities, so this stays null unless such rows
            // were added.
            childInfo = processMappingsForVariable("childInfo", fd.toString(), fd.getInputFormat(), data, index, mappings, report);
          } catch (Exception ex) {
            Logger.getLogger("ag.core").error(Lsres.get().getString("acErrCreatingObject"), ex);
            report.addRecord().addInt(index).addBoolean(false).addString(null).addString(Lsres.get().getString("acErrCreatingObject") + ex.toString());
            continue;
          }
          
          // With nothing mapped, a default table in the create input format is used instead.
          if (childInfo == null) childInfo = new DataTable(fd.getInputFormat(), true);
          
          String name = childInfo != null ? childInfo.rec().getString("name") : null;
          
          // A missing or empty name is replaced by a generated one and written back, so the lookup
          // by name after create finds the child.
          if (name == null || name.length() == 0) {
            name = container.generateChildName();
            childInfo.rec().setValue("name", name);
          }
          
          try {
            // On failure the row is reported as unsuccessful and skipped, so no variables are set
            // for it.
            container.callFunction("create", getCallerController(), childInfo);
          } catch (Exception ex) {
            Logger.getLogger("ag.core").error(Lsres.get().getString("acErrCreatingObject"), ex);
            report.addRecord().addInt(index).addBoolean(false).addString(null).addString(Lsres.get().getString("acErrCreatingObject") + ex.toString());
            continue;
          }
          
          Context imported = container.getChild(name, getCallerController());
          
          // Reports success with the detailed string of the newly created child.
          report.addRecord().addInt(index).addBoolean(true).addString(null).addString(Lsres.get().getString("acCreatedNewResource") + imported.toDetailedString());
          
          // Insertion order of the LinkedHashMap, meaning the order in which each variable name
          // first appeared among the children.
          for (Map.Entry<String, VariableDefinition> entry : variables.entrySet()) {
            DataTable value;
            
            try {
              value = processMappingsForVariable(entry.getKey(), entry.getValue().toString(), entry.getValue().getFormat(), data, index, mappings, report);
            } catch (Exception ex) {
              Logger.getLogger("ag.core").error(Lsres.get().getString("acErrProcessingMappings"), ex);
              report.addRecord().addInt(index).addBoolean(false).addString(entry.getValue().toString()).addString(Lsres.get().getString("acErrProcessingMappings") + ex.getMessage());
              continue;
            }
            
            // Null means no field of this variable was bound, so the variable keeps the value it
            // got from create.
            if (value == null) continue;
            
            try {
              imported.setVariable(entry.getKey(), getCallerController(), value);
            } catch (Exception ex) {
              Logger.getLogger("ag.core").error(Lsres.get().getString("acErrSettingProperty"), ex);
              report.addRecord().addInt(index).addBoolean(false).addString(entry.getValue().toString()).addString(Lsres.get().getString("acErrSettingProperty") + ex.getMessage());
            }
          }
        }
        
        // Shows the accumulated report; the action itself always returns null.
        getProcessor().editData(Lsres.get().getString("acImportResults"), report, true, true, "cm_import", "ls_actions_import", null, null);
        return null;
      } catch (Exception ex) {
        // Every exception, including a ContextException, is wrapped again with its message.
        throw new ContextException(ex.getMessage(), ex);
      }
    }

    /**
     * Selection values are added to the result of FORMAT_MAPPINGS.clone(), not to the static
     * format, so each run sees only its own choices.
     */
    private DataTable createMappingsTable(Map<String, VariableDefinition> variables, DataTable data) {
      TableFormat mappingsFormat = FORMAT_MAPPINGS.clone();
      
      // Source choices are the "none" entry followed by one "{column}" entry per data column,
      // labelled with its description.
      mappingsFormat.getField(FIELD_MAPPINGS_SOURCE).addSelectionValue(MAPPING_NONE, Cres.get().getString("none"));

      for (FieldFormat ff : data.getFormat())
        mappingsFormat.getField(FIELD_MAPPINGS_SOURCE).addSelectionValue("{" + ff.getName() + "}", ff.getDescription());
      
      // Target choices cover each field of each collected variable that is neither hidden nor
      // read-only, encoded as a reference of entity = variable name and field = field name.
      for (Map.Entry<String, VariableDefinition> field : variables.entrySet()) 
        for (FieldFormat ff : field.getValue().getFormat()) {
          if (ff.isHidden() || ff.isReadonly()) continue;
          Reference source = createMappingReference(field, ff);
          mappingsFormat.getField(FIELD_MAPPINGS_TARGET).addSelectionValue(source.toString(), field.getValue().toString() + " > " + ff.toString());
        }
      
      DataTable mappings = new DataTable(mappingsFormat);
      
      // Same filter as the choices, so each row has a matching target; e.g. variable "address"
      // with field "host" and a data column "host" gives a row whose source is "{host}", while a
      // field with no same-named column gets MAPPING_NONE.
      for (Map.Entry<String, VariableDefinition> field : variables.entrySet()) 
        for (FieldFormat ff : field.getValue().getFormat()) {
          if (ff.isHidden() || ff.isReadonly()) continue;
          Reference source = createMappingReference(field, ff);
          mappings.addRecord().addString(source.toString()).addString(data.getFormat().hasField(ff.getName()) ? "{" + ff.getName() + "}" : MAPPING_NONE);
        }
      
      return mappings;
    }

    /**
     * The reference's string form is stored as the target and later parsed back in
     * processMappingsForVariable to match entity and field.
     */
    private Reference createMappingReference(Map.Entry<String, VariableDefinition> field, FieldFormat ff) {
      Reference source = new Reference();
      source.setEntity(field.getKey());
      source.setField(ff.getName());
      return source;
    }
    
    /**
     * Scans the "default" variable group of every child; only writable variables with a format are
     * kept, and for a duplicate name the first definition found wins. Throws when the container
     * has no children.
     */
    private Map<String, VariableDefinition> collectVariableDefinitions() throws ContextException {
      Map<String, VariableDefinition> variables = new LinkedHashMap<String, VariableDefinition>();
      
      List<Context> children = container.getChildren(getCallerController());
      
      if (children.size() == 0) throw new ContextException(Lsres.get().getString("acNoContextsInContainer"));
      
      for (Context<?, ?> child : children)
        for (VariableDefinition vd : child.getVariableDefinitions(getCallerController(), "default"))
          if (vd.isWritable() && vd.getFormat() != null && !variables.containsKey(vd.getName())) variables.put(vd.getName(), vd);
      
      return variables;
    }
    
    /**
     * Builds a one-record table in the given format by evaluating, for each field, the mapped
     * source expression against the data with the current row as default. Evaluation errors
     * propagate to the caller; a value that cannot be set is reported and the other fields are
     * still tried. Returns null when no field was set, so callers can skip the variable.
     */
    private DataTable processMappingsForVariable(String variable, String variableDescription, TableFormat format, DataTable data, int index, DataTable mappings, DataTable report) throws SyntaxErrorException, EvaluationException {
      Evaluator evaluator = new Evaluator(Server.getContextManager(), container, data, getCallerController());
      evaluator.getDefaultResolver().setDefaultRow(index);
      
      boolean bind = false;
      
      DataTable res = new DataTable(format, true);
      
      // Guarantees a record so rec() has one to fill.
      if (res.getRecordCount() == 0) res.addRecord();
      
      DataRecord rec = res.rec();
      
      for (FieldFormat ff : format) {
        String expression = null;
        
        for (DataRecord mapping : mappings) {
          Reference ref = new Reference(mapping.getString("target"));
          
          // No break: when several rows target the same field, the last one wins.
          if (ref.getEntity().equals(variable) && ref.getField().equals(ff.getName())) expression = mapping.getString("source");
        }
        
        // Targets without a source expression, including those left at MAPPING_NONE, are skipped.
        if (expression == null || expression.length() == 0) continue;

        Object value = evaluator.evaluate(new Expression(expression));
        
        try {
          rec.setValueSmart(ff.getName(), value);
          bind = true;
        } catch (Exception ex) {
          String message = MessageFormat.format(Lsres.get().getString("acErrSettingField"), ff.toString());
          Logger.getLogger("ag.core").error(message + ex.toString(), ex);
          report.addRecord().addInt(index).addBoolean(false).addString(variableDescription).addString(message + ex.getMessage());
        }
      }
      
      return bind ? res : null;
    }
  }

  private static final String FIELD_MAPPINGS_SOURCE = "source";
  private static final String FIELD_MAPPINGS_TARGET = "target";
  private static final String MAPPING_NONE = "";

  /**
   * Field order target then source matches the order of the addString calls in
   * createMappingsTable.
   */
  private static final TableFormat FORMAT_MAPPINGS = new TableFormat();
  static {
    FORMAT_MAPPINGS.addField("<" + FIELD_MAPPINGS_TARGET + "><S><F=R><D=" + Cres.get().getString("target") + ">");
    FORMAT_MAPPINGS.addField("<" + FIELD_MAPPINGS_SOURCE + "><S><F=E><D=" + Cres.get().getString("source") + "/" + Cres.get().getString("expression") + ">");
  }
  
  /**
   * Column order index, successful, property, status matches every report.addRecord chain in the
   * inner class.
   */
  private static final TableFormat FORMAT_REPORT = new TableFormat();
  static {
    FORMAT_REPORT.addField("<index><I><D=" + Cres.get().getString("index") + ">");
    FORMAT_REPORT.addField("<successful><B><D=" + Cres.get().getString("successful") + ">");
    FORMAT_REPORT.addField("<property><S><F=N><D=" + Cres.get().getString("property") + ">");
    FORMAT_REPORT.addField("<status><S><F=N><D=" + Cres.get().getString("status") + "/" + Cres.get().getString("error") + ">");
  }
  
  /**
   * The container that receives the imported children; read by the inner action.
   */
  private final EditableChildrenContext container;
  
  public ImportAction(EditableChildrenContext container) {
    super("import", Cres.get().getString("import"), ImportActionImpl.class);
    this.container = container;
  }
  
  /**
   * Returns an inner instance bound to this definition, which gives it access to container.
   */
  public Action instantiate() {
    return new ImportActionImpl();
  }
  
}

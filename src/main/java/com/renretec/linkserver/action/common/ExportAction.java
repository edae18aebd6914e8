/*
 * Exports chosen variables from the children of the defining context through a query. The user
 * picks all or only writable variables and a subset of child contexts. The user then ticks and
 * reorders rows in a table with one row per variable, or one per field for single-record formats.
 * The ticked rows become the SELECT list of a query text that the user may edit before the root
 * context's executeQuery function runs it and the result is shown for export. A null answer at any
 * prompt returns null, and any exception is rethrown as a ContextException carrying its message.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionHelper;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableQuery;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.QueryCondition;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExportAction extends ServerAction {

  private static final String ALIAS = "export";

  private static final String FIELD_DATA_VARIABLE = "variable";
  private static final String FIELD_DATA_FIELD = "field";
  private static final String FIELD_DATA_VDESC = "vdesc";
  private static final String FIELD_DATA_FDESC = "fdesc";
  private static final String FIELD_DATA_EXPORT = "export";

  /**
   * Rows are reorderable, so the order the user leaves them in becomes the column order of the
   * query.
   */
  private static final TableFormat FORMAT_DATA = new TableFormat();

  static {

    FORMAT_DATA.addField("<" + FIELD_DATA_VARIABLE + "><S><F=HR>");
    FORMAT_DATA.addField("<" + FIELD_DATA_FIELD + "><S><F=HRN>");
    FORMAT_DATA.addField("<" + FIELD_DATA_VDESC + "><S><F=R><D=" + Cres.get().getString("variable") + ">");
    FORMAT_DATA.addField("<" + FIELD_DATA_FDESC + "><S><F=R><D=" + Cres.get().getString("field") + ">");
    FORMAT_DATA.addField("<" + FIELD_DATA_EXPORT + "><B><D=" + Cres.get().getString("export") + ">");

    FORMAT_DATA.setReorderable(true);
  }

  /**
   * Keys of the option dialog; all variables is the default choice.
   */
  private static final int SOURCE_ALL_VARIABLES = 0;
  private static final int SOURCE_WRITABLE_VARIABLES = 1;

  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException {
    try {
      DataTable fields = new SimpleDataTable(FORMAT_DATA.clone());

      Context context = getDefiningContext();

      Map<Integer, String> options = new LinkedHashMap<Integer, String>();
      options.put(SOURCE_ALL_VARIABLES, Lsres.get().getString("acAllVariables"));
      options.put(SOURCE_WRITABLE_VARIABLES, Lsres.get().getString("acWritableVariables"));

      // A null choice ends the action without exporting.
      Integer source = ServerActionHelper.selectOption(Lsres.get().getString("acExportType"), options, SOURCE_ALL_VARIABLES, getProcessor());

      if (source == null) {
        return null;
      }

      List<Context> allContexts = context.getChildren(getCallerController());
      Collection<Context> contexts = ServerActionHelper.selectContexts(Cres.get().getString("contexts"), allContexts, Server.getContextManager(), getCallerController(), getProcessor());

      if (contexts == null || contexts.isEmpty()) {
        return null;
      }

      for (Context<Context, ContextManager> child : contexts) {
        // Definitions are merged across all chosen contexts; hidden, ungrouped and unformatted
        // ones are left out, and in writable mode read-only ones are left out too.
        for (VariableDefinition vd : child.getVariableDefinitions(getCallerController())) {
          if (vd.isHidden()) {
            continue;
          }

          if (vd.getGroup() == null) {
            // Only exporting variables where groups are defined.
            continue;
          }

          if (vd.getFormat() == null) {
            // Can only export formatted data.
            continue;
          }

          // source is unboxed here, so == compares the numeric value.
          if (source == SOURCE_WRITABLE_VARIABLES && !vd.isWritable()) {
            continue;
          }

          // Single-record formats expose each visible field as its own row; other formats get one
          // row with a null field that selects the whole variable.
          if (vd.getFormat().isSingleRecord()) {
            for (FieldFormat ff : vd.getFormat()) {
              if (ff.isHidden()) {
                continue;
              } else {
                DataTableQuery query = new DataTableQuery(new QueryCondition(FIELD_DATA_VARIABLE, vd.getName()), new QueryCondition(FIELD_DATA_FIELD, ff.getName()));

                // The query on variable and field names finds a row already added for an earlier
                // context, so each pair appears once however many contexts share it.
                if (fields.select(query) != null) {
                  // We only want unique combinations of variable and field.
                  continue;
                }

                DataRecord rec = fields.addRecord();
                rec.addString(vd.getName());
                rec.addString(ff.getName());
                rec.addString(vd.toString());
                rec.addString(ff.toString());
                // Rows start ticked only in writable mode; in all-variables mode the user must
                // tick them.
                rec.addBoolean(source.equals(SOURCE_WRITABLE_VARIABLES));
              }
            }
          } else {
            DataTableQuery query = new DataTableQuery(new QueryCondition(FIELD_DATA_VARIABLE, vd.getName()));

            if (fields.select(query) != null) {
              // We only want unique combinations of variable.
              continue;
            }

            DataRecord rec = fields.addRecord();
            rec.addString(vd.getName());
            rec.addString(null);
            rec.addString(vd.toString());
            rec.addString(Lsres.get().getString("acAllFields"));
            rec.addBoolean(source.equals(SOURCE_WRITABLE_VARIABLES));
          }
        }
      }

      fields.fixRecords();

      fields = getProcessor().editData(Lsres.get().getString("acSelectExportedFields"), fields, false, "ls_actions_export", null);

      if (fields == null) {
        return null;
      }

      // Example: ticking field 'value' of 'status' and the whole 'config' variable gives '
      // export.status$value, export.config' after SELECT. The FROM line is then the mask followed
      // by ':status:config' and ' as export'.
      String query = "SELECT" + "\n";

      Set<String> variables = new LinkedHashSet<String>();

      // The mask is the defining context's path joined with '*' through createName.
      String mask = ContextUtils.createName(context.getPath(), "*");
      int i = 0;

      for (DataRecord rec : fields) {
        if (!rec.getBoolean(FIELD_DATA_EXPORT)) {
          continue;
        }

        if (i > 0) {
          query += ", ";
        } else {
          query += " ";
        }

        String variable = rec.getString(FIELD_DATA_VARIABLE);
        String field = rec.getString(FIELD_DATA_FIELD);

        variables.add(variable);

        query += ALIAS + "." + variable + (field != null ? "$" + field : "");
        i++;
      }

      // Confirming the table with nothing ticked throws, and the catch below wraps it again in a
      // ContextException with the same message.
      if (i == 0) {
        throw new ContextException(Lsres.get().getString("acNoFieldsSelected"));
      }

      query += "\n";
      query += "FROM" + "\n";
      query += " " + mask;

      for (String variable : variables) {
        query += ":" + variable;
      }

      query += " as " + ALIAS;

      // A WHERE clause on context IDs is added only when some offered child was left out, listing
      // the chosen paths through StringUtils.print.
      if (!contexts.containsAll(allContexts)) {
        query += "\n";
        query += "WHERE" + "\n";

        Set<String> paths = new LinkedHashSet<String>();

        for (Context con : contexts) {
          paths.add(con.getPath());
        }

        query += ALIAS + "$CONTEXT_ID IN (" + StringUtils.print(paths, ", ", "'", true) + ")" + "\n";
      }

      // The user can rewrite the generated query; a null result ends the action without running
      // it.
      query = getProcessor().editText(Lsres.get().getString("acEditExportQuery"), query, "sql");

      if (query == null) {
        return null;
      }

      // The query runs on the root context, not the defining one, with the caller passed through.
      DataTable data = getDefiningContext().getRoot().callFunction("executeQuery", getCallerController(), query);

      getProcessor().editData(Lsres.get().getString("acExportData"), data, true, true, "cm_export", "ls_actions_export", Lsres.get().getString("acExportHelp"), null, null);

      return null;
    } catch (Exception ex) {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
}

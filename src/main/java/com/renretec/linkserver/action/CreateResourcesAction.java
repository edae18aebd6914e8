/*
 * Lets the caller choose which resources to build from the repository manager's builders. A
 * builder is listed only if its container is available for the caller's user and its resource does
 * not exist yet. The rows are sorted by type and shown for editing with a create flag. After
 * editing, each builder whose row has the flag set is built for that user, after a feedback
 * message. Rows are matched back to builders by container pattern plus builder name, so that pair
 * identifies a builder.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableQuery;
import com.renretec.aggregate.common.datatable.QueryCondition;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.context.ResourceBuilder;

public class CreateResourcesAction extends ServerAction {

  private static final String FIELD_PATTERN = "pattern";
  private static final String FIELD_NAME = "name";
  private static final String FIELD_TYPE = "type";
  private static final String FIELD_DESCRIPTION = "description";
  private static final String FIELD_CREATE = "create";

  private static TableFormat FORMAT = new TableFormat();

  static {
    FORMAT.addField("<" + FIELD_PATTERN + "><S><F=RH>");
    FORMAT.addField("<" + FIELD_NAME + "><S><F=RH>");
    FORMAT.addField("<" + FIELD_TYPE + "><S><F=R><D=" + Cres.get().getString("type") + ">");
    FORMAT.addField("<" + FIELD_DESCRIPTION + "><S><F=R><D=" + Cres.get().getString("description") + ">");
    FORMAT.addField("<" + FIELD_CREATE + "><B><A=1><D=" + Cres.get().getString("create") + ">");
  }

  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException {
    String username = getCallerController().getUsername();
    // Each call builds its table on its own copy of the shared static format.
    DataTable data = new DataTable(FORMAT.clone());
    RepositoryManager repositoryManager = RepositoryManager.get();

    for (ResourceBuilder builder : repositoryManager.getBuilders()) {
      if (repositoryManager.containerAvailable(builder, username, getCallerController()) && !repositoryManager.resourceExists(builder, username)) {
        DataRecord rec = data.addRecord();
        rec.addString(builder.getContainerPattern());
        rec.addString(builder.getName());
        rec.addString(builder.getTypeDescription());
        rec.addString(builder.getDescription());
      }
    }

    // Sorting by type groups the rows of the same resource type for the user.
    data.sort(FIELD_TYPE, true);
    data.fixRecords();

    // A null table ends the action without building anything.
    data = getProcessor().editData(Cres.get().getString("resources"), data, null, null, null);
    if (data == null) {
      return null;
    }

    // Looping over the builders again, rather than over the rows, ties each edited row back to its
    // builder. A builder that was not listed above finds no row and is skipped by the null check.
    for (ResourceBuilder builder : repositoryManager.getBuilders()) {
      DataRecord rec = data.select(new DataTableQuery(new QueryCondition[] {new QueryCondition(FIELD_PATTERN, builder.getContainerPattern()), new QueryCondition(FIELD_NAME, builder.getName())}));

      if (rec == null || !rec.getBoolean(FIELD_CREATE)) {
        continue;
      }

      // Feedback is sent before build runs, so it appears even if building then fails.
      getCallerController().sendFeedback(Lsres.get().getString("acCreatedNewResource") + builder.getDescription());
      repositoryManager.build(builder, username);
    }

    return null;
  }
}

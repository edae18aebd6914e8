/*
 * Lists the resource builders the caller may create or upgrade, one row each with a selection
 * column, and hands the table to the inherited nextStep flow. A builder is skipped when none of
 * its containers is reachable or when its installed copy is already at or above the builder
 * version. execute stores the caller name and repository manager in fields that the overridden
 * hooks below read later, so it must run before them.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.context.ResourceBuilder;

import java.util.Collection;

public class CreateResourcesAction extends ModifyResourcesAction {

    private DataTable resourcesTableWithUserSelection;
    private String username;

    private RepositoryManager repositoryManager;

    private static TableFormat CREATE_FORMAT = FORMAT.clone();

    static {
        // Label the selection column as 'create'.
        CREATE_FORMAT.getField("modify").setDescription(Cres.get().getString("create"));
    }

    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException {
        username = getCallerController().getUsername();
        resourcesTableWithUserSelection = new SimpleDataTable(CREATE_FORMAT);
        repositoryManager = RepositoryManager.get();

        // Preparing the user selection table.
        Collection<ResourceBuilder> builders = repositoryManager.getBuilders();
        for (ResourceBuilder builder : builders) {
            // Containers must be available for creation.
            boolean parentContainerAvailable = repositoryManager.containerAvailable(builder, username, getCallerController());
            boolean aggregationContainerAvailable = repositoryManager.aggregationContainerAvailable(builder, username, getCallerController());

            // Containers must exists for the resource creation.
            if (!parentContainerAvailable && !aggregationContainerAvailable) {
                continue;
            }

            Boolean modified = false;
            Boolean updated = false;
            Boolean create = false;

            // If resource exists we must check if it up to date.
            ServerContext<ServerContext, ServerContextManager> currentContext = repositoryManager.get(builder, username);
            // A null context means the resource does not exist yet for this user, so all three
            // flags stay false and the row is listed unticked.
            if (currentContext != null) {
                DataTable resourceInfo = currentContext.getVariable("resourceInfo", Server.getCallerController());
                DataRecord rec = resourceInfo.rec();

                Integer currentVersion = rec.getInt("version");
                modified = rec.getBoolean("modified");

                Integer builderVersion = builder.getVersion();

                // Worked cases: builder 3 over installed 2 sets updated; builder 2 over installed
                // 2 is skipped silently; builder 1 over installed 2 logs a warning and is skipped.
                // Only strictly newer builders reach the table.
                if (builderVersion > currentVersion) {
                    updated = true;
                }

                if (builderVersion <= currentVersion) {
                    if (builderVersion < currentVersion) {
                        Log.RESOURCE.warn("Wrong version for '" + currentContext.getName() + "' context. Current version: " + currentVersion + ", New version: "
                                + builderVersion);
                    }
                    continue;
                }

                // Outdated resources without local changes are preselected
                if (updated && !modified) {
                    // For example, installed 2, builder 3 and modified false tick the row; the
                    // same versions with modified true leave it unticked for the user to decide.
                    create = true;
                }
            }

            // Values are added by position, so this order must match the column order of the
            // inherited format; changing it shifts every later value into the wrong column.
            DataRecord rec = resourcesTableWithUserSelection.addRecord();

            rec.addString(builder.getContainerPattern());
            rec.addString(builder.getName());
            rec.addString(builder.getTypeDescription());
            rec.addString(builder.getCategory());
            rec.addString(builder.getSubcategory() != null ? builder.getSubcategory() : "");
            rec.addString(builder.getDescription());
            rec.addBoolean(modified);
            rec.addInt(builder.getVersion());
            rec.addBoolean(updated);
            rec.addDataTable(createHistoryDataTable(builder));
            rec.addDataTable(createDependenciesDataTable(builder));
            rec.addBoolean(create);
        }

        resourcesTableWithUserSelection.sort("type", true);

        return nextStep(resourcesTableWithUserSelection);
    }

    @Override
    protected boolean isDependancyMightBeInstalled(ResourceBuilder dependant, DataRecord dependantBuilderRecord) {
        // A dependency counts as installable when it is not yet present for this user, or when its
        // row has the 'modify' column ticked.
        return !repositoryManager.exists(dependant, username) || dependantBuilderRecord.getBoolean("modify");
    }

    @Override
    protected String getConfirmModifyDependenciesMessage() {
        return Lsres.get().getString("acConfirmCreateDependenciesUpdateMessage");
    }

    @Override
    protected String getConfirmDiscardLocalChangedForModifyMessage() {
        return Lsres.get().getString("acConfirmDiscardLocalChangesForUpdateMessage");
    }

    @Override
    protected Object modificationTask(ResourceBuilder builder) {
        // Sends level-2 progress feedback naming the resource, then builds it for the caller; the
        // task result is null.
        getCallerController().sendFeedback(2, Lsres.get().getString("acCreatingNewResource") + builder.getDescription());

        repositoryManager.build(builder, username);
        return null;
    }
}

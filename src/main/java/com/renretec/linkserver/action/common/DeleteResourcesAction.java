/*
 * Lists the existing resources the caller may delete, hands the table to the inherited nextStep
 * flow, and deletes the builders that flow passes to modificationTask. execute keeps only builders
 * whose parent container is available and whose resource exists for the user. For each it records
 * whether the resource has local changes or a newer builder version, and it preselects no row.
 * When the flow checks dependencies, isDependancyMightBeInstalled allows a dependency's deletion
 * only if at most one existing resource still depends on it or the user ticked it, and it asks
 * first when the dependency has local changes. The caller name and repository manager are stored
 * by execute and read by the later hooks.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.Cres;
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

public class DeleteResourcesAction extends ModifyResourcesAction {

    private DataTable resourcesTableWithUserSelection;
    private String username;

    private RepositoryManager repositoryManager;

    private static TableFormat DELETE_FORMAT = FORMAT.clone();

    static {
        // Label the selection column as 'delete'.
        DELETE_FORMAT.getField("modify").setDescription(Cres.get().getString("delete"));
    }

    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException {
        username = getCallerController().getUsername();
        resourcesTableWithUserSelection = new SimpleDataTable(DELETE_FORMAT);
        repositoryManager = RepositoryManager.get();

        // Preparing the user selection table.
        Collection<ResourceBuilder> builders = repositoryManager.getBuilders();
        for (ResourceBuilder builder : builders) {
            // Containers must be available for deleting.
            boolean parentContainerAvailable = repositoryManager.containerAvailable(builder, username, getCallerController());
            if (!parentContainerAvailable) {
                continue;
            }
            // We don't want to see not-existed resources.
            if (!repositoryManager.exists(builder, username)) {
                continue;
            }

            // modified defaults to true, so a resource that exists but whose context comes back
            // null is shown as locally changed.
            Boolean modified = true;
            Boolean updated = false;
            Boolean delete = false;

            // If resource exists we must check if it up to date.
            ServerContext<ServerContext, ServerContextManager> currentContext = repositoryManager.get(builder, username);
            if (currentContext != null) {
                DataTable resourceInfo = currentContext.getVariable("resourceInfo", Server.getCallerController());
                DataRecord rec = resourceInfo.rec();

                Integer currentVersion = rec.getInt("version");
                modified = rec.getBoolean("modified");

                Integer builderVersion = builder.getVersion();

                // Unlike creation, no version case is skipped: an equal or older builder version
                // just leaves updated false, and the resource is still listed.
                if (builderVersion > currentVersion) {
                    updated = true;
                }

            }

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
            // delete is never set to true above, so every row starts unticked.
            rec.addBoolean(delete);
        }

        resourcesTableWithUserSelection.sort("type", true);

        return nextStep(resourcesTableWithUserSelection);
    }

    /**
     * Unlike the create variant, this also rejects dependencies whose container is unavailable or
     * that do not exist for the user.
     */
    @Override
    protected boolean isDependancyMightBeInstalled(ResourceBuilder dependant, DataRecord dependantBuilderRecord) {
        // If container are not accessible dependency resource cannot be deleted.
        if (!repositoryManager.containerAvailable(dependant, username, getCallerController())) {
            return false;
        }

        // If the resource doesn't exist it cannot be deleted.
        if (!repositoryManager.exists(dependant, username)) {
            return false;
        }

        // If this resource is dependency of other resources the other resources also should be selected here for deleting.
        // Or if already selected, there is no other parents that may prevent the deleting.
        if (getAvailableParentCounts(dependant) <= 1 || dependantBuilderRecord.getBoolean("modify")) {
            // If the resource was modified we should ask user about keeping the changes.
            if (dependantBuilderRecord.getBoolean("modified")) {
                return acceptModifyingLocalChanged();
            }
            return true;
        }
        // Reached when two or more existing resources depend on this one and its row is not
        // ticked. For example, a count of 2 passes only with a tick, while a count of 0 or 1
        // passes without one.
        return false;
    }

    /**
     * Counts the builders whose container is available, whose resource exists, and whose
     * dependency collection contains this builder's path pattern.
     */
    private int getAvailableParentCounts(ResourceBuilder builder) {
        int availableParentCont = 0;

        // Walking through all not deleted parents of the current resource.
        for (ResourceBuilder b : repositoryManager.getBuilders()) {
            if (!repositoryManager.containerAvailable(b, username, getCallerController())) {
                continue;
            }

            if (!repositoryManager.exists(b, username)) {
                continue;
            }

            if (b.getDependencies().contains(builder.getPathPattern())) {
                availableParentCont++;
            }
        }
        return availableParentCont;
    }

    @Override
    protected String getConfirmModifyDependenciesMessage() {
        return Lsres.get().getString("acConfirmDeleteDependenciesMessage");
    }

    @Override
    protected String getConfirmDiscardLocalChangedForModifyMessage() {
        return Lsres.get().getString("acConfirmDiscardLocalChangesForDeleteMessage");
    }

    @Override
    protected Object modificationTask(ResourceBuilder builder) {
        // Sends level-2 progress feedback naming the resource, then deletes it for the caller.
        getCallerController().sendFeedback(2, Lsres.get().getString("acDeletingResource") + builder.getDescription());

        repositoryManager.delete(builder, username);
        return null;
    }

    /**
     * Returns true where CreateResourcesAction keeps the inherited default, so the inherited flow
     * gets the reverse order flag only for deletion.
     */
    @Override
    protected boolean isReverseInstallOrder() {
        return true;
    }
}

/*
 * Lets the user pick installed modules to delete, adds every installed module that depends on one
 * of them, asks for confirmation, then records the list in the store info and restarts the server.
 * execute calls getModulesList for the selection dialog and builds a table of the result. It shows
 * a trimmed copy for confirmation, and only on a confirmed answer calls deleteModules and
 * redirects to the restart action. Cancelling either dialog leaves the store info untouched.
 */
package com.renretec.linkserver.module.action;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.DefaultActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.store.client.ClientModule;
import com.renretec.aggregate.common.store.server.Dependency;
import com.renretec.aggregate.common.store.server.Module;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.module.ModulesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Select installed modules and schedule them for deletion
 */
public class DeleteModulesAction extends ServerAction {

    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException {
        List<ClientModule> modules = getModulesList(getProcessor());
        // An empty list means the dialog was cancelled or nothing was selected.
        if (modules.isEmpty()) return new DefaultActionResult();

        DataTable modulesTable = new SimpleDataTable(ClientModule.FORMAT);
        modules.forEach(module -> modulesTable.addRecord(module.toDataRecord()));

        // The confirmation view drops the image, versions and selected fields; the full table is
        // what gets saved.
        TableFormat modulesInfoFormat = ClientModule.FORMAT.clone();
        modulesInfoFormat.removeField("image");
        modulesInfoFormat.removeField("versions");
        modulesInfoFormat.removeField("selected");
        DataTable modulesInfo = new SimpleDataTable(modulesInfoFormat);

        DataTableReplication.copy(modulesTable, modulesInfo, true);

        DataTable confirmation = getProcessor().editData(
                null,
                null,
                false,
                Lsres.get().getString("acDeleteModulesConfirm"),
                modulesInfo,
                false,
                true, null, null, null, null, null, null, null, null
                );

        // Deletion and restart happen only when the confirmation returns at least one record.
        if (confirmation != null && confirmation.getRecordCount() > 0) {
            deleteModules(modulesTable);

            redirect((ServerContext)getActionContext().getDefiningContext().getRoot(), "restart", new ServerActionInput(new SimpleDataTable()));
        }

        return new DefaultActionResult();
    }

    private List<ClientModule> getModulesList(ServerActionCommandProcessor processor) throws ContextException {
        DataTable installedModules = ModulesManager.getInstalledModules();

        TableFormat installedModulesTableFormat = Module.VFT_MODULES.clone();
        // Every copied field is read only, so the selected flag added next is the only field the
        // user can change; row limits equal to the installed count block adding or removing rows.
        installedModulesTableFormat.forEach(fieldFormat -> fieldFormat.setReadonly(true));
        installedModulesTableFormat.addField(FieldFormat.create("selected", 'B'));
        installedModulesTableFormat.setMinRecords(installedModules.getRecordCount())
                .setMaxRecords(installedModules.getRecordCount());

        DataTable clientModules = new SimpleDataTable(installedModulesTableFormat);

        DataTableReplication.copy(installedModules, clientModules, true);

        DataTable selectedModules = processor.editData(
                Lsres.get().getString("acSelectModules"),
                clientModules
        );
        // Cancel gives an empty list.
        if (selectedModules == null) return new ArrayList<>();

        List<ClientModule> selectedModulesList = DataTableConversion.beansFromTable(selectedModules, ClientModule.class, ClientModule.FORMAT);
        List<ClientModule> installedModulesList = DataTableConversion.beansFromTable(installedModules, ClientModule.class, ClientModule.FORMAT);
        selectedModulesList = selectedModulesList.stream().filter(ClientModule::isSelected).collect(Collectors.toList());

        // Dependents are appended to the selected list in place.
        resolveModulesDependencies(selectedModulesList, installedModulesList);

        return selectedModulesList;
    }

    /**
     * Adds each installed module whose last version depends on a selected one, recursing after
     * each addition so that dependents of that module join too. With A selected, B depending on A
     * and C depending on B, B is added and the nested call adds C. Membership uses ClientModule
     * equality.
     */
    private void resolveModulesDependencies(List<ClientModule> selectedModules, List<ClientModule> installedModules) {
        List<ClientModule> depModules = new ArrayList<>();
        installedModules.forEach(module -> {
            if (!selectedModules.contains(module) && hasModuleDependencyFromList(module, selectedModules)) {
                selectedModules.add(module);
                resolveModulesDependencies(selectedModules, installedModules);
            }
        });
        selectedModules.addAll(depModules);
    }

    private boolean hasModuleDependencyFromList(ClientModule module, List<ClientModule> moduleList) {
        // Only the last version's dependencies are checked, matched by id.
        for (Dependency dependency : module.getLastVersion().getDependencies()) {
            for (ClientModule depModule : moduleList) {
                if (depModule.getId().equals(dependency.getId())) {
                    return true;
                }
            }
        }

        return false;
    }

    private void deleteModules(DataTable modulesTable) throws ContextException {
        DataTable storeInfo = ModulesManager.loadStoreInfo();
        DataTable modulesToDelete = storeInfo.rec().getDataTable("modulesToDelete");

        // The chosen modules are copied into the stored modulesToDelete table, which is put back
        // into the store info and saved.
        DataTableReplication.copy(modulesTable, modulesToDelete, true);
        storeInfo.rec().setValue("modulesToDelete", modulesToDelete);

        ModulesManager.saveStoreInfo(storeInfo);
    }

}

/*
 * Lets the user pick a configured store, then solutions and modules from it, downloads the chosen
 * modules in parallel and records them for installation before asking the server to restart.
 * execute drives the flow: getStoreInfo picks the store, and the storeService field is opened from
 * it, shared by the solution, module, dependency and download steps, and disconnected before the
 * restart. Each dialog may be cancelled, and a cancel yields null, which passes down the chain so
 * that nothing is downloaded or restarted. Downloads run on a fixed pool, and the install list in
 * the store info is saved only when all tasks end within the time limit.
 */
package com.renretec.linkserver.module.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.DefaultActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.store.client.ClientModule;
import com.renretec.aggregate.common.store.client.ClientSolution;
import com.renretec.aggregate.common.store.server.Content;
import com.renretec.aggregate.common.store.server.Module;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.plugin.context.discovery.TasksFeedbacker;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.module.ModulesManager;
import com.renretec.linkserver.module.store.RemoteStoreService;
import com.renretec.linkserver.module.store.StoreService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Connect to store and download solutions/modules
 */
public class ConnectToStoreAction extends ServerAction {

    /**
     * Fixed pool size for downloads; one download task is submitted per module.
     */
    private final int THREADS_COUNT = 100;
    /**
     * Overall wait for all downloads after the pool is shut down: 5 * 60 * 1000 = 300000 ms, five
     * minutes.
     */
    private final long MAX_DOWNLOAD_TIME_MILLISECONDS = 5 * 60 * 1000;

    /**
     * Set in each execute call from the chosen store and used by every later step of that call; it
     * is disconnected before the restart.
     */
    private StoreService storeService;

    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException {

        Context configContext = getDefiningContext().get("config", getCallerController());
        DataRecord storeInfo = getStoreInfo(configContext);
        // A cancelled store dialog ends the action before any connection is made.
        if (storeInfo == null) return new DefaultActionResult();

        String address = storeInfo.getString("address");
        Integer port = storeInfo.getInt("port");
        String username = storeInfo.getString("login");
        String password = storeInfo.getString("password");

        storeService = new RemoteStoreService(address, port, username, password);

        List<ClientSolution> solutions = getSolutionsList();
        List<Module> modules = getModulesList(solutions);

        boolean downloaded = false;
        if (modules != null && !modules.isEmpty()) { // if there are no modules, there's no point to download
            downloaded = downloadModules(modules);
        }

        // The disconnect also runs when the user cancelled a later dialog and nothing was
        // downloaded.
        storeService.disconnect();

        if (modules != null && !modules.isEmpty()) { // if there are no modules, there's no point to restart
            // The restart is requested only when downloads finished in time; the install list is
            // saved before it.
            if (downloaded) requestReboot();
        }

        return new DefaultActionResult();
    }

    private void requestReboot() throws ContextException {
        // Runs the restart action on the root server context with an empty input table.
        redirect((ServerContext)getActionContext().getDefiningContext().getRoot(), "restart", new ServerActionInput(new SimpleDataTable()));
    }

    private List<ClientSolution> getSolutionsList() throws ContextException  {
        DataTable clientSolutions = storeService.getSolutions();
        clientSolutions.setTimestamp(null);

        List<String> installedModulesIds = ModulesManager.getInstalledModulesIds();

        // A solution counts as installed when every module id it lists is installed; a solution
        // with no module ids is also treated as installed, because the loop never clears the flag.
        clientSolutions.forEach(solution -> {
            DataTable solutionModules = solution.getDataTable("moduleIds");

            boolean solutionInstalled = true;
            for (DataRecord module : solutionModules) {
                String moduleId = module.getString("id");

                if (!installedModulesIds.contains(moduleId)) {
                    solutionInstalled = false;
                    break;
                }
            }

            if (solutionInstalled) {
                solution.setValue("selected", true); // preset this solution as selected in the UI
                solution.setValue("installed", true);
            }
        });

        // The user edits the selected flags; a cancel returns null, and the method then returns
        // null.
        clientSolutions = getProcessor().editData(
                Lsres.get().getString("acSelectSolutions"),
                clientSolutions, false, null, Lsres.get().getString("storeInstallSolutionsSelectionHelp")
        );

        if (clientSolutions != null) {
            List<ClientSolution> selectedSolutions = DataTableConversion.beansFromTable(clientSolutions, ClientSolution.class, ClientSolution.FORMAT);
            // Only solutions left selected go on, including preset installed ones unless the user
            // cleared them.
            return selectedSolutions.stream().filter(ClientSolution::isSelected).collect(Collectors.toList());
        }

        return null;
    }

    private List<Module> getModulesList(List<ClientSolution> solutions) throws ContextException {
        // Null means the solution dialog was cancelled, so no modules are fetched.
        if (solutions == null) return null;

        DataTable clientModules = storeService.getModules();
        List<ClientModule> modules = DataTableConversion.beansFromTable(clientModules, ClientModule.class, ClientModule.FORMAT);

        // Marks every store module listed by a chosen solution; ids that the store does not offer
        // are ignored.
        solutions.forEach(solution -> {
            DataTable moduleIds = solution.getModuleIds();

            moduleIds.forEach(moduleId -> {
                String id = moduleId.getString("id");
                Optional<ClientModule> module = modules.stream().filter(m -> m.getId().equals(id)).findFirst();
                module.ifPresent(clientModule -> clientModule.setSelected(true));
            });
        });

        // First dependency pass, before the dialog, so that dependencies of the solution modules
        // appear preselected.
        resolveModulesDependencies(modules);

        List<String> installedModulesIds = ModulesManager.getInstalledModulesIds();
        // Installed modules are hidden from the dialog, even if they were selected above.
        List<ClientModule> notInstalledModules = modules.stream()
                .filter(module -> !installedModulesIds.contains(module.getId()))
                .collect(Collectors.toList());

        TableFormat modulesFormat = ClientModule.FORMAT.clone();
        // Setting min and max records to the row count stops the user from adding or removing
        // rows, so only fields can change; with 3 modules not yet installed, both limits are 3.
        modulesFormat.setMinRecords(notInstalledModules.size()).setMaxRecords(notInstalledModules.size());
        clientModules = DataTableConversion.beansToTable(notInstalledModules, modulesFormat);

        DataTable selectedModules = getProcessor().editData(
                Lsres.get().getString("acSelectModules"),
                clientModules, false, null, Lsres.get().getString("storeInstallModulesSelectionHelp")
        );

        if (selectedModules == null) return null;

        List<ClientModule> result = DataTableConversion.beansFromTable(selectedModules, ClientModule.class, ClientModule.FORMAT);
        // Second pass picks up dependencies of modules the user selected by hand; only
        // dependencies present in the shown list, the not installed ones, can be marked.
        resolveModulesDependencies(result);

        return result.stream()
                .filter(ClientModule::isSelected)
                .collect(Collectors.toList());
    }

    /**
     * Asks the store for the dependencies of the modules currently selected and marks each
     * returned id that is found in the list; ids absent from the list are skipped.
     */
    private void resolveModulesDependencies(List<ClientModule> modules) throws ContextException {
        List<Module> selectedModules = modules.stream()
                .filter(ClientModule::isSelected)
                .collect(Collectors.toList());
        DataTable depModules = storeService.getModuleDependencies(selectedModules);

        depModules.forEach(dep -> {
            String id = dep.getString("id");
            Optional<ClientModule> module = modules.stream().filter(clientModule -> clientModule.getId().equals(id)).findFirst();
            module.ifPresent(m -> m.setSelected(true));
        });
    }

    /**
     * Returns false when the downloads timed out; the install list is then left unchanged.
     */
    private boolean downloadModules(List<Module> modules) {
        ExecutorService executor = Executors.newFixedThreadPool(THREADS_COUNT, new DownloadThreadFactory());
        TasksFeedbacker fb = new TasksFeedbacker(getCallerController());

        // Counts the content items for this platform so the progress feedback knows the total; an
        // empty platform matches any platform. For example, a module with contents for "", the
        // current platform and another platform adds 2.
        int count = 0;
        for (Module module : modules) {
            List<Content> contents = ModulesManager.getActualModuleVersion(module).getContent();
            for (Content content : contents) {
                if (content.getPlatform().isEmpty() || content.getPlatform().equals(ModulesManager.getCurrentPlatform())) {
                    count++;
                }
            }
        }
        Log.STORE.debug("Download contents: " + count);
        fb.setTaskCount(count);

        for (Module module : modules) {
            // Each completed content item advances the progress counter through the callback.
            executor.submit(() -> ModulesManager.downloadModuleContent(storeService, module, c -> fb.oneMoreCompleted()));
        }
        fb.start(Lsres.get().getString("acPerformingModulesDownload"));

        // shutdown accepts no new tasks but lets the submitted ones finish; awaitTermination then
        // waits up to the limit.
        executor.shutdown();
        // An interrupt while waiting leaves this true, so it is handled like a timeout.
        boolean timedOut = true;
        try {
            timedOut = !executor.awaitTermination(MAX_DOWNLOAD_TIME_MILLISECONDS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Log.STORE.debug("Exception while awaiting termination", ex);
        }

        String finishStatus = timedOut ? Lsres.get().getString("acDownloadModulesTimedOut") : Lsres.get().getString("acDownloadModulesCompleted");
        Server.getCallerController().sendFeedback(2, finishStatus);

        // On timeout nothing is saved and execute skips the restart; tasks still running are not
        // cancelled here.
        if (timedOut) return false;

        DataTable newModules = new SimpleDataTable(ClientModule.FORMAT);
        modules.forEach(module -> {
            // Keeps only the actual version in each module, the same version whose contents were
            // counted above.
            module.getVersions().removeIf(version -> !version.equals(ModulesManager.getActualModuleVersion(module)));
            newModules.addRecord(module.toDataRecord());
        });

        DataTable storeInfo = ModulesManager.loadStoreInfo();
        DataTable modulesToInstall = storeInfo.rec().getDataTable("modulesToInstall");

        // The new records are copied into the stored modulesToInstall table, which is then put
        // back into the store info and saved.
        DataTableReplication.copy(newModules, modulesToInstall, true);
        storeInfo.rec().setValue("modulesToInstall", modulesToInstall);

        ModulesManager.saveStoreInfo(storeInfo);
        return true;
    }

    private DataTable createStoreRequestTable(Context configContext) throws ContextException {
        // Single field of table type whose value is the chosen store record.
        FieldFormat ff = FieldFormat.create("store", 'T', Cres.get().getString("store"));

        Map<Object, String> selValues = new LinkedHashMap<>();
        DataTable storeList = configContext.getVariableClone("stores", Server.getCallerController());
        for (DataRecord storeRec : storeList) {
            String desc = storeRec.getString("description");
            String fullAddress = storeRec.getString("address") + ":" + storeRec.getInt("port");
            // The label is the description plus the address, or the address alone when the
            // description is empty: description Main, address host and port 8080 give Main
            // (host:8080).
            selValues.put(storeRec.wrap(), StringUtils.isEmpty(desc) ? fullAddress : desc + " (" + fullAddress + ")");
        }

        ff.setSelectionValues(selValues);
        // Only the configured stores can be chosen.
        ff.setExtendableSelectionValues(false);

        TableFormat rf = new TableFormat(1, 1, ff);
        // Exactly one record, so the dialog edits a single store choice.
        return new SimpleDataTable(rf, true);
    }

    private DataRecord getStoreInfo(Context configContext) throws ContextException {
        DataTable table = createStoreRequestTable(configContext);
        table = getProcessor().editData(Lsres.get().getString("acSelectStore"), table);
        // The chosen value is the wrapped store record; a cancel returns null.
        return table != null ? table.rec().getDataTable(0).rec() : null;
    }

    /**
     * Names each thread after the runnable it receives and runs that runnable.
     */
    public static class DownloadThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(final Runnable r) {
            return new Thread("Download Module " + r.toString()) {

                @Override
                public void run() {
                    r.run();
                }
            };
        }
    }

}

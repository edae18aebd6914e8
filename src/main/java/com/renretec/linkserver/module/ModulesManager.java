/*
 * Keeps the server's modules in step with a small XML record under ./store that lists the
 * installed modules, the modules queued for install and the modules queued for deletion.
 * updateModules drives one pass. When a .updated marker exists, it first asks the public store for
 * its copies of the installed modules and queues them. It then runs the deletions, then the
 * installs, and finally rewrites the record with only the installed list. Content is staged under
 * ./store/<path>, copied into ./<path> on install and filtered by platform, and optional compiled
 * scripts run around install and uninstall.
 */
package com.renretec.linkserver.module;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.EncodingUtils;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.extensions.script.ScriptCompiler;
import com.renretec.aggregate.common.store.client.ClientModule;
import com.renretec.aggregate.common.store.server.Content;
import com.renretec.aggregate.common.store.server.Module;
import com.renretec.aggregate.common.store.server.Version;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.module.store.RemoteStoreService;
import com.renretec.linkserver.module.store.StoreService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;

public class ModulesManager {

    /**
     * Field names of the single-record store info table; each field holds a nested table in the
     * Module.VFT_MODULES format.
     */
    public static final String VF_MODULES_INSTALLED = "modulesInstalled";
    public static final String VF_MODULES_TO_INSTALL = "modulesToInstall";
    public static final String VF_MODULES_TO_DELETE = "modulesToDelete";
    public static final String PUBLIC_STORE_ADDRESS = "203.0.113.10";
    public static final Integer PUBLIC_STORE_PORT = 6460;
    public static final String PUBLIC_STORE_USERNAME = "admin";
    public static final String PUBLIC_STORE_PASSWORD = "<STORE_PASSWORD>";

    
    /**
     * Format of the store info table, which callers read and write as one record through rec();
     * its three nested module-table fields are added in the static block below.
     */
    public static final TableFormat FORMAT_STORE_INFO = new TableFormat(1, 1);

    private static final String STORE_INFO_FILENAME = "store.xml";

    static {
        // Each field is a nested table ('T') whose default value is an empty Module.VFT_MODULES
        // table.
        FORMAT_STORE_INFO.addField(FieldFormat.create(VF_MODULES_INSTALLED, 'T', Cres.get().getString("modulesInstalled"), new SimpleDataTable(Module.VFT_MODULES)));
        FORMAT_STORE_INFO.addField(FieldFormat.create(VF_MODULES_TO_INSTALL, 'T', Cres.get().getString("modulesToInstall"), new SimpleDataTable(Module.VFT_MODULES)));
        FORMAT_STORE_INFO.addField(FieldFormat.create(VF_MODULES_TO_DELETE, 'T', Cres.get().getString("modulesToDelete"), new SimpleDataTable(Module.VFT_MODULES)));
    }

    /**
     * The path is relative to the working directory, the same root that installModuleContent
     * copies installed files into.
     */
    private static final File STORE_INFO_FILE = new File("./store/" + STORE_INFO_FILENAME);

    /**
     * Set by executeScript when a script class that ran carries ServerRestartRequired. No shown
     * code resets it, so once true it stays true for this instance, and updateModules restarts the
     * server at the end of its pass.
     */
    private boolean restartServerAfterModulesUpdates = false;

    /**
     * Prefers the version that getVersion finds for the fixed string and falls back to the
     * module's last version when that lookup returns null.
     */
    public static Version getActualModuleVersion(Module module) {
        Version version = module.getVersion("5.61.21");
        
        if (version != null) {
            return version;
        }
        
        return module.getLastVersion();
    }

    /**
     * Fetches one content archive and writes it to ./store/<content path>/<archive name>, creating
     * the directories first. Afterwards content.getFile() holds only the archive name with null
     * data, which is what installModuleContent and deleteModuleContent later build their paths
     * from. Any failure is logged and rethrown as IllegalStateException, including a path that
     * resolves outside ./store.
     */
    public static void downloadContentFile(StoreService storeService, Module module, Content content) throws IllegalStateException {
        try {
            String path;

            Data archive = storeService.getContentArchive(module, content);

            // This path feeds only the log line below; the real write paths come from
            // resolveInside.
            path = Paths.get(content.getPath(), archive.getName()).toString();

            // Both paths are checked against ./store, so a content path or archive name with '..'
            // segments that would leave it raises an exception before anything is written.
            Path contentDir = resolveInside("./store/", content.getPath());
            Path contentFile = resolveInside("./store/", content.getPath(), archive.getName());

            Log.STORE.debug("save file: ./store/" + path);

            contentDir.toFile().mkdirs();
            FileUtils.writeByteArrayToFile(contentFile.toFile(), archive.getData());

            content.setFile(new Data(archive.getName(), null));

        } catch (Exception e) {
            Log.STORE.error(e.getMessage(), e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * No-op post action, used by checkOutdatedModules.
     */
    private static void downloadModuleContent(StoreService storeService, Module module) throws IllegalStateException {
        downloadModuleContent(storeService, module, c -> {
        });
    }

    /**
     * Downloads every content item of the version chosen by getActualModuleVersion whose platform
     * is empty or equals getCurrentPlatform, and runs postAction after each saved file. The stream
     * is sequential, so the first failure stops the loop: files already saved stay on disk and
     * later ones are not fetched.
     */
    public static void downloadModuleContent(StoreService storeService, Module module, Consumer<Content> postAction) throws IllegalStateException {
        try {

            getActualModuleVersion(module).getContent()
                    .stream()
                    .filter(content -> content.getPlatform().isEmpty() || content.getPlatform().equals(getCurrentPlatform()))
                    .forEach(content -> {
                        downloadContentFile(storeService, module, content);
                        postAction.accept(content);
                    });

        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Returns the decoded table from store.xml when the file exists and has at least one record. A
     * missing file, a read or decode error (logged at info) or an empty table all fall back to a
     * new table built from FORMAT_STORE_INFO with the true flag.
     */
    public static DataTable loadStoreInfo() {
        if (STORE_INFO_FILE.exists()) {
            try {
                String storeInfoXML = FileUtils.readFileToString(STORE_INFO_FILE);

                DataTable storeInfoTable = EncodingUtils.decodeFromXML(storeInfoXML);

                if (storeInfoTable.getRecordCount() > 0) {
                    return storeInfoTable;
                }

            } catch (Exception ex) {
                Log.PLUGINS.info("Failed loading store info: ", ex);
            }

        }

        return new SimpleDataTable(FORMAT_STORE_INFO, true);
    }

    /**
     * Writes nothing and logs an error for a null table or one whose format does not extend
     * FORMAT_STORE_INFO; otherwise it encodes the table to XML and overwrites the file. Write
     * errors are logged at info and swallowed, so the caller gets no sign that the save failed.
     */
    public static void saveStoreInfo(DataTable storeInfo, File storeInfoFile) {
        if (storeInfo == null || !storeInfo.getFormat().extend(FORMAT_STORE_INFO)) {
            Log.PLUGINS.error("Failed saving store info: it's empty or has an invalid format");

            return;
        }
        try {
            String storeInfoXML = EncodingUtils.encodeToXML(storeInfo);

            FileUtils.writeStringToFile(storeInfoFile, storeInfoXML);
        } catch (Exception ex) {
            Log.PLUGINS.info("Failed saving store info: ", ex);
        }
    }

    public static void saveStoreInfo(DataTable storeInfo) {
        saveStoreInfo(storeInfo, STORE_INFO_FILE);
    }

    /**
     * Joins base and parts, normalizes both the result and the base to absolute form, and throws
     * IllegalArgumentException unless the result lies under the base. Path.startsWith compares
     * whole name elements, so './storeX' does not count as inside './store'. Example: base
     * './store/' with parts 'lib' and 'a.jar' returns './store/lib/a.jar', while 'lib' and
     * '../../x.jar' normalize to './x.jar' and are rejected. The path returned is the joined one,
     * not the normalized one.
     */
    private static Path resolveInside(String base, String... parts) {
        Path resolved = Paths.get(base, parts);
        Path root = Paths.get(base).toAbsolutePath().normalize();
        if (!resolved.toAbsolutePath().normalize().startsWith(root)) {
            throw new IllegalArgumentException("Path is outside of " + base + ": " + resolved);
        }
        return resolved;
    }
    

    private static void deleteModuleContent(Content content) throws RuntimeException {

        Data file = content.getFile();
        String path = content.getPath();
        Path deletedFilePath = resolveInside(".", path, file.getName());

        try {
            Files.deleteIfExists(deletedFilePath);
        } catch (IOException | SecurityException ex) {
            Log.PLUGINS.error("Failed deleting module file: " + deletedFilePath);
            Log.PLUGINS.error(ex.getMessage(), ex);
        }
    }

    /**
     * Moves a staged file from ./store/<path>/<name> to ./<path>/<name>, creating the target
     * directory and overwriting any existing file. The staged copy is deleted only after the copy
     * succeeds. Failures are logged and rethrown as IllegalStateException, which makes
     * installModules leave the module unrecorded.
     */
    private static void installModuleContent(Content content) {

        Data file = content.getFile();
        String path = content.getPath();
        try {
            Path downloadedFilePath = resolveInside("./store/", path, file.getName());
            Path installedFileDir = resolveInside(".", path);
            Path installedFilePath = resolveInside(".", path, file.getName());

            if (!Files.exists(installedFileDir)) {
                Files.createDirectories(installedFileDir);
            }
            
            Files.copy(downloadedFilePath, installedFilePath, StandardCopyOption.REPLACE_EXISTING);
            Files.delete(downloadedFilePath);
        } catch (Exception ex) {
            Log.PLUGINS.error("Failed installing contents file: " + file.getName());
            Log.PLUGINS.error(ex.getMessage(), ex);
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }
    
    /**
     * Returns a copy of the installed-modules table from the store info, or an empty
     * Module.VFT_MODULES table when no record is available.
     */
    public static DataTable getInstalledModules() {
        DataTable modules = new SimpleDataTable(Module.VFT_MODULES);
        DataTable storeInfo = loadStoreInfo();
        
        if (storeInfo.getRecordCount() > 0) {
            DataTable installedModules = loadStoreInfo().rec().getDataTable(VF_MODULES_INSTALLED);

            DataTableReplication.copy(installedModules, modules, true);
        }

        return modules;
    }
    
    /**
     * Converts the installed table to ClientModule beans only to read their ids; the list keeps
     * the table's row order.
     */
    public static List<String> getInstalledModulesIds() throws DataTableException {
        DataTable installedModules = getInstalledModules();
        List<ClientModule> installedModulesList = DataTableConversion.beansFromTable(installedModules, ClientModule.class, ClientModule.FORMAT);
        return installedModulesList.stream().map(Module::getId).collect(Collectors.toList());
    }
    
    /**
     * Compiles the script text under one fixed class name, using the thread's context class loader
     * and the server home directory, and creates an instance through its no-argument constructor.
     * Empty text returns null, meaning there is no script. A class that does not implement
     * ModuleScript, or any compile or instantiation error, becomes a RuntimeException with a
     * localized prefix.
     */
    private ModuleScript compileScript(String text) {
        if (StringUtils.isEmpty(text)) {
            return null;
        }

        String implementationClassName = ModulesManager.class.getSimpleName() + "_moduleScript";

        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            ScriptCompiler sc = new ScriptCompiler(Server.getRuntimeConfig().getHomeDirectory());


            Class scriptClass = sc.compile(implementationClassName, text, cl);

            if (!ModuleScript.class.isAssignableFrom(scriptClass)) {
                throw new RuntimeException(Lsres.get().getString("scrDoesntImplementScript"));
            }

            return (ModuleScript) scriptClass.newInstance();

        } catch (Exception ex) {
            throw new RuntimeException(Lsres.get().getString("scrScriptException") + ex.getMessage(), ex);
        }
    }
    
    /**
     * Runs one optional lifecycle script; a null result from compileScript means there is nothing
     * to run.
     */
    private void executeScript(String text, List<Content> contents) throws RuntimeException {

        ModuleScript script = compileScript(text);
        
        if (script == null) {
            return;
        }
        
        try {
            ModuleScriptParameters params =  new ModuleScriptParameters();
            
            // Each content item becomes its installed location: content path 'lib' with file
            // 'a.jar' gives './lib/a.jar', using the platform's separator.
            List<String> contentsPathList = contents.stream()
                    .map(content -> Paths.get(".", content.getPath(), content.getFile().getName()).toString())
                    .collect(Collectors.toList());
            
            params.setInstalledPaths(contentsPathList);
            
            script.execute(params);
            
            // This check runs only after execute returns normally, so a script that throws never
            // requests a restart.
            if (script.getClass().isAnnotationPresent(ServerRestartRequired.class)) {
                //to restart the server after updating the modules
                restartServerAfterModulesUpdates = true;
            }
            
        } catch (Exception ex) {
            throw new RuntimeException(Lsres.get().getString("scrScriptException") + ex.getMessage(), ex);
        }
        
    }

    /**
     *
     * @param modules - list of modules to be deleted
     * @param installedModules - List of installed modules (excluding ones to be
     * deleted). List is modified for convenience.
     * @throws RuntimeException
     */
    private void deleteModules(List<Module> modules, List<Module> installedModules) throws RuntimeException {

        // Each module is handled on its own, and an error in one is logged without stopping the
        // others.
        modules.forEach(module -> {
            
            // A module that the configured storage needs is skipped entirely and stays in
            // installedModules.
            if (isPersistenceModule(module.getId())) {
                Log.PLUGINS.info(MessageFormat.format(Lsres.get().getString("pluginIsUsed"), module.getId()));
                return;
            }

            Version moduleVersion = module.getLastVersion();
             
            // This platform-filtered list is what the uninstall scripts receive.
            List<Content> contents = moduleVersion.getContent()
                    .stream()
                    .filter(content -> content.getPlatform().isEmpty() || content.getPlatform().equals(getCurrentPlatform()))
                    .collect(Collectors.toList());
            
            try {
                executeScript(moduleVersion.getPreUninstallScript(), contents);

                module.getLastVersion().getContent().forEach(ModulesManager::deleteModuleContent);
                
                executeScript(moduleVersion.getPostUninstallScript(), contents);

                // The match is by id, and removal happens only after both scripts and the file
                // deletions finish without throwing; otherwise the module stays listed as
                // installed.
                Optional<Module> optionalModule = installedModules.stream().filter(installedModule -> installedModule.getId().equals(module.getId())).findFirst();

                if (optionalModule.isPresent()) {
                    installedModules.remove(optionalModule.get());
                }
            } catch (Exception e) {

                Log.PLUGINS.debug("Error in module: " + module.getId());
                Log.PLUGINS.error(e.getMessage(), e);
            }
        });

    }
    
    /**
     * Tells whether an id of the form persistence.<type> names a backend that the server
     * configuration currently uses for binary data, configuration or event history storage.
     * Example: id 'persistence.sql' with an event history storage code of 1 returns true. Ids that
     * do not start with 'persistence' return false.
     */
    private boolean isPersistenceModule(String id){
        if (id.startsWith("persistence")){
            String type = id.split("\\.")[1];
            
            int binary = Server.getConfig().getDatabaseBinaryDataStorage();
            int configuration = Server.getConfig().getDatabaseConfigurationStorage();
            int event = Server.getConfig().getDatabaseEventHistoryStorage();
            
            if (type.equals("sql") && (binary == 1 || configuration == 1 || event == 1)){
                return true;
            }
            if (type.equals("file") && (binary == 4 || configuration == 4 || event == 4)){
                return true;
            }
            if (type.equals("nosql") && (binary == 3 || configuration == 3 || event == 3)){
                return true;
            }
            if (type.equals("nosql") && (binary == 2 || configuration == 2 || event == 2)){
                return true;
            }
        }
        
        return false;
    }

    /**
     * Each queued module that installedModules does not already contain (by equals) goes through
     * the pre-install script, a copy of every platform-matching staged file, the post-install
     * script, and is then added to the list. A failure at any step is logged and the module is not
     * recorded, and files copied before the failure stay in place.
     */
    private void installModules(List<Module> modules, List<Module> installedModules) throws RuntimeException {

        modules.forEach(module -> {
            if (!installedModules.contains(module)) {
                Version moduleVersion = module.getLastVersion();

                List<Content> contents = moduleVersion.getContent()
                        .stream()
                        .filter(content -> content.getPlatform().isEmpty() || content.getPlatform().equals(getCurrentPlatform()))
                        .collect(Collectors.toList());
                
                try {
                    executeScript(moduleVersion.getPreInstallScript(), contents);

                    contents.forEach(ModulesManager::installModuleContent);
                    executeScript(moduleVersion.getPostInstallScript(), contents);

                    installedModules.add(module);

                } catch (Exception e) {

                    Log.PLUGINS.error("Error in module: " + module.getId());
                    Log.PLUGINS.error(e.getMessage(), e);
                }

            }
        });
    }
        
    /**
     * Fetches the public store's module list and, for every installed module whose id the store
     * also has, queues the store's copy for install and the installed copy for deletion. Versions
     * are not compared, so every match is queued. An empty input returns before any connection is
     * made.
     */
    private void checkOutdatedModules(List<Module> installedModulesList) throws ContextException {
        if (installedModulesList.isEmpty()) {
            return;
        }

        StoreService storeService = new RemoteStoreService(PUBLIC_STORE_ADDRESS, PUBLIC_STORE_PORT, PUBLIC_STORE_USERNAME, PUBLIC_STORE_PASSWORD);

        List<Module> toDelete = new ArrayList<>();
        List<Module> toInstall = new ArrayList<>();

        List<Module> storeModules = DataTableConversion.beansFromTable(storeService.getModules(), Module.class, Module.VFT_MODULES);

        for (Module storeModule : storeModules) {
            for (Module module : installedModulesList) {
                if (module.getId().equals(storeModule.getId())) {
                    toDelete.add(module);
                    toInstall.add(storeModule);
                }
            }
        }

        if (!toInstall.isEmpty()) {

            // Content is downloaded before the store info is touched, so a download error throws
            // out of this method and leaves the saved queues unchanged.
            toInstall.forEach(installModule -> {
                downloadModuleContent(storeService, installModule);
            });

            DataTable newModules = new SimpleDataTable(Module.VFT_MODULES);

            toInstall.forEach(installModule -> {
                // Each queued module keeps only the version that getActualModuleVersion picks, so
                // later reads of the stored entry see just that one version.
                installModule.getVersions().removeIf(version -> {
                    return !version.equals(getActualModuleVersion(installModule));
                });
                newModules.addRecord(installModule.toDataRecord());
            });

            DataTable storeInfo = loadStoreInfo();

            // Copies the current record into a new FORMAT_STORE_INFO record, so existing queue
            // entries are kept and the new ones are appended after them.
            DataRecord storeInfoRec = new DataRecord(FORMAT_STORE_INFO);

            DataTableReplication.copyRecord(storeInfo.rec(), storeInfoRec, true, true);

            DataTable modulesToInstall = storeInfoRec.getDataTable(VF_MODULES_TO_INSTALL);
            DataTable modulesToDelete = storeInfoRec.getDataTable(VF_MODULES_TO_DELETE);

            newModules.forEach(modulesToInstall::addRecord);

            toDelete.forEach(deletedModule -> modulesToDelete.addRecord(deletedModule.toDataRecord()));

            storeInfoRec.setValue(VF_MODULES_TO_INSTALL, modulesToInstall);
            storeInfoRec.setValue(VF_MODULES_TO_DELETE, modulesToDelete);

            saveStoreInfo(storeInfoRec.wrap());
        }

        storeService.disconnect();
    }

    /**
     * Runs one full update pass and logs every error instead of throwing. The outdated check can
     * rewrite the store info, so the record is reloaded before the queues are read. Deletions run
     * before installs: the old entry leaves the installed list by id before installModules checks
     * contains() on the replacement.
     */
    public void updateModules() {

        DataRecord storeInfo = loadStoreInfo().rec();

        try {

            DataTable installedModules = storeInfo.getDataTable(VF_MODULES_INSTALLED);
            // This working list is shared by both phases; deleteModules removes from it,
            // installModules adds to it, and its final content becomes the new installed table.
            List<Module> installedModulesList = Module.fromDataTable(installedModules);

            // The .updated marker triggers the outdated check once. It is deleted even when the
            // check failed, so the next pass does not retry it.
            File updateFlagFile = Paths.get("./store/", ".updated").toFile();

            if (updateFlagFile.exists()) {

                try {
                    Log.PLUGINS.info("Checking outdated modules");
                    checkOutdatedModules(installedModulesList);
                } catch (Exception ex) {
                    Log.PLUGINS.error("Failed checking outdated modules: " + ex.getMessage());
                }
                
                updateFlagFile.delete();
            }

            storeInfo = loadStoreInfo().rec();

            DataTable modulesToDelete = storeInfo.getDataTable(VF_MODULES_TO_DELETE);
            List<Module> modulesToDeleteList = Module.fromDataTable(modulesToDelete);
            deleteModules(modulesToDeleteList, installedModulesList);

            DataTable modulesToInstall = storeInfo.getDataTable(VF_MODULES_TO_INSTALL);
            List<Module> modulesToInstallList = Module.fromDataTable(modulesToInstall);
            installModules(modulesToInstallList, installedModulesList);

            // A fresh record clears both queues. Modules that failed to install are dropped from
            // the queue, and modules that failed to delete simply stay in the installed list.
            storeInfo = new DataRecord(FORMAT_STORE_INFO);

            DataTable newInstalledModules = new SimpleDataTable(Module.VFT_MODULES);

            installedModulesList.forEach(module -> newInstalledModules.addRecord(module.toDataRecord()));

            storeInfo.setValue(VF_MODULES_INSTALLED, newInstalledModules);

            saveStoreInfo(storeInfo.wrap());
            

            // The restart comes after the store info is saved, so the new installed list is
            // already on disk when it happens.
            if (restartServerAfterModulesUpdates){
                Log.PLUGINS.error("Module update not completed. Another server restart required.");
                Server.restart();
            }

        } catch (Exception ex) {
            Log.PLUGINS.error("Failed updating modules: " + ex.getMessage(), ex);
        }
    }
    
    /**
     * Maps the OS and the JVM data model to the tag that content platforms are compared against,
     * checking Windows, then Linux on a non-'arm' architecture, then macOS, then Linux on 'arm'.
     * Example: a 64-bit JVM on Linux with os.arch 'amd64' gives 'linux64'. Any other OS throws
     * UnsupportedOperationException.
     */
    public static String getCurrentPlatform(){
        String bits = System.getProperty("sun.arch.data.model");

        if (SystemUtils.IS_OS_WINDOWS) {
            if (bits.equals("64")) {
                return "win64";
            } else {
                return "win32";
            }
        }
        if (SystemUtils.IS_OS_LINUX && !"arm".equals(SystemUtils.OS_ARCH)) {
            if (bits.equals("64")) {
                return "linux64";
            } else {
                return "linux32";
            }
        }

        if (SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_MAC_OSX) {
            return "macOs";
        }
        
        if (SystemUtils.IS_OS_LINUX && SystemUtils.OS_ARCH.equals("arm")){
            if (bits.equals("64")) {
                return "arm64";
            } else {
                return "arm32";
            }
        }

        throw new UnsupportedOperationException(SystemUtils.OS_NAME + " is not supported");
    
    }
}

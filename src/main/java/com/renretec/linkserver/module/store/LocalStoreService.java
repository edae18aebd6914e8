/*
 * Reads the store's solutions and modules, resolves module dependencies and downloads content
 * archives by reading variables and calling functions on one store-server context, always passing
 * that context manager's caller controller. The context comes from the public constructor, or,
 * when a subclass uses the no-argument constructor, from setStoreServerContext, and it must be set
 * before any query because every method dereferences it. Solutions are reshaped into a client-side
 * table, while module lists and function replies are returned as the context gives them.
 */
package com.renretec.linkserver.module.store;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.StoreContextConstants;
import com.renretec.aggregate.common.store.client.ClientSolution;
import com.renretec.aggregate.common.store.server.Content;
import com.renretec.aggregate.common.store.server.Module;
import com.renretec.linkserver.module.ModulesManager;

import java.util.List;
import java.util.Objects;

public class LocalStoreService implements StoreService {

  private Context storeServerContext;

  public LocalStoreService(Context storeServerContext) {
    this.storeServerContext = Objects.requireNonNull(storeServerContext, "storeServerContext must not be null");
  }

  /**
   * Leaves the context null, so a subclass must call setStoreServerContext before any query method
   * runs.
   */
  protected LocalStoreService() {
  }

  protected Context getStoreServerContext() {
    return storeServerContext;
  }

  public void setStoreServerContext(Context storeServerContext) {
    this.storeServerContext = storeServerContext;
  }

  @Override
  public DataTable getSolutions() throws ContextException {
    DataTable serverSolutions = storeServerContext.getVariable("solutions", storeServerContext.getContextManager().getCallerController());

    TableFormat solutionFormat = ClientSolution.FORMAT.clone();
    // Pins the row count to the server's, so three server solutions give a format with a minimum
    // and maximum of three and the client table can neither add nor drop rows.
    solutionFormat.setMinRecords(serverSolutions.getRecordCount()).setMaxRecords(serverSolutions.getRecordCount());
    solutionFormat.addField(FieldFormat.create(FIELD_INSTALLED, 'B').setHidden(true));
    // Adds a hidden boolean installed column and binds the enabled state of the selected field to
    // its negation, so a solution marked installed can't be selected.
    solutionFormat.addBinding("selected#enabled", "!{installed}");

    DataTable clientSolutions = new SimpleDataTable(solutionFormat);
    DataTableReplication.copy(serverSolutions, clientSolutions, true);

    return clientSolutions;
  }

  @Override
  public DataTable getModules() throws ContextException {
    return storeServerContext.getVariable("modules", storeServerContext.getContextManager().getCallerController());
  }

  @Override
  public DataTable getModulesViaFunction() throws ContextException {
    return storeServerContext.callFunction("getModules", storeServerContext.getContextManager().getCallerController());
  }

  @Override
  public DataTable getModuleDependencies(List<Module> modules) throws ContextException {
    DataTable modulesTable = new SimpleDataTable(StoreContextConstants.FIFT_GET_MODULE_DEPENDENCIES);

    // Sends one id and version row per module, with the version taken from ModulesManager's actual
    // module version, and an empty list sends an empty table.
    modules.forEach(module -> {
      DataRecord dr = modulesTable.addRecord();
      dr.setValue("id", module.getId());
      dr.setValue("version", ModulesManager.getActualModuleVersion(module).getVersion());
    });

    return storeServerContext.callFunction("getModuleDependencies", storeServerContext.getContextManager().getCallerController(), modulesTable);
  }

  @Override
  public Data getContentArchive(Module module, Content content) throws ContextException {
    // The archive is requested by the content's Maven coordinates, built from the module's group
    // id and actual version, not by the module id.
    String contentCoords = content.getMavenCoords(module.getGroupId(),
        ModulesManager.getActualModuleVersion(module).getVersion());

    DataTable moduleInfo = new SimpleDataTable(StoreContextConstants.FIFT_GET_MODULE_ARCHIVE, true);
    moduleInfo.rec().setValue("id", contentCoords);
    DataTable dtArchive = storeServerContext.callFunction("getModuleArchive", storeServerContext.getContextManager().getCallerController(),
        moduleInfo);

    return dtArchive.rec().getData("data");
  }

}

/*
 * Defines the store operations used by the module code, implemented either against a given context
 * or over a remote connection.
 */
package com.renretec.linkserver.module.store;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.store.server.Content;
import com.renretec.aggregate.common.store.server.Module;

import java.util.List;

public interface StoreService {

  /**
   * Name of the hidden boolean column that LocalStoreService adds to solution tables.
   */
  String FIELD_INSTALLED = "installed";

  /**
   * Does nothing by default, and RemoteStoreService overrides it to close its connection.
   */
  default void disconnect() throws ContextException {
  }

  DataTable getSolutions() throws ContextException;

  DataTable getModules() throws ContextException;

  DataTable getModulesViaFunction() throws ContextException;

  DataTable getModuleDependencies(List<Module> modules) throws ContextException;

  Data getContentArchive(Module module, Content content) throws ContextException;
}

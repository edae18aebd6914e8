/*
 * Connects to a remote server through RemoteServerController, logs in and takes the store-server
 * plugin's global configuration context from it. All inherited LocalStoreService queries then go
 * to that remote context.
 */
package com.renretec.linkserver.module.store;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;

public class RemoteStoreService extends LocalStoreService {

  private RemoteServerController rlc;

  public RemoteStoreService(String address, Integer port, String username, String password) throws ContextException {
    connect(address, port, username, password);
  }

  public void connect(String address, Integer port, String username, String password) throws ContextException {
    RemoteServer rls = new RemoteServer(address, port, username, password);
    rlc = new RemoteServerController(rls, false);
    // A failure in connect or login closes the controller before being wrapped, so no half-open
    // connection is left behind.
    try {
      rlc.connect();
      rlc.login();
    } catch (Exception ex) {
      rlc.disconnect();
      throw new ContextException("Connection store error", ex);
    }

    ContextManager cm = (ContextManager) rlc.getContextManager();
    setStoreServerContext(cm.get(ContextUtils.pluginGlobalConfigContextPath("com.renretec.linkserver.plugin.context.store-server"), cm.getCallerController()));
    // A missing store-server context also disconnects and fails, because every inherited query
    // would otherwise work on a null context.
    if (getStoreServerContext() == null) {
      rlc.disconnect();
      throw new ContextException("Connection store error: Store Server context not found");
    }
  }

  @Override
  public void disconnect() throws ContextException {
    try {
      rlc.disconnect();
    } catch (Exception ex) {
      throw new ContextException("Disconnection store error", ex);
    }
  }
}

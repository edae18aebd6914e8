/*
 * Reacts to each server event by starting a new thread, so handle returns at once. That thread
 * reads an enabled flag from a settings variable of the plugin's global config context. When the
 * flag is set, it takes an address from the event's data record and calls the discoverSingleDevice
 * function of the "admin" user's devices context with it. The constructor only stores the plugin
 * id and the names of the variable and fields to read. Any exception in the thread is logged as a
 * warning and never reaches the caller.
 */
package com.renretec.linkserver.plugin.context.netmanagement.syslog;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.ServerEventListener;

import org.apache.log4j.Logger;

/**
 * Listens for Syslog messages and attempts to perform automatic discovery for Syslog message sources in devices folder by given address.
 */
public class AutomaticDiscoverer extends ServerEventListener {
  
  /**
   * Function called on the devices context with the single host address as its only argument.
   */
  private static final String F_DISCOVER_SINGLE_DEVICE = "discoverSingleDevice";
  
  private final String pluginId;
  private final String variableName;
  private final String enabledFieldName;
  private final String addressFieldName;
  private final String secondaryAddressFieldName;
  
  public AutomaticDiscoverer(String pluginIdString, String variableNameString, String enabledFieldNameString,
      String addressFieldNameString, String secondaryAddressFieldNameString) {
    pluginId = pluginIdString;
    variableName = variableNameString;
    enabledFieldName = enabledFieldNameString;
    addressFieldName = addressFieldNameString;
    secondaryAddressFieldName = secondaryAddressFieldNameString;
  }
  
  @Override
  public void handle(Event event) throws EventHandlingException {
    new Thread() {
      
      @Override
      public void run() {
        // Placeholder kept in the log message when the failure happens before the address is read.
        String host = "unknown host";
        try {
          String cn = ContextUtils.pluginGlobalConfigContextName(pluginId);
          ServerContext context =
              Server.getContextManager().get(cn, Server.getCallerController());
          DataTable settings = context.getVariable(variableName, Server.getCallerController());
          Boolean enabled = settings.rec().getBoolean(enabledFieldName);
          if (!enabled) {
            return;
          }
          
          DataRecord parametersRecord = event.getData().rec();
          host = parametersRecord.getString(addressFieldName);
          // Falls back to the secondary address field only when the primary field holds null; an
          // empty string is passed on as it is.
          host = (host != null) ? host : parametersRecord.getString(secondaryAddressFieldName);
          ServerContext functionContext = Server.getContextManager()
              .get(ContextUtils.devicesContextName("admin"), Server.getCallerController());
          functionContext.callFunction(F_DISCOVER_SINGLE_DEVICE, Server.getCallerController(), new Object[]{host});
        } catch (Exception ex) {
          // Catches every exception, including a missing context or variable, so discovery
          // failures only show up in the "ag.core" log.
          Logger.getLogger("ag.core").warn("Exception while discovering Syslog message source (" + host + ")", ex);
        }
      }
      
    }.start();
  }
  
}

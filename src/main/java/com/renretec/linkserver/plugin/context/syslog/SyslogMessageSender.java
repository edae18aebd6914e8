package com.renretec.linkserver.plugin.context.syslog;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CallFunctionAction;

import java.util.HashMap;

import org.productivity.java.syslog4j.Syslog;
import org.productivity.java.syslog4j.SyslogConfigIF;
import org.productivity.java.syslog4j.SyslogIF;

/**
 * Function to send syslog message.
 */
public class SyslogMessageSender {
  /**
   * Serves as both the function name and the function the action calls, which keeps the action
   * tied to this definition.
   */
  public static final String F_SEND_SYSLOG = "sendSyslogMessage";
    
  private static final String FIF_PROTOCOL = "protocol";
  private static final String FIF_HOST = "host";
  private static final String FIF_PORT = "port";
  private static final String FIF_MESSAGE = "message";
  private static final String FIF_FACILITY = "facility";
  private static final String FIF_LEVEL = "level";
  private static final String FIF_SEND_NAME = "sendName";
  private static final String FIF_SEND_TIMESTAMP = "sendTimestamp";

  /**
   * Built once at class load; the static block below fills its fields before install can use it.
   */
  private static final TableFormat FIFT_SEND_SYSLOG = new TableFormat(1, 1);

  static {
    FIFT_SEND_SYSLOG.addFields(new FieldFormat[]{
        FieldFormat.create(FIF_PROTOCOL, FieldFormat.STRING_FIELD, Lres.get().getString("syslogProtocol"))
            .setSelectionValues(new HashMap<Object, String>()
        {{
          // Keys are the stored values later passed to Syslog.getInstance as the protocol name;
          // values are the labels shown.
          put("udp", "UDP");
          put("tcp", "TCP");
        }}),
        FieldFormat.create(FIF_HOST, FieldFormat.STRING_FIELD, Lres.get().getString("host"), "127.0.0.1"),
        FieldFormat.create(FIF_PORT, FieldFormat.INTEGER_FIELD, Lres.get().getString("syslogPort"), 514),
        FieldFormat.create(FIF_MESSAGE, FieldFormat.STRING_FIELD, Cres.get().getString("message")),
        FieldFormat.create(FIF_FACILITY, FieldFormat.INTEGER_FIELD, Lres.get().getString("facility")).setSelectionValues(SyslogHelper.FACILITY_SELECTION_VALUES),
        FieldFormat.create(FIF_LEVEL, FieldFormat.INTEGER_FIELD, Lres.get().getString("severity")).setSelectionValues(SyslogHelper.SEVERITY_SELECTION_VALUES),
        FieldFormat.create(FIF_SEND_NAME, FieldFormat.BOOLEAN_FIELD, Lres.get().getString("sendName"), false),
        FieldFormat.create(FIF_SEND_TIMESTAMP, FieldFormat.BOOLEAN_FIELD, Lres.get().getString("sendTimestamp"), true)
    });
  }
  
  public static void install(final Context netmanagementContext) {
    FunctionDefinition fd = new FunctionDefinition(F_SEND_SYSLOG, FIFT_SEND_SYSLOG, TableFormat.EMPTY_FORMAT, Lres.get().getString("sendSyslogMessage"));
    // Restricts calls of the function to callers holding manager permissions.
    fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
    
    fd.setImplementation(new FunctionImplementation() {
      // Reads every setting from the input table's record, so a call with a missing field fails on
      // the getter before any network activity.
      @Override
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        String protocol = parameters.rec().getString(FIF_PROTOCOL);
        String host = parameters.rec().getString(FIF_HOST);
        int port = parameters.rec().getInt(FIF_PORT);
       
        String message = parameters.rec().getString(FIF_MESSAGE);
        int facility = parameters.rec().getInt(FIF_FACILITY);
        int level = parameters.rec().getInt(FIF_LEVEL);
        boolean sendLocalName = parameters.rec().getBoolean(FIF_SEND_NAME);
        boolean sendLocalTimestamp = parameters.rec().getBoolean(FIF_SEND_TIMESTAMP);
        
        // The protocol string chosen in the input ("udp" or "tcp") selects the syslog4j instance
        // by name, and the calls below set this call's host, port and flags on its config.
        SyslogIF client = Syslog.getInstance(protocol);
        SyslogConfigIF config = client.getConfig();
        config.setHost(host);
        config.setPort(port);
        // For example, facility 4 becomes 4 << 3 = 32.
        config.setFacility(facility << 3); // facility code is shifted left by 3 bits to form the syslog priority value
        config.setSendLocalName(sendLocalName);
        config.setSendLocalTimestamp(sendLocalTimestamp);
        // The level from the severity selection is passed as the message's severity.
        client.log(level, message);
        client.shutdown(); // shut down the client after logging the message
        return null;
      }
    });
    
    // The function must exist in this context before the action, which names this context and
    // function, can run it from the root context.
    netmanagementContext.addFunctionDefinition(fd);
    ServerContext rootContext = Server.getContextManager().getRoot();
    CallFunctionAction action = new CallFunctionAction(F_SEND_SYSLOG, Lres.get().getString("sendSyslogMessage"), netmanagementContext, F_SEND_SYSLOG);
    action.setGroup(Lres.get().getString("networkManagementActionsGroup"));
    // Makes the user fill in the input table before the function is called.
    action.setShowParamsDialog(true);
    action.setPermissions(ServerPermissionChecker.getManagerPermissions());
    rootContext.addActionDefinition(action);
  }

}

/*
 * Acknowledges the alert behind one selected record of a variable. The event context path comes
 * from the variable's kind, the user is asked for acknowledgement text through the processor's
 * edit-data dialog, and the events context's "acknowledge" function is called with the path, the
 * event name "alert", the event id and the text.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;

public class AcknowledgeAlertAction extends VariableRelatedAction {

  private static final String FIELD_ACK = "acknowledge";

  /**
   * One record exactly, holding one string field for the acknowledgement text.
   */
  private static final TableFormat FORMAT = new TableFormat(1, 1);

  static {
    FORMAT.addField(FieldFormat.create(FIELD_ACK, 'S', Cres.get().getString("elEnterAckText")));
  }

  protected void processVariable(ServerContext con, VariableDefinition vd, DataRecord record, String field, ServerActionInput parameters) throws ContextException {
    String eventContextPath;
    // Records of activeAlerts carry the alert's path in their "alert" field, while activeInstances
    // belong to this context itself; records of any other variable are ignored.
    if (vd.getName().equals("activeAlerts")) {
      eventContextPath = record.getString("alert");
    } else if (vd.getName().equals("activeInstances")) {
      eventContextPath = con.getPath();
    } else
      return;
    Long eventId = record.getLong("event");
    DataTable ack = getProcessor().editData(Cres.get().getString("elEvtAck"), new SimpleDataTable(FORMAT), false, false);
    // A null table or empty text ends the action without acknowledging anything.
    if (ack == null || ack.rec().getString(FIELD_ACK).isEmpty()) {
      return;
    }

    Context eventsContext = con.getContextManager().get("events", getCallerController());
    // The argument order is context path, event name, event id, then text.
    eventsContext.callFunction("acknowledge", getCallerController(), new Object[]{eventContextPath, "alert", eventId, ack.rec().getString(FIELD_ACK)});
  }
}

/*
 * Acknowledges a batch of selected events with one shared text. The user is asked once for the
 * text, then the events context's "acknowledge" function is called for each input record, using
 * that record's context, event name and id. The action returns no result in every case.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class AcknowledgeEventAction extends ServerAction {
  
  private static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static {
    FORMAT.addField(FieldFormat.create("acknowledge", 'S', Cres.get().getString("elEnterAckText")));
  }
  
  protected ActionResult execute(ServerActionInput parameters) throws ContextException {
    // The dialog runs before the loop, so every record gets the same text.
    DataTable ack = getProcessor().editData(Cres.get().getString("elEvtAck"), new DataRecord(FORMAT).wrap(), false, false);
    // With a null table or empty text, no event is acknowledged.
    if (ack == null || ack.rec().getString("acknowledge").isEmpty())
      return null;
    
    Context eventsContext = getActionContext().getDefiningContext().getContextManager().get("events", getCallerController());
    
    // Each input record must supply the fields e_context, e_event and e_id.
    for (DataRecord rec : parameters.getData()) {
      String context = rec.getString("e_context");
      String event = rec.getString("e_event");
      Long id = rec.getLong("e_id");
      
      eventsContext.callFunction("acknowledge", getCallerController(), new Object[]{context, event, id, ack.rec().getString("acknowledge")});
    }
    return null;
  }
}

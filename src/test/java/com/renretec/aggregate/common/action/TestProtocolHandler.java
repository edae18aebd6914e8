package com.renretec.aggregate.common.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renretec.aggregate.common.action.command.Confirm;
import com.renretec.aggregate.common.datatable.DataTable;

import javax.swing.JOptionPane;

import org.junit.Test;

/**
 * Commands and responses cross the initAction/stepAction functions as tables.
 */
public class TestProtocolHandler
{
  @Test
  public void testCommandRoundTrip()
  {
    Confirm confirm = new Confirm("Title", "Sure?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    confirm.setRequestId(new RequestIdentifier("q1"));
    // The last flag is set so its survival can be checked. Batch entry is left unset and must read
    // back false.
    confirm.setLast(true);
    
    // A Confirm goes in and a GenericActionCommand comes out. Only type, title, request id, flags
    // and parameters carry over.
    GenericActionCommand back = ProtocolHandler.actionCommandFromDataTable(ProtocolHandler.actionCommandToDataTable(confirm));
    
    assertEquals(Confirm.CMD_CONFIRM, back.getType());
    assertEquals("Title", back.getTitle());
    assertEquals(new RequestIdentifier("q1"), back.getRequestId());
    assertTrue(back.isLast());
    assertFalse(back.isBatchEntry());
    // The message is read back by field name from the parameters table.
    assertEquals("Sure?", back.getParameters().rec().getString("message"));
  }
  
  @Test
  public void testNoCommandIsAnEmptyTable()
  {
    // A null command becomes a table with zero records, and a zero-record table reads back as
    // null. Responses follow the same rule.
    DataTable table = ProtocolHandler.actionCommandToDataTable(null);
    assertEquals(0, table.getRecordCount().intValue());
    assertNull(ProtocolHandler.actionCommandFromDataTable(table));
    assertNull(ProtocolHandler.actionResponseFromDataTable(ProtocolHandler.actionResponseToDataTable(null)));
  }
  
  @Test
  public void testResponseRoundTrip()
  {
    DataTable answer = Confirm.createResponse(JOptionPane.NO_OPTION);
    // The true here is the remember flag, checked after the round trip.
    GenericActionResponse response = new GenericActionResponse(answer, true, new RequestIdentifier("q1"));
    
    GenericActionResponse back = ProtocolHandler.actionResponseFromDataTable(ProtocolHandler.actionResponseToDataTable(response));
    
    assertEquals(new RequestIdentifier("q1"), back.getRequestId());
    assertTrue(back.isRemember());
    assertEquals(JOptionPane.NO_OPTION, back.getParameters().rec().getInt(Confirm.RF_OPTION).intValue());
  }
  
  @Test
  public void testActionIdRoundTrip()
  {
    ActionIdentifier id = new ActionIdentifier("a-1");
    // The identifier comes back equal, not the same object.
    assertEquals(id, ProtocolHandler.actionIdFromDataTable(ProtocolHandler.actionIdToDataTable(id)));
  }
  
  @Test
  public void testDefaultAnswerOfConfirmIsYes()
  {
    Confirm confirm = new Confirm("Sure?");
    // The default answer carries the command's own request id object, and its option is YES.
    assertSame(confirm.getRequestId(), confirm.createDefaultResponse().getRequestId());
    assertEquals(JOptionPane.YES_OPTION, confirm.createDefaultResponse().getParameters().rec().getInt(Confirm.RF_OPTION).intValue());
  }
}

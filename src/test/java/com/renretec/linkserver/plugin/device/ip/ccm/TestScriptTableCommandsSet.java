/*
 * Runs a one-row ScriptTable over an in-memory stream with CR LF as the line delimiter, whose send
 * cell is a set of two commands. It checks that each command is written followed by that
 * delimiter.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import org.junit.Assert;
import org.junit.Test;

/**
 * The commands of a set row ("@" followed by one command a line) are sent with the script's line
 * delimiter.
 */
public class TestScriptTableCommandsSet
{
  @Test
  public void testSetCommandsEndWithEol() throws Exception
  {
    DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
    DataRecord rec = script.addRecord();
    rec.setValue(ScriptTable.SCRIPT_TABLE_EXPECT, "Router>");
    rec.setValue(ScriptTable.SCRIPT_TABLE_SEND, "@terminal length 0\nshow clock");
    
    StringWriter out = new StringWriter();
    // The input holds the prompt twice, and no parameters are passed because the send cell
    // references none.
    new ScriptTable(script, "\r\n").run(new TimeoutInputStream(new ByteArrayInputStream("Router>Router>".getBytes("ISO-8859-1")), 5000), out, null, CCMContext.FOFT_RUN_SCRIPT);
    
    Assert.assertEquals("terminal length 0\r\nshow clock\r\n", out.toString());
  }
}

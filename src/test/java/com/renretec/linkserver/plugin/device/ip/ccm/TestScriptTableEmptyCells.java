/*
 * Builds a three-row script in which every row expects the same prompt. The first row sends a
 * parameter reference and stores its output, the second has empty send and output cells, and the
 * third sends exit. After preprocessing it is run over a fixed input to check both the written
 * commands and the stored output.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import org.junit.Assert;
import org.junit.Test;

/**
 * A preprocessed script table whose row leaves the send and the output name empty sends an empty
 * line, stores no output and runs on to the row that follows.
 */
public class TestScriptTableEmptyCells
{
  @Test
  public void testEmptySendAndOutputName() throws Exception
  {
    // \z anchors the match at the end of the text read so far, so the prompt only matches when
    // nothing follows it.
    String prompt = CCMRegExpConstants.toExpressionString("Router>\\z");
    DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
    DataRecord rec = script.addRecord();
    rec.setValue(ScriptTable.SCRIPT_TABLE_EXPECT, prompt);
    // The brace reference is replaced by preprocess with the command parameter, show version. The
    // quoted output cell names the result field.
    rec.setValue(ScriptTable.SCRIPT_TABLE_SEND, "{command}");
    rec.setValue(ScriptTable.SCRIPT_TABLE_OUTPUT, "'" + CCMContext.VF_SCRIPT_OUTPUT + "'");
    rec = script.addRecord();
    rec.setValue(ScriptTable.SCRIPT_TABLE_EXPECT, prompt);
    rec.setValue(ScriptTable.SCRIPT_TABLE_SEND, "");
    rec.setValue(ScriptTable.SCRIPT_TABLE_OUTPUT, "");
    rec = script.addRecord();
    rec.setValue(ScriptTable.SCRIPT_TABLE_EXPECT, prompt);
    rec.setValue(ScriptTable.SCRIPT_TABLE_SEND, "'exit'");
    
    DataTable parameters = new DataTable(new TableFormat(1, 1).addField('S', "command"), "show version");
    // Three prompts, one for each row. The first row's output is the text after its prompt through
    // the second prompt, which gives Version 12.4, CR LF and Router>.
    String input = "Router>" + "Version 12.4\r\nRouter>" + "\r\nRouter>";
    StringWriter out = new StringWriter();
    ScriptTable st = new ScriptTable(script, "\r\n").preprocess(parameters, null);
    DataTable result = st.run(new TimeoutInputStream(new ByteArrayInputStream(input.getBytes("ISO-8859-1")), 5000), out, parameters, CCMContext.FOFT_RUN_SCRIPT);
    
    // The empty send still writes the delimiter, giving the bare CR LF between the two commands.
    Assert.assertEquals("show version\r\n\r\nexit\r\n", out.toString());
    Assert.assertEquals("Version 12.4\r\nRouter>", result.rec().getString(CCMContext.VF_SCRIPT_OUTPUT));
  }
}

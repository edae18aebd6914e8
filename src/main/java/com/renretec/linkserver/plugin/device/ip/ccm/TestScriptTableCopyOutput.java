/*
 * Builds a three-row script table whose values are written as expressions, braced names such as
 * {commandPrompt} and single-quoted literals, rather than the raw patterns and commands the other
 * tests store. The first two rows both name 'COPY_OUTPUT' as their output target.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Locale;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;

public class TestScriptTableCopyOutput {
    
    Logger logger = Logger.getLogger(getClass().getName());
    
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        BasicConfigurator.configure();
        Lres.reinit(Locale.ENGLISH);
    }

    private static DataTable testScript;
    static {
        testScript = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
        DataRecord rec = testScript.addRecord();
        rec.setValue("scriptTableExpect", "{commandPrompt}");
        rec.setValue("scriptTableSend", "'show backup'");
        rec.setValue("scriptTableErrorExpect", "{unknownCommand}");
        rec.setValue("scriptTableErrorMessage", "'Unknown Command'");
        rec.setValue("scriptTableOutput", "'COPY_OUTPUT'");
        
        rec = testScript.addRecord();
        // The second row waits for {simplePrompt}, a different name from the first row's
        // {commandPrompt}.
        rec.setValue("scriptTableExpect", "{simplePrompt}");
        rec.setValue("scriptTableSend", "'show arp'");
        rec.setValue("scriptTableErrorExpect", "{unknownCommand}");
        rec.setValue("scriptTableErrorMessage", "'Unknown Command'");
        rec.setValue("scriptTableOutput", "'COPY_OUTPUT'");

        rec = testScript.addRecord();
        rec.setValue("scriptTableExpect", "{simplePrompt}");
        // An empty send value makes this final row only wait for the prompt and check the error
        // pattern; it sets no output target.
        rec.setValue("scriptTableSend", "");
        rec.setValue("scriptTableErrorExpect", "{unknownCommand}");
        rec.setValue("scriptTableErrorMessage", "'Unknown Command'");        
    }

}

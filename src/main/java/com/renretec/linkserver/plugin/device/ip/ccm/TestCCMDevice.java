/*
 * JUnit tests that check how two device types turn one command string into a script table, by
 * comparing ScriptTable.toString against fixed text. The generic device yields bare send rows,
 * while the Cisco IOS device adds a prompt pattern and an output target to each row, plus a final
 * wait-only row.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Locale;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestCCMDevice {
    
    Logger logger = Logger.getLogger(getClass().getName());
    
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        BasicConfigurator.configure();
        Lres.reinit(Locale.ENGLISH);
    }
    
    /**
     * In source each \\n is a backslash followed by n, not a newline; the expected tables show the
     * commands split there, spaces trimmed and the trailing blank piece dropped.
     */
    static final String commands = " enable\\n priv_password\\n show arp\\n conf t\\n arp 192.168.1.147 0001.0203.0405 ARPA\\n end\\n show arp\\n ";
    
    @Test
    public void testGenericMakeScriptTableFromCmdString() {
        logger.info("testMakeScriptTableFromCmdString");
        CCMDeviceGeneric dev = new CCMDeviceGeneric(null, "testDeviceGeneric");
        DataTable dt = dev.makeScriptTableFromCmdString(commands);
        ScriptTable st = new ScriptTable(dt, "\r\n");
        
        // Each record renders as seven pipe-separated fields ending in the given \r\n; only the
        // second field, the quoted command, is set, giving seven rows for seven commands.
        Assert.assertEquals(
                "|'enable'||||||\r\n" + 
                "|'priv_password'||||||\r\n" +
                "|'show arp'||||||\r\n" + 
                "|'conf t'||||||\r\n" + 
                "|'arp 192.168.1.147 0001.0203.0405 ARPA'||||||\r\n" + 
                "|'end'||||||\r\n" +
                "|'show arp'||||||\r\n", st.toString());
    }
    
    @Test
    public void testCiscoIOSMakeScriptTableFromCmdString() {
        logger.info("testCiscoIOSMakeScriptTableFromCmdString");
        CCMDeviceCiscoIOS dev = new CCMDeviceCiscoIOS(null, "testDeviceCiscoIOS");
        DataTable dt = dev.makeScriptTableFromCmdString(commands);
        ScriptTable st = new ScriptTable(dt, "\r\n");
        // Eight rows for seven commands: each command row carries the shared prompt pattern and
        // 'scriptOutput' in its fifth field, and the last row holds only the pattern, so the
        // prompt after the final command is awaited.
        Assert.assertEquals(
                "'(?s)[\\\\r\\\\n]*(\\\\S*([#>])|(:\\\\s*))\\\\z'|'enable'|||'scriptOutput'|||\r\n" + 
                "'(?s)[\\\\r\\\\n]*(\\\\S*([#>])|(:\\\\s*))\\\\z'|'priv_password'|||'scriptOutput'|||\r\n" + 
                "'(?s)[\\\\r\\\\n]*(\\\\S*([#>])|(:\\\\s*))\\\\z'|'show arp'|||'scriptOutput'|||\r\n" + 
                "'(?s)[\\\\r\\\\n]*(\\\\S*([#>])|(:\\\\s*))\\\\z'|'conf t'|||'scriptOutput'|||\r\n" + 
                "'(?s)[\\\\r\\\\n]*(\\\\S*([#>])|(:\\\\s*))\\\\z'|'arp 192.168.1.147 0001.0203.0405 ARPA'|||'scriptOutput'|||\r\n" + 
                "'(?s)[\\\\r\\\\n]*(\\\\S*([#>])|(:\\\\s*))\\\\z'|'end'|||'scriptOutput'|||\r\n" + 
                "'(?s)[\\\\r\\\\n]*(\\\\S*([#>])|(:\\\\s*))\\\\z'|'show arp'|||'scriptOutput'|||\r\n" +
                "'(?s)[\\\\r\\\\n]*(\\\\S*([#>])|(:\\\\s*))\\\\z'|||||||\r\n", st.toString());
    }
    
}

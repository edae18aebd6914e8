/*
 * Feeds recorded router sessions through ScriptTable.run over in-memory streams, so no network or
 * device is needed. One static script enters privileged mode, turns off paging, copies the running
 * configuration into a single string field and waits for the end of the listing. One test replays
 * a rejected privileged password and checks the reported row and the commands written. The other
 * replays a full listing and checks both the commands sent and the filtered text stored in the
 * result.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestEnvScriptTableSSH {
    
    Logger logger = Logger.getLogger(getClass().getName());
    
    /**
     * Given to every TimeoutInputStream these tests build, in the place the telnet transport uses
     * its readTimeout.
     */
    private static int READ_TIMEOUT = 5000;
    
    // Prepared output structures defines.
    public static final String VF_CONFIGURATION = "configuration";
    /**
     * Result format for run: one string field, configuration, which the fourth script row names as
     * its output target.
     */
    public static TableFormat VFT_CONFIGURATION_DATA = new TableFormat(1, 1);
    static {
        VFT_CONFIGURATION_DATA.addField('S', VF_CONFIGURATION, null);
    } // static
    
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        BasicConfigurator.configure();
        Lres.reinit(Locale.ENGLISH);
    }
    
    private static String passwordPrompt = "(?s).*\\s*([Pp]assword: )\\z";
    /**
     * Matches when the buffer ends either in a password prompt or in a '% ... Access denied'
     * message followed by a prompt ending in > or #; (?s) lets .* run across line breaks.
     */
    private static String passwordPromptOrAccessDenied = "(?s)((.*\\s*([Pp]assword: ))|(.*%.*[Aa]ccess denied.*(\\s*\\S*[>#])))\\z";
    private static String commandPrompt = "(?s).*(\\s*\\S*>)\\z"; // s modifier allows . to match \n also, so all text before prompt would be captured.
    private static String privCommandPrompt = "(?s).*\\s*(\\S*#)\\z";
    private static String unknownCommand = "(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"; // This one must capture simply command prompt after error message.
    
    /**
     * Unlike the other patterns it has no (?s) or leading .*: it spells out the literal tail of
     * the listing, end, an empty line, then a prompt ending in #, at the end of the buffer.
     */
    private static String endOfConfig = "(end\\r\\n\\r\\n)(\\S*#)\\z";
    
    private static DataTable script;
    static {
        // Patterns and commands are stored as raw strings with no quoting, and the tests show rows
        // running in the order they are added.
        script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
        // Enter privileged mode; a password prompt here is reported as a bad password.
        DataRecord rec = script.addRecord();
        rec.setValue("scriptTableExpect", commandPrompt);
        rec.setValue("scriptTableSend", "enable");
        rec.setValue("scriptTableErrorExpect", passwordPrompt);
        rec.setValue("scriptTableErrorMessage", "Bad Password");

        // Ввод привилегированного пароля. при ошибке - по unknown command прервавление и сообщение о нем.
        rec = script.addRecord();
        rec.setValue("scriptTableExpect", passwordPrompt);
        rec.setValue("scriptTableSend", "priv_password");
        rec.setValue("scriptTableErrorExpect", unknownCommand);
        rec.setValue("scriptTableErrorMessage", "Unknown Command");

        // Disable paging; a password prompt or access denied message here means a bad privileged password.
        rec = script.addRecord();
        rec.setValue("scriptTableExpect", privCommandPrompt);
        rec.setValue("scriptTableSend", "term length 0");
        rec.setValue("scriptTableErrorExpect", passwordPromptOrAccessDenied);
        rec.setValue("scriptTableErrorMessage", "Bad Privileged Password");

        // Read the running configuration into the output field, filtering out service lines.
        rec = script.addRecord();
        rec.setValue("scriptTableExpect", privCommandPrompt);
        rec.setValue("scriptTableSend", "show running-config");
        rec.setValue("scriptTableErrorExpect", unknownCommand);
        rec.setValue("scriptTableErrorMessage", "Unknown Command");
        rec.setValue("scriptTableOutput", VF_CONFIGURATION);
        // The expected result shows this filter is tested at the start of each line: '!' lines,
        // 'version 12.4' and the prompt-prefixed 'Building configuration...' are dropped, while
        // 'ip ssh version 2' and 'hostname cisco-2600-2' are kept.
        rec.setValue("scriptTableOutputFilter", "(\\s*!)|(Building)|(Current)|(version)|(Using)|(show)|(\\S*[#>])");

        // Wait for the end of the configuration listing.
        rec = script.addRecord();
        // No send value is set here, yet the writer still gets a bare \r\n for this row, as
        // testReadRunningConfig expects.
        rec.setValue("scriptTableExpect", endOfConfig);
        rec.setValue("scriptTableErrorExpect", unknownCommand);
        rec.setValue("scriptTableErrorMessage", "Unknown Command");


    } // static
    
    @Test
    public void testAccessDenied() throws IOException, DeviceException, TimeoutException {
        logger.info("testAccessDenied");
        // Trace: row 1 sees 'cisco-2600-2>' and sends enable, row 2 sees 'Password: ' and sends
        // priv_password, then row 3 meets '% Access denied' followed by a > prompt, which matches
        // its error pattern rather than the # prompt it expects.
        String inputData = new String("cisco-2600-2>\r\nPassword: \r\n% Access denied\r\n\r\ncisco-2600-2>");
        InputStream reader = new ByteArrayInputStream(inputData.getBytes("ISO-8859-1"));
        StringWriter writer = new StringWriter();
        ScriptTable st = new ScriptTable(script, "\r\n");
        boolean wasEx = false;
        try {
            // Parameters are null here; the run is expected to stop with a DeviceException instead
            // of returning.
            st.run(new TimeoutInputStream(reader, READ_TIMEOUT), writer, null, VFT_CONFIGURATION_DATA);
        }
        catch (DeviceException ex) {
            wasEx = true;
            // Rows are counted from 1 in the message, so the third record is reported as Row: 3
            // after its error message text.
            Assert.assertEquals("Bad Privileged Password, Row: 3", ex.getMessage());
        }
        Assert.assertTrue("There was no exception about bad priv password", wasEx);
        // Only the two rows that completed have written their commands, each followed by the \r\n
        // end-of-line.
        Assert.assertEquals("enable\r\n" + "priv_password\r\n", writer.toString());
    }

    @Test
    public void testReadRunningConfig() throws IOException, DeviceException, TimeoutException {
    logger.info("testReadRunningConfig");

    // The session mirrors the script: a > prompt, a password prompt, a # prompt, then the
    // configuration listing whose last lines match endOfConfig.
    String inputData = new String(
            "cisco-2600-2>\r\n" +
            "Password: \r\n" +
            "cisco-2600-2#\r\n" +
            "cisco-2600-2#Building configuration...\r\n\r\n" +
            "Current configuration : 1676 bytes\r\n" +
            "!\r\n" +
            "version 12.4\r\n" + 
            "service timestamps debug datetime msec\r\n" +
            "service timestamps log datetime msec\r\n" +
            "no service password-encryption\r\n" + 
            "!\r\n" +
            "hostname cisco-2600-2\r\n" + 
            "!\r\n" +
            "boot-start-marker\r\n" +
            "boot-end-marker\r\n" + 
            "!\r\n" + 
            "enable password priv_password\r\n" +
            "!\r\n" +
            "aaa new-model\r\n" +
            "!\r\n" +
            "!\r\n" +
            "!\r\n" +
            "!\r\n" +
            "aaa session-id common\r\n" + 
            "no network-clock-participate slot 1\r\n" + 
            "no network-clock-participate wic 0\r\n" +
            "ip cef\r\n" + 
            "!\r\n" + 
            "!\r\n" + 
            "!\r\n" + 
            "!\r\n" + 
            "ip domain name corp.example\r\n" + 
            "ip name-server 192.168.1.1\r\n" + 
            "ip name-server 208.67.222.222\r\n" + 
            "ip auth-proxy max-nodata-conns 3\r\n" +
            "ip admission max-nodata-conns 3\r\n" +
            "!\r\n" +
            "multilink bundle-name authenticated\r\n" + 
            "!\r\n" +
            "!\r\n" +
            "username admin secret 5 $1$xxxx$PLACEHOLDER_HASH\r\n" + 
            "archive\r\n" + 
            " log config\r\n" + 
            "  hidekeys\r\n" + 
            "!\r\n" +
            "ip ssh version 2\r\n" + 
            "beep channel limit 20000\r\n" +
            "!\r\n" +
            "interface FastEthernet0/0\r\n" + 
            " ip address 192.168.1.11 255.255.255.0\r\n" + 
            " duplex auto\r\n" + 
            " speed auto\r\n" + 
            "!\r\n" +
            "router bgp 12345\r\n" +
            " bgp log-neighbor-changes\r\n" + 
            " !\r\n" +
            " address-family ipv4\r\n" +
            "  no auto-summary\r\n" +
            "  no synchronization\r\n" +
            "  network 192.168.1.1\r\n" +
            " exit-address-family\r\n" +
            "!\r\n" +
            "ip forward-protocol nd\r\n" +
            "ip route 0.0.0.0 0.0.0.0 192.168.1.1\r\n" +
            "ip route 192.168.11.0 255.255.255.0 192.168.1.227\r\n" +
            "ip route 192.168.12.0 255.255.255.0 192.168.1.227\r\n" +
            "!\r\n" +
            "!\r\n" +
            "ip http server\r\n" +
            "no ip http secure-server\r\n" +
            "ip dns server\r\n" +
            "!\r\n" +
            "ip sla responder udp-echo ipaddress 192.168.1.11 port 200\r\n" +
            "ip sla responder udp-echo ipaddress 192.168.1.80 port 16000\r\n" +
            "ip sla responder udp-echo ipaddress 192.168.1.11 port 16000\r\n" +
            "ip sla responder frame-relay all\r\n" +
            "snmp-server community public RO\r\n" +
            "snmp-server community private RW\r\n" +
            "snmp-server location Site A\r\n" +
            "arp 192.168.1.144 0001.0203.0405 ARPA\r\n" +
            "!\r\n" +
            "!\r\n" +
            "control-plane\r\n" +
            "!\r\n" +
            "voice-port 1/0/0\r\n" +
            "!\r\n" +
            "voice-port 1/0/1\r\n" +
            "!\r\n" +
            "!\r\n" +
            "line con 0\r\n" +
            "line aux 0\r\n" +
            "line vty 0 4\r\n" +
            " password good_password\r\n" + 
            "!\r\n" +
            "!\r\n" +
            "end\r\n" +
            "\r\n" +
            "cisco-2600-2#");
    // ISO-8859-1 turns each char into exactly one byte, the same charset the telnet transport
    // writes with.
    InputStream reader = new ByteArrayInputStream(inputData.getBytes("ISO-8859-1"));
    StringWriter writer = new StringWriter();
    ScriptTable st = new ScriptTable(script, "\r\n");
    // run returns a table in VFT_CONFIGURATION_DATA format that holds the captured text.
    DataTable result = st.run(new TimeoutInputStream(reader, READ_TIMEOUT), writer, null, VFT_CONFIGURATION_DATA);
        
        // Four commands plus a bare end-of-line from the fifth row, which has no send value.
        Assert.assertEquals(
                "enable\r\n" + 
                "priv_password\r\n" + 
                "term length 0\r\n" + 
                "show running-config\r\n" + 
                "\r\n",
                writer.toString());

    // The captured configuration is read from the record returned by rec().
    DataRecord rec = result.rec();

    final String config = rec.getValueAsString(VF_CONFIGURATION);

        // Service and prompt lines are gone and every kept line, including the closing end, ends
        // in \r\n, so the whole capture compares as one string.
        Assert.assertEquals(
"service timestamps debug datetime msec\r\n" +
"service timestamps log datetime msec\r\n" +
"no service password-encryption\r\n" + 
"hostname cisco-2600-2\r\n" + 
"boot-start-marker\r\n" +
"boot-end-marker\r\n" + 
"enable password priv_password\r\n" +
"aaa new-model\r\n" +
"aaa session-id common\r\n" + 
"no network-clock-participate slot 1\r\n" + 
"no network-clock-participate wic 0\r\n" +
"ip cef\r\n" + 
"ip domain name corp.example\r\n" + 
"ip name-server 192.168.1.1\r\n" + 
"ip name-server 208.67.222.222\r\n" + 
"ip auth-proxy max-nodata-conns 3\r\n" +
"ip admission max-nodata-conns 3\r\n" +
"multilink bundle-name authenticated\r\n" + 
"username admin secret 5 $1$xxxx$PLACEHOLDER_HASH\r\n" + 
"archive\r\n" + 
" log config\r\n" + 
"  hidekeys\r\n" + 
"ip ssh version 2\r\n" + 
"beep channel limit 20000\r\n" +
"interface FastEthernet0/0\r\n" + 
" ip address 192.168.1.11 255.255.255.0\r\n" + 
" duplex auto\r\n" + 
" speed auto\r\n" + 
"router bgp 12345\r\n" +
" bgp log-neighbor-changes\r\n" + 
" address-family ipv4\r\n" +
"  no auto-summary\r\n" +
"  no synchronization\r\n" +
"  network 192.168.1.1\r\n" +
" exit-address-family\r\n" +
"ip forward-protocol nd\r\n" +
"ip route 0.0.0.0 0.0.0.0 192.168.1.1\r\n" +
"ip route 192.168.11.0 255.255.255.0 192.168.1.227\r\n" +
"ip route 192.168.12.0 255.255.255.0 192.168.1.227\r\n" +
"ip http server\r\n" +
"no ip http secure-server\r\n" +
"ip dns server\r\n" +
"ip sla responder udp-echo ipaddress 192.168.1.11 port 200\r\n" +
"ip sla responder udp-echo ipaddress 192.168.1.80 port 16000\r\n" +
"ip sla responder udp-echo ipaddress 192.168.1.11 port 16000\r\n" +
"ip sla responder frame-relay all\r\n" +
"snmp-server community public RO\r\n" +
"snmp-server community private RW\r\n" +
"snmp-server location Site A\r\n" +
"arp 192.168.1.144 0001.0203.0405 ARPA\r\n" +
"control-plane\r\n" +
"voice-port 1/0/0\r\n" +
"voice-port 1/0/1\r\n" +
"line con 0\r\n" +
"line aux 0\r\n" +
"line vty 0 4\r\n" +
" password good_password\r\n" + 
"end\r\n" + 
"", config);
    }
    
}

/*
 * Starts an SSH server with a custom shell factory whose shells answer with a fixed list of
 * prompts, then stops it again. The test passes when start and stop complete without throwing. A
 * three-row script table is also built once for the class in a static initializer.
 */
package com.renretec.linkserver.plugin.device.ip.sshd;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.ccm.ScriptTable;
import com.renretec.linkserver.plugin.device.ip.ftpserver.AbstractFileServer;
import com.renretec.linkserver.plugin.device.ip.ssh.KeyStorage;
import com.renretec.linkserver.plugin.device.ip.ssh.SSHServer;

import java.security.KeyPair;
import java.util.Locale;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestScriptTableSSHWithSSHD{

    Logger logger = Logger.getLogger(getClass().getName());
    static final int TEST_SSH_PORT = 60122;
    
    @BeforeClass()
    public static void setUpBeforeClass() throws Exception
    {
        BasicConfigurator.configure();
        Lres.reinit(Locale.ENGLISH);
    }
    
    private static DataTable script;
    
    static{
        // This static initializer runs when the class is loaded, before setUpBeforeClass, so the
        // Lres strings fetched below are read before Lres.reinit switches to English.
        script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
        DataRecord rec;
        
        // Each record fills the same four fields: text to expect, text to send, error text to
        // watch for and the message for that error; rows keep the order in which they are added.
        rec = script.addRecord();
        rec.setValue("scriptTableExpect", "{commandPrompt}");
        rec.setValue("scriptTableSend", "'enable'");
        rec.setValue("scriptTableErrorExpect", "{passwordPrompt}");
        rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("badPassword") + "'");
        
        rec = script.addRecord();
        rec.setValue("scriptTableExpect", "{passwordPrompt}");
        rec.setValue("scriptTableSend", "{privilegedPassword}");
        rec.setValue("scriptTableErrorExpect", "{unknownCommand}");
        rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
        
        rec = script.addRecord();
        rec.setValue("scriptTableExpect", "{privCommandPrompt}");
        rec.setValue("scriptTableSend", "'term length 0'");
        rec.setValue("scriptTableErrorExpect", "{passwordPromptOrAccessDenied}");
        rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("badPrivPassword") + "'");
    }

    /**
     * Starts and stops SSH server with the experimental
     * shell factory
     * 
     * @throws Exception
     */
    @Test()
    public void testSSHShellSession() throws Exception {
        logger.info("testSSHShellSession");

        
        SSHServer sshd = new SSHServer(new AbstractFileServer.ServerAddress() {
            @Override
            public String getLocalAddress() {
                return "localhost";
            }
        });
        
        // The shell writes these in order and reads one client line after each one. With three
        // entries it handles at most three lines, and it ends sooner on end of stream or on the
        // line exit.
        String responses[] = { 
            "cisco-2600-2>", 
            "\r\nPassword: ", 
            "\r\ncisco-2600-2#" 
        };
        
        // The factory remembers only the most recently created shell, so getCommandsBuffer reports
        // that shell's commands, or null before any shell exists.
        ExperimentalShellFactory shellFactory = new ExperimentalShellFactory(responses);
        
        sshd.start(TEST_SSH_PORT, new KeyStorage() {

            @Override
            public boolean writeKeyPair(String keyType, KeyPair keyPair) {
                return false;
            }

            @Override
            public KeyPair readKeyPair(String keyType) {
                return null;
            }
        }, shellFactory);
            
        // Stopped straight after start, so no client session is opened in this test.
        sshd.stop();
    }
}

package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Locale;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;

/**
 * Builds a script that logs in, enters privileged and configuration mode, sends the configuration
 * and backs out again.
 */
public class ScriptTableWriteConfigTest {
    
    Logger logger = Logger.getLogger(getClass().getName());
    
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        BasicConfigurator.configure();
        Lres.reinit(Locale.ENGLISH);
    }

    /**
     * Each pattern ends in \z, so it matches only when the prompt is the last text received. (?s)
     * lets .* span the earlier lines, as in "\r\nRouter>".
     */
    private static String userNamePrompt = "(?s).*\\s*(([Uu]sername: )|([Ll]ogin.*: ))\\z"; // This one with optional white-spaces before prompt.
    private static String passwordPrompt = "(?s).*\\s*([Pp]assword: )\\z"; // This one with optional white-spaces before prompt.
    private static String commandPrompt = "(?s).*(\\s*\\S*>)\\z"; // s modifier allows . to match \n also, so all text before prompt would be captured.
    private static String privCommandPrompt = "(?s).*\\s*(\\S*#)\\z";
    /**
     * "Router(config)#" matches this pattern and privCommandPrompt too, because \S* also takes the
     * parentheses. The order of the rows is therefore what tells the two modes apart.
     */
    private static String configurePrompt = "(?s).*\\s*(\\S*\\(\\S*\\)#)\\z";
    private static String unknownCommand = "(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"; // This one must capture simply command prompt after error message.
    
    private static DataTable script;
    
    static {
        script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
        
        // Wait for user name prompt and send user name.
        DataRecord rec = script.addRecord();
        // Field names must match those of ScriptTable.VFT_SCRIPT_TABLE.
        rec.setValue("scriptTableExpect", userNamePrompt);
        rec.setValue("scriptTableSend", "admin");
        
        // Wait for password prompt and send password.
        rec = script.addRecord();
        rec.setValue("scriptTableExpect", passwordPrompt);
        rec.setValue("scriptTableSend", "good_password");
        
        // Enter privileged mode; another password prompt here means the password was rejected.
        rec = script.addRecord();
        rec.setValue("scriptTableExpect", commandPrompt);
        rec.setValue("scriptTableSend", "enable");
        // A second password prompt after "enable" is taken as a rejected login password.
        rec.setValue("scriptTableErrorExpect", passwordPrompt);
        rec.setValue("scriptTableErrorMessage", "Bad Password");

        // Ввод привилегированного пароля. при ошибке - по unknown command прервавление и сообщение о нем.
        rec = script.addRecord();
        rec.setValue("scriptTableExpect", passwordPrompt);
        rec.setValue("scriptTableSend", "priv_password");
        rec.setValue("scriptTableErrorExpect", unknownCommand);
        rec.setValue("scriptTableErrorMessage", "Unknown Command");

        // Вход в конфигурационный режим. При ошибке - по unknown command прервавление и сообщение о нем.
        rec = script.addRecord();
        rec.setValue("scriptTableExpect", privCommandPrompt);
        rec.setValue("scriptTableSend", "configure terminal");
        rec.setValue("scriptTableErrorExpect", unknownCommand);
        rec.setValue("scriptTableErrorMessage", "Unknown Command");

        // Ввод конфигурации. при ошибке - по unknown command прервавление и сообщение о нем.
        rec = script.addRecord();
        rec.setValue("scriptTableExpect", configurePrompt);
        rec.setValue("scriptTableSend", "@configuration");
        rec.setValue("scriptTableErrorExpect", unknownCommand);
        rec.setValue("scriptTableErrorMessage", "Unknown Command");

        // Выход из конфигурационного режима. при ошибке - по unknown command прервавление и сообщение о нем.
        rec = script.addRecord();
        // This expects the configuration prompt again, so the sent configuration has to leave the
        // device in configuration mode.
        rec.setValue("scriptTableExpect", configurePrompt);
        rec.setValue("scriptTableSend", "end");
        rec.setValue("scriptTableErrorExpect", unknownCommand);
        rec.setValue("scriptTableErrorMessage", "Unknown Command");

        // Выход из привилегированных команд. при ошибке - по unknown command прервавление и сообщение о нем.
        rec = script.addRecord();
        // After "end" the device is back at the privileged prompt, which is what this row waits
        // for before sending "exit".
        rec.setValue("scriptTableExpect", privCommandPrompt);
        rec.setValue("scriptTableSend", "exit");
        rec.setValue("scriptTableErrorExpect", unknownCommand);
        rec.setValue("scriptTableErrorMessage", "Unknown Command");
    }

    private static DataTable commandsSet;
    static {
        // Both rows expect the privileged prompt. They differ only in what they send: "
        // @configuration" with a leading space, and a bare "@".
        commandsSet = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
        DataRecord rec1 = commandsSet.addRecord();
        rec1.setValue("scriptTableExpect", privCommandPrompt);
        rec1.setValue("scriptTableSend", " @configuration");
        rec1.setValue("scriptTableErrorExpect", unknownCommand);
        rec1.setValue("scriptTableErrorMessage", "Unknown Command");
        rec1 = commandsSet.addRecord();
        rec1.setValue("scriptTableExpect", privCommandPrompt);
        rec1.setValue("scriptTableSend", "@");
        rec1.setValue("scriptTableErrorExpect", unknownCommand);
        rec1.setValue("scriptTableErrorMessage", "Unknown Command");
    }
    
}

/*
 * Builds expect/send scripts for Cisco IOS devices as DataTable objects in the
 * ScriptTable.VFT_SCRIPT_TABLE format, one record per step of a terminal dialogue. Each record
 * pairs a regular expression for the prompt that must end the received text with the value to send
 * next, and may add an error pattern, a message looked up through Lres, an output name and an
 * output filter. Public getters create a new table, append login records for Telnet variants, and
 * then append a shared block of steps, so the order of the add calls is the order of the records.
 * SSH variants skip the login records, and TFTP getters reuse the FTP blocks unchanged. Send
 * values are written as expressions: single-quoted literals and braced names such as {username} or
 * {env/URL}, joined with +.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.device.ip.Lres;

/**
 * Expect/send scripts for Cisco IOS devices.
 * 
 */
public class CCMDeviceCiscoIOSScripts
{
	
	/**
	 * Gets the read config telnet shell script
	 * 
	 * @return data table
	 */
	public static DataTable getScriptReadConfigTelnetShell()
	{
		// Each call builds its own table, so scripts returned by separate calls share no records.
		final DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
		
		// Uses the private login block, whose password record also carries an error pattern; the
		// other Telnet getters use addScriptLinesUserNamePassword, which has none.
		addScriptUsernameAndPassword(script);
		
		addScriptLinesReadConfigShell(script);
		
		return script;
	}
	
	/**
	 * Appends two login records: a Username: or Login...: prompt gets {username}, then a Password:
	 * prompt gets {password}. If a username or login prompt appears again at the password step,
	 * that is an error reported with the ccmBadUsername message.
	 */
	private static void addScriptUsernameAndPassword(final DataTable script)
	{
		DataRecord rec = script.addRecord();
		// (?s) lets . cross line breaks and \z ties the match to the very end of the buffer, so
		// the prompt must be the last text received. For example, text ending in "\r\nUsername: "
		// matches, and so does "Login as: " through the Login.*: branch.
		rec.setValue("scriptTableExpect",
				CCMRegExpConstants.toExpressionString("(?s).*\\s*(([Uu]sername: )|([Ll]ogin.*: ))\\z"));
		rec.setValue("scriptTableSend", "{username}");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*([Pp]assword\\s*: )\\z"));
		rec.setValue("scriptTableSend", "{password}");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s).*\\s*(([Uu]sername: )|([Ll]ogin.*: ))\\z"));
		// The message text is wrapped in single quotes, the same literal form used by the quoted
		// send values.
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmBadUsername") + "'");
	}
	
	/**
	 * Same records as getScriptReadConfigTelnetShell, minus its two login records.
	 */
	public static DataTable getScriptReadConfigSSHShell()
	{
		final DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
		
		addScriptLinesReadConfigShell(script);
		
		return script;
	}
	
	/**
	 * Appends five records. They raise the session to privileged mode, set term length 0, run the
	 * show command, and finally wait for the prompt that follows the listing.
	 */
	public static void addScriptLinesReadConfigShell(final DataTable script)
	{
		DataRecord rec = script.addRecord();
		// Matches a buffer ending in a user-mode prompt such as "Router>": \S*> takes the hostname
		// and the > with no space between them.
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*(\\s*\\S*>)\\z"));
		rec.setValue("scriptTableSend", "'enable'");
		// A login prompt showing up here, instead of the > prompt, is reported with the
		// badPassword message.
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s).*\\s*(([Uu]sername: )|([Ll]ogin.*: ))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("badPassword") + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*([Pp]assword\\s*: )\\z"));
		// {privilegedPassword} is sent at the next Password: prompt that follows the enable
		// command.
		rec.setValue("scriptTableSend", "{privilegedPassword}");
		// Catches a reply that contains Unknown command or Invalid input and ends in a > or #
		// prompt, meaning the device refused the line it was sent.
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
		
		rec = script.addRecord();
		// (\S*#) also matches a configuration prompt such as "Router(config)#", because \S*
		// accepts the parentheses. Only the pattern used in the write blocks, \S*\(\S*\)#, tells
		// the two apart.
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(\\S*#)\\z"));
		// term length 0 is sent before the show command, so the whole listing arrives without
		// paging stops.
		rec.setValue("scriptTableSend", "'term length 0'");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)((.*\\s*([Pp]assword: ))|(.*%.*[Aa]ccess denied.*(\\s*\\S*[>#])))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("badPrivPassword") + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(\\S*#)\\z"));
		// If env/configurationType holds running, the expression yields "show running-config";
		// startup gives "show startup-config".
		rec.setValue("scriptTableSend", "'show ' + {env/configurationType} + '-config'");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
		// Names CCMDeviceGeneric.V_CONFIGURATION as this step's output, quoted as a literal like
		// the send values.
		rec.setValue("scriptTableOutput", "'" + CCMDeviceGeneric.V_CONFIGURATION + "'");
		// Output filter built from the words Building, Current, Using and show; the last of these
		// also matches the echoed show command.
		rec.setValue("scriptTableOutputFilter",
				CCMRegExpConstants.toExpressionString("(Building)|(Current)|(Using)|(show)"));
		
		rec = script.addRecord();
		// Final record, with no send value. It waits for optional end text and line breaks
		// followed by a # prompt. There is no (?s) here, but the pattern uses no . at all, and
		// [\r\n]* consumes the line breaks itself; for example, "end\r\nRouter#" matches.
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("((end)*[\\r\\n]*)(\\S*#)\\z"));
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
	}
	
	/**
	 * Telnet FTP read: the plain login block first, then the copy-based FTP steps.
	 */
	public static DataTable getScriptReadConfigTelnetFTP()
	{
		final DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
		
		// This login block sets no error pattern. A rejected password is caught instead by the
		// enable record's error pattern, which looks for a fresh login prompt.
		addScriptLinesUserNamePassword(script);
		
		addScriptLinesReadConfigFTP(script);
		
		return script;
	}
	
	/**
	 * Same FTP steps without any login records.
	 */
	public static DataTable getScriptReadConfigSSHFTP()
	{
		final DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
		
		addScriptLinesReadConfigFTP(script);
		
		return script;
	}
	
	/**
	 * Enables, then copies the configuration to {env/URL} with a copy command, and answers the
	 * device's Address and Destination questions with an empty send. Seven records in all, the
	 * last one waiting for the prompt that follows the transfer.
	 */
	public static void addScriptLinesReadConfigFTP(final DataTable script)
	{
		DataRecord rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*(\\s*\\S*>)\\z"));
		rec.setValue("scriptTableSend", "'enable'");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s).*\\s*(([Uu]sername: )|([Ll]ogin.*: ))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("badPassword") + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*([Pp]assword\\s*: )\\z"));
		rec.setValue("scriptTableSend", "{privilegedPassword}");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(\\S*#)\\z"));
		// For example, env/configurationType startup gives "copy startup-config " followed by the
		// env/URL value.
		rec.setValue("scriptTableSend", "'copy ' + {env/configurationType} + '-config ' + {env/URL}");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s).*\\s*([Pp]assword\\s*: )\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("badPrivPassword") + "'");
		
		rec = script.addRecord();
		// Matches a question containing Address that ends in a bracketed default without spaces
		// plus "? ", for example "Address or name of remote host [host1]? ".
		rec.setValue("scriptTableExpect",
				CCMRegExpConstants.toExpressionString("(?s).*(Address).*(\\[\\S*\\]\\?\\s)\\z"));
		// Empty send for the Address question; the Destination record below does the same.
		rec.setValue("scriptTableSend", "");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
		
		rec = script.addRecord();
		// Unlike the Address pattern, the brackets here may hold any text (.*), so a default file
		// name with spaces still matches.
		rec.setValue("scriptTableExpect",
				CCMRegExpConstants.toExpressionString("(?s).*(Destination).*(\\[.*\\]\\?\\s)\\z"));
		rec.setValue("scriptTableSend", "");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
		// In the FTP block the output name sits on the Destination step, not on a show command as
		// in the shell block.
		rec.setValue("scriptTableOutput", "'" + CCMDeviceGeneric.V_CONFIGURATION + "'");
		
		rec = script.addRecord();
		// Last record of the FTP block: optional line breaks, then a # or > prompt at the end of
		// the buffer.
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s)[\\r\\n]*(\\S*[#>])\\z"));
		rec.setValue("scriptTableSend", "");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
		
	}
	
	/**
	 * Telnet SCP read: the plain login block, then the SCP steps.
	 */
	public static DataTable getScriptReadConfigTelnetSCP()
	{
		final DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
		
		addScriptLinesUserNamePassword(script);
		
		addScriptLinesReadConfigSCP(script);
		
		return script;
	}
	
	/**
	 * Same SCP steps without any login records.
	 */
	public static DataTable getScriptReadConfigSSHSCP()
	{
		final DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
		
		addScriptLinesReadConfigSCP(script);
		
		return script;
	}
	
	/**
	 * Starts like the FTP block. After the Address question it expects two Destination questions
	 * in a row, then a password prompt for the transfer, answered with {sshPassword}, and finally
	 * a # or > prompt.
	 */
	public static void addScriptLinesReadConfigSCP(final DataTable script)
	{
		DataRecord rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*(\\s*\\S*>)\\z"));
		rec.setValue("scriptTableSend", "'enable'");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s).*\\s*(([Uu]sername: )|([Ll]ogin.*: ))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("badPassword") + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*([Pp]assword\\s*: )\\z"));
		rec.setValue("scriptTableSend", "{privilegedPassword}");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(\\S*#)\\z"));
		rec.setValue("scriptTableSend", "'copy ' + {env/configurationType} + '-config ' + {env/URL}");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s).*\\s*([Pp]assword\\s*: )\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("badPrivPassword") + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect",
				CCMRegExpConstants.toExpressionString("(?s).*(Address).*(\\[\\S*\\]\\?\\s)\\z"));
		rec.setValue("scriptTableSend", "");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect",
				CCMRegExpConstants.toExpressionString("(?s).*(Destination).*(\\[.*\\]\\?\\s)\\z"));
		rec.setValue("scriptTableSend", "");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
		
		// A second, identical Destination record, so the table holds two such steps before the
		// password step.
		rec = script.addRecord();
		rec.setValue("scriptTableExpect",
				CCMRegExpConstants.toExpressionString("(?s).*(Destination).*(\\[.*\\]\\?\\s)\\z"));
		rec.setValue("scriptTableSend", "");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*([Pp]assword\\s*: )\\z"));
		// {sshPassword}, not {password} or {privilegedPassword}, answers this prompt, and this
		// record sets no error pattern.
		rec.setValue("scriptTableSend", "{sshPassword}");
		// In the SCP block the output name is attached to the password step.
		rec.setValue("scriptTableOutput", "'" + CCMDeviceGeneric.V_CONFIGURATION + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s)[\\r\\n]*(\\S*[#>])\\z"));
		rec.setValue("scriptTableSend", "");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
	}
	
	/**
	 * Two-record login with no error patterns, used by every Telnet getter except
	 * getScriptReadConfigTelnetShell.
	 */
	public static void addScriptLinesUserNamePassword(final DataTable script)
	{
		DataRecord rec = script.addRecord();
		rec.setValue("scriptTableExpect",
				CCMRegExpConstants.toExpressionString("(?s).*\\s*(([Uu]sername: )|([Ll]ogin.*: ))\\z"));
		rec.setValue("scriptTableSend", "{username}");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*([Pp]assword\\s*: )\\z"));
		rec.setValue("scriptTableSend", "{password}");
	}
	
	/**
	 * Calls the same two helpers as getScriptReadConfigTelnetFTP, so both tables hold identical
	 * records.
	 */
	public static DataTable getScriptReadConfigTelnetTFTP()
	{
		final DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
		
		addScriptLinesUserNamePassword(script);
		
		addScriptLinesReadConfigFTP(script);
		
		return script;
	}
	
	/**
	 * Same records as getScriptReadConfigSSHFTP.
	 */
	public static DataTable getScriptReadConfigSSHTFTP()
	{
		final DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
		
		addScriptLinesReadConfigFTP(script);
		
		return script;
	}
	
	/**
	 * Telnet shell write: the plain login block, then the configure-terminal steps.
	 */
	public static DataTable getScriptWriteConfigTelnetShell()
	{
		final DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
		
		addScriptLinesUserNamePassword(script);
		
		addScriptLinesWriteConfigShell(script);
		
		return script;
	}
	
	/**
	 * Same configure-terminal steps without login records.
	 */
	public static DataTable getScriptWriteConfigSSHShell()
	{
		final DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
		
		addScriptLinesWriteConfigShell(script);
		
		return script;
	}
	
	/**
	 * Six records: enable, then the privileged password, configure terminal at the # prompt, the
	 * whole {env/configuration} at the config prompt, then end, and finally exit.
	 */
	public static void addScriptLinesWriteConfigShell(final DataTable script)
	{
		DataRecord rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*(\\s*\\S*>)\\z"));
		rec.setValue("scriptTableSend", "'enable'");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s).*\\s*(([Uu]sername: )|([Ll]ogin.*: ))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("badPassword") + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*([Pp]assword\\s*: )\\z"));
		rec.setValue("scriptTableSend", "{privilegedPassword}");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(\\S*#)\\z"));
		rec.setValue("scriptTableSend", "'configure terminal'");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s).*\\s*([Pp]assword\\s*: )\\z"));
		// A Password: prompt after configure terminal means enable was refused, reported as
		// badPrivPassword.
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("badPrivPassword") + "'");
		
		rec = script.addRecord();
		// Waits for a configuration prompt such as "Router(config)#"; the escaped parentheses
		// require a mode name, so a plain "Router#" does not match.
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(\\S*\\(\\S*\\)#)\\z"));
		// The entire configuration goes out as one send value at the config prompt.
		rec.setValue("scriptTableSend", "{env/configuration}");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
		// This message is a fixed quoted literal rather than an Lres lookup.
		rec.setValue("scriptTableErrorMessage", "'Unknown Command In Configuration'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(\\S*\\(\\S*\\)#)\\z"));
		// end leaves configuration mode, and the next record then expects the plain # prompt.
		rec.setValue("scriptTableSend", "'end'");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(\\S*#)\\z"));
		// exit is sent at the privileged prompt that follows end.
		rec.setValue("scriptTableSend", "'exit'");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
	}
	
	/**
	 * Telnet FTP write: the plain login block, then the write FTP steps.
	 */
	public static DataTable getScriptWriteConfigTelnetFTP()
	{
		final DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
		
		addScriptLinesUserNamePassword(script);
		
		addScriptLinesWriteConfigFTP(script);
		
		return script;
	}
	
	/**
	 * Same write FTP steps without login records.
	 */
	public static DataTable getScriptWriteConfigSSHFTP()
	{
		final DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
		
		addScriptLinesWriteConfigFTP(script);
		
		return script;
	}
	
	/**
	 * Write counterpart of the FTP block: the copy runs from {env/URL} into the configuration, and
	 * only a Destination question is answered; there is no Address step.
	 */
	public static void addScriptLinesWriteConfigFTP(final DataTable script)
	{
		DataRecord rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*(\\s*\\S*>)\\z"));
		rec.setValue("scriptTableSend", "'enable'");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s).*\\s*(([Uu]sername: )|([Ll]ogin.*: ))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("badPassword") + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*([Pp]assword\\s*: )\\z"));
		rec.setValue("scriptTableSend", "{privilegedPassword}");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(\\S*#)\\z"));
		// Source and target are swapped compared with the read copy; with configurationType
		// running the command is "copy " + URL + " running-config".
		rec.setValue("scriptTableSend", "'copy ' + {env/URL} + ' ' + {env/configurationType} + '-config'");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s).*\\s*([Pp]assword\\s*: )\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("badPrivPassword") + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect",
				CCMRegExpConstants.toExpressionString("(?s).*(Destination).*(\\[.*\\]\\?\\s)\\z"));
		rec.setValue("scriptTableSend", "");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
		// The output name is attached to the Destination step, as in the read FTP block.
		rec.setValue("scriptTableOutput", "'" + CCMDeviceGeneric.V_CONFIGURATION + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s)[\\r\\n]*(\\S*[#>])\\z"));
		rec.setValue("scriptTableSend", "");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
	}
	
	/**
	 * Telnet SCP write: the plain login block, then the write SCP steps.
	 */
	public static DataTable getScriptWriteConfigTelnetSCP()
	{
		final DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
		
		addScriptLinesUserNamePassword(script);
		
		addScriptLinesWriteConfigSCP(script);
		
		return script;
	}
	
	/**
	 * Same write SCP steps without login records.
	 */
	public static DataTable getScriptWriteConfigSSHSCP()
	{
		final DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
		
		addScriptLinesWriteConfigSCP(script);
		
		return script;
	}
	
	/**
	 * Like the write FTP block, but the output name sits on an extra password step answered with
	 * {sshPassword}, placed before the closing prompt record.
	 */
	public static void addScriptLinesWriteConfigSCP(final DataTable script)
	{
		DataRecord rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*(\\s*\\S*>)\\z"));
		rec.setValue("scriptTableSend", "'enable'");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s).*\\s*(([Uu]sername: )|([Ll]ogin.*: ))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("badPassword") + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*([Pp]assword\\s*: )\\z"));
		rec.setValue("scriptTableSend", "{privilegedPassword}");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(\\S*#)\\z"));
		rec.setValue("scriptTableSend", "'copy ' + {env/URL} + ' ' + {env/configurationType} + '-config'");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s).*\\s*([Pp]assword\\s*: )\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("badPrivPassword") + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect",
				CCMRegExpConstants.toExpressionString("(?s).*(Destination).*(\\[.*\\]\\?\\s)\\z"));
		rec.setValue("scriptTableSend", "");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*([Pp]assword\\s*: )\\z"));
		rec.setValue("scriptTableSend", "{sshPassword}");
		rec.setValue("scriptTableOutput", "'" + CCMDeviceGeneric.V_CONFIGURATION + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s)[\\r\\n]*(\\S*[#>])\\z"));
		rec.setValue("scriptTableSend", "");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
	}
	
	/**
	 * Calls the same two helpers as getScriptWriteConfigTelnetFTP, so the tables are identical.
	 */
	public static DataTable getScriptWriteConfigTelnetTFTP()
	{
		final DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
		
		addScriptLinesUserNamePassword(script);
		
		addScriptLinesWriteConfigFTP(script);
		
		return script;
	}
	
	/**
	 * Same records as getScriptWriteConfigSSHFTP.
	 */
	public static DataTable getScriptWriteConfigSSHTFTP()
	{
		final DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
		
		addScriptLinesWriteConfigFTP(script);
		
		return script;
	}
	
	/**
	 * Logs in, enters privileged mode, adds a static ARP entry in configuration mode, and returns
	 * with end.
	 */
	public static DataTable getScriptAddARPRecord()
	{
		final DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
		
		addScriptUsernameAndPassword(script);
		
		// This enable block also treats a % Authentication failed line as a bad password.
		addScriptEnableAndPrivPassword(script);
		
		DataRecord rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(\\S*#)\\z"));
		rec.setValue("scriptTableSend", "'configure terminal'");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)((.*\\s*([Pp]assword: ))|(.*%.*[Aa]ccess denied.*(\\s*\\S*[>#])))\\z"));
		// Here a Password: prompt or Access denied after configure terminal is reported with
		// badPassword, where the shell blocks use badPrivPassword.
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("badPassword") + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(\\S*\\(\\S*\\)#)\\z"));
		// Builds "arp <IP> <MAC> ARPA" from the {IP} and {MAC} values and names scriptOutput as
		// this step's output.
		rec.setValue("scriptTableSend", "'arp ' + {IP} + ' ' + {MAC} + ' ARPA'");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
		rec.setValue("scriptTableOutput", "'scriptOutput'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(\\S*\\(\\S*\\)#)\\z"));
		// end is the last record; the table holds no step for the prompt that comes after it.
		rec.setValue("scriptTableSend", "'end'");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
		
		return script;
	}
	
	/**
	 * Two records: enable at a > prompt, then {privilegedPassword} at the next Password: prompt.
	 * The first error pattern adds a % line with Authentication failed, ending in a prompt, to the
	 * login-prompt check.
	 */
	private static void addScriptEnableAndPrivPassword(final DataTable script)
	{
		DataRecord rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*(\\s*\\S*>)\\z"));
		rec.setValue("scriptTableSend", "'enable'");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)((.*\\s*([Uu]sername: ))|(.*%.*[Aa]uthentication failed.*(\\s*\\S*[>#])))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("badPassword") + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*([Pp]assword\\s*: )\\z"));
		rec.setValue("scriptTableSend", "{privilegedPassword}");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
	}
	
	/**
	 * Logs in and sends show inventory at the user-mode > prompt without enable, naming
	 * scriptOutput as its output.
	 */
	public static DataTable getScriptShowInventoryDataRecord()
	{
		final DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
		
		addScriptUsernameAndPassword(script);
		
		DataRecord rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*(\\s*\\S*>)\\z"));
		// This record sets an error pattern but no error message.
		rec.setValue("scriptTableSend", "'show inventory'");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)((.*\\s*([Pp]assword: ))|(.*%.*[Aa]ccess denied.*(\\s*\\S*[>#])))\\z"));
		rec.setValue("scriptTableOutput", "'scriptOutput'");
		
		rec = script.addRecord();
		// Waits for the > prompt after the listing; the send value is empty.
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*(\\s*\\S*>)\\z"));
		rec.setValue("scriptTableSend", "");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
		return script;
	}
	
	/**
	 * Copies a flash file to a TFTP server. After login and enable it sends the copy command,
	 * answers the host question, takes the file name with an empty literal, and then waits for #
	 * while treating Error text as failure.
	 */
	public static DataTable getScriptFirmwareBackupDataRecord()
	{
		final DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
		
		addScriptUsernameAndPassword(script);
		
		addScriptEnableAndPrivPassword(script);
		
		DataRecord rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(\\S*#)\\z"));
		// For example, fileName image.bin gives "copy flash:/image.bin tftp:".
		rec.setValue("scriptTableSend", "'copy flash:/' + {fileName} + ' tftp:'");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)((.*\\s*([Pp]assword: ))|(.*%.*[Aa]ccess denied.*(\\s*\\S*[>#])))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("badPassword") + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect",
				CCMRegExpConstants.toExpressionString(".*(Address or name of remote host).*\\z"));
		// The host comes from {tftpServerIpAddress}; the add and update scripts read
		// {fttpServerIpAddress} instead.
		rec.setValue("scriptTableSend", "{tftpServerIpAddress}");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString(".*(Incomplete command).*\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect",
				CCMRegExpConstants.toExpressionString(".*(Destination filename).*\\z"));
		// The send is '', a quoted empty literal, while the copy blocks above use "" for the same
		// kind of question.
		rec.setValue("scriptTableSend", "''");
		rec.setValue("scriptTableOutput", "'scriptOutput'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(\\S*#)\\z"));
		// Last record: waits for the # prompt, and Error on the final line of the buffer counts as
		// failure.
		rec.setValue("scriptTableErrorExpect", CCMRegExpConstants.toExpressionString(".*(Error).*\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
		
		return script;
	}
	
	/**
	 * Copies an image from TFTP into flash without erasing it, makes that image the boot image,
	 * saves the configuration, and reloads.
	 */
	public static DataTable getScriptFirmwareAddDataRecord()
	{
		final DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
		
		addScriptUsernameAndPassword(script);
		
		addScriptEnableAndPrivPassword(script);
		
		DataRecord rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(\\S*#)\\z"));
		rec.setValue("scriptTableSend", "'copy tftp://' + {fttpServerIpAddress} + '/' + {fileName} + ' flash:'");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)((.*\\s*([Pp]assword: ))|(.*%.*[Aa]ccess denied.*(\\s*\\S*[>#])))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("badPassword") + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString(".*(Destination filename).*\\z"));
		rec.setValue("scriptTableSend", "''");
		// Unlike the other patterns in this script, this one has no \z anchor.
		rec
				.setValue("scriptTableErrorExpect", CCMRegExpConstants.toExpressionString(".*(already existing).*"));
		rec
				.setValue("scriptTableErrorMessage", "'There is a file already existing with this name'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString(".*(Erase flash: before copying).*\\z"));
		// 'n' declines erasing flash, so existing files stay next to the new one.
		rec.setValue("scriptTableSend", "'n'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(\\S*#)\\z"));
		// Entering configure terminal is needed before the boot lines below can be sent.
		rec.setValue("scriptTableSend", "'configure terminal'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(\\S*#)\\z"));
		// no boot system runs before boot system flash because it clears the whole boot list; in
		// the reverse order it would also remove the new line.
		rec.setValue("scriptTableSend", "'no boot system'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(\\S*#)\\z"));
		// With fileName f, the line becomes "boot system flash f".
		rec.setValue("scriptTableSend", "'boot system flash ' + {fileName}");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(\\S*#)\\z"));
		rec.setValue("scriptTableSend", "'exit'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(\\S*#)\\z"));
		// wr mem saves the running configuration so the new boot line is kept across the reload.
		rec.setValue("scriptTableSend", "'wr mem'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(\\S*#)\\z"));
		rec.setValue("scriptTableSend", "'reload'");
		// scriptOutput is attached to the reload step.
		rec.setValue("scriptTableOutput", "'scriptOutput'");
		
		rec = script.addRecord();
		// The last record has no send, so the table holds no answer to the Proceed with reload
		// question.
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString(".*(Proceed with reload).*\\z"));
		
		return script;
	}
	
	/**
	 * Same copy as getScriptFirmwareAddDataRecord, but it agrees to erase flash and reloads
	 * without changing any boot system lines.
	 */
	public static DataTable getScriptFirmwareUpdateDataRecord()
	{
		final DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
		
		addScriptUsernameAndPassword(script);
		
		addScriptEnableAndPrivPassword(script);
		
		DataRecord rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(\\S*#)\\z"));
		rec.setValue("scriptTableSend", "'copy tftp://' + {fttpServerIpAddress} + '/' + {fileName} + ' flash:'");
		rec.setValue("scriptTableErrorExpect",
				CCMRegExpConstants.toExpressionString("(?s)((.*\\s*([Pp]assword: ))|(.*%.*[Aa]ccess denied.*(\\s*\\S*[>#])))\\z"));
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("badPassword") + "'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString(".*(Destination filename).*\\z"));
		rec.setValue("scriptTableSend", "''");
		rec
				.setValue("scriptTableErrorExpect", CCMRegExpConstants.toExpressionString(".*(already existing).*"));
		rec
				.setValue("scriptTableErrorMessage", "'There is a file already existing with this name'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString(".*(Erase flash: before copying).*\\z"));
		// 'y' erases flash before copying, so the new image replaces what was stored there.
		rec.setValue("scriptTableSend", "'y'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(\\S*#)\\z"));
		// reload follows straight after the copy, with no configure or wr mem steps in between.
		rec.setValue("scriptTableSend", "'reload'");
		rec.setValue("scriptTableOutput", "'scriptOutput'");
		
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString(".*(Proceed with reload).*\\z"));
		
		return script;
	}
	
}

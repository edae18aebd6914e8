/*
 * Exposes an AT modem as a device: setupDeviceContext registers the connection settings and an
 * editable table of AT commands, and connect opens a ModemController, turns echo off and checks
 * that "AT" is answered with "OK". The controller field set by connect is shared by every later
 * call: readVariableValue sends the command from the table row matching a variable's name and
 * returns the reply content. executeFunction uses the same controller for sendSms and
 * executeCommand. Both functions throw DisconnectionException while the controller is still null,
 * and disconnect closes the controller before the base driver disconnects.
 */
package com.renretec.linkserver.plugin.device.modem;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.device.AbstractDeviceDriver;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.RemoteDeviceErrorException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

/**
 * Device driver exposing each configured AT command as a read-only variable, plus functions to
 * send SMS and run arbitrary commands.
 */
public class ModemDeviceDriver extends AbstractDeviceDriver
{
  public static final String LOG = "ag.device.modem";
  
  /**
   * Name of the context variable that holds the command table; setupDeviceContext defines it and
   * getCommandsTable reads it.
   */
  public static final String V_COMMANDS = "commands";
  
  private static final String F_SEND_SMS = "sendSms";
  private static final String F_EXECUTE_COMMAND = "executeCommand";
  
  /**
   * Column names of VFT_COMMANDS; readVariableDefinitions and readVariableValue read rows by these
   * names, so renaming one changes which column they look up.
   */
  private static final String VF_COMMANDS_NAME = "name";
  private static final String VF_COMMANDS_DESCRIPTION = "description";
  private static final String VF_COMMANDS_COMMAND = "command";
  private static final String VF_COMMANDS_STANDARD_REPLY = "standardReply";
  
  /**
   * Input field names for sendSms, read from the single parameter record in executeFunction.
   */
  private static final String FIF_SEND_SMS_RECIPIENT = "recipient";
  private static final String FIF_SEND_SMS_MESSAGE = "message";
  
  /**
   * Input fields for executeCommand; the reply field is the one output column, filled with the
   * reply content.
   */
  private static final String FIF_EXECUTE_COMMAND_COMMAND = "command";
  private static final String FIF_EXECUTE_COMMAND_STANDARD_REPLY = "standardReply";
  private static final String FOF_EXECUTE_COMMAND_REPLY = "reply";
  
  
  /**
   * Only VFT_COMMANDS is built at declaration; the other formats are final and get their one value
   * in the static block below.
   */
  public static final TableFormat VFT_COMMANDS = new TableFormat();
  public static final TableFormat FIFT_SEND_SMS, FIFT_EXECUTE_COMMAND;
  public static final TableFormat FOFT_EXECUTE_COMMAND;
  
  static
  {
    // Command names become variable names, so they must pass the name validators.
    FieldFormat ff = FieldFormat.create("<" + VF_COMMANDS_NAME + "><S><D=" + Cres.get().getString("name") + ">");
    ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    VFT_COMMANDS.addField(ff);
    
    ff = FieldFormat.create("<" + VF_COMMANDS_DESCRIPTION + "><S><D=" + Cres.get().getString("description") + ">");
    ff.getValidators().add(new LimitsValidator(1, 200));
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
    VFT_COMMANDS.addField(ff);
    
    ff = FieldFormat.create("<" + VF_COMMANDS_COMMAND + "><S><D=" + Cres.get().getString("command") + ">");
    VFT_COMMANDS.addField(ff);
    
    // Per-row flag that readVariableValue hands to setWaitStandardReply before the row's command
    // is sent.
    ff = FieldFormat.create("<" + VF_COMMANDS_STANDARD_REPLY + "><B><A=0><D=" + Lres.get().getString(VF_COMMANDS_STANDARD_REPLY) + ">");
    VFT_COMMANDS.addField(ff);
    
    // One-record tables: each function takes exactly one row of parameters.
    FIFT_SEND_SMS = new TableFormat(1, 1);
    // executeFunction rejects recipients containing a double quote, CR, LF, Ctrl-Z or ESC.
    FIFT_SEND_SMS.addField("<" + FIF_SEND_SMS_RECIPIENT + "><S><A=+><D=" + Cres.get().getString(FIF_SEND_SMS_RECIPIENT) + ">");
    FIFT_SEND_SMS.addField("<" + FIF_SEND_SMS_MESSAGE + "><S><D=" + Cres.get().getString(FIF_SEND_SMS_MESSAGE) + ">");
    
    FIFT_EXECUTE_COMMAND = new TableFormat(1, 1);
    FIFT_EXECUTE_COMMAND.addField("<" + FIF_EXECUTE_COMMAND_COMMAND + "><S><A=AT><D=" + Cres.get().getString(FIF_EXECUTE_COMMAND_COMMAND) + ">");
    FIFT_EXECUTE_COMMAND.addField("<" + FIF_EXECUTE_COMMAND_STANDARD_REPLY + "><B><A=0><D=" + Lres.get().getString(FIF_EXECUTE_COMMAND_STANDARD_REPLY) + ">");
    
    FOFT_EXECUTE_COMMAND = new TableFormat(1, 1);
    // Same textarea editor and option "300" that readVariableDefinitions gives each per-command
    // variable.
    FOFT_EXECUTE_COMMAND.addField("<" + FOF_EXECUTE_COMMAND_REPLY + "><S><D=" + Cres.get().getString(FOF_EXECUTE_COMMAND_REPLY) + "><E=" + "textarea" + "><O=300>");
  }
  
  /**
   * Used both as the resource key for the driver name and as the device type set on the context.
   */
  public static final String DEVICE_TYPE = "modem";
  
  /**
   * Null until the first connect and replaced on each later connect; all reads and functions go
   * through it.
   */
  private ModemController controller;
  
  public ModemDeviceDriver()
  {
    super(Lres.get().getString(DEVICE_TYPE), Lres.get().getString("modemProtocol"), ConnectionProperties.FORMAT);
  }

  @Override
  public void setupDeviceContext(DeviceContext deviceContext) throws ContextException
  {
    super.setupDeviceContext(deviceContext);
    
    // Default synchronization period of one hour: 1000 ms * 60 * 60 = 3,600,000 ms.
    deviceContext.setDefaultSynchronizationPeriod(1000L * 60 * 60);
    
    // connect reads this variable back and casts it to ConnectionProperties, which setValueClass
    // declares; only managers may write it.
    VariableDefinition vd = new VariableDefinition("connectionProperties", ConnectionProperties.FORMAT, true, true, Cres.get().getString("connectionProperties"), "access");
    vd.setIconId("var_connection");
    vd.setValueClass(ConnectionProperties.class);
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    deviceContext.addVariableDefinition(vd);
    
    // Each addDefaultCommand call appends one record, so row order follows call order and decides
    // the generated names below.
    DataTable defaultCommands = new DataTable(VFT_COMMANDS);
    // The PIN entry waits only for a line reply rather than OK/ERROR.
    addDefaultCommand(defaultCommands, "pin", "PIN Code Entry (AT+CPIN)", "AT+CPIN=\"0000\"", false);
    addDefaultCommand(defaultCommands, "smsmode", "SMS Text Mode Activation (AT+CMGF)", "AT+CMGF=1", true);
    addDefaultCommand(defaultCommands, "smsindmode", "SMS Immediate Indication Mode Activation (AT+CNMI)", "AT+CNMI=1,2,0,0,0", true);
    addDefaultCommand(defaultCommands, "registration", "GSM Network Availability (AT+CREG?)", "AT+CREG?", true);
    addDefaultCommand(defaultCommands, "operator", "GSM Network Operator (AT+COPS?)", "AT+COPS?", true);
    addDefaultCommand(defaultCommands, "signal", "Signal Strength (AT+CSQ)", "AT+CSQ", true);
    addDefaultCommand(defaultCommands, "manufacturer", "Manufactuter Identification (AT+CGMI)", "AT+CGMI", true);
    addDefaultCommand(defaultCommands, "model", "Model Identification (AT+CGMM)", "AT+CGMM", true);
    addDefaultCommand(defaultCommands, "revision", "Revision Identification (AT+CGMR)", "AT+CGMR", true);
    addDefaultCommand(defaultCommands, "serial", "Serial Number (AT+CGSN)", "AT+CGSN", true);
    addDefaultCommand(defaultCommands, "imsi", "IMSI Code of the SIM Card (AT+CIMI)", "AT+CIMI", true);
    addDefaultCommand(defaultCommands, "cscs", "TE Character Set (AT+CSCS?)", "AT+CSCS?", true);
    addDefaultCommand(defaultCommands, "csms", "SMS Service Availability (AT+CSMS?)", "AT+CSMS?", true);
    addDefaultCommand(defaultCommands, "csmp", "SMS Text Mode Parameters (AT+CSMP?)", "AT+CSMP?", true);
    addDefaultCommand(defaultCommands, "cpms", "SMS Preferred Storage (AT+CPMS?)", "AT+CPMS?", true);
    addDefaultCommand(defaultCommands, "csca", "SMS Service Center Address (AT+CSCA?)", "AT+CSCA?", true);
    // Unnamed rows receive "cmd" plus the current record count as name and the command text as
    // description, e.g. the 17th row becomes "cmd16".
    addDefaultCommand(defaultCommands, null, null, "AT+FCLASS=?", true);
    addDefaultCommand(defaultCommands, null, null, "ATI1", true);
    addDefaultCommand(defaultCommands, null, null, "ATI2", true);
    addDefaultCommand(defaultCommands, null, null, "ATI3", true);
    addDefaultCommand(defaultCommands, null, null, "ATI4", true);
    addDefaultCommand(defaultCommands, null, null, "ATI5", true);
    addDefaultCommand(defaultCommands, null, null, "ATI6", true);
    addDefaultCommand(defaultCommands, null, null, "ATI7", true);
    
    // Default value of the commands variable; managers may edit it, and readVariableDefinitions
    // rebuilds the per-command variables from it.
    vd = new VariableDefinition(V_COMMANDS, VFT_COMMANDS, true, true, Cres.get().getString(V_COMMANDS), "access");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setDefaultValue(defaultCommands);
    
    deviceContext.addVariableDefinition(vd);
    
    deviceContext.setDeviceType(DEVICE_TYPE);
  }
  
  /**
   * Fields are passed in VFT_COMMANDS order: name, description, command, standardReply.
   */
  private void addDefaultCommand(DataTable defaultCommands, String name, String description, String command, boolean waitStandardReply)
  {
    // The count is taken before the add, so it is the zero-based index of the new row, and
    // generated names differ from one another.
    int count = defaultCommands.getRecordCount();
    defaultCommands.addRecord(name != null ? name : "cmd" + count, description != null ? description : command, command, waitStandardReply);
  }

  @Override
  public void connect() throws DeviceException
  {
    try
    {
      // The cast holds because setupDeviceContext declares ConnectionProperties as this variable's
      // value class.
      ConnectionProperties cp = (ConnectionProperties)getDeviceContext().getVariableObject("connectionProperties", getDeviceContext().getCallerController());
      
      // A failed connect leaves its port open; it is closed before the port is opened again.
      if (controller != null)
      {
        controller.disconnect();
      }
      
      // The device context goes to the controller so processAsyncCommand can fire "sms" events on
      // the administration context.
      controller = new ModemController(cp, getDeviceContext());
      controller.connect();
      
      // Echo must be off before the "AT" check, or the reply would hold the echoed text and not
      // equal "OK" exactly.
      ModemCommand disableEchoCommand = new ModemCommand("ATE0", true);
      // The reply is not checked; the true argument makes the command wait for OK or ERROR, as
      // executeCommand's flag does.
      controller.sendCommand(disableEchoCommand);
      
      // Fails the connect unless the modem answers exactly "OK".
      sendCommandAndCheckReply("AT", "OK");
      
      // The base connect runs only after the modem has answered; any earlier exception skips it.
      super.connect();
      
    } catch (Exception ex)
    {
      // Every failure, interrupts included, reaches the caller as one DeviceException.
      throw new DeviceException(ex);
    }
  }

  /**
   * Each row of the commands table yields one read-only single-record variable named after the
   * row, shown in a textarea editor.
   */
  public List<VariableDefinition> readVariableDefinitions() throws ContextException, DeviceException
  {
    // The table is read on every call, so edits to the commands variable show up the next time
    // definitions are read.
    DataTable cmdData = getCommandsTable();
    
    List<VariableDefinition> res = new LinkedList<VariableDefinition>();

    for (DataRecord rec : cmdData)
    {
      String name = rec.getString(VF_COMMANDS_NAME);
      String desc = rec.getString(VF_COMMANDS_DESCRIPTION);
      
      // The single string field shares its name with the variable, and the row description labels
      // it.
      FieldFormat ff = FieldFormat.create(name, 'S', desc);
      ff.setEditor("textarea");
      ff.setEditorOptions("300");
      
      TableFormat rf = new TableFormat(ff);
      rf.setMinRecords(1);
      rf.setMaxRecords(1);

      // Each variable is readable but not writable and belongs to the "remote" group, while the
      // configuration variables use "access".
      VariableDefinition vd = new VariableDefinition(name, rf, true, false, rec.getString(VF_COMMANDS_DESCRIPTION), "remote");
            
      res.add(vd);
    }
    
    return res;
  }
  
  public List<FunctionDefinition> readFunctionDefinitions() throws ContextException, DeviceException, DisconnectionException
  {
    List<FunctionDefinition> res = new LinkedList<FunctionDefinition>();
    
    // sendSms has an empty output format, matching the null that executeFunction returns for it.
    res.add(new FunctionDefinition(F_SEND_SMS, FIFT_SEND_SMS, TableFormat.EMPTY_FORMAT, Lres.get().getString(F_SEND_SMS)));
    res.add(new FunctionDefinition(F_EXECUTE_COMMAND, FIFT_EXECUTE_COMMAND, FOFT_EXECUTE_COMMAND, Lres.get().getString(F_EXECUTE_COMMAND)));
    
    return res;
  }

  public DataTable readVariableValue(VariableDefinition vd) throws DeviceException, DisconnectionException
  {
    // Looks up the row whose name matches the variable and sends its command with that row's
    // standard-reply setting.
    DataRecord cmdRec = getCommandsTable().select(VF_COMMANDS_NAME, vd.getName());
    // The command text is sent exactly as stored in the row.
    ModemCommand command = new ModemCommand(cmdRec.getString(VF_COMMANDS_COMMAND));
    command.setWaitStandardReply(cmdRec.getBoolean(VF_COMMANDS_STANDARD_REPLY));
    
    try
    {
      ModemCommand reply = controller.sendCommand(command);
      
      // The reply content fills the single field of the variable's one-record table.
      return new DataTable(vd.getFormat(), reply.getContent());
    } catch (DisconnectionException ex)
    {
      // Disconnections are rethrown unchanged; any other failure becomes a DeviceException that
      // keeps the original message.
      throw ex;
    } catch (Exception ex)
    {
      throw new DeviceException(ex.getMessage(), ex);
    }
  }

  @Override
  public DataTable executeFunction(FunctionDefinition fd, DataTable parameters) throws ContextException, DeviceException, DisconnectionException
  {
    try
    {
      if (F_SEND_SMS.equals(fd.getName()))
      {
        // Only the first record is read; FIFT_SEND_SMS allows exactly one.
        String recipient = parameters.rec().getString(FIF_SEND_SMS_RECIPIENT);
        String message = parameters.rec().getString(FIF_SEND_SMS_MESSAGE);
        
        // Checked before validation, so a missing connection is reported even when the parameters
        // are invalid.
        if (controller == null)
          throw new DisconnectionException(Cres.get().getString("disconnected"));
        
        // Quotes and line breaks would end the quoted number inside AT+CMGS early; Ctrl-Z and ESC
        // would end or cancel the message.
        if (containsAnyChar(recipient, "\"\r\n\u001a\u001b"))
          throw new DeviceException(new IllegalArgumentException("Invalid SMS recipient: " + recipient));
        
        // Ctrl-Z ends and ESC cancels text input after the ">" prompt, so the body must not
        // contain either.
        if (containsAnyChar(message, "\u001a\u001b"))
          throw new DeviceException(new IllegalArgumentException("SMS message contains control characters"));
        
        // Waits for the ">" prompt before sending the text; the message then ends with Ctrl-Z
        // (0x1A).
        controller.sendCommand(new ModemCommand("AT+CMGS=\"" + recipient + "\"", ">"));
        // The body is sent as a second command only after the ">" reply arrives; its reply is not
        // examined.
        controller.sendCommand(new ModemCommand(message + "\u001a"));

        // Null matches the empty output format declared for sendSms.
        return null;
      }
      else if (F_EXECUTE_COMMAND.equals(fd.getName()))
      {
        String command = parameters.rec().getString(FIF_EXECUTE_COMMAND_COMMAND);
        boolean waitStandardReply = parameters.rec().getBoolean(FIF_EXECUTE_COMMAND_STANDARD_REPLY);
        
        if (controller == null)
          throw new DisconnectionException(Cres.get().getString("disconnected"));
        
        // The flag chooses whether the parser waits for OK/ERROR or returns the first non-empty
        // line.
        ModemCommand reply = controller.sendCommand(new ModemCommand(command, waitStandardReply));

        return new DataTable(fd.getOutputFormat(), reply.getContent());
      }
    } catch (RemoteDeviceErrorException ex)
    {
      // Other checked exceptions pass through unchanged because the method declares
      // ContextException and DisconnectionException.
      throw new DeviceException(ex);
    } catch (IOException ex)
    {
      throw new DeviceException(ex.getMessage(), ex);
    } catch (InterruptedException ex)
    {
      // An interrupt while waiting is reported as a disconnection rather than as a device error.
      throw new DisconnectionException(Cres.get().getString("disconnected"));
    }
    
    // Names not handled above go to the base driver.
    return super.executeFunction(fd, parameters);
  }
  
  /**
   * Returns false for null; otherwise true if any one character of chars occurs in value.
   */
  private static boolean containsAnyChar(String value, String chars)
  {
    // A null value passes this check, so a null recipient or message is not rejected here.
    if (value == null)
      return false;
    
    // Each character of chars is searched for in turn; for value "12\"3" the quote is found and
    // true is returned.
    for (int i = 0; i < chars.length(); i++)
    {
      if (value.indexOf(chars.charAt(i)) != -1)
        return true;
    }
    
    return false;
  }
  
  /**
   * Read failures are turned into unchecked exceptions so the callers need not declare them.
   */
  private DataTable getCommandsTable()
  {
    try
    {
      // Returns the current value of the commands variable, whether the default table or one a
      // manager edited.
      return getDeviceContext().getVariable(V_COMMANDS, getDeviceContext().getCallerController());
    } catch (Exception ex)
    {
      // The cause is kept so the original failure can still be traced.
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  private ModemCommand sendCommandAndCheckReply(String command, String expectedReply) throws DisconnectionException, RemoteDeviceErrorException, ContextException, IOException, InterruptedException
  {
    // The String overload resets the parser before sending, so leftover bytes cannot join this
    // reply.
    ModemCommand mc = controller.sendCommand(command);
    
    // The comparison is exact and case-sensitive: "OK" passes, while "ok" or "OK extra" throws.
    if (!mc.getContent().equals(expectedReply))
      throw new RemoteDeviceErrorException(MessageFormat.format(Lres.get().getString("unexpectedReply"), command, expectedReply));
    
    return mc;
  }

  @Override
  public void disconnect() throws DeviceException
  {
    // Skipped when connect never created a controller; the base disconnect still runs.
    if (controller != null)
    {
      try
      {
        controller.disconnect();
      } catch (Exception ex)
      {
        throw new DeviceException(ex);
      }
    }
    
    // Not reached when controller.disconnect throws, because that failure is rethrown first.
    super.disconnect();
  }
}

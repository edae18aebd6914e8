package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableBuilding;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.FieldValidator;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.parameterization.Parameterizer;
import com.renretec.linkserver.parameterization.ParameterizerException;
import com.renretec.linkserver.parameterization.ParameterizerFactory;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.ftpserver.AbstractFileServer;
import com.renretec.linkserver.plugin.device.ip.ftpserver.ByteArrayFile;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections.map.LinkedMap;

/**
 * Basic class implementing general functionality of on the CCMDevice interface.
 */


public class CCMDeviceGeneric implements CCMDevice
{
  /**
   * Constant for default configuration type
   */
  public static final String VF_CONFIGURATION_TYPE_DEFAULT = "default";
  
  /**
   * Constant for control protocol type variable.
   */
  public static final String VF_CONTROL_PROTOCOL = "controlProtocol"; 
   
  /**
   * Constant for transport protocol type variable.
   */
  public static final String VF_TRANSPORT_PROTOCOL = "transportProtocol";
  
  /**
   * Constants for values of control protocol type variable.
   */
  public static final String CONTROL_PROTOCOL_TELNET = "Telnet",
                             CONTROL_PROTOCOL_SSH    = "SSH",
                             CONTROL_PROTOCOL_SNMP   = "SNMP",
                             CONTROL_PROTOCOL_NONE   = "none";
  /**
   * Constant for script output type variable.
   */
  public static final String VF_SCRIPT_OUTPUT = "scriptOutput";
  
  /**
   * Constants for values of transport protocol type variable.
   */

  public static final String TRANSFER_PROTOCOL_SHELL = "Shell",
                             TRANSFER_PROTOCOL_FTP   = "FTP", 
                             TRANSFER_PROTOCOL_TFTP  = "TFTP",
                             TRANSFER_PROTOCOL_SCP   = "SCP";
  
  /**
   * Settings table format - variable for displaying protocol through which configuration will be restored.
   */
  protected static FieldFormat FF_SETTINGS_TRANSFER_PROTOCOL = FieldFormat.create 
      (VF_TRANSPORT_PROTOCOL, 'S', Lres.get ().getString ("ccmTransferProtocol"));    
  /**
   * Fills the selection list for the transfer protocol field; a LinkedHashMap keeps the options in
   * insertion order, so the UI lists Shell, FTP, SCP, TFTP in that order, which differs from the
   * order the constants are declared.
   */
  static
  {
    Map<Object, String> transferProtocolsList = new LinkedHashMap<>();
    transferProtocolsList.put(TRANSFER_PROTOCOL_SHELL, TRANSFER_PROTOCOL_SHELL);
    transferProtocolsList.put(TRANSFER_PROTOCOL_FTP, TRANSFER_PROTOCOL_FTP);
    transferProtocolsList.put(TRANSFER_PROTOCOL_SCP, TRANSFER_PROTOCOL_SCP);
    transferProtocolsList.put(TRANSFER_PROTOCOL_TFTP, TRANSFER_PROTOCOL_TFTP);
    FF_SETTINGS_TRANSFER_PROTOCOL.setSelectionValues(transferProtocolsList);
  }
  
  
  /** 
   * Settings table format - table entry for displaying connection settings.
   */
  public static final String VF_CONNECTION_SETTINGS = "ccmConnectionSettings";
  /**
   * Connection settings format - field for displaying telnet port.
   */
  public static final String VF_CONNECTION_SETTING_TELNET_PORT = "telnetPort";  
  /**
   * Connection settings format - field for displaying ssh port.
   */
  public static final String VF_CONNECTION_SETTING_SSH_PORT = "SSHPort";
  /**
   * Connection settings format - field for displaying connection timeout.
   */
  public static final String VF_CONNECTION_SETTING_CONNECT_TIMEOUT = "connectionTimeout";
  /**
   * Connection settings format - field for displaying reading timeout.
   */
  public static final String VF_CONNECTION_SETTING_READ_TIMEOUT = "readTimeout";
  /**
   * Connection settings format - field for displaying End of line delimiter for SSH and Telnet connections.
   */
  public static final String VF_CONNECTION_SETTING_EOL_DELIMITER = "eolDelimiter";

  
  /**
  * Connection settings default values.
  */
  public static final int TELNET_PORT     = 23,
                          SSH_PORT        = 22,
                          CONNECT_TIMEOUT = 30000,
                          READ_TIMEOUT    = 5000;

  /**
   * Shares its value with VF_CONNECTION_SETTING_EOL_DELIMITER, so both names address the same
   * field.
   */
  public static final String VF_CCM_EOL_DELIMITER = "eolDelimiter";
  /**
   * The *_VALUE strings hold a literal backslash followed by a letter (for example the four
   * characters \r\n), not control characters; makeEOLDelimiters turns them into real line breaks
   * when a script runs.
   */
  public static final String
                          EOL_DELIMITER_CR_LF = "CR+LF",
                          EOL_DELIMITER_CR_LF_VALUE = "\\r\\n",
                          EOL_DELIMITER_LF = "LF",
                          EOL_DELIMITER_LF_VALUE = "\\n",
                          EOL_DEFAULT_DELIMITER = EOL_DELIMITER_CR_LF,
                          EOL_DEFAULT_DELIMITER_VALUE = EOL_DELIMITER_CR_LF_VALUE;

  
  /**
   * Table format for values connected with connection to device(protocol, ports, timeouts, eol).
   */
  public static TableFormat VFT_CONNECTION_SETTINGS = new TableFormat(1, 1);
  /**
   * Builds the one-record connection settings format; every field has a default, so a table made
   * with default values is complete without user input.
   */
  static
  {
    FieldFormat ff = FieldFormat.create(VF_CONNECTION_SETTING_TELNET_PORT, 'I',
                                        Lres.get().getString("ccmConnectionSettingTelnetPort"),
                                        TELNET_PORT);
    // Port numbers must lie in the TCP range 1..65535; the same validator instance is attached to
    // both the Telnet and the SSH port fields.
    FieldValidator validator = new LimitsValidator(1, 65535);
    ff.addValidator(validator);
    VFT_CONNECTION_SETTINGS.addField(ff);
      
    ff = FieldFormat.create(VF_CONNECTION_SETTING_SSH_PORT, 'I',
                            Lres.get().getString("ccmConnectionSettingSSHPort"),
                            SSH_PORT);
    ff.addValidator(validator);
    VFT_CONNECTION_SETTINGS.addField(ff);

    ff = FieldFormat.create(VF_CONNECTION_SETTING_CONNECT_TIMEOUT, 'I',
                            Lres.get().getString("ccmConnectionSettingConnectTimeout"),
                            CONNECT_TIMEOUT);
    // Timeouts must be at least 1, so zero or negative values are rejected before they reach the
    // connection code.
    validator = new LimitsValidator(1, Integer.MAX_VALUE);
    ff.addValidator(validator);
    VFT_CONNECTION_SETTINGS.addField(ff);

     ff = FieldFormat.create(VF_CONNECTION_SETTING_READ_TIMEOUT, 'I',
                             Lres.get().getString("ccmConnectionSettingReadTimeout"),
                             READ_TIMEOUT);
    validator = new LimitsValidator(1, Integer.MAX_VALUE);
    ff.addValidator(validator);
    VFT_CONNECTION_SETTINGS.addField(ff);

    ff = FieldFormat.create(VF_CONNECTION_SETTING_EOL_DELIMITER, 'S',
                            Lres.get().getString("eolDelimiter"), EOL_DEFAULT_DELIMITER);
    // The stored field value is the escaped key (for example \r\n) and the shown label is CR+LF or
    // LF; the default is CR+LF.
    ff.setSelectionValues(getEOLDelimiterValues());
    VFT_CONNECTION_SETTINGS.addField(ff);
  }
  
  
   /** Options map for End Of Line Delimiters. */
  public static Map<String, String> getEOLDelimiterValues()
  {
    // LinkedMap keeps insertion order, so CR+LF is listed before LF.
    Map<String, String> map = new LinkedMap();
    map.put(EOL_DELIMITER_CR_LF_VALUE, EOL_DELIMITER_CR_LF);
    map.put(EOL_DELIMITER_LF_VALUE, EOL_DELIMITER_LF);
    return map;
  }

  /**
   * Settings table format - field with table for entering connection settings. 
   * Contains settings for control session.
   */
  protected static FieldFormat FF_SETTINGS_CONNECTION_SETTINGS = FieldFormat.create 
      (VF_CONNECTION_SETTINGS, 'T', Lres.get ().getString ("ccmConnectionSettings"));
  static{   
    // The default for the nested connection settings field is a table created with default values,
    // so it carries port 23, port 22, a 30000 connect timeout, a 5000 read timeout and CR+LF.
    FF_SETTINGS_CONNECTION_SETTINGS.setDefault(new DataTable(VFT_CONNECTION_SETTINGS, true));  
  }


  /**
   * Protocol names for settings UI.
   */
    public static final String C_PLUS_T                  = "+";
    /**
     * Each combined name joins a control protocol and a transfer protocol with "+", for example
     * "Telnet+FTP" or "SSH+SCP".
     */
    protected static final String 
                          SCRIPT_TELNET_SHELL = CONTROL_PROTOCOL_TELNET+C_PLUS_T+TRANSFER_PROTOCOL_SHELL,
                          SCRIPT_TELNET_FTP   = CONTROL_PROTOCOL_TELNET+C_PLUS_T+TRANSFER_PROTOCOL_FTP,
                          SCRIPT_TELNET_SCP   = CONTROL_PROTOCOL_TELNET+C_PLUS_T+TRANSFER_PROTOCOL_SCP,
                          SCRIPT_TELNET_TFTP  = CONTROL_PROTOCOL_TELNET+C_PLUS_T+TRANSFER_PROTOCOL_TFTP,
                          SCRIPT_SSH_SHELL    = CONTROL_PROTOCOL_SSH+C_PLUS_T+TRANSFER_PROTOCOL_SHELL,
                          SCRIPT_SSH_FTP      = CONTROL_PROTOCOL_SSH+C_PLUS_T+TRANSFER_PROTOCOL_FTP,
                          SCRIPT_SSH_SCP      = CONTROL_PROTOCOL_SSH+C_PLUS_T+TRANSFER_PROTOCOL_SCP,
                          SCRIPT_SSH_TFTP     = CONTROL_PROTOCOL_SSH+C_PLUS_T+TRANSFER_PROTOCOL_TFTP;

    
  /**
   * Names for config manipulation Parameterizers.
   */
  public static final String  VF_READ_CONFIG_SCRIPTS = "ccmReadConfigScripts",
                              VF_WRITE_CONFIG_SCRIPTS = "ccmWriteConfigScripts";
  
  
  /**
   * Constants for types of configuration objects obtained from configuration manipulation methods.
   */
  protected static String V_CONFIGURATION = "configuration";

  
  
  
  /**
   * Run script operation table format - output (fields set).
   */
  public static TableFormat VFT_COMMANDS_OUTPUT = new TableFormat(1, 1);
  static
  {
    // The run-script output format has a single string field named "configuration".
    VFT_COMMANDS_OUTPUT.addField('S', V_CONFIGURATION, null);
  }
  
  /**
   * Various variables names, used by device plugins.
   */
  protected static final String
      //for telnet Parameterizer
      ERROR_LINE_REGEX = "errorLineRegex",
      //for SSH Parameterizer
      V_SSH_PASSWORD = "sshPassword",
      //used for scp & tftp script snippets
      V_URL = "URL";

  protected final static int TFTP_FILE_NAME_MAX_SIZE = 15;

  /**
   * As a regex this pattern matches a backslash followed by n, so command strings are split on the
   * two-character text \n and not on real line feeds.
   */
  public static final String PARAMETERIZED_SCRIPT_COMMAND_DELIMITER = "\\\\n"; 

  public static final String VF_SSH_USERNAME = "sshUsername",
                             VF_SSH_PASSWORD = "sshPassword";

  public static TableFormat FIFT_BACKUP_CONFIGURATION_DEFAULT = new TableFormat(1, 1);
  /**
   * The configuration type selector offers "default" and also accepts values outside the list,
   * because its selection values are extendable.
   */
  static
  {
    FieldFormat ff = FieldFormat.create("configurationType", 'S', 
        Lres.get().getString("ccmConfigurationType"), VF_CONFIGURATION_TYPE_DEFAULT);
    ff.addSelectionValue(VF_CONFIGURATION_TYPE_DEFAULT, Lres.get().getString("ccmConfigurationTypeDefault"));
    ff.setExtendableSelectionValues(true);
    FIFT_BACKUP_CONFIGURATION_DEFAULT.addField(ff);
  }

  private String name; 
  
  protected CCMContext ccm;

  

  /**Constructor. 
   * Sets the <code>CCMContext</code> managing this device and the configuration type name.
   *
   */
  public CCMDeviceGeneric(CCMContext ccm_, String name_)
  { 
    // Stores the context and the type name without checking either one for null.
    init(ccm_, name_); 
  }
  
  
  private void init(CCMContext ccm_, String name_)
  {
    name = name_;
    ccm = ccm_;
  }
  
  
  /**
   * Returns <code>CCMContext</code> which manages this device.
   */
  protected CCMContext getCcm()
  { 
    return ccm; 
  }
  
  
  /**
   * Sets <code>CCMContext</code> which manages this device.
   */
  public void setCcm(CCMContext _ccm)
  { 
    ccm = _ccm; 
  }


  /**
   * Returns the name of the configuration type 
   */
  @Override
  public String getTypeName()
  {
    return name;
  }


  /**
   * Returns null in this class, so callers have to cope with a null result.
   */
  @Override
  public DataTable execExpect(String expectName) throws DeviceException
  {
    return null;
  }

  /**
  * {@inheritDoc}
  */
  @Override
  public DataTable readConfiguration(String requestedConfigurationType, String transportProtocol)
          throws DeviceException
  {

    // The result must have at least one record, because rec() is called on it and the requested
    // type is written into its "configurationType" field; the result format therefore needs that
    // field.
    DataTable result = readConfigurationImpl(requestedConfigurationType, transportProtocol); 
    
    DataRecord rec = result.rec();
    rec.setValue("configurationType", requestedConfigurationType);
    
    return result;
  }

  /**
   * Actual implementation of read configuration operation. Can be overridden by subclasses if specific behavior is needed.
   */
  protected DataTable readConfigurationImpl(String configurationType, String transportProtocol) throws DeviceException
  {
    // Only FTP, SCP and TFTP have read hooks. In this class each hook throws, so subclasses
    // override the hooks they support. Shell or any other value, including null, reaches the
    // exception below.
    if (TRANSFER_PROTOCOL_FTP.equals(transportProtocol))
    {
      return 
          readConfigurationSNMPViaFTP(configurationType,  CCMContext.FOFT_CONFIGURATION_DATA);
    }
    else if(TRANSFER_PROTOCOL_SCP.equals(transportProtocol))
    {
      return readConfigurationSNMPViaSCP(configurationType, 
                                         CCMContext.FOFT_CONFIGURATION_DATA);
    }
    else if (TRANSFER_PROTOCOL_TFTP.equals(transportProtocol))
    {
      return readConfigurationSNMPViaTFTP(configurationType, 
                                          CCMContext.FOFT_CONFIGURATION_DATA);
    }    
    // The error always names SNMP as the control protocol, whatever protocol was configured.
    String control = CONTROL_PROTOCOL_SNMP;  
    throw new DeviceException(Lres.get().getString("ccmReadOperationOnConfigurationType")
        +" '"+configurationType+"' "+
        Lres.get().getString("ccmIsNotSupportedByProtocols")
        +" "+control+"+"+transportProtocol);

    
  }
  
  /**
   * Extracts stored file from <code>AbstractFileServer</code> and returns it in a <code>DataTable</code>. After operation deletes 
   * active user and corresponding file from server (optionally can only delete the file).
   */
  protected DataTable getResultFileFromServer(AbstractFileServer server, String userName, String fileName, 
                                              TableFormat resultFormat, boolean deleteUser) throws DeviceException
  {
       // The record is added before the file is fetched, so the returned table always holds
       // exactly one record, and that record holds the configuration text.
       DataTable result = new DataTable(resultFormat);
       DataRecord rec = result.addRecord();
       
       try
       {
          // If the file is missing, the exception still passes through the finally block, so the
          // user or the file is removed on both the success path and the failure path.
          ByteArrayFile file = server.getFile(fileName, userName);
          if (file == null)
              throw new DeviceException (Lres.get ().getString("ccmReadConfigurationError")+" : "+
                                         Lres.get ().getString ("ccmFileNotFound")+": '"+
                                             fileName + "'");
          try
          {
              // ISO-8859-1 maps each byte to one character, so any byte content decodes without
              // loss.
              rec.setValue("configuration", file.toString("ISO-8859-1"));
          }
          catch (UnsupportedEncodingException ex)
          {
              throw new DeviceException(Lres.get ().getString("ccmReadConfigurationError")+" : "+Lres.get ().getString
                  ("ccmUnsupportedEncoding")+ex.getMessage ());
          }
     } 
     finally
     {
        // Deleting the user is assumed to also remove that user's files; otherwise only this one
        // file is removed and the user stays.
        if (deleteUser)
        {
             server.deleteUser(userName);
        }
        else
        {
            server.deleteFile(fileName, userName);
        }
     }   
      
     return result;
  }



  /**
  * {@inheritDoc}
  */
  @Override
  public DataTable writeConfiguration(String configurationType, Data configuration, String transportProtocol)
      throws DeviceException
  {
      return writeConfigurationImpl(configurationType, configuration, transportProtocol);
  }
  

  
  /**
   * Actual implementation of write configuration operation. Can be overridden by subclasses if specific behavior is needed.
   */
  
  protected DataTable writeConfigurationImpl(String configurationType, Data configuration, String transportProtocol) throws DeviceException
  {
    
    // Each transfer is paired with its own built-in server: FTP with the FTP server, SCP with the
    // SSH server and TFTP with the TFTP server. Any other transfer ends in the exception below.
    if (TRANSFER_PROTOCOL_FTP.equals(transportProtocol))
    {
      return writeConfigurationSNMPFromServer(getCcm().getFTPServer(), transportProtocol,  
                                   configurationType, configuration,  //fetch data for writing
                                   CCMContext.FOFT_RESTORE_CONFIGURATION);
    }
    else if(TRANSFER_PROTOCOL_SCP.equals(transportProtocol))
    {
     return writeConfigurationSNMPFromServer(getCcm().getSSHServer(), transportProtocol,
                                 configurationType, configuration,
                                 CCMContext.FOFT_RESTORE_CONFIGURATION);
    }

    else if (TRANSFER_PROTOCOL_TFTP.equals(transportProtocol))
    {
     return writeConfigurationSNMPFromServer(getCcm().getTFTPServer(), transportProtocol,  
                                 configurationType, configuration, 
                                 CCMContext.FOFT_RESTORE_CONFIGURATION);
    }
      
    
    String controlProtocol = CONTROL_PROTOCOL_SNMP;
    throw new DeviceException(Lres.get().getString("ccmWriteOperationOnConfigurationType")
        +" '"+configurationType+"' "+
        Lres.get().getString("ccmIsNotSupportedByProtocols")
        +" "+controlProtocol+"+"+transportProtocol);    
    
  }

  
  /**
   * Returns writer transfer to be used via Telnet.
   */
  
  protected ConfigWriterTransfer getWriterTransferTelnet(String transfer)
  {
    return null;    
  }
    
  
  /**
   * Returns writer transfer to be used via SSH.
   */
  
  protected ConfigWriterTransfer getWriterTransferSSH(String transfer)
  {
    return null; 
  }

  
  /**
   * Returns device detector
   */
  @Override
  public CCMDeviceDetector getDetector()
  {    
    // A new detector instance is returned on every call.
    return new CCMDeviceDetectorGeneric(); 
  }
  
  /**
   * {@inheritDoc}
   */   
  @Override
  public TableFormat getBackupConfigurationTypes()
  {
    return FIFT_BACKUP_CONFIGURATION_DEFAULT;
  }
  
  
  /**
   * {@inheritDoc}
   */
  @Override
  public DataTable getRestoreConfigurationTypes() throws DeviceException
  {
    return null;//default device does not supports config restoration
  }
  
  
  /**
   * {@inheritDoc}
   */
  @Override
  public DataTable getDefaultConfigurationType() throws DeviceException
  {   
    return new DataTable(CCMContext.FOFT_DEFAULT_CONFIG_TYPE, true);
  }
  
  
  /**
   * Returns SettingsTableFormat for current device. May be overridden by custom implementations 
   * to reflect specific for device settings. Returned TableFormat  
   * must contain common fields.
   */
  @Override
  public TableFormat getSettingsTableFormat( )
  {
    // A new format is built on every call, so subclasses can add fields without changing a shared
    // instance; the connection settings field itself is a shared static.
    TableFormat tf = new TableFormat(1, 1);
    //The field with connection settings for the control session
    tf.addField(FF_SETTINGS_CONNECTION_SETTINGS);
    
    addConfigurationReadWriteScriptsNames(tf);
    
    return tf;
  }
  
  /**
   * Adds fields for names of script for configurations reading and writing 
   * to specified <code>TableFormat</code>.
   */
  protected void addConfigurationReadWriteScriptsNames(TableFormat tf)
  {
    // Both script name fields are nullable and have no default value.
    FieldFormat ff = FieldFormat.create("ccmConfigurationReadingScript", 'S', 
                                        Lres.get().getString("ccmConfigurationReadingScript"), null, true);
    //TODO Check blank and path existing validators    
    
    tf.addField(ff);
    ff = FieldFormat.create("ccmConfigurationWritingScript", 'S', 
                            Lres.get().getString("ccmConfigurationWritingScript"), null, true);
    //TODO Check blank and path existing validators  
    
    tf.addField(ff);
  }


  /*
   * Reads the configuration from a running device via SNMP, transferred with FTP. 
   */
  protected DataTable readConfigurationSNMPViaFTP
  (String configurationType, TableFormat resultFormat) throws DeviceException
  {    
    // The base device supports no SNMP reads, so subclasses must override this method to support
    // FTP transfer.
    throw new DeviceException(unsupportedReadOperation(configurationType));
  }
  
  /**
   * Reads configuration from running device via SNMP and transports it via
   *  SCP.
   */
  protected DataTable readConfigurationSNMPViaSCP(String configurationType, 
      TableFormat resultFormat) throws DeviceException
  {
    throw new DeviceException(unsupportedReadOperation(configurationType));    
  }
  
  /**
   * Reads configuration from running device via SNMP and transports it via
   *  TFTP.
   */
  protected DataTable readConfigurationSNMPViaTFTP(String configurationType, 
      TableFormat resultFormat) throws DeviceException
  {
    throw new DeviceException(unsupportedReadOperation(configurationType)); 
  }

/**
 * Builds the error message for an unsupported read operation.
 */
  private String unsupportedReadOperation(String configurationType)
  {
    return Lres.get().getString("ccmReadOperationOnConfigurationType")+" '"
    +configurationType+"' "+Lres.get().getString("ccmIsNotSupportedByThisDevice");
  }  


  /**
   * Write configuration from specified server using SNMP. May be overridden by subclasses 
   * for specific behaviour. Uses an instance of <code>ConfigWriterTransfer</code> specific 
   * for current transfer.
   * @throws DeviceException 
   */
  protected DataTable writeConfigurationSNMPFromServer(AbstractFileServer server, String transfer,
                                            String configurationType, Data configData,
                                            TableFormat resultFormat) throws DeviceException
  {                                        
    // Always throws in this class; it is reached for FTP, SCP and TFTP writes unless a subclass
    // overrides it.
    throw new DeviceException(Lres.get().getString("ccmWriteOperationOnConfigurationType")+
                              " '"+configurationType+"' "+
                               Lres.get().getString("ccmIsNotSupportedByThisDevice"));  
  }
 
  
  /**
   * calls runScriptTableImpl 
   * {@inheritDoc}
   */  
  @Override
  public DataTable runScriptTable(DataTable parameters, DataTable scriptTable, String deviceAddress, DataTable backupParameters, RequestController requestController) throws DeviceException
  {    
    // The arguments are reordered here: the script table goes first, the parameters second and the
    // backup parameters are passed as allParameters.
    return runScriptTableImpl(scriptTable, parameters, deviceAddress, backupParameters, requestController);
  }



  /**
   * Run script operation internal implementation.
   */
  private DataTable runScriptTableImpl(DataTable scriptTable, DataTable scriptParameters, String deviceAddress, DataTable allParameters, RequestController requestController)
      throws DeviceException
  {
    // An empty parameter table is logged and produces null rather than an exception, so callers
    // can receive null.
    if (allParameters.getRecordCount() == 0)
    {
      Log.CCM.error("DataTable 'backupParameters' is empty");
      return null;
    }
    Log.CCM.debug("Current thread name: "+Thread.currentThread().getName());
    
    DataRecord allParametersRec = allParameters.rec();
    // Control protocol, timeouts and EOL are read from the first record only; a missing control
    // protocol would make the equals call below throw a NullPointerException.
    String 
            controlProtocol = allParametersRec.getString(VF_CONTROL_PROTOCOL);
    
    Integer 
            connectTimeout = allParametersRec.getInt(VF_CONNECTION_SETTING_CONNECT_TIMEOUT),
            readTimeout = allParametersRec.getInt(VF_CONNECTION_SETTING_READ_TIMEOUT);
    
    String eol = makeEOLDelimiters(allParametersRec.getString(VF_CONNECTION_SETTING_EOL_DELIMITER));

    // Only Telnet and SSH are run here; SNMP, "none" and any other value cause a DeviceException.
    if (controlProtocol.equals(CONTROL_PROTOCOL_TELNET))
    {      
      DataTable script = makeScriptForTelnet(scriptTable);
      Integer telnetPort = allParametersRec.getInt(VF_CONNECTION_SETTING_TELNET_PORT);
      // The Telnet path gets the request controller; the SSH path does not.
      return new ScriptTableTelnet(telnetPort, connectTimeout, readTimeout, requestController, eol).
         execute(deviceAddress, script, scriptParameters, CCMContext.FOFT_RUN_SCRIPT);
    }
    else
    if (controlProtocol.equals(CONTROL_PROTOCOL_SSH))
    {

      // SSH credentials come from the same backup parameter record as the connection settings.
      Integer sshPort = allParametersRec.getInt(VF_CONNECTION_SETTING_SSH_PORT);
      String sshUsername = allParametersRec.getString(VF_SSH_USERNAME);
      String sshPassword = allParametersRec.getString(VF_SSH_PASSWORD);
      
      //Here we can modify the script added commands before running it on the device 
      DataTable script = makeScriptForSSH(scriptTable);
     
      return new ScriptTableSSH(sshUsername, sshPassword, sshPort, connectTimeout, readTimeout, eol).
         execute(deviceAddress, script, scriptParameters, CCMContext.FOFT_RUN_SCRIPT);
      
    }
    else throw new DeviceException(Lres.get().getString("ccmControlProtocolIsNotSupportedByThisDevice") + " : '" + controlProtocol + "' ");
  }

  
   /**
     * Method makes new EOL Delimiters from stored in DB.
     * 
     * @param eol
     * @return
     */
    public static String makeEOLDelimiters(String eol)
    {
      // Converts the stored escapes into control characters, for example the text \r\n becomes CR
      // LF. A null argument throws a NullPointerException.
      eol = eol.replaceAll("\\\\r", "\r");
      eol = eol.replaceAll("\\\\n", "\n");
      return eol;
    }


    /**
     * Method to run custom script via parameterizer.
     * 
     * @throws DeviceException
     */
    @Override
    public DataTable runParameterizer(DataTable parameters, String parameterizer, String deviceAddress, DataTable backupParameters, RequestController requestController)
        throws DeviceException
    {
      String commands;
      try
      {
        // Both parameterizer failures are wrapped into a DeviceException, so callers handle a
        // single exception type.
        Parameterizer par = ParameterizerFactory.fromXML(parameterizer);
        commands = par.parameterize(parameters.rec());
      }
      catch (ParameterizerException ex)
      {
        throw new DeviceException(ex);
      }
      catch (SyntaxErrorException ex)
      {
        throw new DeviceException(ex);
      }


      // The parameterized commands run with the same parameters table that was used to fill in the
      // script.
      DataTable scriptTable = makeScriptTableFromCmdString(commands);
      return runScriptTableImpl(scriptTable, parameters, deviceAddress, backupParameters, requestController); 
    }



    /**
     * Creates DataTable with commands for scriptExec method, using command strings, delimited by '\n'.
     * Empty lines are ignored.<br>
     * 
     * Ex: "\n\nshow version\n\nyes\n" --&gt; 2 records, send field values: 'show version', 'yes'.
     */
    @Override
    public DataTable makeScriptTableFromCmdString(String commands)
    {
      DataTable dt = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
      
      // Splits on the literal two characters \n, not on a real newline. For example "a\nb" written
      // with a backslash gives two commands, while a real line break leaves one command.
      String[] cmdList = commands.split(PARAMETERIZED_SCRIPT_COMMAND_DELIMITER);     
      
      for (String cmd: cmdList) 
      {
        cmd = cmd.trim();
        
        // Blank parts and parts made only of whitespace are dropped, so an empty command string
        // gives an empty table.
        if (cmd.length() > 0) //ignore empty lines
        {
          DataRecord rec = dt.addRecord();
          // Each command is wrapped in single quotes, which makes the send value a string literal.
          rec.setValue("scriptTableSend", "'" + cmd + "'");
        }
      }
      return dt;
    }



  /**
   * This method transforms the control-commands script for Telnet.
   */
  protected DataTable makeScriptForTelnet(DataTable scriptTable)
  {
    return scriptTable;
  }



  
  /**
   * This method transforms the control-commands script for SSH or Serial control session. 
   * Adds behaviors for some specific prompts and so on.
   */
  protected DataTable makeScriptForSSH(DataTable scriptTable)
  {
    return scriptTable;
  }


  
/**
 * Creates String representation of condition for checking control protocol.
 * @param protocol Control protocol to check for.
 * @return Condition block for setting visibility or requirement of some UI field.
 */
public static String makeControlProtocolCondition(String variable, String protocol)
{
  // Builds an expression that compares the control protocol cell of the named variable. For
  // example, ("x", "SSH") gives cell({ccmConfigurationManagement$x}, "controlProtocol") == "SSH".
  // The protocol text is not escaped.
  return "cell({ccmConfigurationManagement$" + variable + "}, \"" + VF_CONTROL_PROTOCOL + "\") == \"" + protocol + "\"";
}

/**
 * Creates String representation of condition for checking transport protocol.
 * @param transport Transport protocol to check for.
 * @return Condition block for setting visibility or requirement of some UI field.
 */
public static String makeTransportProtocolCondition(String variable, String transport)
{
  return "cell({ccmConfigurationManagement$"+variable+"}, \""+VF_TRANSPORT_PROTOCOL+"\") == \""+transport+"\"";
}


/**
 * Builds the same two EOL options as getEOLDelimiterValues, but as a selection values table.
 */
protected static DataTable getDelimiterSelVals()
{
  DataTable table = new DataTable(DataTableBuilding.SELECTION_VALUES_FORMAT);
  table.addRecord(new Object[]{EOL_DELIMITER_CR_LF_VALUE, EOL_DELIMITER_CR_LF});
  table.addRecord(new Object[]{EOL_DELIMITER_LF_VALUE, EOL_DELIMITER_LF});
  return table;
}


}

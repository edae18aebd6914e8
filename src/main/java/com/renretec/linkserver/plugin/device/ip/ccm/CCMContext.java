/*
 * Exposes configuration-management features of one IP device to its device context. Static table
 * formats describe configuration data, script lists and function results, and a fixed, ordered
 * list of device detectors supplies the known device types. The constructor registers five
 * network-management function definitions directly with the device context and keeps four hidden
 * functions in a name map; readFunctionDefinitions, canExecuteFunction and executeFunction all
 * serve from that map. The current CCMDevice is shared state: init or a first runScript call
 * creates it from a fixed type name, and getDeviceConfigurationReadWriteSettings replaces it when
 * the chosen type changes.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.ccm.functions.CCMFunctionInterface;
import com.renretec.linkserver.plugin.device.ip.ccm.functions.netmanagement.GetLocalFtpUrl;
import com.renretec.linkserver.plugin.device.ip.ccm.functions.netmanagement.GetLocalScpUrl;
import com.renretec.linkserver.plugin.device.ip.ccm.functions.netmanagement.GetLocalTftpUrl;
import com.renretec.linkserver.plugin.device.ip.ccm.functions.netmanagement.ReadBySNMP;
import com.renretec.linkserver.plugin.device.ip.ccm.functions.netmanagement.WriteBySNMP;
import com.renretec.linkserver.plugin.device.ip.ftpserver.FTPServer;
import com.renretec.linkserver.plugin.device.ip.ssh.SSHServer;
import com.renretec.linkserver.plugin.device.ip.tftp.TFTPServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CCMContext {
  public static final String VF_DEVICE_PATH = "ccmDevicePath";
  public static final String VF_DEVICE_TYPE = "ccmDeviceType";
  public static final String VF_READ_WRITE_SETTINGS = "ccmReadWriteSettings";
  public static final String VF_SCRIPT_VARIABLES = "ccmScriptVariables";

  public static final String F_GET_LOCAL_FTP_URL = "getLocalFtpUrl";
  public static final String F_RUN_SCRIPT = "runScript";
  public static final String F_GET_BACKUP_CONFIGURATION_TYPES = "getBackupConfigurationTypes";
  public static final String F_GET_RESTORE_CONFIGURATION_TYPES = "getRestoreConfigurationTypes";
  public static final String F_GET_DEFAULT_CONFIGURATION_TYPE = "getDefaultConfigurationType";
  public static final String F_GET_CONFIGURATION_READ_WRITE_SETTINGS = "getConfigurationReadWriteSettings";

  public static final String V_CCM_CONFIGURATION_MANAGEMENT = "ccmConfigurationManagement";
  public static final String VF_CCM_ENABLED = "ccmEnabled";
  public static final String VF_CCM_EXPRESSION_BACKUP = "ccmExpressionBackup";
  public static final String VF_CCM_EXPRESSION_RESTORE = "ccmExpressionRestore";
  public static final String VF_CCM_BACKUP_SEQUENCE = "ccmBackupSequence";
  public static final String VF_CCM_BACKUP_PARAMETERS = "ccmBackupParameters";
  public static final String VF_CCM_RESTORE_SEQUENCE = "ccmRestoreSequence";
  public static final String VF_CCM_RESTORE_PARAMETERS = "ccmRestoreParameters";

  public static final String VF_CONFIGURATION_TYPE = "configurationType";
  /**
   * Format for the configuration type to read; its string field is added in the static block.
   */
  public static final TableFormat VFT_READ_CONFIGURATION = new TableFormat(1, 1);

  public static final String FOF_CONFIGURATION = "configuration";
  public static final String FOF_CONFIGURATION_TYPE = "configurationType";
  /**
   * Result format pairing the configuration text, shown in a text editor, with its type; this
   * format and the other non-final formats are each assigned once in the static block.
   */
  public static TableFormat FOFT_CONFIGURATION_DATA;

  public static final String CONFIGURATION_TYPE_DEFAULT = "default";
  public static TableFormat FOFT_DEFAULT_CONFIG_TYPE;

  public static TableFormat FOFT_RESTORE_CONFIGURATION;
  public static final String VF_SCRIPT_OUTPUT = "scriptOutput";
  public static TableFormat FOFT_RUN_SCRIPT;
  public static TableFormat FIFT_GET_CONFIGURATION_READ_WRITE_SETTINGS;
  public static final String VF_CCM_SCRIPT_NAME = "ccmScriptName";
  public static final String VF_CCM_SCRIPT_PARAMETERS = "ccmScriptParameters";
  public static final String VF_CCM_SCRIPT = "ccmScript";
  public static TableFormat VFT_CCM_SCRIPTS_LIST;
  public static final String VF_CCM_SCRIPT_DESCRIPTION = "ccmScriptDescription";
  public static final String VF_CCM_SCRIPT_TYPE = "ccmScriptType";
  public static final int VF_CCM_SCRIPT_TYPE_SCRIPT = 0;
  public static final int VF_CCM_SCRIPT_TYPE_PARAMETERIZER = 1;
  public static final String VF_CCM_SCRIPT_PARAMETERIZER = "ccmScriptParameterizer";
  public static TableFormat VFT_CONFIGURATION_SCRIPTS_LIST;
  public static final String VF_CONFIGURATION_READING_SCRIPT = "ccmConfigurationReadingScript";
  public static final String VF_CONFIGURATION_WRITING_SCRIPT = "ccmConfigurationWritingScript";

  /**
   * Hidden CCM functions keyed by function name, filled only by initializeFunctions, which the
   * constructor calls.
   */
  private Map<String,CCMFunctionInterface> functionsByName;

  /**
   * Driver for the selected device type; null until init, runScript or
   * getDeviceConfigurationReadWriteSettings creates one, and the three configuration-type
   * functions return null while it is null.
   */
  protected CCMDevice ccmDevice = null;

  public CCMDevice getCcmDevice() {
    return ccmDevice;
  }

  protected DeviceContext deviceContext = null;
  private final FTPServer ftpServer;
  private final SSHServer sshServer;
  private final TFTPServer tftpServer;

  /**
   * Registration order matters: findDevice returns the first detector whose test passes, and
   * getReadWriteSettingsTableFormat defaults to the last detector's type, so the generic detector
   * stays last.
   */
  private static ArrayList<CCMDeviceDetector> detectors;
  protected static final String C_PLUS_T = "+";

  static {
    VFT_READ_CONFIGURATION.addField('S', VF_CONFIGURATION_TYPE, null);
    
    FOFT_CONFIGURATION_DATA = new TableFormat(1, 1);
    FieldFormat ff = FieldFormat.create(FOF_CONFIGURATION, 'S');
    ff.setEditor("text");
    FOFT_CONFIGURATION_DATA.addField(ff);
    FOFT_CONFIGURATION_DATA.addField('S', FOF_CONFIGURATION_TYPE, null);
    
    FOFT_DEFAULT_CONFIG_TYPE = new TableFormat(1, 1);
    FOFT_DEFAULT_CONFIG_TYPE.addField(FieldFormat.create(VF_CONFIGURATION_TYPE, 'S', null, CONFIGURATION_TYPE_DEFAULT));

    FOFT_RESTORE_CONFIGURATION = new TableFormat(1, 1);
    // A restore result defaults to successful with an empty error text.
    FieldFormat ff1 = FieldFormat.create("successful", 'B', null, true);
    FOFT_RESTORE_CONFIGURATION.addField(ff1);
    ff1 = CommonFieldFormat.error("error", "");
    ff1.setDefault("");
    FOFT_RESTORE_CONFIGURATION.addField(ff1);

    FOFT_RUN_SCRIPT = new TableFormat(1, 1);
    FOFT_RUN_SCRIPT.addField(CommonFieldFormat.FF_SUCCESSFUL);
    FOFT_RUN_SCRIPT.addField(CommonFieldFormat.error("error", null));
    FieldFormat ff2 = FieldFormat.create(VF_SCRIPT_OUTPUT, 'S', null);
    FOFT_RUN_SCRIPT.addField(ff2);

    // Input format with a device-type string and the settings table built for that type.
    FIFT_GET_CONFIGURATION_READ_WRITE_SETTINGS = new TableFormat(1, 1);
    FieldFormat ff3 = FieldFormat.create(VF_DEVICE_TYPE, 'S', Lres.get().getString(VF_DEVICE_TYPE));
    FIFT_GET_CONFIGURATION_READ_WRITE_SETTINGS.addField(ff3);
    ff3 = FieldFormat.create(VF_READ_WRITE_SETTINGS, 'T', Lres.get().getString(VF_READ_WRITE_SETTINGS));
    FIFT_GET_CONFIGURATION_READ_WRITE_SETTINGS.addField(ff3);
    
    // VFT_CCM_SCRIPTS_LIST
    VFT_CCM_SCRIPTS_LIST = new TableFormat();
    
    FieldFormat ff4 = FieldFormat.create(VF_CCM_SCRIPT_NAME, 'S', Lres.get().getString(VF_CCM_SCRIPT_NAME));
    VFT_CCM_SCRIPTS_LIST.addField(ff4);
    
    ff4 = FieldFormat.create(VF_CCM_SCRIPT, 'T', Lres.get().getString(VF_CCM_SCRIPT));
    ff4.setDefault(new DataTable(ScriptTable.VFT_SCRIPT_TABLE));
    VFT_CCM_SCRIPTS_LIST.addField(ff4);
    
    // VFT_CONFIGURATION_SCRIPTS_LIST
    VFT_CONFIGURATION_SCRIPTS_LIST = new TableFormat();
    
    FieldFormat ff5 = FieldFormat.create(VF_CCM_SCRIPT_NAME, 'S', Lres.get().getString(VF_CCM_SCRIPT_NAME));
    VFT_CONFIGURATION_SCRIPTS_LIST.addField(ff5);
    ff5 = FieldFormat.create(VF_CCM_SCRIPT_DESCRIPTION, 'S', Lres.get().getString(VF_CCM_SCRIPT_DESCRIPTION));
    VFT_CONFIGURATION_SCRIPTS_LIST.addField(ff5);
    // Script type is an integer selector: 0 means the row carries a script table, 1 means it
    // carries parameterizer code; runScript dispatches on the same two values.
    ff5 = FieldFormat.create(VF_CCM_SCRIPT_TYPE, 'I', Lres.get().getString(VF_CCM_SCRIPT_TYPE), VF_CCM_SCRIPT_TYPE_SCRIPT);
    ff5.addSelectionValue(VF_CCM_SCRIPT_TYPE_SCRIPT, Lres.get().getString("ccmScriptTypeScript"));
    ff5.addSelectionValue(VF_CCM_SCRIPT_TYPE_PARAMETERIZER, Lres.get().getString("ccmScriptTypeParameterizer"));
    VFT_CONFIGURATION_SCRIPTS_LIST.addField(ff5);
    ff5 = FieldFormat.create(VF_CCM_SCRIPT, 'T', Lres.get().getString(VF_CCM_SCRIPT));
    ff5.setDefault(new DataTable(ScriptTable.VFT_SCRIPT_TABLE));
    VFT_CONFIGURATION_SCRIPTS_LIST.addField(ff5);
    ff5 = FieldFormat.create(VF_CCM_SCRIPT_PARAMETERIZER, 'S', Lres.get().getString(VF_CCM_SCRIPT_PARAMETERIZER));
    ff5.setEditor("code");
    VFT_CONFIGURATION_SCRIPTS_LIST.addField(ff5);
    // These bindings enable only the field that matches the selected type; the literals 0 and 1
    // must stay equal to VF_CCM_SCRIPT_TYPE_SCRIPT and VF_CCM_SCRIPT_TYPE_PARAMETERIZER.
    VFT_CONFIGURATION_SCRIPTS_LIST.addBinding(VF_CCM_SCRIPT + "#enabled", "{" + VF_CCM_SCRIPT_TYPE + "} == 0");
    VFT_CONFIGURATION_SCRIPTS_LIST.addBinding(VF_CCM_SCRIPT_PARAMETERIZER + "#enabled", "{" + VF_CCM_SCRIPT_TYPE + "} == 1");
    
    detectors = new ArrayList<CCMDeviceDetector>();
    detectors.add(new CCMDeviceDetectorCiscoIOS());
    detectors.add(new CCMDeviceDetectorDlinkDfl800());
    detectors.add(new CCMDeviceDetectorAlcatel());

    detectors.add(new CCMDeviceDetectorGeneric());   
  }

  public CCMContext(DeviceContext devCon, FTPServer _ftpServer, SSHServer _sshServer, TFTPServer _tftpServer) {
    deviceContext = devCon;
    ftpServer = _ftpServer;
    sshServer = _sshServer;
    tftpServer = _tftpServer;
    
    // Runs after the fields are assigned because ReadBySNMP and WriteBySNMP receive this context,
    // with its servers already set.
    initializeFunctions(devCon);
  }

  DeviceContext getDeviceContext() {
    return this.deviceContext;
  }
  
  /**
   * Builds a new format on every call. The device-type selector lists every detector type in
   * registration order, and the settings field is bound so it is recomputed from the chosen type.
   */
  protected TableFormat getReadWriteSettingsTableFormat() {
    
    TableFormat tf = new TableFormat(1, 1);
    FieldFormat ff = FieldFormat.create(VF_DEVICE_TYPE, 'S', Lres.get().getString(VF_DEVICE_TYPE));
    String lastType = null;
    for (CCMDeviceDetector detector : detectors) {
      lastType = detector.getTypeName();
      ff.addSelectionValue(lastType);
    }
    // After the loop lastType holds the final detector's type, which is the generic detector's
    // type with the list as registered.
    ff.setDefault(lastType);
    tf.addField(ff);
    
    ff = FieldFormat.create(VF_READ_WRITE_SETTINGS, 'T', Lres.get().getString(VF_READ_WRITE_SETTINGS));
    tf.addField(ff);
    
    // With the constants this expands to
    // {netmanagement:getConfigurationReadWriteSettings({.:},{ccmDeviceType},{ccmReadWriteSettings})}.
    // It passes the current context, the chosen type and the present settings, so changing the
    // type re-evaluates the settings table.
    String bindingExpr = "{netmanagement:" + F_GET_CONFIGURATION_READ_WRITE_SETTINGS
                        + "({.:},{" + VF_DEVICE_TYPE + "},{" + VF_READ_WRITE_SETTINGS + "})}";
    tf.addBinding(VF_READ_WRITE_SETTINGS, bindingExpr);
    return tf;
  }

  /**
   * Returns only the four hidden map functions; the five network-management definitions were added
   * to the device context directly and do not appear here.
   */
  public List<FunctionDefinition> readFunctionDefinitions() {
    List<FunctionDefinition> defs = new LinkedList<>();
    for (CCMFunctionInterface eachFunction : this.functionsByName.values()) {
      defs.add(eachFunction.getFunctionDefinition());
    }
    return defs;
  }
  
  public boolean canExecuteFunction(FunctionDefinition aFunctionDefinition) {
    return (this.functionsByName.get(aFunctionDefinition.getName()) != null);
  }
  
  /**
   * Callers check canExecuteFunction first: an unknown name gives a null map entry, and the call
   * then fails before any function runs.
   */
  public DataTable executeFunction(FunctionDefinition aFunctionDefinition, DataTable parametersDataTable) throws DeviceException {
    return this.functionsByName.get(aFunctionDefinition.getName()).execute(parametersDataTable);
  }
  
  protected void initializeFunctions(DeviceContext context) {
    context.addFunctionDefinition(new GetLocalFtpUrl());
    context.addFunctionDefinition(new GetLocalTftpUrl());
    context.addFunctionDefinition(new GetLocalScpUrl());
    context.addFunctionDefinition(new ReadBySNMP(this));
    context.addFunctionDefinition(new WriteBySNMP(this));

    this.functionsByName = new HashMap<>();
    this.functionsByName.put(F_RUN_SCRIPT, new CCMFunctionInterface() {
      @Override
      public FunctionDefinition getFunctionDefinition() {
        FunctionDefinition fd = new FunctionDefinition(F_RUN_SCRIPT, null, null, null);
        fd.setHidden(true);
        return fd;
      }
      
      @Override
      public DataTable execute(DataTable parameters) throws DeviceException {
        try {
          // Script definitions come from the global configuration variable
          // ccmConfigurationScripts, read with the caller's controller, and the first row whose
          // name equals the requested name is run.
          DataTable configurationScripts = deviceContext.getDriver().getGlobalConfigContext().getVariable("ccmConfigurationScripts", deviceContext.getCallerController());
          DataRecord parametersRec = parameters.rec();
          String scriptName = parametersRec.getString(CCMContext.VF_CCM_SCRIPT_NAME);
          for (Iterator iterator = configurationScripts.iterator(); iterator.hasNext();) {
            DataRecord rec = (DataRecord) iterator.next();
            if (rec.getString(VF_CCM_SCRIPT_NAME).equals(scriptName))
              return runScriptOnDevice(parameters, rec);
          }
          // Reached only when no row matched. For example, a request for 'backup' with no such row
          // produces the localized not-found text followed by : 'backup'.
          throw new DeviceException(Lres.get().getString("ccmScriptNotFound") + " : '" + scriptName + "'");
        } catch (ContextException ex) {
          throw new DeviceException(ex.getMessage(), ex);
        }
      }

      private DataTable runScriptOnDevice(DataTable parameters, DataRecord rec) throws DeviceException {
        // Unlike the three configuration-type functions, runScript creates the device on first
        // use.
        if (ccmDevice == null) {
          // not initialized
          initCcmDevice();
        }
        // Still null when no registered detector reports the fixed startup type name; the caller
        // then gets null instead of a result table.
        if (ccmDevice == null) {
          // no supported device found
          return null;
        }
        DataRecord parametersRec = parameters.rec();
        DataTable scriptParameters = parametersRec.getDataTable(CCMContext.VF_CCM_SCRIPT_PARAMETERS);
        // Script parameters are reshaped by ScriptTable.rotateVariables before they reach the
        // device.
        scriptParameters = ScriptTable.rotateVariables(scriptParameters);
        
        DataTable addrDT;
        try {
          // The target address comes from the address field of the device's connectionProperties
          // variable.
          addrDT = deviceContext.getVariable("connectionProperties", deviceContext.getCallerController());
        } catch (ContextException ex) {
          throw new DeviceException(ex);
        }
        String deviceAddress = addrDT.rec().getString("address");
        int scriptType = rec.getInt(CCMContext.VF_CCM_SCRIPT_TYPE);
        // Type 0 runs the row's script table and type 1 runs its parameterizer code; any other
        // stored value raises an error naming that value. No request controller is passed on.
        switch (scriptType) {
          case CCMContext.VF_CCM_SCRIPT_TYPE_SCRIPT: 
            return ccmDevice.runScriptTable(scriptParameters, rec.getDataTable(CCMContext.VF_CCM_SCRIPT), deviceAddress, parameters, null);
          case CCMContext.VF_CCM_SCRIPT_TYPE_PARAMETERIZER:
            return ccmDevice.runParameterizer(scriptParameters, rec.getString(CCMContext.VF_CCM_SCRIPT_PARAMETERIZER), deviceAddress, parameters, null);
          default:
            throw new DeviceException(Lres.get().getString("unknownScriptType") + " : " + scriptType);
        }
      }
    });
    this.functionsByName.put(F_GET_BACKUP_CONFIGURATION_TYPES, new CCMFunctionInterface() {
      @Override
      public FunctionDefinition getFunctionDefinition() {
        FunctionDefinition fd = new FunctionDefinition(F_GET_BACKUP_CONFIGURATION_TYPES, null, null, null);
        fd.setHidden(true);
        return fd;
      }
      
      @Override
      public DataTable execute(DataTable dt) throws DeviceException {
        // Does not create the device, so this returns null until init or another path has set
        // ccmDevice.
        if (ccmDevice != null) {
          return new DataTable(ccmDevice.getBackupConfigurationTypes(), true);
        } else {
          return null;
        }
      }
    });
    this.functionsByName.put(F_GET_DEFAULT_CONFIGURATION_TYPE, new CCMFunctionInterface() {
      @Override
      public FunctionDefinition getFunctionDefinition() {
        FunctionDefinition fd = new FunctionDefinition(F_GET_DEFAULT_CONFIGURATION_TYPE, null, FOFT_DEFAULT_CONFIG_TYPE, null);
        fd.setHidden(true);
        return fd;
      }
      
      @Override
      public DataTable execute(DataTable dt) throws DeviceException {
        if (ccmDevice != null) {
          return ccmDevice.getDefaultConfigurationType();
        } else {
          return null;
        }
      }
    });
    this.functionsByName.put(F_GET_RESTORE_CONFIGURATION_TYPES, new CCMFunctionInterface() {
      @Override
      public FunctionDefinition getFunctionDefinition() {
        FunctionDefinition fd = new FunctionDefinition(F_GET_RESTORE_CONFIGURATION_TYPES, null, null, null);
        fd.setHidden(true);
        return fd;
      }
      
      @Override
      public DataTable execute(DataTable dt) throws DeviceException {
        if (ccmDevice != null) {
          return ccmDevice.getRestoreConfigurationTypes();
        } else {
          return null;
        }
      }
    });
  }
  
  /**
   * Chooses the settings for a device type, and an unknown type throws. With no device yet, it
   * creates one and returns the old settings unchanged if they have records, or a new table in the
   * device's format if they are empty. On a type change it replaces the shared device and returns
   * a new table holding the old values. For the same type it returns the old settings unchanged.
   */
  public DataTable getDeviceConfigurationReadWriteSettings(String deviceType, DataTable oldSettings) throws ContextException {
    CCMDeviceDetector detector = findDetectorByType(deviceType);
    if (detector == null)
      throw new ContextException("Device type '" + deviceType + "' not supported by CCM.");
    if (ccmDevice == null) {
      ccmDevice = detector.createDevice(this);
      if (oldSettings.getRecordCount() == 0)
        return new DataTable(ccmDevice.getSettingsTableFormat(), true);
      else
        return oldSettings;
    }
    // The current device's type name is compared with the requested one; switching to another
    // registered type replaces the device that runScript and the type functions use.
    if (!ccmDevice.getTypeName().equals(deviceType)) {
      ccmDevice = detector.createDevice(this);
      DataTable newSettings = new DataTable(ccmDevice.getSettingsTableFormat(), true);
      // Copies the old values into the new format, so a type switch keeps the settings the two
      // formats share.
      DataTableReplication.copy(oldSettings, newSettings, true);
      return newSettings;
    }
    return oldSettings;
  }
  
  /**
   * Only creates a device when none is set, so repeated calls keep the existing device.
   */
  public void init() throws DeviceException {
    if (ccmDevice == null) {
      initCcmDevice();
    }
  }

  private void initCcmDevice() throws DeviceException {
    // The startup type is fixed; if no detector reports this name, ccmDevice stays null.
    String deviceType = "Cisco IOS";
    CCMDeviceDetector detector = findDetectorByType(deviceType);
    if (detector != null) {
      ccmDevice = detector.createDevice(this);
    }
  }
  
  /**
   * Exact, case-sensitive match on each detector's type name, returning null when none matches;
   * deviceType must not be null because equals is called on it.
   */
  private CCMDeviceDetector findDetectorByType(String deviceType) {
    for (CCMDeviceDetector detector : detectors) {
      if (deviceType.equals(detector.getTypeName())) {
        return detector;
      }
    }
    return null;
  }

  /**
   * Probes the detectors in registration order and builds the device for the first whose test
   * passes; returns null when none does.
   */
  private CCMDevice findDevice() {
    for (CCMDeviceDetector detector : detectors) {
      if (detector.test()) {
        return detector.createDevice(this);
      }
    }
    return null;
  }

  public FTPServer getFTPServer() {
    return ftpServer;
  }

  public SSHServer getSSHServer() {
    return sshServer;
  }

  public TFTPServer getTFTPServer() {
    return tftpServer;
  }

  /**
   * Each device class receives the table and returns it, so the calls chain and collect the read
   * scripts of several device types into one list.
   */
  public static DataTable getReadConfigurationScripts() {
    DataTable dt = new DataTable(CCMContext.VFT_CCM_SCRIPTS_LIST);
    dt = CCMDeviceCiscoIOS.getDefaultReadConfigScripts(dt);
    dt = CCMDeviceCalamp.getDefaultReadConfigScripts(dt);
    dt = CCMDeviceAlcatel.getDefaultReadConfigScripts(dt);
    return dt;
  }
  
  /**
   * Same chaining as the read scripts, with the CCMDeviceDlinkDfl800 class also contributing.
   */
  public static DataTable getWriteConfigurationScripts() {
    DataTable dt = new DataTable(CCMContext.VFT_CCM_SCRIPTS_LIST);
    dt = CCMDeviceCiscoIOS.getDefaultWriteConfigScripts(dt);
    dt = CCMDeviceCalamp.getDefaultWriteConfigScripts(dt);
    dt = CCMDeviceDlinkDfl800.getDefaultWriteConfigScripts(dt);
    dt = CCMDeviceAlcatel.getDefaultWriteConfigScripts(dt);
    return dt;
  }
  
  /**
   * Only one device class fills the default list, and it writes into the passed table in place
   * because its return value is not used.
   */
  public static DataTable getDefaultConfigurationScripts() {
    DataTable dt = new DataTable(CCMContext.VFT_CONFIGURATION_SCRIPTS_LIST);
    CCMDeviceCiscoIOS.getDefaultConfigurationScripts(dt);
    return dt;
  }
}

/*
 * Backs up and restores the configuration of IOS-family devices, either with expect scripts over
 * Telnet or SSH or with SNMP copy requests that make the device move its configuration to or from
 * a local FTP, SCP or TFTP server. On the SNMP path, the read and write methods first prepare a
 * file-server user and file name. They then call snmpCopyProcedure, which sends one row of set
 * requests under a random row index, checks the echoed row status, polls the copy state once a
 * second and finally destroys the row. The static builders fill caller-supplied tables with
 * default scripts and with one configuration record. That record's backup and restore sequences
 * pick their steps by control and transport protocol, so the script names added here must match
 * the names those sequences call. makeScriptForTelnet and makeScriptTableFromCmdString build
 * expect-script tables that pair a prompt pattern with each command.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableBuilding;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.models.rules.Rule;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.ftpserver.AbstractFileServer;
import com.renretec.linkserver.plugin.device.ip.ftpserver.FTPServer;
import com.renretec.linkserver.plugin.device.ip.ssh.SSHServer;
import com.renretec.linkserver.plugin.device.ip.tftp.TFTPServer;
import com.renretec.linkserver.plugin.device.snmp.SnmpGetFunction;
import com.renretec.linkserver.plugin.device.snmp.SnmpService;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;

/**
 * Cisco IOS device handler that backs up and restores configurations by expect scripts or by SNMP
 * copy requests, with a local FTP, SCP or TFTP server as the file end.
 */
public class CCMDeviceCiscoIOS extends CCMDeviceGeneric {

  /**
   * Public names of the password settings; nothing in this class reads them, so their values are
   * shared with other code only through these names.
   */
  public static final String VF_CCM_SETTINGS_PASSWORD = "ccmSettingsPassword";
  public static final String VF_CCM_SETTINGS_PRIV_PASSWORD = "ccmSettingsPrivPassword";

  /**
   * Becomes the first column of the record added by getDefaultCCMConfigurations, identifying which
   * device family the sequences belong to.
   */
  private static final String NAME = "Cisco";

  /**
   * Selection of default, startup or running configuration types offered for backups; the fields
   * are filled in the static block.
   */
  public static TableFormat FIFT_BACKUP_CONFIGURATION_ALL = new TableFormat(1, 1);
  /**
   * Like the full set but offering only the running configuration.
   */
  public static TableFormat FIFT_BACKUP_CONFIGURATION_RUNNING_ONLY;

  /**
   * Matches trailing line breaks then a prompt that ends in # or >, or a colon with optional
   * spaces, at the very end of the buffered output.
   */
  public static final String COMMON_PROMPT_REGEX = "(?s)[\\\\r\\\\n]*(\\\\S*([#>])|(:\\\\s*))\\\\z";

  static {
    // The field name and type 'S' match the field in the running-only format, so a consumer reads
    // configurationType the same way whichever format was offered.
    FieldFormat ff = FieldFormat.create("configurationType", 'S', Lres.get().getString("ccmConfigurationType"));
    // A LinkedHashMap keeps insertion order, so the selection lists default, startup and running
    // in that order.
    Map<Object, String> confTypes = new LinkedHashMap<>();
    confTypes.put("default", Lres.get().getString("ccmConfigurationTypeDefault"));
    confTypes.put("startup", Lres.get().getString("ccmConfigurationTypeStartup"));
    confTypes.put("running", Lres.get().getString("ccmConfigurationTypeRunning"));
    ff.setSelectionValues(confTypes);
    FIFT_BACKUP_CONFIGURATION_ALL.addField(ff);

    // Assigned here rather than at its declaration, so it stays null until this static block runs.
    FIFT_BACKUP_CONFIGURATION_RUNNING_ONLY = new TableFormat(1, 1);
    FieldFormat runningField = FieldFormat.create("configurationType", 'S', Lres.get().getString("ccmConfigurationType"));
    Map<Object, String> runningConfTypes = new LinkedHashMap<>();
    runningConfTypes.put("running", Lres.get().getString("ccmConfigurationTypeRunning"));
    runningField.setSelectionValues(runningConfTypes);
    FIFT_BACKUP_CONFIGURATION_RUNNING_ONLY.addField(runningField);
  }

  /**
   * Each OID prefix ends in a dot so that appending the row index yields the instance OID; for row
   * index 42001 the protocol column becomes this prefix followed by 42001.
   */
  private static final String CC_COPY_PROTOCOL_OID = "1.3.6.1.4.1.9.9.96.1.1.1.1.2.";
  private static final String CC_COPY_SOURCE_FILE_TYPE_OID = "1.3.6.1.4.1.9.9.96.1.1.1.1.3.";
  private static final String CC_COPY_DEST_FILE_TYPE_OID = "1.3.6.1.4.1.9.9.96.1.1.1.1.4.";
  private static final String CC_COPY_FILE_NAME_OID = "1.3.6.1.4.1.9.9.96.1.1.1.1.6.";

  /**
   * The user name and password columns carry the credentials the device presents to the local file
   * server.
   */
  private static final String CC_COPY_USER_NAME_OID = "1.3.6.1.4.1.9.9.96.1.1.1.1.7.";
  private static final String CC_COPY_USER_PASSWORD_OID = "1.3.6.1.4.1.9.9.96.1.1.1.1.8.";
  /**
   * Polled by waitForSNMPCopyCompletion to follow the progress of the copy.
   */
  private static final String CC_COPY_STATE_OID = "1.3.6.1.4.1.9.9.96.1.1.1.1.10.";
  /**
   * Set to createAndGo in the request, checked in the reply by isCopyActive, and set to destroy by
   * deleteSNMPCopyRequest.
   */
  private static final String CC_COPY_ENTRY_ROW_STATUS_OID = "1.3.6.1.4.1.9.9.96.1.1.1.1.14.";

  /**
   * The address type column tells the device how to read the address column below it;
   * makeSNMPCopyConfigRequest picks the type from the address text.
   */
  private static final String CC_COPY_SERVER_ADDRESS_TYPE_OID = "1.3.6.1.4.1.9.9.96.1.1.1.1.15.";
  private static final String CC_COPY_SERVER_ADDRESS_REV1_OID = "1.3.6.1.4.1.9.9.96.1.1.1.1.16.";

  /**
   * Row is created and the copy starts at once.
   */
  private static final String CC_COPY_ENTRY_ROW_STATUS_CREATE_AND_GO = "4";
  /**
   * Row is active and ready for use.
   */
  private static final String CC_COPY_ENTRY_ROW_STATUS_ACTIVE = "1";
  /**
   * Row is in conceptual table "to be removed from the table".
   */
  private static final String CC_COPY_ENTRY_ROW_STATUS_DESTROY = "6";

  /**
   * Waiting and running are the only states the polling loop keeps going on; every other value
   * ends it.
   */
  private static final String CC_COPY_STATE_WAITING = "1";
  private static final String CC_COPY_STATE_RUNNING = "2";
  private static final String CC_COPY_STATE_FAILED = "4";
  /**
   * The only state that makes waitForSNMPCopyCompletion return normally.
   */
  private static final String CC_COPY_STATE_SUCCESSFUL = "3";

  /**
   * The network-file value is used as the source on a write and as the destination on a read, so
   * one set of type values serves both columns.
   */
  private static final String CC_COPY_SOURCE_FILE_TYPE_NETWORK_FILE = "1";
  private static final String CC_COPY_SOURCE_FILE_TYPE_STARTUP_CONFIG = "3";
  private static final String CC_COPY_SOURCE_FILE_TYPE_RUNNING_CONFIG = "4";

  /**
   * Chosen per transfer: the read methods use fixed values, and writeConfigurationSNMPFromServer
   * maps the strings FTP, SCP and TFTP to them.
   */
  private static final String CC_COPY_PROTOCOL_TFTP = "1";
  private static final String CC_COPY_PROTOCOL_FTP = "2";
  private static final String CC_COPY_PROTOCOL_SCP = "4";

  /**
   * Both address types are chosen in makeSNMPCopyConfigRequest; an address that does not look like
   * four dotted digit groups gets the DNS type.
   */
  private static final String CC_COPY_SERVER_ADDRESS_TYPE_IPV4 = "1";
  private static final String CC_COPY_SERVER_ADDRESS_TYPE_DNS = "16";

  /**
   * Compared with exact, case-sensitive equals in getCopyFileType, so Startup or RUNNING falls
   * through to the unknown branch.
   */
  public static final String CONFIGURATION_TYPE_STARTUP = "startup";
  public static final String CONFIGURATION_TYPE_RUNNING = "running";

  /**
   * All state comes from the superclass; this class adds only static constants and tables.
   */
  public CCMDeviceCiscoIOS(CCMContext _ccm, String _name) {
    super(_ccm, _name);
  }

  /**
   * Returns a new detector object on every call rather than a shared instance.
   */
  @Override
  public CCMDeviceDetector getDetector() {
    return new CCMDeviceDetectorCiscoIOS();
  }

  @Override
  public TableFormat getBackupConfigurationTypes() {
    // The full set including startup is always offered, not the running-only variant.
    return FIFT_BACKUP_CONFIGURATION_ALL;
  }

  /**
   * Names added here must match the names passed to executeExpectScript in the default sequences,
   * or those sequences find no script.
   */
  public static DataTable getDefaultReadConfigScripts(DataTable dt) {
    // Each name becomes, for example, Cisco IOS (Telnet+Shell), the same text that the default
    // backup sequences pass to executeExpectScript.
    String prefix = "Cisco IOS (";
    String postfix = ")";
    DataRecord rec;

    // The eight records cover every pairing of Telnet or SSH with Shell, FTP, SCP or TFTP; the
    // given table is filled in place and also returned.
    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "Telnet+Shell" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptReadConfigTelnetShell());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "Telnet+FTP" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptReadConfigTelnetFTP());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "Telnet+SCP" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptReadConfigTelnetSCP());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "Telnet+TFTP" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptReadConfigTelnetTFTP());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "SSH+Shell" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptReadConfigSSHShell());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "SSH+FTP" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptReadConfigSSHFTP());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "SSH+SCP" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptReadConfigSSHSCP());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "SSH+TFTP" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptReadConfigSSHTFTP());

    return dt;
  }

  /**
   * Uses the same eight names as the read scripts, so read and write scripts are told apart by the
   * table they sit in, not by their names.
   */
  public static DataTable getDefaultWriteConfigScripts(DataTable dt) {
    String prefix = "Cisco IOS (";
    String postfix = ")";
    DataRecord rec;

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "Telnet+Shell" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptWriteConfigTelnetShell());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "Telnet+FTP" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptWriteConfigTelnetFTP());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "Telnet+SCP" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptWriteConfigTelnetSCP());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "Telnet+TFTP" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptWriteConfigTelnetTFTP());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "SSH+Shell" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptWriteConfigSSHShell());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "SSH+FTP" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptWriteConfigSSHFTP());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "SSH+SCP" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptWriteConfigSSHSCP());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "SSH+TFTP" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptWriteConfigSSHTFTP());

    return dt;
  }

  /**
   * Each script record uses type 0 and a name prefixed with the device family.
   */
  public static DataTable getDefaultConfigurationScripts(DataTable dt) {

    // Unlike the read and write script names, this prefix has no parentheses, giving names such as
    // Cisco IOS Add ARP.
    String prefix = "Cisco IOS ";
    // Each record also sets a description, which the read and write script records do not.
    DataRecord rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "Add ARP");
    rec.setValue("ccmScriptDescription", "Adds an ARP record");
    rec.setValue("ccmScriptType", CCMContext.VF_CCM_SCRIPT_TYPE_SCRIPT);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptAddARPRecord());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "Show Inventory");
    rec.setValue("ccmScriptDescription", "Show Inventory");
    rec.setValue("ccmScriptType", CCMContext.VF_CCM_SCRIPT_TYPE_SCRIPT);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptShowInventoryDataRecord());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "Firmware Backup");
    rec.setValue("ccmScriptDescription", "Backup current firmware");
    rec.setValue("ccmScriptType", CCMContext.VF_CCM_SCRIPT_TYPE_SCRIPT);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptFirmwareBackupDataRecord());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "Firmware Add");
    rec.setValue("ccmScriptDescription", "Copy and start new firmware");
    rec.setValue("ccmScriptType", CCMContext.VF_CCM_SCRIPT_TYPE_SCRIPT);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptFirmwareAddDataRecord());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "Firmware Update");
    rec.setValue("ccmScriptDescription", "Erase flash before copying new firmware");
    rec.setValue("ccmScriptType", CCMContext.VF_CCM_SCRIPT_TYPE_SCRIPT);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptFirmwareUpdateDataRecord());

    return dt;
  }

  @Override
  protected DataTable readConfigurationSNMPViaFTP(String configurationType, TableFormat resultFormat) throws DeviceException {
    // The FTP server and its credentials come from the owning context, and the device logs in to
    // that server with them.
    FTPServer ftpServer = getCcm().getFTPServer();
    String fileName = "config";
    // A fresh random user keeps the fixed file name config apart from other transfers that use the
    // same server.
    String userName = ftpServer.createRandomUser();
    String password = ftpServer.getUserPassword(userName);
    String serverAddress = ftpServer.getLocalAddress();
    // A missing local address is reported before any SNMP request, since the device needs an
    // address it can reach the server at.
    if (serverAddress == null || serverAddress.length() == 0) {
      throw new DeviceException(Lres.get().getString("ccmServerAddressNotSpecified"));
    } else {
      // Reading copies the chosen device configuration to a network file on the local FTP server,
      // then reads that file back.
      snmpCopyProcedure(getCopyFileType(configurationType), CC_COPY_SOURCE_FILE_TYPE_NETWORK_FILE, CC_COPY_PROTOCOL_FTP, serverAddress, fileName, userName, password);
      // The final flag is true for FTP and SCP reads and false for the TFTP read, which works
      // without a per-transfer user.
      return getResultFileFromServer(ftpServer, userName, fileName, resultFormat, true);
    }
  }

  @Override
  protected DataTable readConfigurationSNMPViaSCP(String configurationType, TableFormat resultFormat) throws DeviceException {
    // Same flow as the FTP read, with the SSH server as the file end and the SCP protocol value in
    // the copy request.
    SSHServer sshServer = getCcm().getSSHServer();
    String fileName = "config";
    String userName = sshServer.createRandomUser();
    String password = sshServer.getUserPassword(userName);
    String serverAddress = sshServer.getLocalAddress();
    if (serverAddress == null || serverAddress.length() == 0) {
      throw new DeviceException(Lres.get().getString("ccmServerAddressNotSpecified"));
    } else {
      snmpCopyProcedure(getCopyFileType(configurationType), CC_COPY_SOURCE_FILE_TYPE_NETWORK_FILE, CC_COPY_PROTOCOL_SCP, serverAddress, fileName, userName, password);
      return getResultFileFromServer(sshServer, userName, fileName, resultFormat, true);
    }
  }

  @Override
  protected DataTable readConfigurationSNMPViaTFTP(String configurationType, TableFormat resultFormat) throws DeviceException {
    // TFTP has no logins, so the file name rather than the user name keeps reads apart.
    TFTPServer tftpServer = getCcm().getTFTPServer();
    // A random 15-character alphanumeric name lets concurrent TFTP reads keep separate files on
    // the shared server.
    String fileName = RandomStringUtils.random(15, true, true);
    // A fixed user name is sent in the SNMP user column, and getResultFileFromServer uses it to
    // look up the file.
    String userName = "tftp";
    String serverAddress = tftpServer.getLocalAddress();
    if (serverAddress == null || serverAddress.length() == 0) {
      throw new DeviceException(Lres.get().getString("ccmServerAddressNotSpecified"));
    } else {
      // The password here is only a filler for the SNMP column, since TFTP does not authenticate.
      snmpCopyProcedure(getCopyFileType(configurationType), CC_COPY_SOURCE_FILE_TYPE_NETWORK_FILE, CC_COPY_PROTOCOL_TFTP, serverAddress, fileName, userName, "nopassword");
      return getResultFileFromServer(tftpServer, userName, fileName, resultFormat, false);
    }
  }

  @Override
  protected DataTable writeConfigurationSNMPFromServer(AbstractFileServer server, String transfer, String configurationType, Data configData, TableFormat resultFormat) throws DeviceException {
    // The address check comes before any file or user is set up, so a missing address leaves no
    // state to clean up.
    String serverAddress = server.getLocalAddress();
    if (serverAddress == null || serverAddress.length() == 0) {
      throw new DeviceException(Lres.get().getString("ccmServerAddressNotSpecified"));
    } else {
      String ccCopyProtocol;
      boolean useTFTPFileAndUserNames = false;
      // The transfer name must match FTP, SCP or TFTP exactly; any other text, lowercase included,
      // is rejected before anything is placed on the server.
      if (transfer.equals("FTP")) {
        ccCopyProtocol = CC_COPY_PROTOCOL_FTP;
      } else if (transfer.equals("SCP")) {
        ccCopyProtocol = CC_COPY_PROTOCOL_SCP;
      } else if (transfer.equals("TFTP")) {
        ccCopyProtocol = CC_COPY_PROTOCOL_TFTP;
        useTFTPFileAndUserNames = true;
      } else {
        throw new DeviceException(Lres.get().getString("ccmTransferProtocol") + " '" + transfer + "' " + Lres.get().getString("ccmIsNotSupportedByThisDevice"));
      }

      String fileName;
      String password;
      String userName;
      if (useTFTPFileAndUserNames) {
        // TFTP has no accounts, so a random 15-character alphanumeric file name keeps parallel
        // transfers apart while the user name stays fixed.
        fileName = RandomStringUtils.random(15, true, true);
        // A fixed password is registered with the TFTP user so that the SNMP password column has a
        // value; TFTP itself does not check it.
        password = "p";
        userName = server.addUser("tftp", password);
      } else {
        fileName = "config";
        // For FTP and SCP, a new random user owns the file, and deleting that user later removes
        // the file with it.
        userName = server.createRandomUser();
        password = server.getUserPassword(userName);
      }

      // The outer try ensures that the uploaded file or the temporary user is removed whether the
      // upload, the SNMP copy or the polling fails.
      try {
        try {
          // The configuration must be on the server before the copy request is sent, because the
          // device pulls the file as soon as the row starts.
          server.putFile(fileName, userName, configData.getData());
        } catch (IOException ex) {
          throw new DeviceException(ex);
        }

        // For a write the local network file is the source and the device configuration is the
        // destination, the reverse of the read methods.
        snmpCopyProcedure(CC_COPY_SOURCE_FILE_TYPE_NETWORK_FILE, getCopyFileType(configurationType), ccCopyProtocol, serverAddress, fileName, userName, password);
      } finally {
        if (useTFTPFileAndUserNames) {
          server.deleteFile(fileName, userName);
        } else {
          server.deleteUser(userName);
        }
      }
      // A write returns an empty table of the requested format; failures surface only as
      // exceptions.
      return new DataTable(resultFormat, true);
    }
  }

  /**
   * Returns one of the source-type values, which is also valid in the destination column; for
   * example running gives 4 whether the configuration is being read or written.
   */
  private String getCopyFileType(String configurationType) {
    if (configurationType.equals(CONFIGURATION_TYPE_STARTUP)) {
      return CC_COPY_SOURCE_FILE_TYPE_STARTUP_CONFIG;
    } else if (configurationType.equals(CONFIGURATION_TYPE_RUNNING)) {
      return CC_COPY_SOURCE_FILE_TYPE_RUNNING_CONFIG;
    } else {
      // An unknown configuration type maps to 0, which is not one of the defined file types, so
      // the device is left to reject the copy.
      return "0";
    }
  }

  /**
   * The parameter order is source and then destination, which lets reads and writes reuse this
   * method by swapping the two file types.
   */
  private void snmpCopyProcedure(String sourceFileType, String destFileType, String copyProtocol, String serverAddress, String fileName, String userName, String password) throws DeviceException {

    // Row index runs from 1 to 100000, chosen at random so that concurrent copies are unlikely to
    // share a row; 0 can never be picked because of the added 1.
    String rowIndex = String.valueOf(1 + (int) (Math.random() * 100000));

    // Builds every column of the copy row under the one random index, so the later poll and delete
    // address the same row.
    DataTable params = makeSNMPCopyConfigRequest(rowIndex, copyProtocol, sourceFileType, destFileType, serverAddress, fileName, userName, password);

    DataTable response;
    try {
      // The set goes through the device context's snmpSet function with the current caller
      // controller; a context failure is rethrown with its message kept.
      response = getCcm().getDeviceContext().callFunction("snmpSet", Server.getCallerController(), params);
    } catch (ContextException ex) {
      throw new DeviceException(ex.getMessage(), ex);
    }

    // Only the first record's error field is checked; an empty string counts as no error.
    String responseError = response.rec().getString("error");
    if (responseError != null && responseError.length() > 0) {
      throw new DeviceException(responseError);
    }
    // A device can accept the set yet leave the row inactive; only createAndGo or active in the
    // echoed row status counts as a started copy.
    if (!isCopyActive(response, rowIndex)) {
      throw new DeviceException(Lres.get().getString("ccmCantStartCopyBySNMP"));
    }

    // The copy has started; wait for it to finish
    waitForSNMPCopyCompletion(rowIndex);

    // Remove a row from a table
    deleteSNMPCopyRequest(rowIndex);
  }

  private void waitForSNMPCopyCompletion(String rowIndex) throws DeviceException {
    // The get request is built once and reused for every poll, since only the reply changes
    // between attempts.
    DataTable params = new DataTable(SnmpGetFunction.FIFT_SNMP_GET_PARAMETERS);
    DataRecord rec = params.addRecord();
    rec.setValue("oid", CC_COPY_STATE_OID + rowIndex);

    DataTable response;
    String copyState;
    // Counts polls that returned a non-terminal state; after the 60th such reply the timeout is
    // thrown, which gives 59 one-second sleeps of waiting in between.
    int attempt = 0;
    do {
      try {
        response = getCcm().getDeviceContext().callFunction("snmpGet", Server.getCallerController(), params);
      } catch (ContextException ex) {
        throw new DeviceException(ex.getMessage(), ex);
      }

      // An error string in the first record aborts polling at once, with no retry.
      String responseError = response.rec().getString("error");
      if (responseError != null && responseError.length() > 0) {
        throw new DeviceException(responseError);
      }

      // A null state means the response held no row for this index, which is treated as a bad
      // response rather than a retry.
      copyState = getCopyStateFromResponse(response, rowIndex);
      if (copyState == null) {
        throw new DeviceException(Lres.get().getString("ccmCantStartCopyBySNMPBadResponse"));
      }
      if (copyState.equals(CC_COPY_STATE_SUCCESSFUL)) {
        return; // All is OK
      } else if (copyState.equals(CC_COPY_STATE_FAILED)) {
        throw new DeviceException(Lres.get().getString("ccmCopyConfigurationError"));
      } else if (++attempt >= 60) {
        throw new DeviceException(Lres.get().getString("ccmCopyConfigurationErrorTimeout"));
      } else {
        try {
          // An interrupt is swallowed here and polling goes on, so an interrupted thread still
          // waits out the full attempt count.
          Thread.sleep(1000);
        } catch (InterruptedException ex) {
        }
      }
    } while (copyState.equals(CC_COPY_STATE_RUNNING) || copyState.equals(CC_COPY_STATE_WAITING));
    throw new DeviceException(Lres.get().getString("ccmCopyConfigurationError"));
  }

  /**
   * Reads the name and value fields of each reply record, and returns null when no record names
   * the state column of this row.
   */
  private String getCopyStateFromResponse(DataTable response, String rowIndex) {
    String fullOID = CC_COPY_STATE_OID + rowIndex;
    for (int i = 0; i < response.getRecordCount(); i++) {
      DataRecord rec = response.getRecord(i);
      String oid = rec.getString("name");
      // The match uses startsWith, so a longer index sharing this prefix (for example 12 against
      // 123) would also match; the first matching record wins.
      if (oid != null && oid.startsWith(fullOID)) {
        return rec.getString("value");
      }
    }
    return null;
  }

  /**
   * Unlike the state lookup, every matching record is checked; one record holding createAndGo or
   * active is enough, and a null or other value keeps the search going.
   */
  private boolean isCopyActive(DataTable response, String rowIndex) {
    String fullOID = CC_COPY_ENTRY_ROW_STATUS_OID + rowIndex;
    for (int i = 0; i < response.getRecordCount(); i++) {
      DataRecord rec = response.getRecord(i);
      String oid = rec.getString("name");
      if (oid != null && oid.startsWith(fullOID)) {
        String value = rec.getString("value");
        if (value != null && (value.equals(CC_COPY_ENTRY_ROW_STATUS_CREATE_AND_GO) || value.equals(CC_COPY_ENTRY_ROW_STATUS_ACTIVE))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Produces nine set records, one per column, all under the same row index; the values are
   * strings tagged with SNMP4J syntax class names.
   */
  private DataTable makeSNMPCopyConfigRequest(String rowIndex, String copyProtocol, String sourceFileType, String destFileType, String serverAddress, String fileName, String userName, String password) {
    DataTable params = new DataTable(SnmpService.FIFT_SNMP_SET);
    DataRecord rec;

    // Protocol
    rec = params.addRecord();
    rec.setValue("oid", CC_COPY_PROTOCOL_OID + rowIndex);
    // Numeric columns use the Integer32 syntax, while address, file name and credentials use
    // OctetString.
    rec.setValue("syntax", "org.snmp4j.smi.Integer32");
    rec.setValue("value", copyProtocol);

    // Source file type
    rec = params.addRecord();
    rec.setValue("oid", CC_COPY_SOURCE_FILE_TYPE_OID + rowIndex);
    rec.setValue("syntax", "org.snmp4j.smi.Integer32");
    rec.setValue("value", sourceFileType);

    // Dest file type
    rec = params.addRecord();
    rec.setValue("oid", CC_COPY_DEST_FILE_TYPE_OID + rowIndex);
    rec.setValue("syntax", "org.snmp4j.smi.Integer32");
    rec.setValue("value", destFileType);

    // Server address type
    rec = params.addRecord();
    rec.setValue("oid", CC_COPY_SERVER_ADDRESS_TYPE_OID + rowIndex);
    rec.setValue("syntax", "org.snmp4j.smi.Integer32");
    rec.setValue("value", serverAddress.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}") ? CC_COPY_SERVER_ADDRESS_TYPE_IPV4 : CC_COPY_SERVER_ADDRESS_TYPE_DNS);

    // Server address
    rec = params.addRecord();
    rec.setValue("oid", CC_COPY_SERVER_ADDRESS_REV1_OID + rowIndex);
    rec.setValue("syntax", "org.snmp4j.smi.OctetString");
    rec.setValue("value", serverAddress);

    // File path
    rec = params.addRecord();
    // The file name is sent as given, so TFTP reads and writes pass their random 15-character name
    // and the other transfers pass config.
    rec.setValue("oid", CC_COPY_FILE_NAME_OID + rowIndex);
    rec.setValue("syntax", "org.snmp4j.smi.OctetString");
    rec.setValue("value", fileName);

    // Remote user name
    rec = params.addRecord();
    rec.setValue("oid", CC_COPY_USER_NAME_OID + rowIndex);
    rec.setValue("syntax", "org.snmp4j.smi.OctetString");
    rec.setValue("value", userName);

    // Remote password
    rec = params.addRecord();
    rec.setValue("oid", CC_COPY_USER_PASSWORD_OID + rowIndex);
    rec.setValue("syntax", "org.snmp4j.smi.OctetString");
    rec.setValue("value", password);

    // Setting "activeness" of a row
    rec = params.addRecord();
    // Row status is set last, after every other column of the row, so createAndGo arrives together
    // with a fully described copy request.
    rec.setValue("oid", CC_COPY_ENTRY_ROW_STATUS_OID + rowIndex);
    rec.setValue("syntax", "org.snmp4j.smi.Integer32");
    rec.setValue("value", CC_COPY_ENTRY_ROW_STATUS_CREATE_AND_GO);
    return params;
  }

  /**
   * Failures are ignored, so an undeleted row never masks an already finished copy.
   */
  private void deleteSNMPCopyRequest(String rowIndex) {
    // Only the row status column is set, and that is enough to remove the whole row.
    DataTable params = new DataTable(SnmpService.FIFT_SNMP_SET);
    DataRecord rec;
    rec = params.addRecord();
    rec.setValue("oid", CC_COPY_ENTRY_ROW_STATUS_OID + rowIndex);
    rec.setValue("syntax", "org.snmp4j.smi.Integer32");
    rec.setValue("value", CC_COPY_ENTRY_ROW_STATUS_DESTROY);
    try {
      // Any context failure is swallowed, so a copy that has already succeeded is still reported
      // as success.
      getCcm().getDeviceContext().callFunction("snmpSet", Server.getCallerController(), params);
    } catch (ContextException ex) {
    }
  }

  @Override
  protected DataTable makeScriptForTelnet(DataTable scriptTable) {
    // Login lines come first so that every supplied step runs only after authentication.
    DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
    // Add Username and Password
    CCMDeviceCiscoIOSScripts.addScriptLinesUserNamePassword(script);
    // The rest of the script
    script.append(scriptTable);
    return script;
  }

  // Each command is sent after a prompt and its output is collected
  @Override
  public DataTable makeScriptTableFromCmdString(String commands) {
    // Each command record holds three values: the prompt to wait for, the quoted command to send,
    // and the name of the output variable.
    DataTable dt = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
    // The regex and each command are wrapped in single quotes so the script engine reads them as
    // string literals.
    String promptRegex = "'" + COMMON_PROMPT_REGEX + "'";
    String scriptOutput = "'scriptOutput'";
    // Blank and whitespace-only lines are dropped, so "a\n\n b" yields two steps, a and b.
    String[] cmdList = commands.split("\\\\n");
    // Each non-blank command becomes one record, and one closing record follows, so two commands
    // give three records in all.
    for (String cmd : cmdList) {
      String trimmedCmd = cmd.trim();
      if (trimmedCmd.length() > 0) {
        DataRecord rec = dt.addRecord();
        rec.setValue("scriptTableExpect", promptRegex);
        // The command is quoted as it stands, so a command that itself contains a single quote
        // ends up inside the quoted text.
        rec.setValue("scriptTableSend", "'" + trimmedCmd + "'");
        rec.setValue("scriptTableOutput", scriptOutput);
      }
    }
    // A final expect with no send waits for the prompt after the last command so its output is
    // complete.
    DataRecord rec = dt.addRecord();
    rec.setValue("scriptTableExpect", promptRegex);
    return dt;
  }

  /**
   * Builds one configuration record holding backup and restore sequences with their parameter
   * formats; sequence steps run in order and each runs only when its condition holds.
   */
  public static DataTable getDefaultCCMConfigurations(DataTable table) {

    // Backup
    DataTable backupSequences = new DataTable(Rule.FORMAT);
    // Both parameter formats are tables describing a table format: a record of minimum and maximum
    // record counts plus a table of field definitions.
    DataTable backupParametersFormat = new DataTable(DataTableBuilding.TABLE_FORMAT);

    // Restore
    DataTable restoreSequences = new DataTable(Rule.FORMAT);
    DataTable restoreParametersFormat = new DataTable(DataTableBuilding.TABLE_FORMAT);

    // Conditions
    String filename = "filename";

    // All backup conditions test fields of the ccmBackupParameters variable, while restore
    // conditions use ccmRestoreParameters, so each flow reads its own parameter set.
    String variableCCMParameters = "ccmBackupParameters";
    String telnetCondition = CCMDeviceGeneric.makeControlProtocolCondition(variableCCMParameters, "Telnet");
    String sshCondition = CCMDeviceGeneric.makeControlProtocolCondition(variableCCMParameters, "SSH");
    String snmpCondition = CCMDeviceGeneric.makeControlProtocolCondition(variableCCMParameters, "SNMP");

    // Conditions are joined as expression text with &&, so a step runs only when both the control
    // protocol and the transport protocol match.
    String telnetShellCondition =
        telnetCondition + " && " + CCMDeviceGeneric.makeTransportProtocolCondition(variableCCMParameters, "Shell");

    String sshShellCondition =
        sshCondition + " && " + CCMDeviceGeneric.makeTransportProtocolCondition(variableCCMParameters, "Shell");

    // The bare transport conditions, without a control protocol, guard only the URL-building
    // steps, so those run for Telnet, SSH and SNMP alike.
    String ftpCondition = CCMDeviceGeneric.makeTransportProtocolCondition(variableCCMParameters, "FTP");
    String tftpCondition = CCMDeviceGeneric.makeTransportProtocolCondition(variableCCMParameters, "TFTP");
    String scpCondition = CCMDeviceGeneric.makeTransportProtocolCondition(variableCCMParameters, "SCP");

    String telnetFtpCondition = telnetCondition + " && " + ftpCondition;
    String telnetTftpCondition = telnetCondition + " && " + tftpCondition;
    String telnetScpCondition = telnetCondition + " && " + scpCondition;

    String sshFtpCondition = sshCondition + " && " + ftpCondition;
    String sshTftpCondition = sshCondition + " && " + tftpCondition;
    String sshScpCondition = sshCondition + " && " + scpCondition;

    String snmpFtpCondition = snmpCondition + " && " + ftpCondition;
    String snmpTftpCondition = snmpCondition + " && " + tftpCondition;
    String snmpScpCondition = snmpCondition + " && " + scpCondition;

    // Backup sequences
    // 0
    backupSequences.addRecord(
        new Object[] {"", "{executeExpectScript(\"Cisco IOS (Telnet+Shell)\", \"Telnet\")}", telnetShellCondition});
    // 1
    backupSequences.addRecord(new Object[] {"", "{executeExpectScript(\"Cisco IOS (SSH+Shell)\", \"SSH\")}", sshShellCondition});
    // 2
    backupSequences.addRecord(new Object[] {"UrlData", "{getLocalFtpUrl('{" + filename + "}')}", ftpCondition});
    // 3
    backupSequences.addRecord(new Object[] {"UrlData", "{getLocalTftpUrl('{" + filename + "}')}", tftpCondition});
    // 4
    backupSequences.addRecord(new Object[] {"UrlData", "{getLocalScpUrl('{" + filename + "}')}", scpCondition});
    // 5
    backupSequences.addRecord(new Object[] {"URL", "cell({env/UrlData})"});
    // 6
    backupSequences.addRecord(new Object[] {"dummy", "{executeExpectScript(\"Cisco IOS (Telnet+FTP)\", \"Telnet\")}", telnetFtpCondition});
    // 7
    backupSequences.addRecord(new Object[] {"", "{netmanagement:getFromLocalFTPServer('{env/UrlData}')}", telnetFtpCondition});
    // 8
    backupSequences.addRecord(new Object[] {"dummy", "{executeExpectScript(\"Cisco IOS (Telnet+TFTP)\", \"Telnet\")}", telnetTftpCondition});
    // 9
    backupSequences.addRecord(new Object[] {"", "{netmanagement:getFromLocalTFTPServer('{env/UrlData}')}", telnetTftpCondition});
    // 10
    backupSequences.addRecord(new Object[] {"dummy", "{executeExpectScript(\"Cisco IOS (Telnet+SCP)\", \"Telnet\")}", telnetScpCondition});
    // 11
    backupSequences.addRecord(new Object[] {"", "{netmanagement:getFromLocalSSHServer('{env/UrlData}')}", telnetScpCondition});
    // 12
    backupSequences.addRecord(new Object[] {"dummy", "{executeExpectScript(\"Cisco IOS (SSH+FTP)\", \"SSH\")}", sshFtpCondition});
    // 13
    backupSequences.addRecord(new Object[] {"", "{netmanagement:getFromLocalFTPServer('{env/UrlData}')}", sshFtpCondition});
    // 14
    backupSequences.addRecord(new Object[] {"dummy", "{executeExpectScript(\"Cisco IOS (SSH+TFTP)\", \"SSH\")}", sshTftpCondition});
    // 15
    backupSequences.addRecord(new Object[] {"", "{netmanagement:getFromLocalTFTPServer('{env/UrlData}')}", sshTftpCondition});
    // 16
    backupSequences.addRecord(new Object[] {"dummy", "{executeExpectScript(\"Cisco IOS (SSH+SCP)\", \"SSH\")}", sshScpCondition});
    // 17
    backupSequences.addRecord(new Object[] {"", "{netmanagement:getFromLocalSSHServer('{env/UrlData}')}", sshScpCondition});
    // 18
    backupSequences.addRecord(new Object[] {"", "{readBySNMP(\"FTP\")}", snmpFtpCondition});
    // 19
    backupSequences.addRecord(new Object[] {"", "{readBySNMP(\"TFTP\")}", snmpTftpCondition});
    // 20
    backupSequences.addRecord(new Object[] {"", "{readBySNMP(\"SCP\")}", snmpScpCondition});

    // Parameters table

    // Selection values
    DataTable ciscoConfTypes = new DataTable(DataTableBuilding.SELECTION_VALUES_FORMAT);
    // The stored selection values are capitalised, Running and Startup.
    ciscoConfTypes.addRecord(new Object[] {"Running", "Running"});
    ciscoConfTypes.addRecord(new Object[] {"Startup", "Startup"});

    DataTable ciscoControlProtocolTypes = new DataTable(DataTableBuilding.SELECTION_VALUES_FORMAT);
    ciscoControlProtocolTypes.addRecord(new Object[] {"Telnet", "Telnet"});
    ciscoControlProtocolTypes.addRecord(new Object[] {"SSH", "SSH"});
    ciscoControlProtocolTypes.addRecord(new Object[] {"SNMP", "SNMP"});

    DataTable ciscoTransportProtocolTypes = new DataTable(DataTableBuilding.SELECTION_VALUES_FORMAT);
    ciscoTransportProtocolTypes.addRecord(new Object[] {"Shell", "Shell"});
    ciscoTransportProtocolTypes.addRecord(new Object[] {"FTP", "FTP"});
    ciscoTransportProtocolTypes.addRecord(new Object[] {"TFTP", "TFTP"});
    ciscoTransportProtocolTypes.addRecord(new Object[] {"SCP", "SCP"});

    // Parameter fields
    DataTable ciscoBackupParametersFields = new DataTable(DataTableBuilding.FIELDS_FORMAT);

    // Each field is one record in the fields table; extselvals is set to true on all three
    // selection fields, and each of them has a default.
    ciscoBackupParametersFields.addRecord().setValue("name", "configurationType").setValue("type", 'S')
        .setValue("description", "Configuration Type").setValue("selvals", ciscoConfTypes).setValue("extselvals", true).setValue("defaultValue", "Running");

    ciscoBackupParametersFields.addRecord().setValue("name", "controlProtocol").setValue("type", 'S')
        .setValue("description", "Control Protocol").setValue("selvals", ciscoControlProtocolTypes).setValue("extselvals", true).setValue("defaultValue", "Telnet");

    ciscoBackupParametersFields.addRecord().setValue("name", "transportProtocol").setValue("type", 'S')
        .setValue("description", "Transport Protocol").setValue("selvals", ciscoTransportProtocolTypes).setValue("extselvals", true).setValue("defaultValue", "Shell");

    // Port and timeout defaults come from constants of the superclass.
    ciscoBackupParametersFields.addRecord().setValue("name", "telnetPort").setValue("type", 'I').setValue("description", "Telnet Port").setValue("defaultValue", TELNET_PORT);

    ciscoBackupParametersFields.addRecord().setValue("name", "sshPort").setValue("type", 'I').setValue("description", "SSH Port").setValue("defaultValue", SSH_PORT);

    // Timeouts are given in milliseconds, 30 seconds to connect and 5 seconds per read.
    ciscoBackupParametersFields.addRecord().setValue("name", "connectionTimeout").setValue("type", 'I').setValue("description", "Connection Timeout")
        .setValue("defaultValue", CONNECT_TIMEOUT);

    ciscoBackupParametersFields.addRecord().setValue("name", "readTimeout").setValue("type", 'I').setValue("description", "Read Timeout").setValue("defaultValue", READ_TIMEOUT);

    // The credential fields have no default value.
    ciscoBackupParametersFields.addRecord().setValue("name", "username").setValue("type", 'S').setValue("description", "User Name");

    ciscoBackupParametersFields.addRecord().setValue("name", "password").setValue("type", 'S').setValue("description", "Password");

    ciscoBackupParametersFields.addRecord().setValue("name", "privilegedPassword").setValue("type", 'S')
        .setValue("description", "Privileged Password");

    ciscoBackupParametersFields.addRecord().setValue("name", "sshPassword").setValue("type", 'S').setValue("description", "SSH Password");

    ciscoBackupParametersFields.addRecord().setValue("name", "filename").setValue("type", 'S').setValue("description", "File Name");

    // The end-of-line field takes its selection values from getDelimiterSelVals.
    ciscoBackupParametersFields.addRecord().setValue("name", "eolDelimiter").setValue("type", 'S')
        .setValue("description", Lres.get().getString("eolDelimiter")).setValue("selvals", getDelimiterSelVals()).setValue("defaultValue", "\\r\\n");

    // One to one record, so the backup parameters form a single-record table built from the fields
    // above.
    backupParametersFormat.addRecord(new Object[] {1, 1, ciscoBackupParametersFields});

    // Restore sequences
    String restoreVariableCCMParameters = "ccmRestoreParameters";

    // The restore conditions mirror the backup ones field by field, but read the restore parameter
    // variable.
    String restoreTelnetCondition = CCMDeviceGeneric.makeControlProtocolCondition(restoreVariableCCMParameters, "Telnet");
    String restoreSshCondition = CCMDeviceGeneric.makeControlProtocolCondition(restoreVariableCCMParameters, "SSH");
    String restoreSnmpCondition = CCMDeviceGeneric.makeControlProtocolCondition(restoreVariableCCMParameters, "SNMP");

    String restoreTelnetShellCondition =
        restoreTelnetCondition + " && " + CCMDeviceGeneric.makeTransportProtocolCondition(restoreVariableCCMParameters, "Shell");

    String restoreSshShellCondition =
        restoreSshCondition + " && " + CCMDeviceGeneric.makeTransportProtocolCondition(restoreVariableCCMParameters, "Shell");

    String restoreFtpCondition = CCMDeviceGeneric.makeTransportProtocolCondition(restoreVariableCCMParameters, "FTP");

    String restoreTftpCondition = CCMDeviceGeneric.makeTransportProtocolCondition(restoreVariableCCMParameters, "TFTP");

    String restoreScpCondition = CCMDeviceGeneric.makeTransportProtocolCondition(restoreVariableCCMParameters, "SCP");

    String restoreTelnetFtpCondition = restoreTelnetCondition + " && " + restoreFtpCondition;
    String restoreTelnetTftpCondition = restoreTelnetCondition + " && " + restoreTftpCondition;
    String restoreTelnetScpCondition = restoreTelnetCondition + " && " + restoreScpCondition;

    String restoreSshFtpCondition = restoreSshCondition + " && " + restoreFtpCondition;
    String restoreSshTftpCondition = restoreSshCondition + " && " + restoreTftpCondition;
    String restoreSshScpCondition = restoreSshCondition + " && " + restoreScpCondition;

    String restoreSnmpFtpCondition = restoreSnmpCondition + " && " + restoreFtpCondition;
    String restoreSnmpTftpCondition = restoreSnmpCondition + " && " + restoreTftpCondition;
    String restoreSnmpScpCondition = restoreSnmpCondition + " && " + restoreScpCondition;

    // 0
    restoreSequences.addRecord(new Object[] {"", "{executeExpectScript(\"Cisco IOS (Telnet+Shell)\", \"Telnet\")}", restoreTelnetShellCondition});
    // 1
    restoreSequences.addRecord(new Object[] {"", "{executeExpectScript(\"Cisco IOS (SSH+Shell)\", \"SSH\")}", restoreSshShellCondition});
    // 2
    restoreSequences.addRecord(new Object[] {"UrlData", "{getLocalFtpUrl('{" + filename + "}')}", restoreFtpCondition});
    // 3
    restoreSequences.addRecord(new Object[] {"UrlData", "{getLocalTftpUrl('{" + filename + "}')}", restoreTftpCondition});
    // 4
    restoreSequences.addRecord(new Object[] {"UrlData", "{getLocalScpUrl('{" + filename + "}')}", restoreScpCondition});
    // 5
    restoreSequences.addRecord(new Object[] {"URL", "cell({env/UrlData})"});
    // 6
    restoreSequences.addRecord(
        new Object[] {"dummy", "{netmanagement:putToLocalFTPServer('{env/UrlData}', '{env/configuration}')}", restoreTelnetFtpCondition});
    // 7
    restoreSequences.addRecord(new Object[] {"", "{executeExpectScript(\"Cisco IOS (Telnet+FTP)\", \"Telnet\")}", restoreTelnetFtpCondition});
    // 8
    restoreSequences.addRecord(
        new Object[] {"dummy", "{netmanagement:putToLocalTFTPServer('{env/UrlData}', '{env/configuration}')}", restoreTelnetTftpCondition});
    // 9
    restoreSequences.addRecord(new Object[] {"", "{executeExpectScript(\"Cisco IOS (Telnet+TFTP)\", \"Telnet\")}", restoreTelnetTftpCondition});
    // 10
    restoreSequences.addRecord(
        new Object[] {"dummy", "{netmanagement:putToLocalSSHServer('{env/UrlData}', '{env/configuration}')}", restoreTelnetScpCondition});
    // 11
    restoreSequences.addRecord(new Object[] {"", "{executeExpectScript(\"Cisco IOS (Telnet+SCP)\", \"Telnet\")}", restoreTelnetScpCondition});
    // 12
    restoreSequences.addRecord(
        new Object[] {"dummy", "{netmanagement:putToLocalFTPServer('{env/UrlData}', '{env/configuration}')}", restoreSshFtpCondition});
    // 13
    restoreSequences.addRecord(new Object[] {"", "{executeExpectScript(\"Cisco IOS (SSH+FTP)\", \"SSH\")}", restoreSshFtpCondition});
    // 14
    restoreSequences.addRecord(
        new Object[] {"dummy", "{netmanagement:putToLocalTFTPServer('{env/UrlData}', '{env/configuration}')}", restoreSshTftpCondition});
    // 15
    restoreSequences.addRecord(new Object[] {"", "{executeExpectScript(\"Cisco IOS (SSH+TFTP)\", \"SSH\")}", restoreSshTftpCondition});
    // 16
    restoreSequences.addRecord(
        new Object[] {"dummy", "{netmanagement:putToLocalSSHServer('{env/UrlData}', '{env/configuration}')}", restoreSshScpCondition});
    // 17
    restoreSequences.addRecord(new Object[] {"", "{executeExpectScript(\"Cisco IOS (SSH+SCP)\", \"SSH\")}", restoreSshScpCondition});
    // 18
    restoreSequences.addRecord(new Object[] {"", "{writeBySNMP(\"FTP\")}", restoreSnmpFtpCondition});
    // 19
    restoreSequences.addRecord(new Object[] {"", "{writeBySNMP(\"TFTP\")}", restoreSnmpTftpCondition});
    // 20
    restoreSequences.addRecord(new Object[] {"", "{writeBySNMP(\"SCP\")}", restoreSnmpScpCondition});

    // Restore reuses the backup field set, so both share the same parameter fields and defaults.
    restoreParametersFormat.addRecord(new Object[] {1, 1, ciscoBackupParametersFields});

    // The record holds five columns: the family name, the backup sequences and format, and the
    // restore sequences and format.
    table.addRecord(new Object[] {NAME, backupSequences, backupParametersFormat, restoreSequences, restoreParametersFormat});

    return table;
  }
}

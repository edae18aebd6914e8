/*
 * The constructor picks two free ports and swaps in a fixture whose hook, run once the context
 * tree is loaded, enables the IP plugin's FTP and SSH servers on those ports. Each test creates a
 * router device and gets URL tables holding url, username and password. It moves files through the
 * local servers with Commons Net FTP, Ganymed SSH and the netmanagement functions. The SCP part
 * runs selected rows of the Cisco IOS default restore script through a SequentialRulesProcessor.
 */
package com.renretec.linkserver.plugin.device.ip;

import ch.ethz.ssh2.Connection;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.context.models.rules.Rule;
import com.renretec.linkserver.plugin.context.models.rules.RuleSet;
import com.renretec.linkserver.plugin.context.models.rules.SequentialRulesProcessor;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMDeviceCiscoIOS;
import com.renretec.linkserver.plugin.device.ip.ccm.functions.netmanagement.GetFromLocalFTPServer;
import com.renretec.linkserver.plugin.device.ip.ccm.functions.netmanagement.GetFromLocalSSHServer;
import com.renretec.linkserver.plugin.device.ip.ccm.functions.netmanagement.PutToLocalFTPServer;
import com.renretec.linkserver.tests.ServerFixture;
import com.renretec.linkserver.tests.ServerTestCase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * The IP plugin's local FTP and SSH servers, enabled in its configuration, start with the server:
 * a file that a device stores over FTP at the URL of getLocalFtpUrl is read by the network
 * management's getFromLocalFTPServer, one put by putToLocalFTPServer is fetched over FTP, the user of
 * getLocalScpUrl logs in to the SSH server and the configuration that the Cisco IOS restore puts there
 * is read back by getFromLocalSSHServer.
 */
public class TestLocalFileServers extends ServerTestCase
{
  /**
   * Used as the plugin to load, as the plugin whose global configuration is changed, and as the
   * driver of the created devices.
   */
  private static final String DRIVER = "com.renretec.linkserver.plugin.device.ip";
  
  /**
   * Field initializers run before the constructor body, so both ports are set before the fixture
   * below can read them.
   */
  private final int ftpPort = freePort();
  
  private final int sshPort = freePort();
  
  public TestLocalFileServers()
  {
    super(SetupType.NORMAL);
    // Replaces the default fixture so contextTreeLoaded can rewrite the plugin's configuration
    // while the server starts.
    fixture = new ServerFixture()
    {
      @Override
      protected void contextTreeLoaded() throws Exception
      {
        Context config = Server.getContextManager().get(ContextUtils.pluginGlobalConfigContextPath(DRIVER), Server.getCallerController());
        // The changes are made on the clone and written back with setVariable, so they go through
        // the context's normal update.
        DataTable settings = config.getVariable(IpHostDeviceDriver.V_CONFIG, Server.getCallerController()).clone();
        settings.rec().setValue(IpHostDeviceDriver.VF_CONFIG_FTP_ENABLED, true).setValue(IpHostDeviceDriver.VF_CONFIG_FTP_PORT, ftpPort);
        settings.rec().setValue(IpHostDeviceDriver.VF_CONFIG_SSHD_ENABLED, true).setValue(IpHostDeviceDriver.VF_CONFIG_SSHD_PORT, sshPort);
        config.setVariable(IpHostDeviceDriver.V_CONFIG, Server.getCallerController(), settings);
      }
    };
    fixture.addPluginToLoad(DRIVER);
    // Supplies the getFromLocalFTPServer, putToLocalFTPServer and getFromLocalSSHServer functions
    // called below.
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.netmanagement");
  }
  
  @Override
  protected void patchConfig(DefaultServerConfig config)
  {
    // Sets the server host name to localhost before the server starts, so anything built from that
    // name refers to this machine, where both local servers listen.
    config.setServerHostName("localhost");
  }
  
  public void testFilesPutAndGotThroughLocalServers() throws Exception
  {
    DefaultDeviceContext device = Server.getDeviceManager().create(DEFAULT_OWNER, "router", "Router", DRIVER, true);
    Context netmanagement = getContextManager().get("netmanagement", getCaller());
    
    // The returned table's url, username and password fields are what the FTP client and the
    // netmanagement functions use.
    DataTable url = device.callFunction("getLocalFtpUrl", getCaller(), "backup.cfg");
    // The URL must carry the user name followed by a colon, so credentials are embedded in it. The
    // URL is the failure message.
    assertTrue(url.rec().getString("url"), url.rec().getString("url").startsWith("ftp://" + url.rec().getString("username") + ":"));
    FTPClient ftp = login(url);
    // storeFile returns false when the server refuses the upload, so the assertion catches a
    // rejected write.
    assertTrue(ftp.storeFile("backup.cfg", new ByteArrayInputStream("hostname r1\n".getBytes())));
    ftp.disconnect();
    // The URL table is wrapped as the single value of a table in the function's input format.
    DataTable got = netmanagement.callFunction(GetFromLocalFTPServer.NAME, getCaller(), new SimpleDataTable(GetFromLocalFTPServer.FIFT, url));
    assertEquals("hostname r1\n", got.rec().getString("configuration"));
    
    // A second URL is fetched for restore.cfg, and its credentials are used for both the put and
    // the FTP fetch.
    url = device.callFunction("getLocalFtpUrl", getCaller(), "restore.cfg");
    netmanagement.callFunction(PutToLocalFTPServer.NAME, getCaller(), new SimpleDataTable(PutToLocalFTPServer.FIFT, url, "hostname r2\n"));
    ftp = login(url);
    // Binary mode, set in login, leaves the bytes unchanged, so this ASCII text compares equal
    // after toString.
    ByteArrayOutputStream fetched = new ByteArrayOutputStream();
    assertTrue(ftp.retrieveFile("restore.cfg", fetched));
    ftp.disconnect();
    assertEquals("hostname r2\n", fetched.toString());
    
    // the Cisco IOS restore over Telnet and SCP: its user made by getLocalScpUrl logs in to the local SSH server, a
    // wrong password is refused, and the configuration it puts there is read back by getFromLocalSSHServer
    DataTable restore = CCMDeviceCiscoIOS.getDefaultCCMConfigurations(new DataTable(new TableFormat(FieldFormat.create("<name><S>"),
        FieldFormat.create("<backup><T>"), FieldFormat.create("<backupFormat><T>"), FieldFormat.create("<restore><T>"),
        FieldFormat.create("<restoreFormat><T>")))).rec().getDataTable("restore");
    // Copies the target and expression of the rows at indexes 4 and 10 of the default restore
    // table into new rules, in that order. A last rule sends {env/UrlData} to the result, so the
    // processor returns the URL table those rows leave in the environment.
    List<Rule> rules = new ArrayList<Rule>();
    for (int step : new int[] { 4, 10 })
    {
      rules.add(new Rule(restore.getRecord(step).getString(Rule.FIELD_TARGET), restore.getRecord(step).getString(Rule.FIELD_EXPRESSION), null));
    }
    rules.add(new Rule(Rule.TARGET_RESULT, "{env/UrlData}", null));
    // The device is the context the rules run on. The input table names the file restore.cfg, and
    // the environment entry configuration holds the text to be put.
    url = (DataTable) new SequentialRulesProcessor(new RuleSet(rules)).process(getContextManager(), device,
        new DataTable(new TableFormat(1, 1, "<filename><S>"), "restore.cfg"), getCaller(), Collections.<String, Object> singletonMap("configuration", "hostname r3\n"));
    // An SCP URL must carry the user name followed by @.
    assertTrue(url.rec().getString("url"), url.rec().getString("url").startsWith("scp://" + url.rec().getString("username") + "@"));
    Connection ssh = new Connection("localhost", sshPort);
    try
    {
      ssh.connect();
      // The wrong password is tried first. Ganymed allows another attempt on the same connection
      // after a refusal, so the correct password can still succeed.
      assertFalse(ssh.authenticateWithPassword(url.rec().getString("username"), url.rec().getString("password") + "x"));
      assertTrue(ssh.authenticateWithPassword(url.rec().getString("username"), url.rec().getString("password")));
    }
    finally
    {
      // Closed in finally so a failed assertion does not leave the SSH session open.
      ssh.close();
    }
    // Reading the file back proves the restore rules really put the configuration on the SSH
    // server.
    got = netmanagement.callFunction(GetFromLocalSSHServer.NAME, getCaller(), new SimpleDataTable(GetFromLocalSSHServer.FIFT, url));
    assertEquals("hostname r3\n", got.rec().getString("configuration"));
  }
  
  /**
   * Runs the rows at indexes 4 and 16 instead of 4 and 10, with no direct SSH login. It checks
   * that these rows alone leave the configuration readable through getFromLocalSSHServer.
   */
  public void testSshScpRestorePutsConfiguration() throws Exception
  {
    DefaultDeviceContext device = Server.getDeviceManager().create(DEFAULT_OWNER, "router", "Router", DRIVER, true);
    DataTable restore = CCMDeviceCiscoIOS.getDefaultCCMConfigurations(new DataTable(new TableFormat(FieldFormat.create("<name><S>"),
        FieldFormat.create("<backup><T>"), FieldFormat.create("<backupFormat><T>"), FieldFormat.create("<restore><T>"),
        FieldFormat.create("<restoreFormat><T>")))).rec().getDataTable("restore");
    List<Rule> rules = new ArrayList<Rule>();
    for (int step : new int[] { 4, 16 })
    {
      rules.add(new Rule(restore.getRecord(step).getString(Rule.FIELD_TARGET), restore.getRecord(step).getString(Rule.FIELD_EXPRESSION), null));
    }
    rules.add(new Rule(Rule.TARGET_RESULT, "{env/UrlData}", null));
    DataTable url = (DataTable) new SequentialRulesProcessor(new RuleSet(rules)).process(getContextManager(), device,
        new DataTable(new TableFormat(1, 1, "<filename><S>"), "restore.cfg"), getCaller(), Collections.<String, Object> singletonMap("configuration", "hostname r4\n"));
    DataTable got = getContextManager().get("netmanagement", getCaller()).callFunction(GetFromLocalSSHServer.NAME, getCaller(), new SimpleDataTable(GetFromLocalSSHServer.FIFT, url));
    assertEquals("hostname r4\n", got.rec().getString("configuration"));
  }
  
  /**
   * Connects to the local FTP port with the URL's credentials. Passive mode makes the client open
   * the data connections, and binary type keeps file contents byte for byte.
   */
  private FTPClient login(DataTable url) throws Exception
  {
    FTPClient ftp = new FTPClient();
    ftp.connect("localhost", ftpPort);
    assertTrue(ftp.login(url.rec().getString("username"), url.rec().getString("password")));
    ftp.enterLocalPassiveMode();
    ftp.setFileType(FTP.BINARY_FILE_TYPE);
    return ftp;
  }
  
  /**
   * Binding to port 0 lets the system choose a free port, and closing the socket on exit releases
   * it for the server.
   */
  private static int freePort()
  {
    try (ServerSocket socket = new ServerSocket(0))
    {
      return socket.getLocalPort();
    }
    catch (Exception ex)
    {
      // Rethrown unchecked so the method can be used in field initializers.
      throw new IllegalStateException(ex);
    }
  }
}

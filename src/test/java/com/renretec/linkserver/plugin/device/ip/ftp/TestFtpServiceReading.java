/*
 * Starts an embedded Apache FtpServer on a free loopback port, with an anonymous user whose home
 * is a temporary folder holding a 16 MiB file two levels deep. It then creates an IP host whose
 * ftpSettings point at that server, synchronizes it, and polls the ftp variable until a result or
 * an error appears. The server is stopped and the folder deleted even when the check fails.
 */
package com.renretec.linkserver.plugin.device.ip.ftp;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.tests.ServerTestCase;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

/**
 * An IP host's FTP service lists a folder given by a relative path of two levels, and reads a
 * large file incrementally in parts smaller than the rest of the file.
 */
public class TestFtpServiceReading extends ServerTestCase
{
  private static final String DRIVER = "com.renretec.linkserver.plugin.device.ip";
  
  public TestFtpServiceReading()
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad(DRIVER);
  }
  
  public void testRelativeFolderOfTwoLevelsIsListed() throws Exception
  {
    // A relative path of two levels with no leading slash, listed without reading contents.
    DataRecord result = check("logs/sub", false);
    assertEquals("big.log", result.getDataTable(FtpService.VF_FTP_FOLDER_CONTENTS).rec().getString(FtpService.VF_FTP_FILE_RESULT_NAME));
  }
  
  public void testIncrementalReadStoppingBeforeEndOfFile() throws Exception
  {
    DataRecord result = check("logs/sub/big.log", true);
    // Exactly 1024 characters come back, the maxReadSize, out of 16,777,216 bytes in the file.
    assertEquals(1024, result.getString(FtpService.VF_FTP_FILE_CONTENTS).length());
  }
  
  private DataRecord check(String filePath, boolean read) throws Exception
  {
    File root = Files.createTempDirectory("ftp").toFile();
    new File(root, "logs/sub").mkdirs();
    // 16 * 1024 * 1024 bytes, far more than both the 1024-byte read size and the 8 MiB backlog set
    // below.
    byte[] data = new byte[16 * 1024 * 1024];
    Arrays.fill(data, (byte) 'x');
    try (FileOutputStream out = new FileOutputStream(new File(root, "logs/sub/big.log")))
    {
      out.write(data);
    }
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    // Port 0 lets the server choose a free port, which is read back from the listener after start.
    listener.setPort(0);
    listener.setServerAddress("127.0.0.1");
    factory.addListener("default", listener.createListener());
    BaseUser user = new BaseUser();
    user.setName("anonymous");
    user.setHomeDirectory(root.getPath());
    factory.getUserManager().save(user);
    FtpServer ftp = factory.createServer();
    ftp.start();
    // The cast reaches the started listener, whose port is then the one actually bound.
    int port = ((DefaultFtpServer) ftp).getListener("default").getPort();
    try
    {
      final DefaultDeviceContext device = Server.getDeviceManager().create(DEFAULT_OWNER, "ftphost", "FTP Host", DRIVER, true);
      DataTable snmpSettings = device.getVariable("snmpSettings", getCaller());
      snmpSettings.rec().setValue("enabled", false).setValue("retries", 1).setValue("timeout", 500L);
      device.setVariable("snmpSettings", getCaller(), snmpSettings);
      DataTable connection = device.getVariable("connectionProperties", getCaller());
      connection.rec().setValue("address", "127.0.0.1");
      device.setVariable("connectionProperties", getCaller(), connection);
      DataTable settings = device.getVariable("ftpSettings", getCaller());
      // The read flag turns on both reading contents and incremental reading. The backlog is 8 *
      // 1024 * 1024 = 8,388,608 bytes.
      settings.rec().setValue("enabled", true).setValue("port", port).setValue("timeout", 5000L).setValue("filePath", filePath)
          .setValue("readContents", read).setValue("incrementalReading", read).setValue("maxReadSize", 1024L).setValue("backlog", 8L * 1024 * 1024);
      device.setVariable("ftpSettings", getCaller(), settings);
      device.requestSynchronization(true);
      
      // A one-element array lets the anonymous Condition hand its last record back out.
      final DataRecord[] result = new DataRecord[1];
      TestUtils.wait(60000, 100, "No FTP result", new Condition()
      {
        @Override
        public boolean check()
        {
          try
          {
            result[0] = device.getVariable("ftp", getCaller()).rec();
            // Done once successful is set and is either true or accompanied by an error. A false
            // flag with no error keeps the loop waiting.
            return result[0].getBoolean("successful") != null && (result[0].getBoolean("successful") || result[0].getString("error") != null);
          }
          catch (Exception ex)
          {
            // The variable may not be readable before the first synchronization, which counts as
            // not done.
            return false;
          }
        }
      });
      // The error text becomes the failure message when the result is unsuccessful.
      assertTrue(result[0].getString("error"), result[0].getBoolean("successful"));
      return result[0];
    }
    finally
    {
      ftp.stop();
      FileUtils.deleteQuietly(root);
    }
  }
}

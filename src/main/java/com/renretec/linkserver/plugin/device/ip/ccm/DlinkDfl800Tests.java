/*
 * Tests that talk to a live device over SSH with hard-coded connection details. They use the
 * ch.ethz.ssh2 client to download config.bak through SCP, check that it begins with "FPKG", and
 * upload the same bytes back under the same name. They also run shell commands: once through a
 * ch.ethz.ssh2 PTY session that is driven by timed writes, and once through an Apache SSHD client
 * channel whose stdin and stdout are in-memory streams. The constructor switches on the library's
 * logging so that each test prints channel traffic to the console.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.ConnectionMonitor;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.SCPInputStream;
import ch.ethz.ssh2.SCPOutputStream;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.channel.ChannelManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;

import org.apache.commons.io.IOUtils;
import org.apache.sshd.ClientChannel;
import org.apache.sshd.ClientSession;
import org.apache.sshd.SshClient;
import org.apache.sshd.common.util.NoCloseInputStream;
import org.apache.sshd.common.util.NoCloseOutputStream;
import org.junit.Assert;
import org.junit.Test;

public class DlinkDfl800Tests
{

  /**
   * The ConsoleHandler is also set to Level.ALL because its default level of INFO would otherwise
   * drop the finer records that the logger now lets through.
   */
  @SuppressWarnings("deprecation")
  public DlinkDfl800Tests()
  {
    super();
    // The library logs through java.util.logging under the class name, once enabled
    ch.ethz.ssh2.log.Logger.enabled = true;
    java.util.logging.Logger log = java.util.logging.Logger.getLogger(ChannelManager.class.getName());
    log.setLevel(Level.ALL);
    log.addHandler(new ConsoleHandler()
    {
      {
        this.setLevel(Level.ALL);
      }
    });
  }

  /**
   * Reads the whole remote file as a string and checks only its leading marker; nothing else about
   * the contents is checked.
   */
  @Test
  public void testLoadingBackupConfig() throws Exception
  {
    
    Connection conn = new Connection("dfl800.example", 22);
    conn.connect();
    conn.authenticateWithPassword("backupuser", "PASSWORD");

    SCPClient c = conn.createSCPClient();
    SCPInputStream scpGet = c.get("config.bak");
    String config = IOUtils.toString(scpGet);
    Assert.assertTrue(config.startsWith("FPKG"));
    scpGet.close();
  }
  
  /**
   * Reads the file as raw bytes rather than a string so that exactly the same bytes can be written
   * back.
   */
  @Test
  public void testWritingBackupConfig() throws Exception
  {
    Connection conn = new Connection("dfl800.example", 22);
    conn.connect();
    conn.authenticateWithPassword("backupuser", "PASSWORD");

    SCPClient c = conn.createSCPClient();
    SCPInputStream scpGet = c.get("config.bak");
    byte[] config = IOUtils.toByteArray(scpGet);
    Assert.assertTrue(config.length>0);
    String string = new String(config);
    Assert.assertTrue(string.startsWith("FPKG"));
    scpGet.close();

    // The upload below runs on a second, freshly authenticated connection, so the first one can be
    // closed here.
    conn.close();
    
    Connection connPut = new Connection("dfl800.example", 22);
    connPut.connect();
    connPut.authenticateWithPassword("backupuser", "PASSWORD");

    SCPClient scpClientPut = connPut.createSCPClient();
    // The declared length must equal the number of bytes that follow; config.length is used for
    // both.
    SCPOutputStream scpPut = scpClientPut.put("config.bak", config.length, "", null);
    scpPut.write(config);
    scpPut.flush();
    scpPut.close();
  }

  /**
   * Opens an interactive shell with an xterm PTY and sends keystrokes on its stdin, then reads
   * back whatever output the session buffered.
   */
  @Test
  public void testExecutingCommand() throws Exception
  {
    Connection conn = new Connection("dfl800.example", 22);
    conn.addConnectionMonitor(new ConnectionMonitor()
    {
      @Override
      public void connectionLost(Throwable reason)
      {
        reason.getMessage();
      }
    });
    conn.connect();
    Assert.assertTrue(conn.authenticateWithPassword("backupuser", "PASSWORD"));
    
    Session sess = conn.openSession();
    sess.requestPTY("xterm");
    sess.startShell();
    
    InputStream stdout = sess.getStdout();
    BufferedReader br = new BufferedReader(new InputStreamReader(stdout));
    StringBuilder sb = new StringBuilder();
    String tail = "";
    sess.getStdin().write("ls\n".getBytes());
    sess.getStdin().flush();
    OutputStreamWriter writer = new OutputStreamWriter(System.out);
    Thread.sleep(200); // ждём немного и нажимаем Enter, как будто пользователь
    sess.getStdin().write("\n".getBytes());
    sess.getStdin().flush();
    Thread.sleep(200); // ждём немного и говорим logout, чтобы командная строка завершилась
    sess.getStdin().write("logout\n".getBytes());
    sess.getStdin().flush();
    Thread.sleep(200); // ждём немного, чтобы команда прошла
    // информация от сессии больше не сыпется, поэтому можно закрывать
    Assert.assertEquals(4, sess.getState());
    sess.close();

    // Reading begins only after the session is closed, so the loop drains buffered lines until
    // readLine returns null. Each line is prefixed with tail, which is empty the first time and
    // "\n" after that, so lines "a" and "b" print as "a\nb" with no trailing newline.
    while (true) {
      String line = br.readLine();
      if (line == null)
        break;
      writer.append(tail);
      writer.append(line);
      writer.flush();
      tail = "\n";
    }
    String result = sb.toString();
    br.close();
    Assert.assertEquals("", result);
  }

  /**
   * Does the same shell exchange through the Apache SSHD client instead of timed writes.
   */
  @Test
  public void testExecutingCommand1() throws Exception
  {
    SshClient client = SshClient.setUpDefaultClient();
    client.start();
    try {
      // Connect to the server
      ClientSession session = client.connect("dfl800.example", 22).await().getSession();
      int ret = ClientSession.WAIT_AUTH;
      // Password authentication is retried for as long as waitFor still reports WAIT_AUTH. The
      // call returns once the session is CLOSED, AUTHED, or waiting for auth again.
      while ((ret & ClientSession.WAIT_AUTH) != 0) {
        session.authPassword("backupuser", "PASSWORD");
        ret = session.waitFor(ClientSession.CLOSED | ClientSession.WAIT_AUTH | ClientSession.AUTHED, 0);
      }
      // A closed session here means authentication never succeeded, so the process exits instead
      // of opening a channel.
      if ((ret & ClientSession.CLOSED) != 0) {
        System.err.println("error");
        System.exit(-1);
      }
      // Create the terminal
      ClientChannel channel = session.createChannel("shell");
      byte[] lsCommand = "ls\n".getBytes();
      InputStream commandStream = new ByteArrayInputStream(lsCommand);
      // The NoClose wrappers stop the channel from closing the streams it is given, which matters
      // most for System.err.
      channel.setIn(new NoCloseInputStream(commandStream));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      channel.setOut(new NoCloseOutputStream(out));
      channel.setErr(new NoCloseOutputStream(System.err));
      channel.open();
      // Blocks until the server closes the channel. After that, out holds the full transcript,
      // which must start with the login banner and list config.bak.
      channel.waitFor(ClientChannel.CLOSED, 0);
      session.close(true);
      String output = out.toString();
      Assert.assertTrue(output.startsWith("Ok\r\nLogged in as administrator - backupuser"));
      Assert.assertTrue(output.contains("config.bak"));
    } finally {
      client.stop();
    }
  }
  
}

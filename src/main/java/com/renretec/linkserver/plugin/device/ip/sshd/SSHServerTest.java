/*
 * Round-trips a small text file through an in-process SSH server. The test starts the server on a
 * fixed local port, creates a random user and logs in with that user's password over an SSH client
 * session. It then copies the text via SCP and reads it back from the server's per-user file
 * store. The server must be started before the client connects, and it is stopped only after the
 * connection is closed.
 */
package com.renretec.linkserver.plugin.device.ip.sshd;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;

import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.ftpserver.AbstractFileServer;
import com.renretec.linkserver.plugin.device.ip.ftpserver.ByteArrayFile;
import com.renretec.linkserver.plugin.device.ip.ssh.KeyStorage;
import com.renretec.linkserver.plugin.device.ip.ssh.SSHHelper;
import com.renretec.linkserver.plugin.device.ip.ssh.SSHServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.util.Locale;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class SSHServerTest
{
  Logger         logger        = Logger.getLogger(getClass().getName());
  
  /**
   * Fixed port shared by the server start and the client connection below, so it must be free on
   * the test machine.
   */
  static final int TEST_SSH_PORT = 60022;
  
  
    /**
     * Configures logger and resources
     * @throws Exception  
     */
    @BeforeClass()
    public static void setUpBeforeClass() throws Exception
    {
        // Attaches a console appender to the root logger so the info lines from the server and the
        // test are printed.
        BasicConfigurator.configure();
        Lres.reinit(Locale.ENGLISH);
    }
  
  /**
   * Tests sending files via SCP
   * 
   * @throws Exception
   */
  @Test()
  public void testSCPCommand() throws Exception {
    logger.info("testSCPCommand");
        
    SSHServer sshd = new SSHServer(new AbstractFileServer.ServerAddress(){
        @Override
        public String getLocalAddress() {
            return "localhost";
        }
    });
    // Key storage that keeps nothing: reads find no stored pair and writes report that nothing was
    // stored.
    sshd.start(TEST_SSH_PORT, new KeyStorage() {

        @Override
        public boolean writeKeyPair(String keyType, KeyPair keyPair) {
            return false;
        }

        @Override
        public KeyPair readKeyPair(String keyType) {
            return null;
        }
    });

    String user = sshd.createRandomUser();
    String password = sshd.getUserPassword(user);

    Connection conn = new Connection("localhost", TEST_SSH_PORT);

    // A null verifier accepts the server's host key without checking it; the connect and
    // key-exchange timeouts are 30000 ms each.
    conn.connect(null, 30000, 30000);
    Assert.assertTrue("Authentcation error", conn.authenticateWithPassword(user, password));

    Session sess = conn.openSession();

    String config =
        new String(
            "version 12.2\r\n"
                + "service timestamps debug datetime msec\r\n"
                + "ip subnet-zero\r\n"
                + "interface FastEthernet0/0\r\n"
                + " ip address 192.168.1.201 255.255.255.0\r\n"
                + " duplex auto\r\n"
                + " speed auto\r\n"
                + "interface Serial0/0\r\n"
                + " no ip address\r\n"
                + " shutdown\r\n");

    // ISO-8859-1 maps each char to exactly one byte, so decoding with the same charset at the
    // assertion gives back the exact string.
    InputStream sis = new ByteArrayInputStream(config.getBytes("ISO-8859-1"));

    SSHHelper.sendFileViaScp(sess, sis, "config.cfg", "0444");

    // The upload is looked up by both its file name and the user it was sent as, which is why the
    // same generated user name is passed here.
    ByteArrayFile ccmFile = sshd.getFile("config.cfg", user);

    Assert.assertEquals("Sent and recieved files are different", config, ccmFile.toString("ISO-8859-1"));

    conn.close();
    sshd.stop();
  }
}

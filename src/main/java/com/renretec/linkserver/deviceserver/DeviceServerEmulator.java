/*
 * Emulates a device server client for tests. run opens a socket to localhost on the given port and
 * logs in through logIn and sendCommand. It then writes a series of byte buffers. Login state is
 * shared with other threads through loggedIn under this object's monitor, and an optional latch is
 * counted down when sending ends normally. run reads the packet count and size, so their setters
 * take effect only when called before start.
 */
package com.renretec.linkserver.deviceserver;

import com.renretec.aggregate.common.util.Md5Utils;
import com.renretec.linkserver.plugin.context.deviceserver.DeviceServerCommandParser;
import com.renretec.linkserver.plugin.device.agent.deviceservers.IncomingDSCommand;
import com.renretec.linkserver.plugin.device.agent.deviceservers.OutgoingDSCommand;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class DeviceServerEmulator extends Thread {
  private int port;
  private String owner;
  private String name;
  private String password;
  private String internalIP = "192.168.0.1";
  private SocketChannel channel;
  private DeviceServerCommandParser commandParser;
  /**
   * Optional; counted down once when run completes without an exception.
   */
  private CountDownLatch finishSignal;
  private int packetNum = 1000;
  private int packetSize = 100;
  /**
   * Written in run and read in isLoggedIn, both under this object's monitor.
   */
  private boolean loggedIn = false;

  public DeviceServerEmulator(int port, String owner, String name, String password) {
    this.port = port;
    this.owner = owner;
    this.name = name;
    this.password = password;
  }

  @Override
  public void run() {
    try {
      channel = SocketChannel.open(new InetSocketAddress("localhost", port));

      // The parser reads replies from the same channel that commands are written to, so each
      // sendCommand pairs one write with one parsed reply.
      commandParser = new DeviceServerCommandParser(channel, (byte) 2, (byte) 13, (byte) 10, true);

      while (logIn()) ;

      // Wakes any thread waiting on this emulator once login is done; a waiter that starts waiting
      // after this call is not woken, so it checks isLoggedIn first.
      synchronized (this) {
        loggedIn = true;
        notifyAll();
      }

      // Each round allocates a new buffer. An interrupt is noticed only after the current write,
      // so at most one more buffer goes out.
      for (int j = 0; j < packetNum; j++) {
        ByteBuffer buf = ByteBuffer.allocate(packetSize);

        for (int i = 0; i < packetSize; i++, i++) {
          buf.put((byte) i);
        }

        channel.write(buf);

        if (isInterrupted()) {
          Logger.getLogger("ag.test").info("Interrupted DS emulator: " + this);

          break;
        }
      }

      if (channel != null) {
        channel.close();
      }

      // Reached only when the loop ends, so a waiter on the latch is not released if login or a
      // write throws.
      if (finishSignal != null) {
        finishSignal.countDown();
      }

      Logger.getLogger("ag.test").info("DS emulator stopped: " + this);
    } catch (Exception ex) {
      Logger.getLogger("ag.test").error("Device Server emulator error", ex);
    }
  }

  /**
   * Runs one login round and returns whether another round is needed. A U reply to L is answered
   * with R and the password, and on A it returns true so the caller sends L again. Otherwise an A
   * reply carries a challenge in parameter 0, answered with P and the MD5 hex of challenge plus
   * password; for example, challenge X1 with password pw hashes X1pw. After that, K and D must
   * each get A, and any other reply code throws.
   */
  private boolean logIn() throws Exception {
    OutgoingDSCommand cmd = new OutgoingDSCommand("L");
    cmd.addParam("01");
    cmd.addParam(owner);
    cmd.addParam(name);
    cmd.addParam(internalIP);

    IncomingDSCommand ans = sendCommand(cmd);

    if (ans.getCode().equals("U")) {
      cmd = new OutgoingDSCommand("R");
      cmd.addParam(password);
      ans = sendCommand(cmd);

      if (!ans.getCode().equals("A")) {
        throw new Exception("Server error: " + ans.getCode());
      }

      return true;
    } else {
      if (!ans.getCode().equals("A")) {
        throw new Exception("Server error: " + ans.getCode());
      }

      String challenge = ans.getParameter(0);
      String passwordHashSrc = challenge + password;
      String hash = Md5Utils.hexHash(passwordHashSrc);
      cmd = new OutgoingDSCommand("P");
      cmd.addParam(hash);
      ans = sendCommand(cmd);

      if (!ans.getCode().equals("A")) {
        throw new Exception("Server error: " + ans.getCode());
      }
    }

    cmd = new OutgoingDSCommand("K");

    String DS_MAGIC = "DS_MAGIC_PLACEHOLDER";
    String challenge = "ABCDEFGH";
    String deviceServerId = "12345678";
    String deviceMac = "00000000";

    String hashSrc = challenge + deviceServerId + deviceMac + DS_MAGIC;

    String hash = Md5Utils.hexHash(hashSrc);

    cmd.addParam(hash);
    cmd.addParam(challenge);
    cmd.addParam(deviceServerId);
    cmd.addParam(deviceMac);

    ans = sendCommand(cmd);

    if (!ans.getCode().equals("A")) {
      throw new Exception("Server error: " + ans.getCode());
    }

    cmd = new OutgoingDSCommand("D");
    ans = sendCommand(cmd);

    if (!ans.getCode().equals("A")) {
      throw new Exception("Server error: " + ans.getCode());
    }

    Logger.getLogger("ag.test").info(owner + "." + name + " logged in");

    return false;
  }

  /**
   * Polls readCommand until it returns non-null, so the call returns only once a whole reply is
   * parsed.
   */
  private IncomingDSCommand sendCommand(OutgoingDSCommand cmd) throws Exception {
    cmd.send(channel);
    Logger.getLogger("ag.test").info("Sent: " + cmd);

    IncomingDSCommand ans = null;

    while ((ans = commandParser.readCommand()) == null) ;

    Logger.getLogger("ag.test").info("Received: " + ans);

    return ans;
  }

  public void setFinishSignal(CountDownLatch finishSignal) {
    this.finishSignal = finishSignal;
  }

  public void setPacketNum(int packetNum) {
    this.packetNum = packetNum;
  }

  public void setPacketSize(int packetSize) {
    this.packetSize = packetSize;
  }

  public int getPacketSize() {
    return packetSize;
  }

  public int getPacketNum() {
    return packetNum;
  }

  public synchronized boolean isLoggedIn() {
    return loggedIn;
  }

  @Override
  public String toString() {
    return owner + "." + name;
  }
}

/*
 * Serves TFTP reads and writes from the inherited file store, all under TFTP_USER. start opens the
 * listening socket on the given or default port and runs a daemon thread that passes each incoming
 * request to a new thread, so transfers run side by side. Each transfer opens its own socket on a
 * free port and talks to the client from there, one block at a time. A read sends blocks and waits
 * for each acknowledgement; a write acknowledges blocks and stores the collected bytes at the end.
 * A timeout leads to a resend, up to RETRIES times, before the transfer is dropped.
 */
package com.renretec.linkserver.plugin.device.ip.tftp;

import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.ftpserver.AbstractFileServer;
import com.renretec.linkserver.plugin.device.ip.ftpserver.ByteArrayFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.SocketException;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;
import org.apache.commons.net.tftp.TFTPWriteRequestPacket;

/**
 * The local TFTP server. TFTP has no accounts: every file belongs to the user TFTP_USER. A read
 * request sends the stored file, a write request stores what the device sends (octet mode).
 */
public class TFTPServer extends AbstractFileServer
{
  public static final int TFTP_PORT = 69;
  
  public static final String TFTP_USER = "tftp";
  
  /**
   * Each receive within a transfer waits this many milliseconds (set with setSoTimeout) before the
   * last packet is sent again.
   */
  private static final int TIMEOUT = 5000;
  private static final int RETRIES = 3;
  /**
   * The TFTP data size of 512 bytes; a data block shorter than this marks the end of a file.
   */
  private static final int BLOCK_SIZE = TFTPDataPacket.MAX_DATA_LENGTH;
  
  private TFTP listener;
  private Thread listenerThread;
  
  public TFTPServer(ServerAddress addressGetter)
  {
    super(addressGetter);
  }
  
  /**
   * TFTP knows one user only; the name given is ignored.
   */
  @Override
  public String addUser(String name, String password)
  {
    // Whatever name is passed, the account is made under TFTP_USER, the one name all files here
    // use.
    return super.addUser(TFTP_USER, password);
  }
  
  public synchronized void start(int port) throws SocketException
  {
    stop();
    
    final TFTP tftp = new TFTP();
    tftp.open(port < 0 ? TFTP_PORT : port);
    // No timeout: the listener blocks in receive until a packet arrives or stop closes the socket.
    tftp.setSoTimeout(0);
    listener = tftp;
    
    listenerThread = new Thread("TFTP server")
    {
      @Override
      public void run()
      {
        // Tests the local socket, not the field, so a thread left from an earlier start ends once
        // its own socket is closed.
        while (tftp.isOpen())
        {
          try
          {
            final TFTPPacket request = tftp.receive();
            // One thread per request keeps the listener free for the next client while a transfer
            // waits on acknowledgements.
            new Thread("TFTP transfer " + request.getAddress() + ":" + request.getPort())
            {
              @Override
              public void run()
              {
                handle(request);
              }
            }.start();
          }
          catch (Exception ex)
          {
            // After stop closes the socket, receive fails; this check keeps that expected failure
            // out of the log, and the loop then ends.
            if (tftp.isOpen())
            {
              IpHostDeviceDriver.LOGGER.debug("TFTP server receive error: " + ex.getMessage(), ex);
            }
          }
        }
      }
    };
    // As a daemon, the listener never keeps the JVM alive.
    listenerThread.setDaemon(true);
    listenerThread.start();
    
    IpHostDeviceDriver.LOGGER.info("TFTP Server started at port " + (port < 0 ? TFTP_PORT : port));
  }
  
  @Override
  public synchronized void stop()
  {
    if (listener != null)
    {
      // Closing the socket wakes the listener blocked in receive; with the fields set to null, a
      // second stop does nothing.
      listener.close();
      listener = null;
    }
    if (listenerThread != null)
    {
      listenerThread.interrupt();
      listenerThread = null;
    }
  }
  
  private void handle(TFTPPacket request)
  {
    TFTP transfer = new TFTP();
    try
    {
      // open() with no port binds a free port, and the client sends the rest of this transfer to
      // that port.
      transfer.open();
      transfer.setSoTimeout(TIMEOUT);
      
      if (request instanceof TFTPReadRequestPacket)
      {
        sendFile(transfer, (TFTPReadRequestPacket) request);
      }
      else if (request instanceof TFTPWriteRequestPacket)
      {
        receiveFile(transfer, (TFTPWriteRequestPacket) request);
      }
      else
      {
        // Anything other than a read or write request on the listening port, such as a stray data
        // or ack packet, is refused with an error.
        transfer.send(new TFTPErrorPacket(request.getAddress(), request.getPort(), TFTPErrorPacket.ILLEGAL_OPERATION, "Unexpected request"));
      }
    }
    catch (Exception ex)
    {
      IpHostDeviceDriver.LOGGER.debug("TFTP transfer error: " + ex.getMessage(), ex);
    }
    finally
    {
      // Closing in finally frees the transfer's port whether the transfer ended, timed out or
      // failed.
      transfer.close();
    }
  }
  
  private void sendFile(TFTP transfer, TFTPReadRequestPacket request) throws IOException
  {
    InetAddress address = request.getAddress();
    int port = request.getPort();
    
    ByteArrayFile file = getFile(request.getFilename(), TFTP_USER);
    // An unknown name is answered with an error packet only.
    if (file == null)
    {
      transfer.send(new TFTPErrorPacket(address, port, TFTPErrorPacket.FILE_NOT_FOUND, "File not found: " + request.getFilename()));
      return;
    }
    
    byte[] data = file.getData();
    int block = 1;
    int offset = 0;
    
    while (true)
    {
      int length = Math.min(BLOCK_SIZE, data.length - offset);
      // Block numbers start at 1 and are sent modulo 65536, so block 65536 goes out as 0.
      TFTPDataPacket packet = new TFTPDataPacket(address, port, block & 0xFFFF, data, offset, length);
      
      if (!sendAndWaitAck(transfer, packet, block & 0xFFFF, address, port))
      {
        return;
      }
      
      offset += length;
      block++;
      
      // A short block ends the file, so a size that is a multiple of BLOCK_SIZE ends with an empty
      // block. For example, 1024 bytes go as blocks 1 and 2 of 512 bytes and block 3 of 0 bytes,
      // and an empty file goes as one empty block 1.
      if (length < BLOCK_SIZE)
      {
        return;
      }
    }
  }
  
  private boolean sendAndWaitAck(TFTP transfer, TFTPPacket packet, int block, InetAddress address, int port) throws IOException
  {
    // Each attempt resends the packet, and only a timeout ends an attempt; any other packet keeps
    // it waiting.
    for (int attempt = 0; attempt < RETRIES; attempt++)
    {
      transfer.send(packet);
      
      while (true)
      {
        TFTPPacket reply;
        try
        {
          reply = transfer.receive();
        }
        catch (InterruptedIOException ex)
        {
          // SocketTimeoutException is an InterruptedIOException, so a receive timeout lands here
          // and starts the next attempt.
          break;
        }
        catch (Exception ex)
        {
          IpHostDeviceDriver.LOGGER.debug("TFTP bad packet: " + ex.getMessage());
          // A packet that cannot be parsed is skipped and the wait goes on.
          continue;
        }
        
        if (!reply.getAddress().equals(address) || reply.getPort() != port)
        {
          // A packet from another address or port is refused with UNKNOWN_TID and does not disturb
          // this transfer.
          transfer.send(new TFTPErrorPacket(reply.getAddress(), reply.getPort(), TFTPErrorPacket.UNKNOWN_TID, "Unknown transfer"));
          continue;
        }
        
        if (reply instanceof TFTPErrorPacket)
        {
          IpHostDeviceDriver.LOGGER.debug("TFTP transfer aborted by client: " + ((TFTPErrorPacket) reply).getMessage());
          return false;
        }
        
        // An ack for another block, such as a repeated earlier one, is ignored.
        if (reply instanceof TFTPAckPacket && ((TFTPAckPacket) reply).getBlockNumber() == block)
        {
          return true;
        }
      }
    }
    
    IpHostDeviceDriver.LOGGER.debug("TFTP transfer timed out waiting for block " + block);
    return false;
  }
  
  private void receiveFile(TFTP transfer, TFTPWriteRequestPacket request) throws IOException
  {
    InetAddress address = request.getAddress();
    int port = request.getPort();
    
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    // Acknowledging block 0 answers the write request and invites block 1.
    TFTPPacket ack = new TFTPAckPacket(address, port, 0);
    int expected = 1;
    
    while (true)
    {
      TFTPDataPacket data = waitData(transfer, ack, expected & 0xFFFF, address, port);
      
      if (data == null)
      {
        // A write that times out or is aborted stores nothing, and the bytes received so far are
        // dropped.
        return;
      }
      
      content.write(data.getData(), data.getDataOffset(), data.getDataLength());
      ack = new TFTPAckPacket(address, port, data.getBlockNumber());
      expected++;
      
      // A block shorter than BLOCK_SIZE is the last, so its ack is sent here because no further
      // waitData will send it. For example, 700 bytes arrive as block 1 of 512 bytes and block 2
      // of 188 bytes, both are acknowledged, and 700 bytes are stored.
      if (data.getDataLength() < BLOCK_SIZE)
      {
        transfer.send(ack);
        break;
      }
    }
    
    putFile(request.getFilename(), TFTP_USER, content.toByteArray());
  }
  
  private TFTPDataPacket waitData(TFTP transfer, TFTPPacket ack, int block, InetAddress address, int port) throws IOException
  {
    for (int attempt = 0; attempt < RETRIES; attempt++)
    {
      // The ack is sent first and sent again on each timeout, and a resent ack asks the client to
      // send its data block again.
      transfer.send(ack);
      
      while (true)
      {
        TFTPPacket reply;
        try
        {
          reply = transfer.receive();
        }
        catch (InterruptedIOException ex)
        {
          break;
        }
        catch (Exception ex)
        {
          IpHostDeviceDriver.LOGGER.debug("TFTP bad packet: " + ex.getMessage());
          continue;
        }
        
        if (!reply.getAddress().equals(address) || reply.getPort() != port)
        {
          transfer.send(new TFTPErrorPacket(reply.getAddress(), reply.getPort(), TFTPErrorPacket.UNKNOWN_TID, "Unknown transfer"));
          continue;
        }
        
        if (reply instanceof TFTPErrorPacket)
        {
          IpHostDeviceDriver.LOGGER.debug("TFTP transfer aborted by client: " + ((TFTPErrorPacket) reply).getMessage());
          return null;
        }
        
        // A data packet for another block, such as a repeat of the one just acknowledged, is
        // ignored until the next timeout resends the ack.
        if (reply instanceof TFTPDataPacket && ((TFTPDataPacket) reply).getBlockNumber() == block)
        {
          return (TFTPDataPacket) reply;
        }
      }
    }
    
    IpHostDeviceDriver.LOGGER.debug("TFTP transfer timed out waiting for block " + block);
    return null;
  }
}

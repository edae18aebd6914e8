/*
 * Sits on the Device Server connection and separates inband commands from ordinary data in both
 * directions. An inband starts with an FF byte and ends with CR (0D). Any 02 or 0D bytes inside it
 * are dropped, and FF FF stands for one literal FF. write filters client bytes on their way to the
 * Device Server, and read filters Device Server bytes on their way back to the client. Only one
 * inband may wait for a reply at a time: write or writeQueueToBuffer marks the slot when an inband
 * is sent, read frees it when the Device Server's inband ends, and other commands wait in
 * sendQueue. sendInband queues the server's own commands under the reserved ID, and their replies
 * go to an InbandReplyMonitor instead of the client.
 */
package com.renretec.linkserver.plugin.context.deviceserver;

import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.plugin.device.agent.deviceservers.IncomingDSCommand;
import com.renretec.linkserver.plugin.device.agent.deviceservers.OutgoingDSCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * The class that controls IB communication over the TCP ports.
 */

public class InbandFilterChannel implements ByteChannel {

  /**
   * Command ID reserved for inband commands issued by the server itself.
   */
  public static final String RESERVED_DS_COMMAND_ID = "ls";

  /**
   * Device Server side of the filter: write puts filtered client bytes into it and read takes
   * Device Server bytes from it.
   */
  private ByteChannel underlyingChannel;
  /**
   * Set right after a lone FF from the client so the next byte decides between an FF FF pair and
   * an inband start; it keeps its value across write calls, so a pair split over two buffers is
   * still recognised.
   */
  private boolean prevClientCharWasInbandStart = false;
  /**
   * True while client bytes are being collected as an inband body instead of passed on as data;
   * the closing CR or an FF FF pair clears it.
   */
  private boolean readingClientInbandCommand = false;
  /**
   * Same roles as the two client flags, but for bytes from the Device Server, and changed only by
   * read.
   */
  private boolean prevDSCharWasInbandStart = false;
  private boolean readingDSInbandCommand = false;
  private DeviceServerController dsController;
  /**
   * Body collectors for each direction; a fresh stream is made at every inband start, so a lone FF
   * arriving in the middle of a body discards what was collected so far.
   */
  private ByteArrayOutputStream clientInband;
  private ByteArrayOutputStream dsInband;

  /**
   * Holds InbandReplyMonitor objects, hence the casts: client commands queued by write while the
   * slot is busy, and every command from sendInband; writeQueueToBuffer removes them in order.
   */
  private BlockingQueue sendQueue = new LinkedBlockingQueue();
  /**
   * Monitor of the last command sent that expects a reply; read attaches its preserved ID to the
   * next Device Server inband and hands own replies to it through setReply.
   */
  private InbandReplyMonitor currentReplyMonitor;
  /**
   * Millisecond send time of the inband awaiting the Device Server's reply, or null when none is
   * outstanding; while set, new commands are queued instead of sent.
   */
  private Long currentInbandTime;
  /**
   * Bytes meant for the client that did not fit into the caller's buffer yet.
   */
  private ByteBuffer pendingForClient = ByteBuffer.allocate(0);

  /**
   * Creates new instance of this class.
   * 
   * @param underlyingChannel
   *                          socketChanel
   * @param dsController
   *                          the device server controller
   */
  public InbandFilterChannel(ByteChannel underlyingChannel, DeviceServerController dsController) {
    this.underlyingChannel = underlyingChannel;
    this.dsController = dsController;

    clientInband = new ByteArrayOutputStream();
    dsInband = new ByteArrayOutputStream();

    Logger.getLogger("ag.device_server.inbands").debug("Inband filter initialized");
  }

  /**
   * Passthrough mode: plain client bytes go to temp unchanged, and an FF FF pair is written as
   * both bytes. An inband body is re-encoded with OutgoingDSCommand at its CR. For example, bytes
   * 41 FF 02 42 43 0D put 41 in temp and collect the body 42 43.
   */
  private void writeCatchingInbands(ByteArrayOutputStream temp, ByteBuffer buf) throws IOException, SyntaxErrorException,
      InterruptedException {
    try {
      // Consumes the buffer from its position up to its limit.
      while (buf.hasRemaining()) {
        byte bt = buf.get();

        if ((bt & 0xFF) == 0xff) {
          if (prevClientCharWasInbandStart) {
            Logger.getLogger("ag.device_server.inbands").debug("Received FF from client - previous was also FF, sending both to Device Server");
            temp.write(bt);
            temp.write(bt);
            readingClientInbandCommand = false;
            prevClientCharWasInbandStart = false;
          } else {
            Logger.getLogger("ag.device_server.inbands").debug("Received FF from client - previous was not FF, starting inband command");
            readingClientInbandCommand = true;
            prevClientCharWasInbandStart = true;
            clientInband = new ByteArrayOutputStream();
          }
        } else {
          if (readingClientInbandCommand) {
            if ((bt & 0xFF) == 0x02) {
              // do not add start of inband
            } else
              // do not add end of inband..
              if ((bt & 0xFF) == 0x0d)
                ;
              else {
                clientInband.write(bt);
              }
          } else {
            temp.write(bt);
          }

          prevClientCharWasInbandStart = false;
        }

        // This test runs after the byte was handled above, so a 0D both stays out of the body and
        // ends the command here; outside an inband a CR is plain data.
        if (bt == 13) {
          if (readingClientInbandCommand) {
            // SEND INBAND TO DS
            readingClientInbandCommand = false;
            Logger.getLogger("ag.device_server.inbands").debug(
                new StringBuilder("Received inband command from client: '").append(clientInband).append("': sending to Device Server").toString());
            IncomingDSCommand cmd = new IncomingDSCommand(clientInband);

            if (cmd.getId() != null && cmd.getId().equals(RESERVED_DS_COMMAND_ID)) {
              Logger.getLogger("ag.device_server.inbands").warn("Inband command received from client has the ID that is reserved for the server");
            }

            OutgoingDSCommand out = new OutgoingDSCommand(cmd);

            // The client's ID is kept in the monitor as its preserved ID, so read can put it back
            // on the Device Server's reply.
            String id = out.removeId();

            // While another inband awaits its reply, this one is queued; read and sendInband later
            // send it through writeQueueToBuffer once read has freed the slot.
            if (currentInbandTime != null) {
              Logger.getLogger("ag.device_server.inbands").debug(
                  new StringBuilder("Queueing inband command '").append(out).append("'").toString());
              sendQueue.put(new InbandReplyMonitor(out, id, true));
            } else {
              Logger.getLogger("ag.device_server.inbands").debug(
                  new StringBuilder("Sending inband command '").append(out).append("' to Device Server").toString());
              currentInbandTime = System.currentTimeMillis();
              currentReplyMonitor = new InbandReplyMonitor(out, id, true);
              // The command bytes go into the same temp as the surrounding data, so they reach the
              // Device Server in the order the client sent them.
              out.sendInband(temp);
            }
          }
        }
      }
    } catch (IOException ex) {
      Logger.getLogger("ag.device_server.inbands").debug("Error in inband filter while catching inband command from client: ", ex);
      throw ex;
    }
  }

  /**
   * Used when passthrough is off: client bytes are never read as inbands, so every FF is doubled,
   * e.g. 41 FF 42 becomes 41 FF FF 42.
   */
  private void writeEscapingInbands(ByteArrayOutputStream temp, ByteBuffer buf) throws IOException {
    while (buf.hasRemaining()) {
      byte bt = buf.get();

      temp.write(bt);

      if ((bt & 0xFF) == 0xff) {
        Logger.getLogger("ag.device_server.inbands").debug("Received FF from client - duplicating");
        temp.write(bt);
      }
    }
  }

  @Override
  public int write(ByteBuffer buf) throws IOException {
    try {
      ByteArrayOutputStream temp = new ByteArrayOutputStream();
      // count is measured before filtering, so the caller sees its own byte count even when
      // escaping or re-encoding changes the number actually written; a null buffer gives 0 and an
      // empty write.
      int count = (buf == null) ? 0 : buf.remaining();

      if (buf != null) {
        if (dsController.getDeviceServer().isInbandpassthrough()) {
          writeCatchingInbands(temp, buf);
        } else {
          writeEscapingInbands(temp, buf);
        }
      }

      writeFromBuffer(temp);

      return count;
    } catch (Exception ex) {
      Logger.getLogger("ag.device_server.inbands").debug("Error in inband filter while reading from client: ", ex);
      // Every failure, including an InterruptedException from queueing, leaves here as an
      // IOException carrying only the text of the original exception.
      throw new IOException(ex.toString());
    }
  }

  /**
   * With the slot free, queued commands go out in order. Those not expecting a reply are sent one
   * after another, and the first one expecting a reply takes the slot and ends the loop, leaving
   * the rest queued. With the slot busy, nothing is sent and only the timeout is checked.
   */
  @SuppressWarnings("unchecked")
  private void writeQueueToBuffer(ByteArrayOutputStream temp) throws IOException {
    if (currentInbandTime == null) {
      while (!sendQueue.isEmpty()) {
        InbandReplyMonitor mon = (InbandReplyMonitor) sendQueue.poll();
        OutgoingDSCommand out = (OutgoingDSCommand) mon.getCommand();
        Logger.getLogger("ag.device_server.inbands").debug(
            new StringBuilder("Sending previously queued inband command '").append(out).append("' to Device Server").toString());
        out.sendInband(temp);

        if (mon.isWaitReply()) {
          currentReplyMonitor = mon;
          currentInbandTime = System.currentTimeMillis();

          return;
        }
      }
    } else {
      // Checking if order by DS has timed out.
      long now = System.currentTimeMillis();

      // A reply overdue by more than 30 seconds fails this call; currentInbandTime stays set, so
      // each later check fails the same way until read sees an inband from the Device Server.
      if ((now - currentInbandTime) > 30000) {
        throw new IOException(Lsres.get().getString("dsInbandTimeout") + ": " + currentReplyMonitor.getCommand() + ". Other inband commands will be refused.");
      }
    }
  }

  /**
   * Repeats write until the channel has taken all of temp, since one call may accept only part;
   * after each call the controller is woken, and an empty temp writes nothing.
   */
  private void writeFromBuffer(ByteArrayOutputStream temp) throws IOException {
    int sent = 0;
    // A single buffer keeps its position, so partial writes continue where they stopped
    ByteBuffer data = ByteBuffer.wrap(temp.toByteArray());
    while (sent < temp.size()) {
      sent += underlyingChannel.write(data);

      dsController.wakeup();
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public int read(ByteBuffer buf) throws IOException {
    try {
      // Queued commands are pushed, or the timeout checked, before every read, so a slot freed by
      // an earlier read lets the next queued command go.
      attemptToWriteQueue();

      // Leftover output from an earlier read is handed over first, without reading the Device
      // Server, so the client receives bytes in order.
      if (pendingForClient.hasRemaining()) {
        return drainPending(buf);
      }

      // Reads at most buf's free space; an FF FF pair or a forwarded inband can expand the
      // output, so it is staged and what does not fit is handed over on later reads.
      ByteBuffer src = ByteBuffer.allocate(buf.remaining());
      ByteArrayOutputStream toClient = new ByteArrayOutputStream();

      int alreadyRead = 0;

      try {
        // A SocketTimeoutException is rethrown unchanged here and by the outer catch, so callers
        // can tell a timeout from other failures.
        alreadyRead = underlyingChannel.read(src);
      } catch (SocketTimeoutException ex) {
        throw ex;
      }

      if (alreadyRead == -1) {
        return -1;
      }

      src.flip();

      // Reads the backing array directly from index 0; this matches the data because src was newly
      // allocated and filled from position 0.
      for (int i = 0; i < alreadyRead; i++) {
        byte bt = src.array()[i];

        if ((bt & 0xFF) == 0xff) {
          // In passthrough mode the pair reaches the client still escaped, since the client parses
          // inbands itself; otherwise it is reduced to one FF.
          if (prevDSCharWasInbandStart) {
            if (dsController.getDeviceServer().isInbandpassthrough()) {
              Logger.getLogger("ag.device_server.inbands").debug("Received FF from Device Server - previous was also FF, sending both to client");
              toClient.write(bt);
              toClient.write(bt);
            } else {
              Logger.getLogger("ag.device_server.inbands").debug("Received FF from Device Server - previous was also FF, sending one to client");
              toClient.write(bt);
            }

            readingDSInbandCommand = false;
            prevDSCharWasInbandStart = false;
          } else {
            Logger.getLogger("ag.device_server.inbands").debug("Received FF from Device Server - previous was not FF, starting inband command");
            readingDSInbandCommand = true;
            prevDSCharWasInbandStart = true;
            dsInband = new ByteArrayOutputStream();
          }
        } else {
          if (readingDSInbandCommand) {
            if ((bt & 0xFF) == 0x02) {
              // do nothing - do not add opening 0x02
            } else
              // do not add end of inband..
              if ((bt & 0xFF) == 0x0d)
                ;
              else {
                dsInband.write(bt);
              }
          } else {
            toClient.write(bt);
          }

          prevDSCharWasInbandStart = false;
        }

        // if inband has finished
        if (bt == 13 && readingDSInbandCommand) {
          // DS INBAND --> EVENT
          readingDSInbandCommand = false;

          // Any inband from the Device Server frees the slot, solicited or not, so the next
          // attemptToWriteQueue may send a queued command.
          currentInbandTime = null;

          dsController.wakeup();

          Logger.getLogger("ag.device_server.inbands").debug(new StringBuilder("Received inband command from Device Server: '").append(dsInband).append("'").toString());

          IncomingDSCommand cmd = new IncomingDSCommand(dsInband);

          boolean own = false;

          // The reserved ID marks a reply to a command queued by sendInband.
          if (cmd.getId() != null && cmd.getId().equals(RESERVED_DS_COMMAND_ID)) {
            own = true;
          }

          OutgoingDSCommand temp = new OutgoingDSCommand(cmd, true);

          // An unsolicited inband from the Device Server with no reply monitor gets no ID.
          if (currentReplyMonitor != null) {
            temp.addId(currentReplyMonitor.getPreservedId());
          }

          cmd = new IncomingDSCommand(temp);

          if (own) {
            // Reply to own Inband Order
            Logger.getLogger("ag.device_server.inbands").debug("Received answer to own inband");
            // Own replies go only to the monitor: they are neither forwarded to the client nor
            // raised as events.
            currentReplyMonitor.setReply(cmd);
          } else {
            // The client sees Device Server inbands only in passthrough mode, while the event is
            // fired in both modes.
            if (dsController.getDeviceServer().isInbandpassthrough()) {
              Logger.getLogger("ag.device_server.inbands").debug("Forwarding inband to client");
              OutgoingDSCommand out = new OutgoingDSCommand(cmd);
              out.sendInband(toClient);
            }

            Logger.getLogger("ag.device_server.inbands").debug(
                new StringBuilder("Received inband '").append(cmd).append("', generating inband event").toString());

            dsController.getDeviceServerContext().fireEvent("inband", new Object[] { cmd.getContent() });
          }
        }
      }

      // Output is staged so it never exceeds the caller's space. If buf has 1 free byte and the
      // read returns FF, nothing is output and 0 is returned. If the next read returns FF,
      // toClient gets FF FF in passthrough mode, 1 byte is returned and 1 stays pending. 0 is also
      // returned when every byte read went into an inband body.
      pendingForClient = ByteBuffer.wrap(toClient.toByteArray());
      return drainPending(buf);
    } catch (SocketTimeoutException ex) {
      throw ex;
    } catch (ClosedByInterruptException ex) {
      throw ex;
    } catch (Exception ex) {
      String msg = "Error in inband filter while reading from Device Server";
      Logger.getLogger("ag.device_server.inbands").info(msg, ex);
      throw new IOException(msg + ": " + ex.toString());
    }
  }

  /**
   * Send IB communication over the TCP port and returns the InbandReplyMonitor
   * object.
   * 
   * @param cmd
   *            OutgoingDSCommand
   * @param waitReply
   *            true if the TCP client must wait for IB reply
   * @return InbandReplyMonitor
   * @throws IOException
   *                     IO exception
   * @throws InterruptedException
   *                              Exception
   */
  @SuppressWarnings("unchecked")
  public InbandReplyMonitor sendInband(OutgoingDSCommand cmd, boolean waitReply) throws IOException, InterruptedException {
    // The caller's ID is kept in the monitor and the reserved ID put in its place, so read
    // recognises the reply as the server's own.
    String id = cmd.removeId();

    cmd.addId(RESERVED_DS_COMMAND_ID);

    Logger.getLogger("ag.device_server.inbands").debug(new StringBuilder("Queueing own inband command: ").append(cmd).toString());

    InbandReplyMonitor mon = new InbandReplyMonitor(cmd, id, waitReply);

    sendQueue.put(mon);

    // Sends at once only if no inband is awaiting a reply; otherwise the command waits for a later
    // read to push it.
    attemptToWriteQueue();

    return mon;
  }

  /**
   * Copies through a duplicate limited to n bytes, so pendingForClient's own limit stays
   * untouched, then advances its position by n. With 5 bytes pending and 3 free, 3 are copied and
   * 2 remain; returns 0 if either side is empty.
   */
  private int drainPending(ByteBuffer buf) {
    int n = Math.min(buf.remaining(), pendingForClient.remaining());
    ByteBuffer part = pendingForClient.duplicate();
    part.limit(part.position() + n);
    buf.put(part);
    pendingForClient.position(pendingForClient.position() + n);
    return n;
  }

  private void attemptToWriteQueue() throws IOException {
    ByteArrayOutputStream temp = new ByteArrayOutputStream();

    writeQueueToBuffer(temp);

    writeFromBuffer(temp);
  }

  @Override
  public boolean isOpen() {
    return underlyingChannel.isOpen();
  }

  @Override
  public void close() throws IOException {
    underlyingChannel.close();
  }
}

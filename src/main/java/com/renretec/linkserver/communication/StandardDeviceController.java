/*
 * Opens and closes the byte streams used to talk to a device, either over TCP or over a serial
 * port, depending on the connection mode. connectImpl fills the socket or serial port field and
 * the shared input and output stream fields, which subclasses read through the protected getters.
 * disconnectImpl closes whatever was opened. Mode 1 and unknown modes are refused with a
 * ContextException, and login is a no-op that succeeds.
 */
package com.renretec.linkserver.communication;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.communication.AbstractDeviceController;
import com.renretec.aggregate.common.communication.Command;
import com.renretec.aggregate.common.communication.ConnectionProperties;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.RemoteDeviceErrorException;
import com.renretec.linkserver.Lsres;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

public abstract class StandardDeviceController<I extends Command, O extends Command> extends AbstractDeviceController<I, O> {
  /**
   * Supplies the mode, address, port, serial parameters and timeout; the timeout is also passed to
   * the superclass.
   */
  private final ConnectionProperties connectionProperties;

  private Socket socket;
  private SerialPort serialPort;
  private InputStream inputStream;
  private OutputStream outputStream;

  public StandardDeviceController(ConnectionProperties connectionProperties, Logger logger) {
    super(connectionProperties.getTimeout(), logger);
    this.connectionProperties = connectionProperties;
  }

  @Override
  protected boolean connectImpl() throws DisconnectionException, IOException, InterruptedException, RemoteDeviceErrorException, ContextException {
    // Mode 0 opens a TCP socket, mode 1 is rejected as UDP, and mode 2 opens a serial port.
    switch (connectionProperties.getMode()) {
      case 0: {
        socket = new Socket();
        socket.setKeepAlive(true);
        // The long timeout is narrowed to int for SO_TIMEOUT, so a read that waits longer than
        // this throws SocketTimeoutException.
        socket.setSoTimeout(new Long(connectionProperties.getTimeout()).intValue());
        socket.connect(new InetSocketAddress(InetAddress.getByName(connectionProperties.getAddress()), connectionProperties.getPort()));

        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
      }

      break;

      case 1: {
        throw new ContextException("UDP mode is not supported");
      }

      case 2: {
        try {
          CommPortIdentifier com1 = CommPortIdentifier.getPortIdentifier(connectionProperties.getPortName());

          // The owner name given to the port is the product name, an underscore and the port name.
          // The second argument is how long to wait for the port, narrowed to int.
          serialPort = (SerialPort) com1.open(Cres.get().getString("product") + "_" + connectionProperties.getPortName(), new Long(connectionProperties.getTimeout()).intValue());
          serialPort.setSerialPortParams(connectionProperties.getBaudRate(), connectionProperties.getDatabits(), connectionProperties.getStopbits(), connectionProperties.getParity());

          // The inbound and outbound flow-control flags are combined with bitwise OR into one mode
          // value.
          serialPort.setFlowControlMode(connectionProperties.getFlowControlIn() | connectionProperties.getFlowControlOut());
          // Reads return after 100 ms with no data instead of blocking indefinitely.
          serialPort.enableReceiveTimeout(100);

          inputStream = serialPort.getInputStream();
          outputStream = serialPort.getOutputStream();
        } catch (PortInUseException ex) {
          Log.DEVICE.debug("Serial port is busy", ex);
          throw new IOException(Lsres.get().getString("devPortIsBusy") + ex.getMessage(), ex);
        } catch (Exception ex) {
          Log.DEVICE.debug("Error opening serial port", ex);
          throw new IOException(ex.getMessage(), ex);
        }

        break;
      }

      default: {
        throw new ContextException("Unknown connection mode: " + connectionProperties.getMode());
      }
    }

    // Reached only when mode 0 or 2 succeeded; every failure path throws instead of returning
    // false.
    return true;
  }

  @Override
  protected boolean loginImpl() throws ContextException {
    return true;
  }

  @Override
  protected void disconnectImpl() throws IOException, InterruptedException, RemoteDeviceErrorException {
    // Each resource is closed in its own try, so one failing close is logged and the rest are
    // still closed. The null checks skip resources that the chosen mode never opened.
    if (inputStream != null) {
      try {
        inputStream.close();
      } catch (IOException ex) {
        Log.DEVICE.warn("Error closing device input stream", ex);
      }
    }

    if (outputStream != null) {
      try {
        outputStream.close();
      } catch (IOException ex) {
        Log.DEVICE.warn("Error closing device output stream", ex);
      }
    }

    if (serialPort != null) {
      try {
        serialPort.close();
      } catch (Exception ex) {
        Log.DEVICE.warn("Error closing serial port", ex);
      }
    }

    if (socket != null) {
      try {
        socket.close();
      } catch (Exception ex) {
        Log.DEVICE.warn("Error closing socket", ex);
      }
    }
  }

  /**
   * Null until a connect has succeeded.
   */
  protected InputStream getInputStream() {
    return inputStream;
  }

  protected OutputStream getOutputStream() {
    return outputStream;
  }
}

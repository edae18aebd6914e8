/*
 * Declares the client side of a connection to a protocol peer. It is generic in the device type
 * and the context manager type. It has methods to connect, log in, start event delivery, send
 * commands and disconnect. The state can be queried with isConnected and isLoggedIn, and the
 * statistics with getStatistics.
 */
package com.renretec.aggregate.common.protocol;

import com.renretec.aggregate.common.communication.CommandProcessorStatistics;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.RemoteDeviceErrorException;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.util.UserSettings;

import java.io.IOException;

/**
 * A connection to a peer that speaks the client protocol, whose contexts it shows as proxies in
 * its context manager.
 */
public interface AggreGateDeviceController<D extends AggreGateDevice, C extends ContextManager> extends RemoteConnector
{
  public D getDevice();
  
  public C getContextManager();
  
  public CallerController getCallerController();
  
  public UserSettings getSettings();
  
  /**
   * Reports success as a boolean, and connection failures as exceptions.
   */
  public boolean connect() throws DisconnectionException, IOException, InterruptedException, RemoteDeviceErrorException, ContextException;
  
  public boolean login() throws ContextException, DisconnectionException, IOException, InterruptedException, RemoteDeviceErrorException;
  
  /**
   * Starts the context manager, so that the proxies receive events.
   */
  public void start() throws IOException, InterruptedException, ContextException, RemoteDeviceErrorException;
  
  /**
   * Takes no arguments and declares no exceptions, so callers can run it from any state.
   */
  public void disconnect();
  
  public boolean isConnected();
  
  public boolean isLoggedIn();
  
  /**
   * Returns the peer's reply to the command; the reply carries back the command's id.
   */
  public IncomingAggreGateCommand sendCommand(OutgoingAggreGateCommand cmd) throws DisconnectionException, IOException, InterruptedException, RemoteDeviceErrorException, ContextException;
  
  public CommandProcessorStatistics getStatistics();
}
